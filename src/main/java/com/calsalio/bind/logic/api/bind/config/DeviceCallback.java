/*
 * Reports a found DeviceBean with its protocol version, or reports an error.
 */
package com.calsalio.bind.logic.api.bind.config;

import com.calsalio.basic.model.DeviceBean;

public interface DeviceCallback {

    void onDeviceFound(DeviceBean deviceBean, int protocolVersion);

    void onError(Throwable throwable);
}
