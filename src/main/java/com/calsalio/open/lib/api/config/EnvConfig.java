package com.calsalio.open.lib.api.config;

/**
 * The SDK's environment as the api classes name it: the same class as
 * com.calsalio.open.lib.sdk.config.EnvConfig.
 */
public class EnvConfig extends com.calsalio.open.lib.sdk.config.EnvConfig {

    private EnvConfig() {
    }
}
