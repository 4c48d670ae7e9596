package com.calsalio.open.lib.sdk.config;

import com.calsalio.basic.constact.AppGlobalHost;

/**
 * The SDK's server environment: the cloud base URL of the chosen environment
 * (OpenSdkManager.setEnvironment) and the host setting that takes its place. The log switch is
 * com.calsalio.open.lib.api.config.EnvConfig.
 */
public class EnvConfig {

    /**
     * The system property that, when set, takes the place of every environment's host (a cloud on
     * this machine for runs and tests).
     */
    public static final String HOST_SETTING = "calsalio.cloud.host";

    public static volatile String baseUrl = AppGlobalHost.getHost();

    private EnvConfig() {
    }
}
