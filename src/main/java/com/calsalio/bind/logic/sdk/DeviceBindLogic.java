/*
 * Drives binding a device product, from catalog lookup through scanning to the per-module bind
 * routine. Products are loaded from the SDK catalog and filtered by module id. Bluetooth readiness
 * and location permissions are checked before scanning. Binding then resolves an AP password when
 * the module needs one and routes through DeviceBindManager to the WiFi, AP, BLE, SmartConfig or
 * gateway start routine. State inherited from AbstractBindLogic (targetDevice, router, callback,
 * handler, subscriptions, scanTimeout, step) is shared by every path. Most failures end in
 * bindFailed, which finishes the scan and posts onFailure.
 */
package com.calsalio.bind.logic.sdk;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.calsalio.basic.AppDelegate;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.basic.model.DeviceBean;
import com.calsalio.basic.utils.SystemInfoUtils;
import com.calsalio.basic.utils.permissions.RxPermissions;
import com.calsalio.bind.logic.R;
import com.calsalio.bind.logic.api.BindApi;
import com.calsalio.bind.logic.api.bind.DeviceBindManager;
import com.calsalio.bind.logic.api.bind.config.ConfigChecker;
import com.calsalio.bind.logic.api.bind.modules.ap.ApModuleIds;
import com.calsalio.bind.logic.api.bind.modules.ble.BleModuleBase;
import com.calsalio.bind.logic.api.bind.modules.ble.BleModuleManager;
import com.calsalio.bind.logic.BindManager;
import com.calsalio.bind.logic.bean.BindSucessBean;
import com.calsalio.bind.logic.bean.ParamValueBean;
import com.calsalio.bind.logic.bean.SSidInfoBean;
import com.calsalio.bind.logic.bean.ServerInfoBean;
import com.calsalio.bind.logic.bean.device.DeviceAllDataBean;
import com.calsalio.bind.logic.bean.device.DeviceBrandBean;
import com.calsalio.bind.logic.bean.device.DeviceProductBean;
import com.calsalio.bind.logic.bean.device.DeviceTypeIdBean;
import com.calsalio.bind.logic.sdk.bind.AbstractBindLogic;
import com.calsalio.bluetoothbase.utils.BleUtil;
import com.calsalio.log.Logc;
import com.calsalio.udp.core.UdpManager;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;

/**
 * Relies on fields and helpers it inherits rather than declares, such as targetDevice, router,
 * callback, handler, subscriptions, clearState, stopScan, finishScan, notifyFailure, notifyStep
 * and rebind.
 */
public class DeviceBindLogic extends AbstractBindLogic {

    /**
     * Request code (0xBE, which is 190) passed to startActivityForResult by the enable dialog, so
     * the hosting Activity can recognise the result in onActivityResult.
     */
    public static final int BLE_ENABLE_REQUEST_CODE = 0xBE;


    /**
     * Shortcut that filters the catalog by module id 70 through loadProductsByModule.
     */
    public void loadProducts(Action1<List<DeviceProductBean>> success, Action1<Throwable> error) {
        loadProductsByModule(70, success, error);
    }

    /**
     * Fetches the full device catalog and collects each product whose module id equals moduleId,
     * from both a type's direct products and its brands' products. Success only ever receives a
     * non-empty list; a missing type list or no match goes to error instead. A product listed both
     * directly and under a brand is added twice.
     */
    public void loadProductsByModule(final int moduleId, final Action1<List<DeviceProductBean>> success, final Action1<Throwable> error) {
        // The same error action is passed to loadDeviceData, so fetch failures and empty results
        // reach one handler.
        BindManager.getInstance().getSdkBind().loadDeviceData(new Action1<DeviceAllDataBean>() {
            @Override
            public void call(DeviceAllDataBean deviceAllDataBean) {
                onDeviceData(deviceAllDataBean);
            }

            public void onDeviceData(DeviceAllDataBean deviceAllDataBean) {
                // Matches keep catalog order: for each type, its direct products come first, then
                // each brand's products in turn.
                List<DeviceProductBean> list = new ArrayList<>();
                List<DeviceTypeIdBean> deviceTypeVos = deviceAllDataBean.getDeviceTypeVos();
                // A null type list is reported with the same message as an empty result, so the
                // text alone does not tell the two cases apart.
                if (deviceTypeVos == null) {
                    error.call(new Exception("list is null"));
                    return;
                }

                for (DeviceTypeIdBean typeIdBean : deviceTypeVos) {
                    // 查找直接产品
                    List<DeviceProductBean> product = typeIdBean.getProduct();
                    // A null product or brand list is skipped, not treated as an error.
                    if (product != null) {
                        for (DeviceProductBean productBean : product) {
                            if (productBean.getModuleId() == moduleId) {
                                list.add(productBean);
                            }
                        }
                    }

                    // 查找品牌产品
                    List<DeviceBrandBean> brand = typeIdBean.getBrand();
                    if (brand != null) {
                        for (DeviceBrandBean brandBean : brand) {
                            List<DeviceProductBean> product1 = brandBean.getProduct();
                            if (product1 != null) {
                                for (DeviceProductBean productBean : product1) {
                                    if (productBean.getModuleId() == moduleId) {
                                        list.add(productBean);
                                    }
                                }
                            }
                        }
                    }
                }

                // Example: with moduleId 70 and no product anywhere carrying module id 70, the
                // call ends here with an error rather than an empty success.
                if (list.isEmpty()) {
                    error.call(new Exception("list is null"));
                    return;
                }

                success.call(list);

            }

        }, error);
    }


    /**
     * 蓝牙就绪
     */
    public boolean isBleReady(Activity activity, int moduleId) throws Exception {
        // Returns true only for a BLE module with Bluetooth hardware present and enabled.
        // Non-BLE modules return false without throwing. A disabled adapter triggers an enable
        // request and returns false, so the caller must check again afterwards.
        if (BleModuleManager.isSupportedModule(moduleId) || BleModuleManager.isExtendedModule(moduleId)) {
            // Both checks use the application context; the Activity is needed only to launch the
            // enable dialog.
            if (!BleUtil.isSupportBle(AppDelegate.getAppContext())) {
                throw new Exception("本机没有找到蓝牙硬件或驱动");
            }
            if (!BleUtil.isBleEnable(AppDelegate.getAppContext())) {
                enableBluetooth(activity);
                return false;
            }
            return true;
        }

        return false;
    }

    /**
     * On one device model, matched case-insensitively by name, the adapter is switched on directly
     * without asking the user. Every other model gets the system enable dialog, whose result
     * arrives at the Activity under BLE_ENABLE_REQUEST_CODE.
     */
    private void enableBluetooth(Activity activity) {
        if (SystemInfoUtils.getModelName().equalsIgnoreCase("ZTE B2015")) {
            BluetoothAdapter.getDefaultAdapter().enable();
        } else {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, BLE_ENABLE_REQUEST_CODE);
        }
    }

    /**
     * Returns the inherited serverInfo field as stored; it is not copied.
     */
    public ServerInfoBean getServerInfo() {
        return this.serverInfo;
    }

    public void setServerInfo(ServerInfoBean serverInfo) {
        this.serverInfo = serverInfo;
    }

    /**
     * Forwards to the DeviceBindManager singleton, so the timeout applies to binds that manager
     * runs, not just to this instance.
     */
    @Override
    public void setConnectTimeout(int timeout) {
        DeviceBindManager.getInstance().setConnectTimeout(timeout);
    }

    @Override
    public void setBindTimeout(int timeout) {
        DeviceBindManager.getInstance().setBindTimeout(timeout);
    }

    /**
     * Shared failure path for the bind routes here. The scan is finished on the calling thread,
     * then onFailure is posted through handler so it runs on the handler's thread. callback is
     * read when the runnable runs, so a callback cleared in between is skipped.
     */
    @Override
    public void bindFailed(final String message) {
        Logc.info("uu== ########################## bindFailed :" + message);
        finishScan();

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (null != callback) {
                    callback.onFailure(message);
                }
            }
        });

    }

    /**
     * Prepares a scan for m. Scan state is reset, scanning is set and step moves to SCAN before m
     * is checked, so a null product is reported with those values already set. BLE bind modes, and
     * bindType 2, use scanTimeout 100. The WiFi path uses 1000, lowered to 100 for extended BLE
     * modules. On Android 6.0 and later, both paths ask for coarse and fine location and scan only
     * when granted.
     */
    @Override
    public void startBind(final Activity activity, final DeviceProductBean m, final SSidInfoBean ssidInfo) {
        prepareScan();
        targetDevice = m;
        scanning = true;
        step = AbstractBindLogic.Step.SCAN;

        if (null != targetDevice) {
            UdpManager.getInstance().log("扫描过滤条件:大类[" + m.getDeviceTypeId() + "] 小类[" + m.getDeviceSubtypeId() + "]");
            boolean bleScan = false;
            // Example: bindType 2 takes the BLE branch even if isBleBindMode returns false for it.
            if (BleModuleManager.isBleBindMode(targetDevice.getBindType()) || targetDevice.getBindType() == 2) {
                bleScan = true;
            }

            if (bleScan) {
                scanTimeout = 100;
                // Below API 23 there are no runtime permissions to request, so the scan starts at
                // once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Marshmallow+
                    RxPermissions.getInstance(activity)
                            .request(
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION)
                            .subscribe(new Action1<Boolean>() {
                                @Override
                                public void call(Boolean aBoolean) {
                                    onPermission(aBoolean);
                                }

                                public void onPermission(Boolean granted) {
                                    if (granted) {//Granted
                                        Logc.debug("@@@@@@@@@@@@@蓝牙权限:申请成功");
                                        scanDevices(activity, m, ssidInfo);
                                    } else {//Denied
                                        Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR, "@@@@@@@@@@@@@蓝牙权限:申请失败");
                                        // A denial ends the attempt through notifyFailure, and no
                                        // scan runs.
                                        notifyFailure("Bluetooth authorization failure");
                                    }
                                }
                            });
                } else {
                    scanDevices(activity, m, ssidInfo);
                }
            } else {
                //WiFi Scan
                scanTimeout = 1000;
                // Extended BLE modules stay on this branch but keep the short 100 timeout.
                if (BleModuleManager.isExtendedModule(targetDevice.getModuleId())) {
                    scanTimeout = 100;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Marshmallow+
                    RxPermissions.getInstance(AppDelegate.getAppContext())
                            .request(
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION)
                            .subscribe(new Action1<Boolean>() {
                                @Override
                                public void call(Boolean aBoolean) {
                                    onPermission(aBoolean);
                                }

                                public void onPermission(Boolean granted) {
                                    if (granted) {//Granted
                                        Logc.debug("@@@@@@@@@@@@@位置权限:申请成功");
                                        scanDevices(activity, m, ssidInfo);
                                    } else {//Denied
                                        Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR, "@@@@@@@@@@@@@位置权限:申请失败");
                                        notifyFailure("location authorization failure");
                                    }
                                }
                            });
                } else {
                    scanDevices(activity, m, ssidInfo);
                }
            }

        } else {
            // A null product is reported through notifyFailure, not thrown.
            notifyFailure("params device is null");
        }
    }

    /**
     * Begins the bind phase for m, which is kept as targetDevice and may be changed afterwards
     * (router, AP password). Step 1 is announced with a localised label, or null when there is no
     * app context. Extended AP modules first fetch their AP password from the server parameter
     * named by the device's radio cast name, with a null name sent as an empty string. All other
     * modules dispatch at once.
     */
    @Override
    public void startDeviceBind(DeviceProductBean m) throws Exception {//device有可能被修改
        targetDevice = m;
        notifyStep(1, AppDelegate.getAppContext() != null ? AppDelegate.getAppContext().getResources()
                .getString(R.string.bind_step_1) : null);
        if (ApModuleIds.isSupportedExtended(targetDevice.getModuleId())) {
            //根据后台配置的参数查询AP密码
            BindApi.getInstance().queryParamValueByName(targetDevice.getRadioCastName() == null ? "" : targetDevice.getRadioCastName())
                    .subscribe(new Action1<ParamValueBean>() {
                        @Override
                        public void call(ParamValueBean paramValueBean) {
                            onParamValue(paramValueBean);
                        }

                        public void onParamValue(ParamValueBean paramValueBean) {
                            if (null != paramValueBean) {

                                // A null bean leaves apPassword untouched, and binding still goes
                                // ahead.
                                String value = paramValueBean.getValue();
                                targetDevice.setApPassword(value);
                            }

                            // dispatchBind may throw inside this subscriber, so its exception is
                            // turned into bindFailed here rather than escaping into the Rx chain.
                            try {
                                dispatchBind(targetDevice);
                            } catch (Exception e) {
                                e.printStackTrace();
                                bindFailed(e == null ? "dobind error" : e.getMessage());
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            onParamError(throwable);
                        }

                        public void onParamError(Throwable e) {
                            e.printStackTrace();
                            if (e != null) {
                                Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR,
                                        "uu== bind.getValueForKey error:" + e.getMessage());
                            }

                            // The manager's error text is built only when a context exists;
                            // bindFailed runs either way.
                            if (AppDelegate.getAppContext() != null) {
                                String failedText = AppDelegate.getAppContext().getResources()
                                        .getString(R.string.bind_step_1_failed);
                                DeviceBindManager.getInstance()
                                        .setErrorMessage(failedText + AppDelegate.getAppContext().getResources()
                                                .getString(R.string.ap_failed_get_ap_pass_failed));
                            }
                            bindFailed(e == null ? "call getValueForKey exception" : e.getMessage());
                        }
                    }, new Action0() {
                        @Override
                        public void call() {

                        }
                    });
        } else {
            dispatchBind(targetDevice);
        }
    }

    /**
     * Starts a bind through DeviceBindManager.bindDevice and subscribes to the Observable it
     * returns. A null Observable is reported as an unregistered module, naming the device's module
     * id. The ConfigChecker picks the start routine by module type, and its return value tells the
     * manager whether a routine was started.
     */
    public void bindDevice(final DeviceProductBean device) throws Exception {

        if (device == null) {
            throw new Exception("DeviceSubTypeBean is null.");
        }
        // Without a router, the device keeps whatever router value it already had.
        if (router != null) {
            device.setRouter(router);
        }

        // State is reset before the scan is stopped and the module routine begins.
        clearState();

        //停掉其他模式的扫描
        if (!BleModuleManager.isBleBindMode(device.getBindType())) {
            stopScan();
        }

        //执行绑定
        Observable<Boolean> observable = DeviceBindManager.getInstance().bindDevice(device, new ConfigChecker<DeviceProductBean>() {
            @Override
            public boolean accept(DeviceProductBean deviceProductBean) {
                // Returning false for a null bean tells the manager that nothing was started.
                if (deviceProductBean == null) {
                    return false;
                }

                Logc.debug("################# dobind." + deviceProductBean.getModuleType());
                switch (deviceProductBean.getModuleType()) {
                    case WIFI:
                        startWifiBind(deviceProductBean);
                        break;
                    case AP:
                        startApBind(deviceProductBean);
                        break;
                    case BLE:
                        // For BLE, the module id comes from the outer device argument, not from
                        // the bean the manager passes in. Supported or extended BLE modules go to
                        // startBleBind, and every other BLE module goes to startSmartConfig.
                        if (BleModuleManager.isSupportedModule(device.getModuleId())
                                || BleModuleManager.isExtendedModule(device.getModuleId())) {
                            startBleBind(device);
                        } else {
                            startSmartConfig(device);
                        }
                        break;
                    // Gateway modules reuse the WiFi routine. A module type not listed leaves the
                    // switch without starting anything, yet still returns true.
                    case GATEWAY:
                        startWifiBind(deviceProductBean);
                        break;
                }
                return true;
            }

            @Override
            public boolean acceptWithError(DeviceProductBean deviceProductBean, Throwable throwable) {
                // A null bean produces no failure report, though true is still returned.
                if (deviceProductBean != null) {
                    bindFailed("bind." + deviceProductBean.getModuleType() + ":" + throwable.getMessage());
                }
                return true;
            }
        });

        if (observable != null) {
            observable.subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean aBoolean) {
                    onResult(aBoolean);
                }

                public void onResult(Boolean result) {

                }
            }, new Action1<Throwable>() {

                @Override
                public void call(Throwable throwable) {
                    onError(throwable);
                }

                public void onError(final Throwable e) {
                    // Stream errors are reported without a module type, since none is available at
                    // this point.
                    bindFailed("bind." + ":" + e.getMessage());
                }
            });
        } else {
            bindFailed("ModuleId(" + device.getModuleId() + ") is unregistered");
        }
    }

    /**
     * Does the same preparation and module-type routing as bindDevice, but through
     * DeviceBindManager.routeBind. routeBind hands back nothing to inspect, so results reach this
     * class only through the ConfigChecker callbacks or a thrown exception. Called by
     * startDeviceBind and startBleModuleBind.
     */
    private void dispatchBind(final DeviceProductBean device) throws Exception {
        if (device == null) {
            throw new Exception("DeviceSubTypeBean is null.");
        }

        if (router != null) {
            device.setRouter(router);
        }

        clearState();

        //停掉其他模式的扫描
        if (!BleModuleManager.isBleBindMode(device.getBindType())) {
            // A BLE bind mode keeps the current scan running; every other mode stops it before
            // routing.
            stopScan();
        }

        //执行绑定
        DeviceBindManager.getInstance().routeBind(device, new ConfigChecker<DeviceProductBean>() {
            @Override
            public boolean accept(DeviceProductBean deviceProductBean) {
                if (deviceProductBean == null) {
                    return false;
                }

                Logc.debug("################# dobind." + deviceProductBean.getModuleType());
                switch (deviceProductBean.getModuleType()) {
                    case WIFI:
                        startWifiBind(deviceProductBean);
                        break;
                    case AP:
                        startApBind(deviceProductBean);
                        break;
                    case BLE:
                        //扩展绑定方式属于BLE的一种
                        if (BleModuleManager.isSupportedModule(device.getModuleId())
                                || BleModuleManager.isExtendedModule(device.getModuleId())) {
                            // Like bindDevice, this reads the module id from the outer device
                            // argument rather than from the routed bean.
                            startBleBind(device);
                        } else {
                            startSmartConfig(device);
                        }
                        break;
                    case GATEWAY:
                        startWifiBind(deviceProductBean);
                        break;
                }

                return true;
            }

            @Override
            public boolean acceptWithError(DeviceProductBean deviceProductBean, Throwable throwable) {
                if (deviceProductBean != null) {
                    bindFailed("bind." + deviceProductBean.getModuleType() + ":" + throwable.getMessage());
                }
                return true;
            }
        });

    }

    /**
     * Binds without any local radio step by sending the product id, MAC address and IMEI to the
     * server. targetDevice is set, state cleared and scanning stopped before the null check. So a
     * null argument still resets everything, and then no request is made and no callback fires.
     */
    public void bindByMacOrImei(DeviceProductBean deviceProductBean) {
        targetDevice = deviceProductBean;

        clearState();
        //停掉其他模式的扫描
        stopScan();

        if (deviceProductBean != null) {
            Subscription macImeiSub = BindApi.getInstance().bindDeviceByImei(targetDevice.getProductId(), targetDevice.getDeviceMacAddr(), targetDevice.getImei())
                    .subscribe(new Action1<ApiResult<BindSucessBean>>() {
                        @Override
                        public void call(ApiResult<BindSucessBean> bindSucessBeanApiResult) {
                            onBindResult(bindSucessBeanApiResult);
                        }

                        public void onBindResult(ApiResult<BindSucessBean> result) {
                            // Code 0 means the server accepted the bind: its device id and user
                            // key are wrapped in a new DeviceBean for onSuccess. Any other code
                            // goes to bindFailed with that code and message.
                            if (result.getCode() == 0) {
                                DeviceBean deviceBean = new DeviceBean();
                                deviceBean.setDeviceId(result.getData().getDeviceId());
                                deviceBean.setUserKey(result.getData().getUserKey());

                                // finishScan runs before onSuccess, which is called directly on
                                // the subscriber's thread rather than posted through handler as
                                // failures are.
                                finishScan();
                                if (null != callback) {
                                    callback.onSuccess(deviceBean);
                                }
                                return;
                            } else {
                                bindFailed("macorimei bind failed,errCode:" + result.getCode() + " errMsg" + result.getMsg());
                            }
                        }

                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            onBindError(throwable);
                        }

                        public void onBindError(Throwable throwable) {
                            // A null throwable produces no failure report.
                            if (throwable != null) {
                                bindFailed("macorimei bind failed:" + throwable.getMessage());
                            }
                        }
                    });

            // Kept in the inherited subscriptions collection with the other active requests.
            subscriptions.add(macImeiSub);
        }

    }

    /**
     * Re-runs the bind phase for the current targetDevice after clearing errorMessage, and throws
     * when no target has been set.
     */
    @Override
    public void start() throws Exception {
        if (targetDevice != null) {
            errorMessage = null;
            startDeviceBind(targetDevice);
        } else {
            throw new Exception("targetDevice is null");
        }
    }

    /**
     * Replaces the target, resets state and stops scanning before handing over to the inherited
     * rebind.
     */
    @Override
    public void retryBind(DeviceProductBean device) {
        targetDevice = device;
        clearState();
        //停掉其他模式的扫描
        stopScan();

        rebind(targetDevice);
    }

    /**
     * Overwrites the device's module id with 1 and registers a new BleModuleBase under id 1 in the
     * shared DeviceBindManager before dispatchBind routes the device. A null appContext throws
     * inside the try block and is reported through bindFailed like any other exception.
     */
    @Override
    public void startBleModuleBind(DeviceProductBean device, Context appContext) {
        try {
            targetDevice = device;
            device.setModuleId(1);
            BleModuleBase bleModuleBase = new BleModuleBase();
            DeviceBindManager.getInstance().registerModule(1, bleModuleBase);
            boolean init = bleModuleBase.run(device, null, appContext.getApplicationContext());
            // Binding proceeds only when the module reports a successful run. Exceptions are
            // printed and reported through bindFailed.
            if (init) {
                dispatchBind(device);
            }
        } catch (Exception e) {
            e.printStackTrace();
            bindFailed(e.getMessage());
        }
    }

    /**
     * Delegates to the inherited stopConfig.
     */
    @Override
    public void stop() {
        stopConfig();
    }
}
