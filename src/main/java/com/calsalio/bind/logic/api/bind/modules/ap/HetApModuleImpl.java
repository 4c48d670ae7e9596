/*
 * Runs AP-mode binding as a ConfigStage that also serves as its own scan and UDP smart-link
 * listener. run keeps the product and listener, registers with DeviceBindManager and prepares
 * ApConnUtil. startConfig makes a fresh bind code, gives it to connUtil and the product, and
 * starts the scan; start then has connUtil join the device hotspot. Found devices are collected by
 * MAC and reported as a set, UDP replies update the product's MAC, and onFinish has
 * DeviceBindManager check the bind state of that product.
 */
package com.calsalio.bind.logic.api.bind.modules.ap;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.calsalio.bind.logic.api.bind.DeviceBindManager;
import com.calsalio.bind.logic.api.bind.config.ConfigListener;
import com.calsalio.bind.logic.api.bind.config.stage.ConfigStage;
import com.calsalio.bind.logic.api.bind.bean.ModuleType;
import com.calsalio.bind.logic.api.bind.modules.ap.config.ResultCallback;
import com.calsalio.bind.logic.api.bind.modules.ap.msg.MessgeModel;
import com.calsalio.bind.logic.api.bind.modules.ap.utils.ApConnUtil;
import com.calsalio.bind.logic.bean.SSidInfoBean;
import com.calsalio.bind.logic.bean.device.DeviceProductBean;
import com.calsalio.bind.logic.utils.BleWifiUtils;
import com.calsalio.log.Logc;
import com.calsalio.udp.core.smartlink.callback.SmartLinkCallback;
import com.calsalio.udp.wifi.model.UdpDeviceDataBean;

import java.util.Hashtable;

public class HetApModuleImpl implements ConfigStage<DeviceProductBean>, ResultCallback<DeviceProductBean>, SmartLinkCallback {
    protected ApConnUtil connUtil;
    private SSidInfoBean ssidInfo;
    /**
     * Keyed by upper-cased MAC and cleared on each startConfig.
     */
    private Hashtable<String, DeviceProductBean> devices = new Hashtable<String, DeviceProductBean>();
    private ConfigListener<DeviceProductBean> callback;
    private DeviceProductBean deviceProduct;

    /**
     * Also accepted by ApModuleIds.isApModule and isSupportedExtended.
     */
    public static final int MODULE_ID = 70 ;

    /**
     * Set by startConfig and reused by onFinish; null until startConfig runs.
     */
    private String bindCode = null;

    public HetApModuleImpl(){

    }
    /**
     * The context is ignored; run takes the one it uses.
     */
    public HetApModuleImpl(Context context) {

    }

    /**
     * Same as the no-argument constructor; run must follow before any other call.
     */
    public static HetApModuleImpl create() {
        return new HetApModuleImpl();
    }

    @Override
    public void onMessage(MessgeModel model) {
        // Every scan message becomes one AP status report; the message content is not passed on.
        if (callback != null) {
            callback.onStatus(ModuleType.AP);
        }
    }

    @Override
    public void onSuccess(DeviceProductBean deviceProductBean) {
        if (deviceProductBean != null && !TextUtils.isEmpty(deviceProductBean.getDeviceMacAddr())) {
            // A hit with no MAC is dropped, and one whose MAC differs only in case replaces the
            // earlier entry.
            devices.put(deviceProductBean.getDeviceMacAddr().toUpperCase(), deviceProductBean);
            this.notifyDevices();
        }
    }

    @Override
    public void onFailure(String s) {
        Logc.info("======HeTApModuleImpl  onFailed " + s);
        // The failure text becomes the Exception message given to the listener's onError.
        this.notifyError(new Exception(s));
    }

    @Override
    public void onFinish() {
        // The code from startConfig is attached before checkApBindState, so the check sees the
        // code the device was sent. deviceProduct must have been set by run.
        if (bindCode != null){
            deviceProduct.setBindCode(bindCode);
        }
        Logc.debug("uu =====HeTApModuleImpl=onComplete " + bindCode);
        DeviceBindManager.getInstance().checkApBindState(deviceProduct);
    }

    private void notifyDevices() {

        // Each hit sends the whole set in no set order, not only the new device.
        if (devices != null && devices.size() > 0) {
            DeviceProductBean[] devices = new DeviceProductBean[this.devices.size()];
            this.devices.values().toArray(devices);
            if (devices.length > 0 && this.callback != null) {
                Logc.info("[" + Thread.currentThread().getName() + "] HeTApModuleImpl.notifyDevice:" + this.devices.toString());
                this.callback.onResult(devices);
            } else {
                this.notifyError(new Exception("Ap devices.length <= 0 or onDiscovercallback is null"));
            }
        }
    }

    private void notifyError(Throwable error) {
        // Errors are lost when run has not set a listener.
        if (this.callback != null) {
            this.callback.onError(error);
        }
    }

    @Override
    public void onUdpData(Object o) {
        // Any payload other than a UdpDeviceDataBean throws ClassCastException here.
        UdpDeviceDataBean deviceInfo = (UdpDeviceDataBean) o;
        this.onUdpDevice(deviceInfo);

    }

    public void onUdpDevice(UdpDeviceDataBean device) {
        // Replies arriving before run are dropped. After run, the product's MAC is overwritten
        // with the MAC of the device that replied.
        if (connUtil != null) {
            connUtil.onDeviceReply(device);
            if (deviceProduct != null) {
                deviceProduct.setDeviceMacAddr(device.getDeviceMac());
            }

        }
    }

    @Override
    public boolean run(DeviceProductBean deviceInfo, ConfigListener<DeviceProductBean> onDiscoverListener, Context context, Object extraInfo) throws Exception {
        this.deviceProduct = deviceInfo;
        this.callback = onDiscoverListener;

        // deviceInfo must be non-null because its broadcast name is read at once; a null name
        // leaves connUtil without an SSID filter.
        String radioCastName = deviceProduct.getRadioCastName();
        connUtil = new ApConnUtil(context);
        DeviceBindManager.getInstance().setSmartLinkListener(this);//设置udp smartlink监听
        if (radioCastName != null) {
            connUtil.setSsidFilter(radioCastName);
        }
        connUtil.setDeviceProduct(deviceInfo);
        connUtil.setListener(this);
        // An extraInfo of any other type leaves the router credentials unset until start.
        if (extraInfo != null && extraInfo instanceof SSidInfoBean) {    //设置路由器名
            SSidInfoBean ssidInfoBean = (SSidInfoBean) extraInfo;
            ssidInfo = ssidInfoBean;
            connUtil.setRouterPassword(ssidInfoBean.getPass());
            connUtil.setRouterSsid(ssidInfoBean.getSsid());
        }
        connUtil.init();
        // Always false.
        return false;
    }

    /**
     * Appends b1 as at least four hex digits and b2 as at least two, lower-case and zero-padded.
     * Example: ret "x", b1 26 and b2 5 give "x" + "001a" + "05" = "x001a05". Longer hex strings,
     * such as those of negative ints, are appended unpadded.
     */
    private String appendHexPair(String ret, int b1, int b2) {

        StringBuilder sb = new StringBuilder(ret);

        String temp = Integer.toHexString(b1);
        if (temp.length() <= 1) {
            sb.append("000");
        } else if (temp.length() == 2) {
            sb.append("00");
        } else if (temp.length() == 3) {
            sb.append("0");
        }
        sb.append(temp);

        temp = Integer.toHexString(b2);
        if (temp.length() <= 1) {
            sb.append("0");
        }
        sb.append(temp);
        return sb.toString();
    }

    @Override
    public void start(com.calsalio.bind.logic.api.bind.config.ResultCallback<DeviceProductBean> resultCallback, DeviceProductBean deviceProductBean) {
        // Router credentials are replaced only when the bean's router has a non-empty SSID;
        // otherwise the ones from run remain.
        if (deviceProductBean != null && deviceProductBean.getRouter() != null && !TextUtils.isEmpty(deviceProductBean.getRouter().getSsid())) {
            Logc.record(Logc.HetLogRecordTag.DEVICE_BIND_ERROR,"uu====switchRouter:" + deviceProductBean.getRouter().getSsid());
            connUtil.setRouterSsid(deviceProductBean.getRouter().getSsid());
            connUtil.setRouterPassword(deviceProductBean.getRouter().getPass());
        }
        // Joins the hotspot named by getApSsid; a null bean throws here.
        connUtil.connectToAp(deviceProductBean.getApSsid(), deviceProductBean.getApPassword());

    }

    @Override
    public void reset() {
        Logc.record(Logc.HetLogRecordTag.DEVICE_BIND_ERROR,"uu HeTApModuleImpl.release");
        // Before run there is nothing to release.
        if (connUtil!=null)
            connUtil.release();
    }

    /**
     * 开始配网
     */
    @Override
    public void startConfig() throws Exception {
        Log.i("HeTApModuleImpl", "uu## HeTApModuleImpl.startConfig");
        // Each call makes a new code, which replaces the previous one on connUtil and on the
        // product.
        bindCode = BleWifiUtils.generateBindCode();
        Logc.info("===生成绑定随机码：" + bindCode);
        connUtil.setRandom(bindCode); // 生成随机码
        // The product carries the code before any path (LAN discovery or onFinish) binds it.
        deviceProduct.setBindCode(bindCode);
        // Cleared so results of an earlier scan are not reported again.
        devices.clear();
        connUtil.startScan();
        // Tells the listener the scan has started, before any device is found.
        if (callback!=null)
            callback.onComplete();
    }


    /**
     * 停止配置
     */
    @Override
    public void stopConfig() {
        // Does nothing before run.
        if (connUtil != null)
            connUtil.stopScan();
    }

    @Override
    public int getModuleId() {
        return MODULE_ID;
    }
}
