/*
 * A Runnable that saveDeviceDataAsync starts on a new thread; running it saves the held
 * DeviceAllDataBean tree in one transaction through DeviceBindManager.saveDeviceData.
 */
package com.calsalio.bind.logic.sdk;

import com.calsalio.bind.logic.bean.device.DeviceAllDataBean;

/**
 * 保存设备数据任务
 */

final class SaveDeviceTask implements Runnable {

    private final DeviceAllDataBean bean;

    private SaveDeviceTask(DeviceAllDataBean bean) {
        this.bean = bean;
    }

    public static Runnable create(DeviceAllDataBean bean) {
        return new SaveDeviceTask(bean);
    }

    @Override
    public void run() {
        DeviceBindManager.saveDeviceData(bean);
    }
}
