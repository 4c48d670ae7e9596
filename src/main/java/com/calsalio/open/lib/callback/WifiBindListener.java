/*
 * Reports bind progress by step and percent, messages, a bind state with error text, and the bound
 * device.
 */
package com.calsalio.open.lib.callback;

import com.calsalio.open.lib.model.DeviceModel;

public interface WifiBindListener {
    void onStateCode(int step, int percent);
    void onMessage(int bindStatus, String message);
    void onBindState(HetWifiBindState bindState, String errorMsg);
    void onDeviceBound(DeviceModel device);
}
