/*
 * Receives connection results, each with an integer code plus a value or message string.
 */
package com.calsalio.open.lib.callback;

public interface ConnectListener {
    /**
     * 连接成功
     */
    public void onConnected(int code, String value);

    /**
     * 连接失败
     */
    public void onDisconnected(int code, String msg);
}
