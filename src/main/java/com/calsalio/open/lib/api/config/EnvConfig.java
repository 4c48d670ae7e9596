package com.calsalio.open.lib.api.config;

import com.calsalio.log.Logc;

/**
 * The SDK's log switch (Logc) and the marks around each request that ApiCaller makes, which go to
 * the log while logs are on.
 */
public class EnvConfig {

    private static final String TAG = "EnvConfig";
    private static int requests;

    public static void enableLogs() {
        Logc.logEnabled = true;
    }

    public static void disableLogs() {
        Logc.logEnabled = false;
    }

    public static synchronized void startRequest() {
        Logc.log(TAG, "request " + (++requests) + " start");
    }

    public static synchronized void endRequest() {
        Logc.log(TAG, "request " + requests + " sent");
    }
}
