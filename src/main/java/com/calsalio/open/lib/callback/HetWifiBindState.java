package com.calsalio.open.lib.callback;

/**
 * How a Wi-Fi bind ended (WifiBindListener.onBindState).
 */
public enum HetWifiBindState {
    BIND_SUCCESS, BIND_FAILURE
}
