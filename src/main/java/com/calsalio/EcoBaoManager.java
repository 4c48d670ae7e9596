/*
 * Adapts the WifiConfigModule interface to a config object of type b. It stores the SSID and
 * password and hands each to that object, then starts or stops it on request. Either setter
 * creates the object from the stored context if it does not exist yet, so at least one setter has
 * to run before startConfig.
 */
package com.calsalio;

import android.content.Context;

import com.calsalio.bind.logic.api.bind.config.stage.WifiConfigModule;
import com.calsalio.log.Logc;
import com.realtek.simpleconfiglib.b;

public class EcoBaoManager implements WifiConfigModule {
    private static final String TAG = "uu." + "realtek";

    Context context;
    private String ssid;
    private String password;

    /**
     * Created by whichever setter runs first and then shared by both, so startConfig and
     * stopConfig act on that same instance.
     */
    private b wifiConfig;

    public EcoBaoManager(Context context) {
        this.context = context;
    }

    @Override
    public void setSSID(String ssid) {
        this.ssid = ssid;
        if (wifiConfig == null)
            wifiConfig = new b(context);
        wifiConfig.a(ssid);
    }

    @Override
    public void setSSIDPassword(String password) {
        this.password = password;
        if (wifiConfig == null) {
            wifiConfig = new b(context);
        }
        if (wifiConfig != null)
            wifiConfig.b(password);
    }

    @Override
    public void startConfig() {

        if (wifiConfig == null) {

        }
        if (password == null)
            ;

        // The password is logged only as *** or null.
        Logc.log(Logc.HetLogRecordTag.INFO_WIFI, "uu## ecoBaoManager.startConfig ssid=" + ssid + " " + (password != null ? "***" : null));
        wifiConfig.a();
    }

    @Override
    public void stopConfig() {
        if (wifiConfig != null)
            wifiConfig.b();
    }

    @Override
    public int getModuleId() {
        return 4;
    }
}
