/*
 * Drives Bluetooth device binding for one caller at a time: startBind checks login, loads a
 * product profile through ProfileApi and turns it into a DeviceProductBean, then startBindRequest
 * starts a scan with that product. Scan results go to the DeviceListener, the caller picks one and
 * passes it to bindDevice, and bind progress, success or failure arrive through the bind callback.
 * The listener, activity, product and scan counter live on the shared singleton, and each
 * startBind call overwrites them. The scan and bind callbacks are created once and read the
 * listener field when they fire, so they report to whichever listener was stored last.
 */
package com.calsalio.open.lib.bluetooth;

import android.app.Activity;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.calsalio.basic.data.api.token.TokenManager;
import com.calsalio.basic.model.DeviceBean;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.bind.logic.BindManager;
import com.calsalio.bind.logic.api.bind.DeviceBindManager;
import com.calsalio.bind.logic.api.bind.modules.ble.BleModuleTwoRomImpl;
import com.calsalio.bind.logic.bean.device.DeviceProductBean;
import com.calsalio.bind.logic.sdk.callback.BindCallback;
import com.calsalio.bind.logic.sdk.callback.ScanCallback;
import com.calsalio.bluetoothoperate.manager.BluetoothDeviceManager;
import com.calsalio.log.Logc;
import com.calsalio.open.lib.api2.ProfileApi;
import com.calsalio.open.lib.callback.DeviceListener;
import com.calsalio.open.lib.callback.ResultListener;
import com.calsalio.open.lib.model.DeviceModel;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class BluetoothBindLogic {
    private BluetoothBindLogic() {
    }

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static BluetoothBindLogic instance;

    private final String tag = "蓝牙绑定逻辑类";


    /**
     * 扫描Ble设备的回调
     */
    private ScanCallback scanCallback;
    /**
     * 绑定设备的回调
     */
    private BindCallback bindCallback;

    private boolean busy = false;


    /**
     * 上下文
     */
    private Activity activity;

    /**
     * 绑定设备列表的监听接口
     */
    private DeviceListener callback;

    /**
     * Double-checked creation: the outer null test skips the lock once the instance exists, and
     * the inner test stops two threads that both passed the outer test from each creating one.
     */
    public static BluetoothBindLogic getInstance() {
        if (instance == null) {
            synchronized (BluetoothBindLogic.class) {
                if (instance == null) {
                    instance = new BluetoothBindLogic();
                }
            }
        }
        return instance;
    }

    /**
     * Product built from the loaded profile; startBindRequest scans with it.
     */
    private DeviceProductBean deviceProduct;

    /**
     * Counts scan progress events since the last reset; startBind, cancelScan and both scan
     * outcomes set it back to 0.
     */
    private int scanProgress = 0;

    /**
     * Error code 10001 is reported when not logged in and 10004 when the profile cannot be loaded
     * or parsed. Nothing else is reported if parsing throws, because that exception is only
     * logged.
     */
    public void startBind(final Activity activity, String profileJson, final DeviceListener callback) {
        scanProgress = 0;
        this.activity = activity;
        this.callback = callback;
        // The managers are initialised and the BLE module registered on every call, before the
        // login check, so they are ready whichever branch runs.
        BindManager.getInstance().init();
        BluetoothDeviceManager.getInstance().init(activity);
        DeviceBindManager.getInstance().registerModule(31, new BleModuleTwoRomImpl());
        if (!TokenManager.getInstance().isLogin()) {
            if (callback != null) {
                callback.onError(10001, "未扫描到任何设备(请先登录)");
            }
        } else {
            ProfileApi.loadProfile(profileJson, new ResultListener() {
                @Override
                public void onSuccess(int code, String profile) {
                    Type type = new TypeToken<DeviceBean>() {
                    }.getType();
                    // A null result leads to error 10004 below instead of a scan.
                    DeviceBean bean = (DeviceBean) GsonUtil.getInstance().toObject(profile, type);
                    try {
                        if (bean != null) {
                            deviceProduct = toProductBean(bean);
                            startBindRequest();
                        } else {
                            if (BluetoothBindLogic.this.callback != null) {
                                BluetoothBindLogic.this.callback.onError(10004, "无法获取设备信息");
                            }
                        }

                    } catch (Exception e) {
                        Logc.e(tag, e.toString());
                    }
                }

                @Override
                public void onFailure(int statusCode, String error) {
                    if (BluetoothBindLogic.this.callback != null) {
                        BluetoothBindLogic.this.callback.onError(10004, "无法获取设备信息");
                    }
                }
            });
        }
    }

    /**
     * Copies fields one by one, with two renames: the module type becomes the bind type and the
     * device brand id becomes the brand id. Returns null if any getter throws.
     */
    public DeviceProductBean toProductBean(DeviceBean bean) {
        DeviceProductBean productBean = new DeviceProductBean();
        try {
            productBean.setDeviceTypeId(bean.getDeviceTypeId());
            productBean.setProductIcon(bean.getProductIcon());
            productBean.setDeviceSubtypeId(bean.getDeviceSubtypeId());
            productBean.setModuleId(bean.getModuleId());
            productBean.setProductId(bean.getProductId());
            productBean.setBrandId(bean.getDeviceBrandId());

            productBean.setBindType(bean.getModuleType());

            productBean.setRadioCastName(bean.getRadiocastName());
        } catch (Exception e) {
            productBean = null;
            Logc.e(tag, e.toString());
        }
        return productBean;
    }


    /**
     * Progress is reported as status 1 with the counter, for example three events give
     * onStatusChanged(1,1), (1,2) and (1,3).
     */
    private ScanCallback scanCallback() {
        if (scanCallback == null) {
            scanCallback = new ScanCallback() {

                @Override
                public void onDevicesFound(DeviceProductBean... deviceProductBeans) {
                    Logc.log(tag, "成功扫描到设备");
                    // An empty array reaches no listener call and does not stop the scan; only the
                    // counter is reset.
                    if (deviceProductBeans.length > 0) {
                        ArrayList<DeviceProductBean> devices = new ArrayList<DeviceProductBean>();
                        for (DeviceProductBean bean : deviceProductBeans) {
                            System.out.println("### scan deivces :" + bean.toString());
                            devices.add(bean);
                        }

                        try {
                            if (callback != null) {
                                callback.onProductsLoaded(0, devices);
                                // The scan is stopped only after a listener has received the list,
                                // so with a null listener the scan keeps running.
                                BindManager.getInstance().getSdkAccount().stop();
                            }
                        } catch (JsonSyntaxException e) {
                            if (callback != null) {
                                callback.onError(10001, "未扫描到任何设备");
                            }
                        }
                    }
                    scanProgress = 0;
                }

                @Override
                public void onFailure(String errInfo) {
                    scanProgress = 0;
                    BindManager.getInstance().getSdkAccount().stop();
                    Logc.e(tag, errInfo);
                    if (callback != null) {
                        callback.onError(10001, "未扫描到任何设备");
                    }
                }

                @Override
                public void onProgress(int progress) {
                    // the reported value is a local counter, not the given progress
                    scanProgress++;
                    Logc.log(tag, "蓝牙扫描进度" + scanProgress);
                    if (callback != null) {
                        callback.onStatusChanged(1, scanProgress);
                    }
                }
            };
        }

        return scanCallback;
    }

    /**
     * Bind progress is reported as status 2 with the SDK's own value, unlike scan progress, which
     * uses the local counter.
     */
    private BindCallback bindCallback() {
        if (bindCallback == null) {
            bindCallback = new BindCallback() {

                @Override
                public void onProgress(int progress) {
                    if (callback != null) {
                        callback.onStatusChanged(2, progress);
                    }
                }

                @Override
                public void onSuccess(DeviceBean bean) {
                    Logc.record(tag, "绑定成功");
                    if (callback != null) {
                        DeviceModel model = null;
                        try {
                            // Round-trips the bean through JSON to map matching field names onto
                            // DeviceModel. If parsing throws, the listener still gets
                            // onDeviceFound, with null.
                            String temp = GsonUtil.getInstance().getGson().toJson(bean, DeviceBean.class);
                            model = GsonUtil.getInstance().getGson().fromJson(temp, DeviceModel.class);
                        } catch (JsonSyntaxException e) {
                            Logc.e(tag, e.toString());
                        }
                        if (callback != null) {
                            callback.onDeviceFound(model);
                        }
                    }
                }

                // Stops the SDK before reporting 10004.
                @Override
                public void onFailure(String error) {
                    Logc.e(tag, error);
                    BindManager.getInstance().getSdkAccount().stop();
                    if (callback != null) {
                        callback.onError(10004, "绑定出现异常");
                    }
                }

            };
        }

        return bindCallback;
    }

    /**
     * Stops the SDK scan and resets the counter; the listener is not told.
     */
    public void cancelScan() {
        BindManager.getInstance().getSdkAccount().stop();
        scanProgress = 0;
    }


    /**
     * 注册回调并开始扫描设备
     */
    private void startBindRequest() {
        // The callbacks must be set before start so that the first scan and bind events reach
        // them.
        BindManager.getInstance().getSdkAccount().setBindCallback(bindCallback());
        BindManager.getInstance().getSdkAccount().setScanCallback(scanCallback());
        // The activity and product come from the latest startBind call, so this needs startBind to
        // have run and the profile to have loaded.
        BindManager.getInstance().getSdkAccount().start(activity, deviceProduct, null);
    }

    /**
     * 绑定选中的设备
     */
    public void bindDevice(DeviceProductBean deviceProduct) {

        try {
            // Any exception from the SDK is logged and reported as error 10002; success and
            // progress arrive later through the bind callback.
            BindManager.getInstance().getSdkAccount().startDeviceBind(deviceProduct);
        } catch (Exception e) {
            Logc.e(tag, e.toString());
            if (callback != null) {
                callback.onError(10002, "绑定出现异常");
            }
        }
    }
}
