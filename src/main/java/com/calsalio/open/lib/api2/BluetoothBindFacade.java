/*
 * Binds devices to the account in two ways. Bluetooth binding is passed straight on to the
 * BluetoothBindLogic singleton. startLogin runs a two-stage Wi-Fi bind: it first looks the product
 * up by code through BindApi, then hands the product and router credentials to the SDK account's
 * DeviceBindLogic, with scan and bind callbacks wired to the caller's WifiBindListener. Progress
 * reaches the listener as state code 1 while scanning and 2 while binding, and a failure in either
 * stage becomes BIND_FAILURE with its message. unbind only cancels the Bluetooth scan.
 */
package com.calsalio.open.lib.api2;

import android.app.Activity;

import com.calsalio.basic.model.ApiResult;
import com.calsalio.basic.model.DeviceBean;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.bind.logic.BindManager;
import com.calsalio.bind.logic.api.BindApi;
import com.calsalio.bind.logic.bean.SSidInfoBean;
import com.calsalio.bind.logic.bean.device.DeviceProductBean;
import com.calsalio.bind.logic.sdk.DeviceBindLogic;
import com.calsalio.bind.logic.sdk.callback.BindCallback;
import com.calsalio.bind.logic.sdk.callback.ScanCallback;
import com.calsalio.open.lib.bluetooth.BluetoothBindLogic;
import com.calsalio.open.lib.callback.DeviceListener;
import com.calsalio.open.lib.callback.HetWifiBindState;
import com.calsalio.open.lib.callback.WifiBindListener;
import com.calsalio.open.lib.model.DeviceModel;

import rx.functions.Action1;

/**
 * <p>主要功能：蓝牙设备绑定</p>
 */

public class BluetoothBindFacade {
    /**
     * volatile so that the double-checked lock in getInstance hands a fully built instance to
     * other threads.
     */
    private static volatile BluetoothBindFacade instance;

    private final String label = "示例公司通用蓝牙设备绑定api";

    private BluetoothBindFacade() {

    }

    /**
     * The unsynchronized test skips the lock once the instance exists; the second test inside the
     * lock stops two threads that both saw null from each creating an instance.
     */
    public static BluetoothBindFacade getInstance() {
        if (instance == null) {
            synchronized (BluetoothBindFacade.class) {
                if (instance == null) {
                    instance = new BluetoothBindFacade();
                }
            }
        }
        return instance;
    }

    /**
     * 获取sdk类型
     *
     * @return
     */
    public int getSdkType() {
        // Always returns 0 here.
        return 0;
    }

    /**
     * 开启绑定
     */
    public void startBind(Activity activity, String productUuid, DeviceListener result) {
        // Hands off to BluetoothBindLogic, which reports results through the given DeviceListener.
        BluetoothBindLogic.getInstance().startBind(activity, productUuid, result);
    }

    public void bindProduct(DeviceProductBean deviceProductBean) {
        BluetoothBindLogic.getInstance().bindDevice(deviceProductBean);
    }

    /**
     * Wi-Fi bind: configures the devices of product productId for the router ssid with password,
     * binds the first one that comes onto the network and tells listener: the scan's progress as
     * step 1, the bind's steps as step 2, then the bound device, or the failure.
     */
    public void startLogin(final Activity activity, String productId, final String ssid, final String password, final WifiBindListener listener) {
        // BindManager is initialised on every call, before startWifiBind fetches its SDK account.
        BindManager.getInstance().init();
        BindApi.getInstance().queryProductByCode(productId, null).subscribe(new Action1<ApiResult<DeviceProductBean>>() {
            @Override
            public void call(ApiResult<DeviceProductBean> result) {
                // A nonzero code or a missing product both end the flow here with the server's
                // message; only code 0 with data goes on to the bind stage.
                if (result.getCode() != 0 || result.getData() == null) {
                    listener.onBindState(HetWifiBindState.BIND_FAILURE, result.getMsg());
                } else {
                    startWifiBind(activity, result.getData(), new SSidInfoBean(ssid, password), listener);
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // Network or parsing errors from the lookup are reported the same way as a
                // rejected lookup, using the throwable's message.
                listener.onBindState(HetWifiBindState.BIND_FAILURE, throwable.getMessage());
            }
        });
    }

    /**
     * Both callbacks are set on the same DeviceBindLogic before logic.start, so they are in place
     * when the scan begins.
     */
    private void startWifiBind(Activity activity, DeviceProductBean product, SSidInfoBean router, final WifiBindListener listener) {
        final DeviceBindLogic logic = BindManager.getInstance().getSdkAccount();
        logic.setScanCallback(new ScanCallback() {
            // Set once per scan callback: only the first onDevicesFound call starts a bind, and
            // later batches are ignored even if that first bind attempt threw.
            private boolean binding;

            @Override
            public void onDevicesFound(DeviceProductBean... devices) {
                if (!binding) {
                    binding = true;
                    try {
                        // Only the first device of the batch is bound; for example, if three
                        // devices are found, devices[0] is bound and the other two are dropped.
                        logic.startDeviceBind(devices[0]);
                    } catch (Exception e) {
                        listener.onBindState(HetWifiBindState.BIND_FAILURE, e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(String error) {
                listener.onBindState(HetWifiBindState.BIND_FAILURE, error);
            }

            @Override
            public void onProgress(int progress) {
                // Scan progress is reported as step 1.
                listener.onStateCode(1, progress);
            }
        });
        logic.setBindCallback(new BindCallback() {
            @Override
            public void onProgress(int progress) {
                // Bind progress is reported as step 2.
                listener.onStateCode(2, progress);
            }

            @Override
            public void onSuccess(DeviceBean deviceBean) {
                // Success is reported as a state first. The device is then converted by
                // serializing the DeviceBean to JSON and parsing that text as a DeviceModel, so
                // fields whose JSON names match carry over.
                listener.onBindState(HetWifiBindState.BIND_SUCCESS, null);
                listener.onDeviceBound(GsonUtil.getInstance().getGson().fromJson(
                        GsonUtil.getInstance().getGson().toJson(deviceBean, DeviceBean.class), DeviceModel.class));
            }

            @Override
            public void onFailure(String error) {
                listener.onBindState(HetWifiBindState.BIND_FAILURE, error);
            }
        });
        logic.start(activity, product, router);
    }

    /**
     * 取消搜索绑定机制
     */
    public void unbind() {
        // Only the Bluetooth scan in BluetoothBindLogic is cancelled; a Wi-Fi bind started by
        // startLogin is not touched.
        BluetoothBindLogic.getInstance().cancelScan();
    }

}
