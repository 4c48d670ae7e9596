/*
 * Adapts EasyLinkManager to the WifiConfigModule interface. The SSID and password setters keep a
 * copy and forward the value to the manager. startConfig begins the scan and stopConfig stops it.
 * getModuleId always reports the fixed number 47.
 */
package com.calsalio.smartlink;

import android.content.Context;
import android.util.Log;

import com.calsalio.bind.logic.api.bind.config.stage.WifiConfigModule;

public class HeTSmartlinkImpl implements WifiConfigModule {
    private static final String TAG = "uu.HeTSmartlink";
    EasyLinkManager manager;
    /**
     * Kept here as well as in the manager; ssid is read for the startConfig log line.
     */
    private String ssid;
    private String password;


    public HeTSmartlinkImpl(Context context) {
        manager = new EasyLinkManager(context);
    }

    /**
     * 设置ssid
     */
    @Override
    public void setSSID(String ssid) {
        this.ssid=ssid;
        if (manager != null) {
            manager.setSsid(ssid);
        }
    }

    /**
     * wifi设置密码
     */
    @Override
    public void setSSIDPassword(String ssidPw) {
       this.password=ssidPw;
        if (manager != null) {
            manager.setPassword(ssidPw);
        }
    }

    /**
     * 开始配网
     */
    @Override
    public void startConfig() {
        if(manager==null){
        }
        if(password ==null){
        }

        Log.i("HeTSmartlinkImpl", "uu## HeTSmartlinkImpl.startConfig ssid=" + ssid);
        // The constructor always assigns the manager, so this call has a target unless the
        // package-visible field was reassigned.
        manager.startScan();
    }

    @Override
    public void stopConfig() {
        if (manager != null) {
            manager.stop();
        }
    }

    @Override
    public int getModuleId() {
        return 47;
    }
}
