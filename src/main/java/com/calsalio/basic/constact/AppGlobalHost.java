package com.calsalio.basic.constact;

/**
 * The cloud base URL. It starts as the platform's host; AppDelegate.setHost replaces it (the SDK's
 * environment switch, or a run that points it at a local server).
 */
public class AppGlobalHost {

    private static volatile String host = "https://open.api.sdk.example";

    public static String getHost() {
        return host;
    }

    public static void setHost(String host) {
        AppGlobalHost.host = host;
    }
}
