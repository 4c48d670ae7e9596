package com.calsalio.sdk.demo.ui.fragment;

import com.calsalio.sdk.demo.base.BaseView;

/**
 * A screen that shows the user's device list.
 */
public interface DeviceListView extends BaseView {
    /**
     * @param json the devices, a JSON array of DeviceModel
     */
    void showDeviceList(String json);

    void showError(String msg);
}
