package com.calsalio.bluetoothbase.utils;

import com.calsalio.log.Logc;

/**
 * Debug hook on the BLE traffic: while the log is on, the frames written (in plain text) and
 * received are logged in hex.
 */
public class HookManager {

    private static final HookManager INSTANCE = new HookManager();

    private HookManager() {
    }

    public static HookManager getInstance() {
        return INSTANCE;
    }

    public boolean isHook() {
        return Logc.logEnabled;
    }

    public void onWrite(byte[] data) {
        Logc.debug("ble write:" + HexUtil.encodeHexStr(data));
    }

    public void onReceived(byte[] data) {
        Logc.debug("ble received:" + HexUtil.encodeHexStr(data));
    }
}
