package com.calsalio.bind.logic.api.bind.config;

/**
 * Common base of config stages, actions and the Wi-Fi config module.
 */
public interface ConfigModule {

    /**
     * 模块编号
     */
    int getModuleId();
    /**
     * 开始配网
     */
    void startConfig() throws Exception;

    void stopConfig();

    /**
     * A status message of the module's sender (the smart link's StatusListener.onStatus).
     */
    default void onMessage(String message) {
    }
}
