package com.calsalio.sdk.demo.ui.fragment;

import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.open.lib.api2.DeviceFetchFacade;
import com.calsalio.open.lib.api2.DeviceQueryFacade;
import com.calsalio.open.lib.callback.ResultListener;
import com.calsalio.open.lib.model.DeviceModel;
import com.calsalio.sdk.demo.AppApplication;
import com.calsalio.sdk.demo.base.BasePresenter;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * The user's devices from the cloud: own ones (share 2) and those shared with the user. The list
 * becomes the app's device list before the view shows it.
 */
public class OtherSharePresenter extends BasePresenter<DeviceListView> {

    public void loadDevices() {
        DeviceFetchFacade.getInstance().fetchDevices(new ResultListener() {
            @Override
            public void onSuccess(int code, String json) {
                List<DeviceModel> devices = GsonUtil.getInstance().getGson().fromJson(json, new TypeToken<List<DeviceModel>>() {
                }.getType());
                AppApplication.setDeviceList(devices);
                view.showDeviceList(json);
            }

            @Override
            public void onFailure(int code, String msg) {
                view.showError(msg);
            }
        });
    }

    /**
     * Ends the share of a device shared with the user ("owner": the owner's share to the user).
     */
    public void removeDevice(DeviceModel device, ResultListener listener) {
        DeviceQueryFacade.getInstance().queryDeviceByKey(listener, device.getDeviceId(), "owner");
    }
}
