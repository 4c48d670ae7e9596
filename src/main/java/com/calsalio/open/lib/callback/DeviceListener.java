/*
 * Listener for device events keyed by an integer device id: status changes and errors, plus a
 * loaded product list with a status and each DeviceModel found.
 */
package com.calsalio.open.lib.callback;

import com.calsalio.bind.logic.bean.device.DeviceProductBean;
import com.calsalio.open.lib.model.DeviceModel;

import java.util.List;

public interface DeviceListener {

    void onStatusChanged(int deviceId, int status);
    void onError(int deviceId, String errorMessage);
    void onProductsLoaded(int status, List<DeviceProductBean> deviceProductBeanList);
    void onDeviceFound(DeviceModel deviceBean);
}
