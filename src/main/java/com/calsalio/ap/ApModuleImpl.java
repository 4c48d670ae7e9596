/*
 * Plugs access-point discovery into the bind flow as a config stage. run builds a new ApConnUtil
 * with the product's broadcast name as SSID filter and, when given an SSidInfoBean, the router
 * credentials, then starts scanning. Devices found by the scan come back through onSuccess and are
 * stored by upper-cased MAC, and the whole set is reported to the listener. start joins the chosen
 * device's hotspot, and UDP data from the device is forwarded to ApConnUtil to finish the
 * exchange.
 */
package com.calsalio.ap;

import android.content.Context;
import android.text.TextUtils;

import com.calsalio.bind.logic.api.bind.DeviceBindManager;
import com.calsalio.bind.logic.api.bind.config.ConfigListener;
import com.calsalio.bind.logic.api.bind.config.stage.ConfigStage;
import com.calsalio.bind.logic.api.bind.modules.ap.config.ResultCallback;
import com.calsalio.bind.logic.api.bind.modules.ap.msg.MessgeModel;
import com.calsalio.bind.logic.bean.SSidInfoBean;
import com.calsalio.bind.logic.bean.device.DeviceProductBean;
import com.calsalio.log.Logc;
import com.calsalio.udp.core.smartlink.listener.SmartLinkListener;
import com.calsalio.udp.wifi.model.UdpDeviceDataBean;

import java.util.Hashtable;

public class ApModuleImpl implements ConfigStage<DeviceProductBean>, ResultCallback<DeviceProductBean>, SmartLinkListener {
    private Context context;
    private ConfigListener<DeviceProductBean> callback;

    private SSidInfoBean ssidInfo;

    private DeviceProductBean deviceProduct;
    protected ApConnUtil apConnUtil;

    /**
     * Keyed by upper-cased MAC, so a device seen in several scans is held once with its latest
     * bean.
     */
    private Hashtable<String, DeviceProductBean> discoveredDevices = new Hashtable<String, DeviceProductBean>();


    public ApModuleImpl(Context context) {
        this.context = context;
    }

    @Override
    public void startConfig() {
        // onComplete fires right after the scan thread starts, without waiting for results;
        // devices keep arriving through onResult.
        apConnUtil.scanWifi();
        if (callback != null)
            callback.onComplete();
    }

    @Override
    public void stopConfig() {

    }

    /**
     * Must run before startConfig, start or reset, since apConnUtil is created here. It
     * always returns false.
     */
    public boolean run(final DeviceProductBean product, final ConfigListener<DeviceProductBean> listener,
                       Context context, Object object) {
        this.context = context;
        this.deviceProduct = product;

        this.callback = listener;
        // Devices of an earlier run are not reported again.
        discoveredDevices.clear();
        String ssidFilter = product.getRadioCastName();

        apConnUtil = new ApConnUtil(this.context);
        // Registers this object for UDP data, which arrives in onDataReceived and is passed on to
        // apConnUtil.
        DeviceBindManager.getInstance().setSmartLinkListener(this);
        apConnUtil.setSsidFilter(ssidFilter);
        apConnUtil.setProductBean(product);


        apConnUtil.setDeviceCallback(this);

        // Without an SSidInfoBean, no router credentials are set.
        if (object != null && object instanceof SSidInfoBean) {
            this.ssidInfo = (SSidInfoBean) object;

            apConnUtil.setRouterPassword(ssidInfo.getPass());
            apConnUtil.setRouterSsid(ssidInfo.getSsid());
        }

        apConnUtil.start2();


        return false;
    }

    @Override
    public void start(com.calsalio.bind.logic.api.bind.config.ResultCallback<DeviceProductBean> resultCallback, DeviceProductBean bean) {
        // The bean must carry a ScanResult, as the beans built by ApConnUtil's scan do; its SSID
        // becomes the hotspot to join.
        apConnUtil.connectHotspot(bean.getScanResult().SSID);
    }

    @Override
    public void reset() {
        apConnUtil.stop();
    }

    /**
     * Reports every device found so far, not just the new one. Since the size check already
     * excludes an empty table, the error branch runs only when callback is null.
     */
    private void notifyDevices() {
        DeviceProductBean[] devies;

        if (discoveredDevices != null && discoveredDevices.size() > 0) {

            devies = new DeviceProductBean[discoveredDevices.size()];
            discoveredDevices.values().toArray(devies);
            if (devies.length > 0 && callback != null) {
                System.out.println("BleDevice.scanSucess:" + discoveredDevices.toString());
                callback.onResult(devies);
            } else {
                this.notifyError(new Exception("Ap devices.length <= 0 or onDiscovercallback is null"));
            }
        }
    }

    private void notifyError(Throwable e) {
        if (callback != null) {
            callback.onError(e);
        }
    }

    @Override
    public void onMessage(MessgeModel message) {

    }

    @Override
    public void onSuccess(final DeviceProductBean bean) {
        if (bean != null && !TextUtils.isEmpty(bean.getDeviceMacAddr())) {
            // Example: aabbccddeeff and AABBCCDDEEFF land in the same entry.
            discoveredDevices.put(bean.getDeviceMacAddr().toUpperCase(), bean);
            notifyDevices();
        }
    }

    @Override
    public void onFailure(String err) {
        Logc.print("======ApModuleImpl  onFailed " + err);
        notifyError(new Exception(err));
    }

    @Override
    public void onFinish() {

    }

    @Override
    public int getModuleId() {
        return 28;
    }

    @Override
    public void onDataReceived(Object o) {
        // The payload is cast to UdpDeviceDataBean, so any other type throws ClassCastException.
        onUdpData((UdpDeviceDataBean) o);
    }

    public void onUdpData(UdpDeviceDataBean data) {
        // Data is ignored until run has created apConnUtil.
        if (apConnUtil != null)
            apConnUtil.onUdpDeviceData(data);
    }
}
