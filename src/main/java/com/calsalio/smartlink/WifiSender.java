package com.calsalio.smartlink;

import com.calsalio.smartlink.b.StatusListener;

/**
 * One sending period of the smart link: broadcasts the credentials (UdpBroadcaster) until stop;
 * counter counts the periods started since the cycle controller last reset it.
 */
public class WifiSender {

    private static final WifiSender instance = new WifiSender();
    public int counter;

    public static WifiSender getInstance() {
        return instance;
    }

    public void start(byte[] ssid, byte[] password, byte[] extra, StatusListener listener) {
        counter++;
        UdpBroadcaster.getInstance().startBroadcast(ssid, password, extra);
        if (listener != null) {
            listener.onStatus("sending " + counter);
        }
    }

    public void stop() {
        UdpBroadcaster.getInstance().stop();
    }
}
