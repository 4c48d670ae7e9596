/*
 * A ConfigModule that is also given the Wi-Fi SSID and its password through separate setters.
 */
package com.calsalio.bind.logic.api.bind.config.stage;

import com.calsalio.bind.logic.api.bind.config.ConfigModule;

public interface WifiConfigModule extends ConfigModule {

    void setSSIDPassword(String wifiPassword);

    void setSSID(String SSID);

}
