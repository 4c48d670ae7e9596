/*
 * Adapts SmartLinkBase: the setters write its inherited ssid and password fields, startScan calls
 * start with the stored password, and stopScan calls stop and then logs.
 */
package com.calsalio.bind.logic.api.bind.modules.wifi.hanfengv3;

import android.content.Context;
import android.util.Log;

import com.calsalio.udp.core.smartlink.SmartLinkBase;

/**
 * 汉枫v3 SmartLink模块
 *
 */

public class HanfengV3Scanner extends SmartLinkBase {

    public HanfengV3Scanner(Context context) {
        super(context);
    }

    public void setSsid(String ssid) {
        super.ssid = ssid;
    }

    public void setPassword(String password) {
        super.password = password;
    }

    public void startScan() throws Exception {
        start(password);
    }

    public void stopScan() {
        stop();
        Log.i(TAG, "停止扫描...");
    }
}
