package com.calsalio.open.lib.api;

import com.calsalio.open.lib.api.config.EnvConfig;

/**
 * Switches the SDK's log around a cloud task (the pages' HTTP proxy), as EnvConfig does.
 */
public class HetApiTask {

    private static final HetApiTask INSTANCE = new HetApiTask();

    private HetApiTask() {
    }

    public static HetApiTask getInstance() {
        return INSTANCE;
    }

    public void enableLogs() {
        EnvConfig.enableLogs();
    }

    public void disableLogs() {
        EnvConfig.disableLogs();
    }
}
