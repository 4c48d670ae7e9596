/*
 * Implements WifiConfigModule by caching the SSID and password and passing them, with the
 * application context, to a_2.j().a when startConfig runs. stopConfig calls a_2.j().h. Nothing is
 * validated, so the setters should be called before startConfig.
 */
package com.calsalio.bind.logic.api.bind.modules.wifi.hanfengv7;

import android.content.Context;

import com.calsalio.bind.logic.api.bind.config.stage.WifiConfigModule;

/**
 * 汉枫v7 SmartLink模块
 */

public class HanfengV7Module implements WifiConfigModule {
    public static final int MODULE_ID = 0x18;
    /**
     * A模式常量
     */
    public static final int CODE_A = 11;

    /**
     * C模式常量
     */
    public static final int CODE_C = 29;

    private String ssid;
    private String password;

    private Context context;

    /**
     * Kept for startConfig, which calls getApplicationContext on it. A null context therefore
     * makes startConfig throw NullPointerException.
     */
    public HanfengV7Module(Context context) {
        this.context = context;
    }

    @Override
    public void setSSID(String ssid) {
        this.ssid = ssid;
    }

    @Override
    public void setSSIDPassword(String password) {
        this.password = password;
    }

    @Override
    public void startConfig() throws Exception {
        //开始配网
        com.hiflying.smartlink.v7.a_2.j().a(context.getApplicationContext(), password, ssid);
    }


    @Override
    public void stopConfig() {
        //停止配网
        com.hiflying.smartlink.v7.a_2.j().h();
        if (context != null) {
        }
    }

    @Override
    public int getModuleId() {
        return MODULE_ID;
    }

    public static HanfengV7Module create(Context context) {
        return new HanfengV7Module(context);
    }
}
