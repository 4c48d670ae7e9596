package com.calsalio.open.lib.sdk.config;

import com.calsalio.basic.constact.AppGlobalHost;
import com.calsalio.log.Logc;

/**
 * The SDK's environment: the cloud base URL of the chosen server environment
 * (OpenSdkManager.setEnvironment) and the log switch.
 */
public class EnvConfig {

    /**
     * The system property that, when set, takes the place of every environment's host (a cloud on
     * this machine for runs and tests).
     */
    public static final String HOST_SETTING = "calsalio.cloud.host";

    public static volatile String baseUrl = AppGlobalHost.getHost();

    protected EnvConfig() {
    }

    public static void enableLogs() {
        Logc.logEnabled = true;
    }

    public static void disableLogs() {
        Logc.logEnabled = false;
    }
}
