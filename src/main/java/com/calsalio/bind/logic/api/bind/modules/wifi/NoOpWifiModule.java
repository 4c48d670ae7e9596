/*
 * Implements WifiConfigModule with no behaviour: the setters discard their values, starting and
 * stopping do nothing and never throw, and the module id is 0.
 */
package com.calsalio.bind.logic.api.bind.modules.wifi;

import com.calsalio.bind.logic.api.bind.config.stage.WifiConfigModule;

public class NoOpWifiModule implements WifiConfigModule {

    @Override
    public void setSSID(String ssid) {

    }

    @Override
    public void setSSIDPassword(String password) {

    }

    @Override
    public void startConfig() throws Exception {

    }

    @Override
    public void stopConfig() {

    }

    @Override
    public int getModuleId() {
        return 0;
    }
}
