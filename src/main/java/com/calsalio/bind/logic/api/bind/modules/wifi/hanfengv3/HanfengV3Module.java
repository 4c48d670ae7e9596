/*
 * Implements WifiConfigModule by wrapping one scanner built in the constructor from the given
 * Context. setSSID and setSSIDPassword cache each value and also push it into the scanner.
 * startConfig validates and starts the scan, and stopConfig stops it. The password must be set
 * before startConfig, because a null password makes it throw.
 */
package com.calsalio.bind.logic.api.bind.modules.wifi.hanfengv3;

import android.content.Context;

import com.calsalio.bind.logic.api.bind.config.stage.WifiConfigModule;
import com.calsalio.log.Logc;

/**
 * 汉枫v3 SmartLink模块
 *
 */

public class HanfengV3Module implements WifiConfigModule {

    public static final int RETRY_COUNT = 3;

    /**
     * Returned by getModuleId. The v7 module uses 0x18.
     */
    public static final int MODULE_ID = 0x19;

    private HanfengV3Scanner scanner = null;

    private String ssid;
    private String password;

    public HanfengV3Module(Context context) {
        scanner = new HanfengV3Scanner(context);
    }

    @Override
    public void setSSID(String ssid) {
        this.ssid = ssid;

        if (scanner != null) {
            scanner.setSsid(ssid);
        }
    }

    @Override
    public void setSSIDPassword(String password) {
        this.password = password;

        if (scanner != null) {
            scanner.setPassword(password);
        }
    }

    @Override
    public void startConfig() throws Exception {
        if (scanner == null) {
            throw new Exception("hanfeng v3 module init failed.");
        }

        // Only null is rejected. An empty password passes, and the SSID is not checked at all.
        if (password == null) {
            throw new Exception("WiFi's password is null");
        }

        //开始配网
        Logc.log(Logc.HetLogRecordTag.INFO_WIFI, "uu## WiFiHanfengV3Impl.startConfig ssid=" + ssid);
        scanner.startScan();
    }

    @Override
    public void stopConfig() {
        if (scanner != null) {
            scanner.stopScan();
        }
    }

    @Override
    public int getModuleId() {
        return MODULE_ID;
    }

    public static HanfengV3Module create(Context context) {
       return new HanfengV3Module(context);
    }
}
