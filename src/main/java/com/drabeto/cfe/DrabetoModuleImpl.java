/*
 * Adapts the Wi-Fi configuration module interface onto an Xactivity created from the given
 * context. The setters keep their values locally and pass them on to the Xactivity. startConfig
 * logs and starts its broadcast, and stopConfig stops it. The SSID and password must be set before
 * startConfig, because the scan reads whatever was passed on last.
 */
package com.drabeto.cfe;

import android.content.Context;

import com.calsalio.bind.logic.api.bind.config.stage.WifiConfigModule;
import com.calsalio.log.Logc;

public class DrabetoModuleImpl implements WifiConfigModule {
    private static final String TAG = "uu.drabetoM";

    private String ssid;
    private String password;
    Xactivity xactivity;

    public DrabetoModuleImpl(Context contex){
        xactivity = new Xactivity(contex);
    }

    @Override
    public void setSSID(String ssid) {
        this.ssid = ssid;
        if(xactivity!=null){
            xactivity.setRouterSsid(ssid);
        }
    }

    @Override
    public void setSSIDPassword(String password) {
        this.password = password;
        if(xactivity!=null){
            xactivity.setRouterPassWord(password);
        }
    }

    @Override
    public void startConfig() {
        if(xactivity==null){
        }
        if(password==null){

        }
        // Only the SSID is logged; the password is masked as *** in the log.
        Logc.log(Logc.HetLogRecordTag.INFO_WIFI, "uu## DrabetoModuleImpl.startConfig ssid=" + ssid + " " + "***");
        xactivity.startScan();
    }

    @Override
    public void stopConfig() {
        if(xactivity!=null) xactivity.stopScan();
    }

    /**
     * 获取该模块id，不同模块对应的id不同，以区别不同的模块<br/>
     *
     * @return id int型
     */
    @Override
    public int getModuleId() {
        // A fixed identifier that the configuration framework uses to tell this module apart from
        // the others.
        return 15;
    }
}
