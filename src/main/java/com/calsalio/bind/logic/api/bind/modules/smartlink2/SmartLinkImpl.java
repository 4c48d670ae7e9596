/*
 * Adapts the WifiConfigModule interface to an EasyLinkManager. The setters keep each value and
 * forward it, startConfig checks its inputs and starts the manager's scan, and stopConfig releases
 * the manager.
 */
package com.calsalio.bind.logic.api.bind.modules.smartlink2;

import android.content.Context;
import android.util.Log;

import com.calsalio.bind.logic.api.bind.config.stage.WifiConfigModule;

public class SmartLinkImpl implements WifiConfigModule {
    private static final String TAG = "uu.HeTSmartlink";
    private String ssid;
    private String password;
    EasyLinkManager manager;

    public SmartLinkImpl(Context context) {
        manager = new EasyLinkManager(context);
    }


    @Override
    public void setSSID(String ssid) {
        this.ssid = ssid;
        if (manager != null)
            manager.setSsid(ssid);
    }

    @Override
    public void setSSIDPassword(String password) {
        this.password = password;
        if (manager != null)
            manager.setPassword(password);
    }

    @Override
    public void startConfig() throws Exception {
        if (manager == null) {
            throw new Exception("HeTSmartlinkImpl module init failed.");
        }
        // Only the password is checked, so a null ssid reaches the manager unchanged.
        if (password == null)
            throw new Exception("WiFi's password is null");
        Log.i("HeTSmartlinkImpl", "uu## HeTSmartlinkImpl.startConfig ssid=" + ssid);
        manager.startScan();
    }

    @Override
    public void stopConfig() {
        if (manager != null) {
            System.out.println("uu HeTSmartlinkImpl.stopConfig");
            // release() stops and then releases the manager's helper.
            manager.release();
        }
    }

    @Override
    public int getModuleId() {

        // A fixed id that this module reports through the interface.
        return 10;
    }

}
