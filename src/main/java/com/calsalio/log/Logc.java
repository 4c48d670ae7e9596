/*
 * Sends every log level through out, which writes with android.util.Log.println under the given
 * tag, or "calsalio" when the tag is null. logEnabled is the global switch, and only printLog with
 * always set to true can write while it is off. The many public names fall on five levels. DEBUG
 * covers debug, log, print, printLog and logMessage; VERBOSE covers verbose and trace; INFO covers
 * info, notice, printInfo, printStatus and record; WARN covers write and warn; ERROR covers e,
 * error, printError and recordFailure.
 */
package com.calsalio.log;

import android.util.Log;

/**
 * The SDK's log facade over android.util.Log. Nothing is written while {@link #logEnabled} is off,
 * unless a call asks for it with {@code always}.
 */
public final class Logc {

    /**
     * Public and mutable; EnvConfig flips it through enableLogs and disableLogs, and it starts on.
     */
    public static boolean logEnabled = true;

    private static final String TAG = "calsalio";

    /** Tags of the records that the SDK keeps apart from its plain log. */
    public static final class HetLogRecordTag {
        public static final String INFO_WIFI = "het_info_wifi";
        public static final String INFO_BLUETOOTH = "het_info_bluetooth";
        public static final String DEVICE_BIND_ERROR = "het_device_bind_error";
        public static final String WIFI_EX_LOG = "het_wifi_ex_log";
    }

    private Logc() {
    }

    private static void out(int priority, String tag, String msg, boolean always) {
        if (logEnabled || always) {
            // String.valueOf turns a null message into the text "null", so a call such as e(tag,
            // null) logs "null" rather than passing null to Log.println.
            Log.println(priority, tag == null ? TAG : tag, String.valueOf(msg));
        }
    }

    private static void v(String tag, String msg) {
        out(Log.VERBOSE, tag, msg, false);
    }

    private static void d(String tag, String msg) {
        out(Log.DEBUG, tag, msg, false);
    }

    private static void w(String tag, String msg) {
        out(Log.WARN, tag, msg, false);
    }

    public static void e(String tag, String msg) {
        out(Log.ERROR, tag, msg, false);
    }

    public static void debug(String msg) {
        d(TAG, msg);
    }

    public static void verbose(String msg) {
        v(TAG, msg);
    }

    public static void trace(String msg) {
        v(TAG, msg);
    }

    public static void info(String msg) {
        out(Log.INFO, TAG, msg, false);
    }

    public static void notice(String msg) {
        info(msg);
    }

    public static void warn(String msg) {
        w(TAG, msg);
    }

    public static void error(String msg) {
        e(TAG, msg);
    }

    public static void log(String msg) {
        d(TAG, msg);
    }

    public static void log(String tag, String msg) {
        d(tag, msg);
    }

    public static void print(String msg) {
        d(TAG, msg);
    }

    public static void print(String tag, String msg) {
        d(tag, msg);
    }

    /**
     * With always set to true the line is written even while logEnabled is false; with false it
     * behaves like log.
     */
    public static void printLog(String msg, boolean always) {
        out(Log.DEBUG, TAG, msg, always);
    }

    public static void printLog(String tag, String msg, boolean always) {
        out(Log.DEBUG, tag, msg, always);
    }

    public static void printInfo(String msg) {
        info(msg);
    }

    public static void printStatus(String msg) {
        info(msg);
    }

    public static void printError(String msg) {
        e(TAG, msg);
    }

    public static void logMessage(String msg) {
        d(TAG, msg);
    }

    public static void record(String tag, String msg) {
        out(Log.INFO, tag, msg, false);
    }

    public static void write(String tag, String msg) {
        w(tag, msg);
    }

    public static void recordFailure(String tag, String msg) {
        e(tag, msg);
    }
}
