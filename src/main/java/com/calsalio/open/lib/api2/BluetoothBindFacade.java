package com.calsalio.open.lib.api2;

import android.app.Activity;

import com.calsalio.bind.logic.bean.device.DeviceProductBean;
import com.calsalio.open.lib.bluetooth.BluetoothBindLogic;
import com.calsalio.open.lib.callback.DeviceListener;

/**
 * <p>主要功能：蓝牙设备绑定</p>
 */

public class BluetoothBindFacade {
    private static BluetoothBindFacade instance;

    private final String label = "示例公司通用蓝牙设备绑定api";

    private BluetoothBindFacade() {

    }

    /**
     * Created lazily on first call. The class lock is taken only while instance is still null.
     */
    public static BluetoothBindFacade getInstance() {
        if (instance == null) {
            synchronized (BluetoothBindFacade.class) {
                instance = new BluetoothBindFacade();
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
        // Always returns 0.
        return 0;
    }

    /**
     * 开启绑定
     */
    public void startBind(Activity activity, String productUuid, DeviceListener result) {
        BluetoothBindLogic.getInstance().startBind(activity, productUuid, result);
    }

    public void bindProduct(DeviceProductBean deviceProductBean) {
        BluetoothBindLogic.getInstance().bindDevice(deviceProductBean);
    }

    /**
     * 取消搜索绑定机制
     */
    public void unbind() {
        // This only calls cancelScan; nothing else from startBind is undone here.
        BluetoothBindLogic.getInstance().cancelScan();
    }

}
