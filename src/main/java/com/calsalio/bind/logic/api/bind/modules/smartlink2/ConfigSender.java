package com.calsalio.bind.logic.api.bind.modules.smartlink2;

import com.calsalio.bind.logic.api.bind.config.ConfigModule;

/**
 * One sending period of the smart link: broadcasts the credentials (UdpBroadcaster) until stop;
 * counter counts the periods started since the controller last reset it.
 */
public class ConfigSender {

    private static final ConfigSender instance = new ConfigSender();
    public int counter;

    public static ConfigSender getInstance() {
        return instance;
    }

    public void send(byte[] ssid, byte[] password, byte[] extra, ConfigModule listener) {
        counter++;
        UdpBroadcaster.getInstance().send(ssid, password, extra);
        if (listener != null) {
            listener.onMessage("sending " + counter);
        }
    }

    public void stop() {
        UdpBroadcaster.getInstance().stop();
    }
}
