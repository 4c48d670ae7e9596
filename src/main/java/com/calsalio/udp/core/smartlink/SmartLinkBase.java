package com.calsalio.udp.core.smartlink;

import android.content.Context;

import com.calsalio.bind.logic.api.bind.modules.smartlink2.UdpBroadcaster;
import com.calsalio.log.Logc;

import java.nio.charset.Charset;

/**
 * A smart-link sender: start(password) broadcasts the router's SSID and password in the smart-link
 * length coding (UdpBroadcaster) until stop.
 */
public class SmartLinkBase {

    protected static final String TAG = "smartlink";

    protected Context context;
    protected String ssid;
    protected String password;
    protected volatile boolean running;

    public SmartLinkBase() {
    }

    public SmartLinkBase(Context context) {
        this.context = context;
    }

    public void start(String password) throws Exception {
        this.password = password;
        startLink(null);
    }

    /**
     * Starts broadcasting for the device at address (null: any device).
     */
    public void startLink(String address) throws Exception {
        if (password == null) {
            throw new Exception("WiFi's password is null");
        }
        Logc.info(TAG + " link ssid=" + ssid + " device=" + address);
        running = true;
        Charset utf8 = Charset.forName("UTF-8");
        UdpBroadcaster.getInstance().send(ssid == null ? new byte[0] : ssid.getBytes(utf8), password.getBytes(utf8), new byte[0]);
    }

    public void stop() {
        running = false;
        UdpBroadcaster.getInstance().stop();
    }
}
