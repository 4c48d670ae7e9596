/*
 * Runs a Bluetooth LE device scan for one binding request and turns the advertisements it finds
 * into product beans. The caller first calls run, which stores the listener and the request bean.
 * If Bluetooth is already on, run calls prepareConfig, which sets up the client and reads the
 * broadcast filter. startConfig then scans for ten seconds. During the scan, matchesFilter decides
 * which devices are kept. When the scan times out, processScanResults converts the kept devices,
 * fills in product details, collects them by MAC address and passes them to the listener through
 * deliverScannedDevices.
 */
package com.calsalio.bind.logic.api.bind.modules.ble;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.calsalio.basic.AppDelegate;
import com.calsalio.basic.utils.permissions.RxPermissions;
import com.calsalio.bind.logic.api.bind.config.ConfigListener;
import com.calsalio.bind.logic.api.bind.config.ResultCallback;
import com.calsalio.bind.logic.api.bind.config.stage.ConfigAction;
import com.calsalio.bind.logic.api.bind.modules.ble.model.BelDetailBean;
import com.calsalio.bind.logic.api.bind.modules.ble.model.RuleModel;
import com.calsalio.bind.logic.bean.device.DeviceProductBean;
import com.calsalio.bind.logic.bean.device.DeviceTypeIdBean;
import com.calsalio.bind.logic.constant.BindMode;
import com.calsalio.bind.logic.utils.ShadowBleActivity;
import com.calsalio.bind.logic.utils.BleWifiUtils;
import com.calsalio.bluetoothbase.ViseBluetooth;
import com.calsalio.bluetoothbase.callback.scan.PeriodScanCallback;
import com.calsalio.bluetoothbase.model.BluetoothLeDevice;
import com.calsalio.bluetoothbase.model.BluetoothLeDeviceStore;
import com.calsalio.bluetoothbase.utils.BleUtil;
import com.calsalio.log.Logc;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * 蓝牙模块逻辑基类
 */
public class BleModuleBase implements ConfigAction<DeviceProductBean> {
    //默认10秒超时
    public static final int SCAN_TIMEOUT_MS = 10 * 1000;

    /**
     * The request bean given to run. Each scanned device starts as a clone of it, and its type ids
     * and bind mode drive the filtering.
     */
    protected DeviceProductBean productBean;
    /**
     * Filter parsed from the request bean's broadcast name. It stays null when that text is
     * missing or has fewer than four slash-separated parts, and matchesFilter then uses its own
     * default rule.
     */
    protected RuleModel filterConfig;
    /**
     * Kept so that stopConfig can stop the same scan that startConfig began. It is null until a
     * scan has been started.
     */
    private PeriodScanCallback scanCallback;
    /**
     * Results keyed by upper-case MAC address, so a second device with the same address replaces
     * the first.
     */
    protected Hashtable<String, DeviceProductBean> scannedDevices = new Hashtable<String, DeviceProductBean>();
    protected ConfigListener<DeviceProductBean> resultCallback;

    /**
     * Throws when the device has no BLE support. Stores the request bean, and returns true only
     * when Bluetooth is enabled, after initialising the client and storing the filter. Otherwise it
     * starts ShadowBleActivity, whose prepareConfig does the rest once Bluetooth is on, and returns
     * false.
     */
    @Override
    public boolean run(DeviceProductBean t, ConfigListener<DeviceProductBean> listener, Context context) throws Exception {
        // The listener is stored before the hardware check, so a later notifyFailure can still
        // reach it even if this call throws.
        this.resultCallback = listener;

        //检测蓝牙是否支持
        if (!BleUtil.isSupportBle(AppDelegate.getAppContext())) {
            throw new Exception("本机没有找到蓝牙硬件或驱动");
        }
        //判断当前开启状态
        boolean isEnd = false;
        this.productBean = t;
        if (BleUtil.isBleEnable(AppDelegate.getAppContext())) {
            prepareConfig();
            isEnd = true;
        } else {
            Intent shadowActivity = new Intent(context, ShadowBleActivity.class);
            shadowActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(shadowActivity);
            isEnd = false;
        }

        return isEnd;
    }

    /**
     * Bluetooth is on: initialises the client and reads the filter of the stored request bean.
     */
    public void prepareConfig() {
        ViseBluetooth.getInstance().init(AppDelegate.getAppContext());
        filterConfig = parseFilterConfig(productBean);
    }

    /**
     * The same as notifyFailure.
     */
    public void onBleError(String msg) {
        notifyFailure(msg);
    }

    protected void requestBlePermission() {
        // On the reactive stream, the grant result is only logged through BlePermissionLogAction,
        // and nothing waits for it.
        RxPermissions.getInstance(AppDelegate.getAppContext()).request("android.permission.ACCESS_COARSE_LOCATION", "android.permission.BLUETOOTH_ADMIN").subscribe(BlePermissionLogAction.getInstance());
    }

    private static void logPermissionResult(Boolean grant) {
        if (grant) {
            Logc.debug("@@@@@@@@@@@@@蓝牙权限:申请成功");
        } else {
            Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR, "@@@@@@@@@@@@@蓝牙权限:申请失败");
        }
    }

    @Override
    public void startConfig() throws Exception {
        // A fresh store is made for each scan, and both the found-device and timeout callbacks
        // below read from it.
        final BluetoothLeDeviceStore deviceStore = new BluetoothLeDeviceStore();
        //设置默认10秒超时
        ViseBluetooth.getInstance().setScanTimeout(SCAN_TIMEOUT_MS);

        //开启扫描
        scanCallback = new PeriodScanCallback() {
            @Override
            public void onScanFail(String errorMsg) {
                notifyFailure(errorMsg);
            }

            @Override
            public void scanTimeout() {
                // Only devices that passed matchesFilter in onDeviceFound are in this list.
                List<BluetoothLeDevice> bluetoothLeDevices = deviceStore.getDeviceList();
                //超时返回列表
                if (bluetoothLeDevices != null && bluetoothLeDevices.size() != 0) {
                    List<BelDetailBean> list = new ArrayList<BelDetailBean>();

                    for (int index = 0; index < bluetoothLeDevices.size(); index++) {
                        BluetoothLeDevice bluetoothLeDevice = bluetoothLeDevices.get(index);
                        if (bluetoothLeDevice != null && bluetoothLeDevice.getDevice() != null) {
                            byte[] scanRecord = null;
                            // The raw scan record is passed on only for module 16. For other
                            // modules the detail bean is parsed without it.
                            if (productBean != null && productBean.getModuleId() == BleModuleManager.MODULE_ID_BLE_SCAN_RECORD) {
                                scanRecord = bluetoothLeDevice.getScanRecord();
                            }

                            list.add(new BelDetailBean().parse(bluetoothLeDevice.getDevice(), bluetoothLeDevice.getRssi(), scanRecord));
                        }
                    }

                    Logc.debug("#### scanTimeout" + list.toString());
                    processScanResults(list);
                } else {
                    notifyFailure("ble deviceList null");
                }
            }

            @Override
            public void onDeviceFound(final BluetoothLeDevice bluetoothLeDevice) {
                // The store is a final local set just above, so only a null device actually
                // returns here.
                if (deviceStore == null || bluetoothLeDevice == null) {
                    return;
                }

                byte[] scanRecord = null;
                if (productBean != null) {
                    // The scan record is kept only when the bind type equals the BLE ordinal and
                    // the module is neither 1 nor 26, the two ids that isDualModeModule reports as
                    // dual-mode.
                    BleModuleManager.getInstance();
                    if (BleModuleManager.isBleBindMode(productBean.getBindType()) && !BleModuleManager.isDualModeModule(productBean.getModuleId()))
                        scanRecord = bluetoothLeDevice.getScanRecord();
                }
                // Devices are filtered as they arrive, and only matches are added to the store
                // that scanTimeout reads.
                boolean filtered = matchesFilter(new BelDetailBean().parse(bluetoothLeDevice.getDevice(), bluetoothLeDevice.getRssi(), scanRecord));
                if (filtered) {
                    deviceStore.addDevice(bluetoothLeDevice);
                }
                Logc.debug("#### BleDevice.onDeviceFound:" + bluetoothLeDevice.getName() + " " + bluetoothLeDevice.getAddress() + " filter:" + filtered + " list:" + deviceStore.getDeviceList().size());
            }
        };
        ViseBluetooth.getInstance().startScan(scanCallback);
    }

    @Override
    public void stopConfig() {
        if (scanCallback != null) {
            // Without a stored callback there is no scan to stop, but the client is disconnected
            // either way.
            ViseBluetooth.getInstance().stopScan(scanCallback);
        }
        ViseBluetooth.getInstance().disconnect();
    }

    @Override
    public int getModuleId() {
        return BleModuleManager.MODULE_ID_BLE_BASIC;
    }

    //<editor-fold desc="基类默认方法">
    protected void clearBleState() {
        ViseBluetooth.getInstance().clear();
    }

    public void notifyFailure(String msg) {
        if (resultCallback != null) {
            resultCallback.onError(new Exception(msg));
        }
    }

    public void notifyFinished() {
        if (resultCallback != null) {
            resultCallback.onComplete();
        }
    }

    @Override
    public void start(ResultCallback<DeviceProductBean> callback, DeviceProductBean t) {
        // The base class needs no connection step and hands the bean straight back as a success.
        // Subclasses override this method.
        callback.onSuccess(t);
    }
    //</editor-fold>

    //<editor-fold desc="扫描结果回调">
    protected void processScanResults(final List<BelDetailBean> result) {
        if (result != null) {
            for (BelDetailBean elem : result) {
                if (elem == null) {
                    continue;
                }

                // noMac is also 0 when its field was not numeric. In both cases the MAC is
                // replaced with the fixed value before keying, so all such devices share one key
                // and only the last one kept stays.
                if (filterConfig != null && filterConfig.getNoMac() == 0) {
                    elem.setMac("FFFFFFFFFFFF");
                }

                // Returns null only for a null element. fillProductInfo can then return null for a
                // BLE device whose type id is missing from BleModuleManager, and that device is
                // dropped.
                DeviceProductBean tmpDevice = toProductBean(elem);
                if (tmpDevice != null) {
                    tmpDevice = fillProductInfo(tmpDevice);
                } else {
                    continue;
                }

                if (tmpDevice != null) {
                    scannedDevices.put(tmpDevice.getDeviceMacAddr().toUpperCase(), tmpDevice);

                    //不需要广播指定样式，找到第一个设备就停止
                    if (filterConfig != null && filterConfig.getType() == 0) {
                        break;
                    }
                }
            }

            Logc.debug("#### result:" + result.toString());
            // Called even when every element was dropped. In that case the empty table leads to
            // the failure path.
            deliverScannedDevices();
        }
    }

    /**
     * 填充设备名称及图片
     *
     * @param tmpDevice
     */
    protected DeviceProductBean fillProductInfo(DeviceProductBean tmpDevice) {
        // Only BLE bind mode looks up the catalogue. Devices in other modes are returned
        // unchanged.
        if (tmpDevice.getBindMode() == BindMode.BLE) {
            tmpDevice = fillBleProductInfo(tmpDevice);
        }
        return tmpDevice;
    }

    private DeviceProductBean fillBleProductInfo(DeviceProductBean tmpDevice) {
        // The lookup uses the map filled by BleModuleManager.setDeviceTypeIds, keyed by device
        // type id.
        DeviceTypeIdBean bean = BleModuleManager.getInstance().getDeviceTypeId(tmpDevice.getDeviceTypeId());
        if (bean == null) {
            return null;
        }
        tmpDevice.setProductName(bean.getDeviceTypeName());
        tmpDevice.setProductIcon(bean.getDeviceIcon());
        return tmpDevice;
    }


    protected void deliverScannedDevices() {
        // An empty table is reported as an error instead of passing an empty array to onResult.
        if (scannedDevices==null || scannedDevices.size() <= 0) {
            Logc.debug("#### notifyDevice.discoverHashtable is empty " + scannedDevices.toString());
            //触发未扫描到设备
            notifyFailure("discoverHashtable is empty");
            return;
        }
        DeviceProductBean[] array = new DeviceProductBean[scannedDevices.size()];
        // Hashtable values come out in no fixed order, so the array order does not follow signal
        // strength or the order of discovery.
        scannedDevices.values().toArray(array);
        if (array.length > 0 && resultCallback != null) {
            Logc.debug("#### BleDevice.scanSucess:" + scannedDevices.toString());
            resultCallback.onResult(array);
        } else {
            //触发未扫描到设备
            Logc.debug("#### ble devices.length <= 0 or onDiscovercallback is null" + scannedDevices.toString());
            this.notifyFailure("ble devices.length <= 0 or onDiscovercallback is null");
        }
        //通知扫描结束
        resultCallback.onStart();
    }
    //</editor-fold>

    protected DeviceProductBean toProductBean(BelDetailBean specifiedliving) {
        if (specifiedliving == null) {
            return null;
        }

        DeviceProductBean result = null;
        if (productBean == null) {
            result = new DeviceProductBean();
        } else {
            // Cloning carries the request's module id, bind mode and other fields into every
            // result, so the original request bean is not changed.
            result = productBean.clone();
        }
        specifiedliving.isHetDevice();
        String name = specifiedliving.getName();
        String mac = specifiedliving.getMac();
        String devTypeId = specifiedliving.getDevTypeId();
        String devSubTypeId = specifiedliving.getDevSubTypeId();
        String brandId = specifiedliving.getBrandId();
        specifiedliving.getDeviceCode();
        int signal = specifiedliving.getSignal();

        result.setDeviceMacAddr(mac);
        result.setBleBean(specifiedliving);
        result.setSignal(signal);

        // Only BLE bind mode copies type ids and brand from the advertisement. Other modes keep
        // the cloned values.
        if (productBean != null && productBean.getBindMode() == BindMode.BLE) {
            //必要属性
            if (!TextUtils.isEmpty(devTypeId)) {
                try {
                    // A non-numeric type id is stored as -1. fillBleProductInfo will then find no
                    // catalogue entry for -1 unless one was registered.
                    result.setDeviceTypeId(Integer.valueOf(devTypeId));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    result.setDeviceTypeId(-1);
                }
            }
            if (!TextUtils.isEmpty(devSubTypeId)) {
                result.setDeviceSubtypeId(Integer.valueOf(devSubTypeId));
            }
            //相关详细属性
            result.setProductCode(name);
            result.setBindType(2);
            // Brand defaults to 1 both when it is absent and when it parses to 0. For example, "0"
            // gives 1 and "7" gives 7.
            if (TextUtils.isEmpty(brandId)) {
                //缺省值
                result.setBrandId(1);
            } else {
                int tmpBrandId = Integer.valueOf(brandId);
                if (tmpBrandId == 0)
                    tmpBrandId = 1;
                result.setBrandId(tmpBrandId);
            }
        }

        return result;
    }

    //<editor-fold desc="广播规则解析">
    public boolean matchesFilter(BelDetailBean elem) {
        if (elem == null) {
            return false;
        }
        // Without a filter or a request bean, nothing passes.
        boolean filtered = false;
        if (filterConfig != null) {
            // Filter versions other than 0 and 1 match nothing.
            switch (filterConfig.getVersion()) {
                case 1:
                    String pattern = filterConfig.getBroadcastPattern();
                    // Version 1 matches on the advertised name against the pattern held in the
                    // fourth field.
                    if (pattern != null && BleWifiUtils.matchName(elem.getName(), pattern)) {
                        filtered = true;
                    }
                    break;
                case 0:
                    // Version 0 compares type and subtype ids as text, ignoring case. For example,
                    // a request type id of 5 matches an advertised "5".
                    if (productBean != null && String.valueOf(productBean.getDeviceTypeId()).equalsIgnoreCase(elem.getDevTypeId()) && String.valueOf(productBean.getDeviceSubtypeId()).equalsIgnoreCase(elem.getDevSubTypeId())) {
                        filtered = true;
                    }
                    break;
            }
        } else if (productBean != null) {
            boolean devFiltered = String.valueOf(productBean.getDeviceTypeId()).equalsIgnoreCase(elem.getDevTypeId()) && String.valueOf(productBean.getDeviceSubtypeId()).equalsIgnoreCase(elem.getDevSubTypeId());
            // In BLE bind mode this is true whatever the ids are, so with no filter every found
            // device is kept.
            devFiltered = devFiltered || productBean.getBindMode() == BindMode.BLE;
            filtered = devFiltered;
        }
        return filtered;
    }

    /**
     * 解析过滤参数
     *
     * @param t
     * @return
     */
    protected RuleModel parseFilterConfig(DeviceProductBean t) {
        RuleModel info = null;
        if (t != null) {
            String broadcastStr = t.getRadioCastName();
            if (broadcastStr != null && !broadcastStr.equalsIgnoreCase("")) {
                // The limit of 4 keeps any further slashes inside the pattern. For example,
                // "1/0/1/AB/C" gives version 1, type 0, noMac 1 and pattern "AB/C".
                String[] broadcastArgs = broadcastStr.split("/", 4);
                if (broadcastArgs.length > 3) {
                    info = new RuleModel();
                    String versionStr = broadcastArgs[0];
                    String typeStr = broadcastArgs[1];
                    String patternStr = broadcastArgs[3];
                    String noMacStr = broadcastArgs[2];

                    // Any field that is not numeric becomes 0, which for noMac means the MAC is
                    // replaced in processScanResults.
                    info.setVersion(BleWifiUtils.isNumeric(versionStr) ? Integer.valueOf(versionStr) : 0);
                    info.setType(BleWifiUtils.isNumeric(typeStr) ? Integer.valueOf(typeStr) : 0);
                    info.setNoMac(BleWifiUtils.isNumeric(noMacStr) ? Integer.valueOf(noMacStr) : 0);
                    info.setBroadcastPattern(patternStr);
                    Logc.debug(info.toString());
                }
            }
        }
        return info;
    }
    //</editor-fold>

    static void onPermissionResult(Boolean grant) {
        // Package-level entry point for BlePermissionLogAction, so that the private logger stays
        // hidden.
        logPermissionResult(grant);
    }

}
