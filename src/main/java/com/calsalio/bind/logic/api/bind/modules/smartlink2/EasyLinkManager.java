/*
 * Stores the SSID and password that callers set and hands them to an EasyLinkWifiHelper when a
 * scan starts. The helper is created with the manager and also receives the listener. Log lines
 * show the password only as *** or null.
 */
package com.calsalio.bind.logic.api.bind.modules.smartlink2;

import android.content.Context;
import android.util.Log;

import com.calsalio.bind.logic.api.bind.config.ConfigModule;

public class EasyLinkManager {
    private String ssid;
    private String password;
    private Context context = null;
    final String tag = "EasyLinkManageruu.";
    public EasyLinkWifiHelper wifiHelper;

    public EasyLinkManager(Context context) {
        this.context = context;
        wifiHelper = new EasyLinkWifiHelper(context);
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
        Log.i(tag, "setSsid " + ssid);
    }

    public void setPassword(String passWord) {
        this.password = passWord;
        Log.i(tag, "setSsid password " + (passWord == null ? "null" : "***"));
    }

    public void setListener(ConfigModule listener) {
        if (wifiHelper != null) {
            wifiHelper.setListener(listener);
        }
    }

    /**
     * Stops the helper before releasing it; release() below does nothing more than this.
     */
    public void stop() {
        if (wifiHelper != null) {
            wifiHelper.stop();
            wifiHelper.release();
        }
        if (context != null) {
        }
    }

    public void startScan() {
        if (wifiHelper != null) {
            Log.i(tag, "EasyLinkManager.startScan ssis:" + ssid +
                    " pass:" + (password == null ? "null" : "***"));

            // The ssid and password are passed exactly as last set, so either may still be null
            // here.
            wifiHelper.start(ssid, password);
        }
    }

    public void release() {
        stop();

    }
}
