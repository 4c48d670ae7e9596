/*
 * Runs as a ConfigStage that is also its own scan and UDP listener. run stores the product and
 * listener, registers itself with DeviceBindManager for smart-link replies and prepares an
 * ApConnUtil. startConfig then scans, and start joins the device hotspot named by the product's
 * scan result. Scan hits arrive in onSuccess, failures in onFailure, and reset releases connUtil.
 */
package com.calsalio.bind.logic.api.bind.modules.ap;

import android.content.Context;
import android.text.TextUtils;

import com.calsalio.bind.logic.api.bind.DeviceBindManager;
import com.calsalio.bind.logic.api.bind.config.ConfigListener;
import com.calsalio.bind.logic.api.bind.config.stage.ConfigStage;
import com.calsalio.bind.logic.api.bind.modules.ap.config.ResultCallback;
import com.calsalio.bind.logic.api.bind.modules.ap.msg.MessgeModel;
import com.calsalio.bind.logic.api.bind.modules.ap.utils.ApConnUtil;
import com.calsalio.bind.logic.bean.SSidInfoBean;
import com.calsalio.bind.logic.bean.device.DeviceProductBean;
import com.calsalio.log.Logc;
import com.calsalio.udp.core.smartlink.callback.SmartLinkCallback;
import com.calsalio.udp.wifi.model.UdpDeviceDataBean;

import java.util.Hashtable;

/**
 * Binds a device in AP mode through ApConnUtil and reports every device found so far to the
 * ConfigListener.
 */
public class ApModuleImpl implements ConfigStage<DeviceProductBean>, ResultCallback<DeviceProductBean>, SmartLinkCallback {

    protected ApConnUtil connUtil;
    private SSidInfoBean ssidInfo;
    /**
     * Keyed by upper-cased MAC, so repeat hits for one device keep a single entry.
     */
    private Hashtable<String, DeviceProductBean> devices = new Hashtable<String, DeviceProductBean>();
    private ConfigListener<DeviceProductBean> callback;
    private Context context;
    private DeviceProductBean deviceProduct;

    /**
     * The context is not used; run receives it again and keeps it.
     */
    public static ApModuleImpl create(Context context) {
        return new ApModuleImpl();
    }

    /**
     * Always returns false. The SSID filter is set from the product's broadcast name as it is,
     * even when that name is null.
     */
    @Override
    public boolean run(DeviceProductBean deviceInfo, ConfigListener<DeviceProductBean> onDiscoverListener, Context context, Object extraInfo) throws Exception {
        this.context = context;
        this.deviceProduct = deviceInfo;
        this.callback = onDiscoverListener;
        String radioCastName = deviceInfo.getRadioCastName();
        connUtil = new ApConnUtil(context);
        DeviceBindManager.getInstance().setSmartLinkListener(this);
        connUtil.setSsidFilter(radioCastName);
        connUtil.setDeviceProduct(deviceInfo);
        connUtil.setListener(this);
        // Router credentials are set here only when extraInfo is an SSidInfoBean; otherwise only
        // start can supply them.
        if (extraInfo != null && extraInfo instanceof SSidInfoBean) {    //设置路由器名
            SSidInfoBean ssidInfoBean = (SSidInfoBean) extraInfo;
            ssidInfo = ssidInfoBean;
            connUtil.setRouterPassword(ssidInfoBean.getPass());
            connUtil.setRouterSsid(ssidInfoBean.getSsid());
        }
        connUtil.init();
        return false;
    }

    /**
     * 停止配置
     */
    @Override
    public void stopConfig() {
        if (context != null) {
        }
        // Does nothing before run has created connUtil.
        if (connUtil != null)
            connUtil.stopScan();
    }


    @Override
    public int getModuleId() {
        // Reports AP type 9 from ApModuleIds.
        return ApModuleIds.MODULE_TYPE_AP;
    }

    /**
     * 开始配网
     */
    @Override
    public void startConfig() throws Exception {
        // connUtil is created in run, so startConfig, reset and start must run after run.
        // Clearing stops devices from an earlier run being reported again.
        devices.clear();
        connUtil.startScan();
        if (callback != null)
            callback.onComplete();
    }

    @Override
    public void reset() {
        // Needs run to have created connUtil.
        connUtil.release();
    }

    @Override
    public void start(com.calsalio.bind.logic.api.bind.config.ResultCallback<DeviceProductBean> resultCallback, DeviceProductBean deviceProductBean) {
        // Router credentials from the bean replace those from run only when its SSID is non-empty.
        if (deviceProductBean != null && deviceProductBean.getRouter() != null && !TextUtils.isEmpty(deviceProductBean.getRouter().getSsid())) {
            connUtil.setRouterSsid(deviceProductBean.getRouter().getSsid());
            connUtil.setRouterPassword(deviceProductBean.getRouter().getPass());
        }
        // The hotspot SSID comes from the bean's Wi-Fi ScanResult, so the bean must carry one; the
        // password comes from getApPassword.
        connUtil.connectToAp(deviceProductBean.getScanResult().SSID, deviceProductBean.getApPassword());
    }


    private void notifyDevices() {

        // Sends the whole collected set each time, as an array in no set order.
        if (devices != null && devices.size() > 0) {
            DeviceProductBean[] devices = new DeviceProductBean[this.devices.size()];
            this.devices.values().toArray(devices);
            if (devices.length > 0 && this.callback != null) {
                System.out.println("BleDevice.scanSucess:" + this.devices.toString());
                this.callback.onResult(devices);
            } else {
                this.notifyError(new Exception("Ap devices.length <= 0 or onDiscovercallback is null"));
            }
        }
    }

    private void notifyError(Throwable error) {
        if (this.callback != null) {
            this.callback.onError(error);
        }
    }


    @Override
    public void onMessage(MessgeModel model) {

    }

    @Override
    public void onSuccess(DeviceProductBean deviceProductBean) {
        if (deviceProductBean != null && !TextUtils.isEmpty(deviceProductBean.getDeviceMacAddr())) {
            // Example: after hits for AA:01 and BB:02 the listener gets both; a later hit for
            // aa:01 replaces the first entry, and the listener again gets two.
            devices.put(deviceProductBean.getDeviceMacAddr().toUpperCase(), deviceProductBean);
            this.notifyDevices();
        }
    }

    @Override
    public void onFailure(String s) {
        // Logged under WIFI_EX_LOG, then passed on as an Exception carrying the text.
        Logc.write(Logc.HetLogRecordTag.WIFI_EX_LOG, "======ApModuleImpl  onFailed " + s);
        this.notifyError(new Exception(s));
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onUdpData(Object o) {
        // The device's reply: connUtil stops sending and goes back to the router.
        if (connUtil != null)
            connUtil.onDeviceReply((UdpDeviceDataBean) o);
    }
}
