/*
 * Holds the BLE module id constants and the checks that classify a module id, all used by the scan
 * logic in BleModuleBase. It also requests the location and Bluetooth-admin permissions and then
 * opens a caller-given activity with a preset BLE request bean. One shared instance keeps the
 * device-type catalogue, as a list and as a map keyed by type id, and scanned devices take their
 * product name and icon from it.
 */
package com.calsalio.bind.logic.api.bind.modules.ble;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.calsalio.basic.utils.permissions.RxPermissions;
import com.calsalio.bind.logic.bean.device.DeviceProductBean;
import com.calsalio.bind.logic.bean.device.DeviceTypeIdBean;
import com.calsalio.bind.logic.constant.BindMode;
import com.calsalio.log.Logc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BleModuleManager {
    public static final int MODULE_ID_BLE_BASIC = 1;
    public static final int MODULE_ID_BLE_SCAN_RECORD = 16;
    public static final int MODULE_ID_BLE_EXTENDED = 64;
    public static final int MODULE_ID_BLE_DUAL = 26;
    public static final int MODULE_ID_HET_BT2541 = 31;

    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile BleModuleManager instance = null;
    private List<DeviceTypeIdBean> deviceTypeIds = new ArrayList<>();
    private HashMap<Integer, DeviceTypeIdBean> deviceTypeIdMap = new HashMap<>();

    public static BleModuleManager getInstance() {
        if (null == instance) {
            synchronized (BleModuleManager.class) {
                if (null == instance) {
                    instance = new BleModuleManager();
                }
            }
        }
        return instance;
    }

    /**
     * Only module 64 counts as extended.
     */
    public static boolean isExtendedModule(int moduleId) {
        boolean isExtendedModule = false;
        switch (moduleId) {
            case MODULE_ID_BLE_EXTENDED:
                isExtendedModule = true;
                break;
            default:
                isExtendedModule = false;
                break;
        }
        return isExtendedModule;
    }

    public static boolean isBleBindMode(int bindMode) {
        // Compares with the enum's ordinal, so the integer bind type must use BindMode's
        // declaration order.
        return bindMode == BindMode.BLE.ordinal();
    }

    /**
     * Modules 1, 16 and 26 are supported, and every other id, including 64 and 31, is not.
     */
    public static boolean isSupportedModule(int moduleId) {
        boolean isSupport = false;
        switch (moduleId) {
            case MODULE_ID_BLE_BASIC:
                isSupport = true;
                break;
            case MODULE_ID_BLE_SCAN_RECORD:
                isSupport = true;
                break;
            case MODULE_ID_BLE_DUAL:
                isSupport = true;
                break;
            default:
                isSupport = false;
                break;
        }
        return isSupport;
    }

    /**
     * Both the basic module 1 and module 26 report true. BleModuleBase therefore drops the scan
     * record for both of them in onDeviceFound.
     */
    public static boolean isDualModeModule(int moduleId) {
        boolean isDualMode = false;
        switch (moduleId) {
            case MODULE_ID_BLE_BASIC:
                isDualMode = true;
                break;
            //双模情况
            case MODULE_ID_BLE_DUAL:
                isDualMode = true;
                break;

            default:
                isDualMode = false;
                break;
        }
        return isDualMode;
    }

    //设备请求蓝牙权限
    public static void requestPermissionAndStart(final Context context, final Class targetActivity, final String MODULE_KEY) {
        // Below API 23 permissions are granted at install time, so the activity is opened directly
        // without a request.
        if (Build.VERSION.SDK_INT >= 23) {
            RxPermissions.getInstance(context).request(
                    "android.permission.ACCESS_COARSE_LOCATION",
                    "android.permission.BLUETOOTH_ADMIN"
            ).subscribe(PermissionCallbackAction.create(context, targetActivity, MODULE_KEY));
        } else {
            // The same preset bean as in startActivityIfGranted is used: module 1, BLE bind mode
            // and bind type 2, stored under the caller's key.
            DeviceProductBean deviceProductBean = new DeviceProductBean();
            deviceProductBean.setModuleId(MODULE_ID_BLE_BASIC);
            deviceProductBean.setBindMode(BindMode.BLE);
            deviceProductBean.setBindType(2);

            Intent intent = new Intent(context, targetActivity);
            Bundle bundle = new Bundle();
            bundle.putSerializable(MODULE_KEY, deviceProductBean);
            intent.putExtras(bundle);
            context.startActivity(intent);
        }

    }

    static void startActivityIfGranted(final Context context, final Class targetActivity, final String MODULE_KEY, Boolean grant) {
        // When permission is denied, the target activity is not opened and only an error is
        // logged.
        if (grant) {
            Logc.debug("@@@@@@@@@@@@@蓝牙权限:申请成功");
            DeviceProductBean deviceProductBean = new DeviceProductBean();
            deviceProductBean.setModuleId(MODULE_ID_BLE_BASIC);
            deviceProductBean.setBindMode(BindMode.BLE);
            deviceProductBean.setBindType(2);

            Intent intent = new Intent(context, targetActivity);
            Bundle bundle = new Bundle();
            bundle.putSerializable(MODULE_KEY, deviceProductBean);
            intent.putExtras(bundle);
            context.startActivity(intent);
        } else {
            Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR, "@@@@@@@@@@@@@蓝牙权限:申请失败");
        }
    }

    public List<DeviceTypeIdBean> getDeviceTypeIds() {
        return this.deviceTypeIds;
    }

    /**
     * Keeps the catalogue's device types, each also by its type id for getDeviceTypeId.
     */
    public void setDeviceTypeIds(List<DeviceTypeIdBean> deviceTypeIds) {
        // The given list itself is kept, not a copy. A later entry with the same type id
        // overwrites an earlier one in the map.
        this.deviceTypeIds = deviceTypeIds;
        for (DeviceTypeIdBean bean : deviceTypeIds) {
            putDeviceTypeId(bean.getDeviceTypeId(), bean);
        }
    }

    public void putDeviceTypeId(int deviceSubtypeId, DeviceTypeIdBean bean) {
        this.deviceTypeIdMap.put(deviceSubtypeId, bean);
    }

    public DeviceTypeIdBean getDeviceTypeId(int deviceSubtypeId) {
        return this.deviceTypeIdMap.get(deviceSubtypeId);
    }

    public Map getDeviceTypeIdMap() {
        // Returns the live map, so changes made through it affect later lookups.
        return deviceTypeIdMap;
    }

    public enum BluetoothModuleId {

        /**
         * Ids 31 to 36. HET_BT2541 carries the same 31 as MODULE_ID_HET_BT2541.
         */
        HET_BT2541(31), HET_BC1010(32), HET_BN51822(33), HET_BT2640(34), HET_BC1024(35), HET_BN52832(36);
        private int id;

        BluetoothModuleId(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
