/*
 * Configures a device's network by running an EasyLink broadcast alongside a scan for, and
 * connection to, the device's own access point. configure() must come first: it stores the product
 * and listener, builds the SSID filter, creates apConnUtil and registers this object with
 * DeviceBindManager for UDP replies. startConfig() then makes a bind code and starts both scans.
 * apConnUtil reports back through onSuccess, onFailure and onFinish; finishScan passes the
 * collected devices to the listener. onFinish attaches the bind code and asks DeviceBindManager to
 * check the binding.
 */
package com.calsalio.bind.logic.api.bind.modules.smartlink;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.calsalio.bind.logic.api.bind.DeviceBindManager;
import com.calsalio.bind.logic.api.bind.config.ConfigListener;
import com.calsalio.bind.logic.api.bind.config.ResultCallback;
import com.calsalio.bind.logic.api.bind.modules.ap.msg.MessgeModel;
import com.calsalio.bind.logic.api.bind.modules.ap.utils.ApConnUtil;
import com.calsalio.bind.logic.api.bind.modules.smartlink2.EasyLinkManager;
import com.calsalio.bind.logic.bean.SSidInfoBean;
import com.calsalio.bind.logic.bean.device.DeviceProductBean;
import com.calsalio.bind.logic.utils.BleWifiUtils;
import com.calsalio.log.Logc;
import com.calsalio.udp.core.smartlink.callback.SmartLinkListener;
import com.calsalio.udp.wifi.model.UdpDeviceDataBean;

import java.util.Hashtable;

/**
 * 配网模块
 */
public class HybridModuleConfig implements com.calsalio.bind.logic.api.bind.modules.ap.config.ResultCallback<DeviceProductBean>, HybridModule<DeviceProductBean>, SmartLinkListener {

    public static final int MODULE_ID = 53;

    /**
     * Set true only in finishScan after a device is found, and false again in release.
     */
    protected boolean active = false;

    private String bindCode = null;     //绑定码
    /**
     * Keyed by uppercased MAC, so repeated reports of one device replace the earlier entry;
     * cleared on each start.
     */
    private Hashtable<String, DeviceProductBean> foundDevices = new Hashtable<>();
    private Context context;
    private EasyLinkManager easyLinkManager;

    private String ssid;
    private String password;

    protected ApConnUtil apConnUtil;

    @Override
    public void onReceive(Object t) {
        onDeviceReply((UdpDeviceDataBean) t);
    }

    public HybridModuleConfig(Context context) {
        this.context = context;
        easyLinkManager = new EasyLinkManager(context);
    }


    @Override
    public void startConfig() throws Exception {
        beginConfig();
    }

    /**
     * Needs configure() to have run, since that creates apConnUtil. A null password stops here
     * before any scan starts; a null ssid is not checked.
     */
    private void beginConfig() {
        if (easyLinkManager == null) {
            Logc.error("HeTSmartlinkImpl module init failed.");
            return;
        }

        if (this.password == null) {
            Logc.error("WiFi's password is null");
            return;
        }

        Log.i("HeTSmartlinkImpl", "uu## HeTSmartlinkImpl.startConfig ssid=" + this.ssid);
        easyLinkManager.startScan();

        //生成绑定随机码
        bindCode = BleWifiUtils.createRandomCode();
        Logc.info("===生成绑定随机码");
        // The same code is copied onto the product in onFinish.
        apConnUtil.setRandom(bindCode);

        foundDevices.clear();
        apConnUtil.startScan();

        // onComplete fires as soon as both scans have started, not when a device is found.
        if (listener != null) {
            listener.onComplete();
        }
    }

    @Override
    public void stopConfig() {
        // Stops EasyLink and the AP scan. apConnUtil is released only in release().
        if (easyLinkManager != null)
            easyLinkManager.release();

        if (apConnUtil != null) {
            apConnUtil.stopScan();
        }
    }

    @Override
    public int getModuleId() {
        return MODULE_ID;
    }

    @Override
    public void setSsid(String ssid) {
        this.ssid = ssid;

        if (easyLinkManager != null) {
            easyLinkManager.setSsid(ssid);
        }
    }

    @Override
    public void setPassword(String password) {
        this.password = password;

        if (easyLinkManager != null) {
            easyLinkManager.setPassword(password);
        }
    }

    /**
     * 构造ssid过滤器 前缀 + 设备大类 + 设备小类
     *
     * @param ssidPrefix ssid前缀
     * @param vendorId   设备大类
     * @param productId  设备小类
     */
    private String buildSsidFilter(String ssidPrefix, int vendorId, int productId) {
        // Example: prefix "ap-", vendorId 5 and productId 0x1a give "ap-051a". Only single-digit
        // values are padded, so 0x123 adds three digits.
        StringBuilder stringBuilder = new StringBuilder(ssidPrefix);
        String vString = Integer.toHexString(vendorId);
        if (vString.length() <= 1) {
            stringBuilder.append("0");
        }
        stringBuilder.append(vString);
        String pString = Integer.toHexString(productId);
        if (pString.length() <= 1) {
            stringBuilder.append("0");
        }
        stringBuilder.append(pString);
        return stringBuilder.toString();
    }

    private DeviceProductBean deviceProduct;
    private ConfigListener<DeviceProductBean> listener;

    @Override
    public boolean configure(DeviceProductBean t, ConfigListener<DeviceProductBean> listener, Context context, Object object) throws Exception {

        // This context goes to the new apConnUtil; easyLinkManager keeps the one it was built
        // with.
        this.context = context;
        this.deviceProduct = t;
        this.listener = listener;

        String apName = deviceProduct.getRadioCastName();

        apConnUtil = new ApConnUtil(context);
        // Registers this object so UDP replies reach onReceive and then onDeviceReply.
        DeviceBindManager.getInstance().setSmartLinkListener(this);
        String ssidFilter = buildSsidFilter(apName,deviceProduct.getDeviceTypeId(),deviceProduct.getDeviceSubtypeId());
        apConnUtil.setSsidFilter(ssidFilter);
        apConnUtil.setDeviceProduct(deviceProduct);
        apConnUtil.setListener(this);
        // Router credentials are taken here only from an SSidInfoBean; any other object is
        // ignored.
        if (null != object && object instanceof SSidInfoBean) {
            ssidInfo = (SSidInfoBean) object;
            apConnUtil.setRouterPassword(ssidInfo.getPass());
            apConnUtil.setRouterSsid(ssidInfo.getSsid());
        }
        apConnUtil.init();

        // Returns false on every path.
        return false;
    }

    private SSidInfoBean ssidInfo;

    /**
     * 链接ap
     */
    @Override
    public void connect(ResultCallback<DeviceProductBean> resultCallback, DeviceProductBean t) {
        // Router credentials on the product, when present, override those set in configure. t and
        // its scan result must be non-null for the connect call.
        if (t != null&&t.getRouter()!=null && !TextUtils.isEmpty(t.getRouter().getSsid())) {
            apConnUtil.setRouterSsid(t.getRouter().getSsid());
            apConnUtil.setRouterPassword(t.getRouter().getPass());
        }
        apConnUtil.connectToAp(t.getScanResult().SSID, t.getApPassword());
    }

    @Override
    public void release() {
        // Stops the scans first, then frees apConnUtil, so configure must run again before a
        // restart.
        stopConfig();
        System.out.println("uu BybirdModuleImpl.release");
        if (apConnUtil != null) {
            apConnUtil.release();
        }
        active = false;
    }

    @Override
    public boolean isActive() {
        return active;
    }


    @Override
    public void onMessage(MessgeModel messgeModel) {

    }

    //发现设备
    private void finishScan() {

        // Stops both scans once a result arrives, so a single success usually delivers just that
        // device.
        stopConfig();
        active = true;

        // With no devices collected, neither a result nor an error is reported.
        if (foundDevices != null && foundDevices.size() > 0) {
            DeviceProductBean[] devices = new DeviceProductBean[foundDevices.size()];
            foundDevices.values().toArray(devices);


            if (devices.length > 0 && listener != null) {
                System.out.println("BleDevice.scanSucess:" + foundDevices.toString());
                listener.onResult(devices);
            } else {
                notifyError(new Exception("Ap devices.length <= 0 or onDiscovercallback is null"));
            }
        }
    }


    private void notifyError(Throwable throwable) {
        if (listener != null) {
            listener.onError(throwable);
        }
    }


    /**
     * ap配网监听
     */
    @Override
    public void onSuccess(DeviceProductBean devices) {
        if (devices != null && !TextUtils.isEmpty(devices.getDeviceMacAddr())) {
            // Each added device ends the scan at once through finishScan.
            foundDevices.put(devices.getDeviceMacAddr().toUpperCase(), devices);
            finishScan();
        }

    }

    @Override
    public void onFailure(String msg) {
        Logc.info("======BybirdModuleImpl  onFailed " + msg);
        notifyError(new Exception(msg));
    }

    @Override
    public void onFinish() {
        // bindCode is set only after beginConfig has run; deviceProduct comes from configure.
        if (bindCode != null) {
            deviceProduct.setBindCode(bindCode);
        }
        Logc.info("uu ======onComplete");

        DeviceBindManager.getInstance().checkApBindState(deviceProduct);
    }

    public void onDeviceReply(UdpDeviceDataBean dataBean) {
        if (apConnUtil != null) {
            // Forwards the reply to the AP flow, then records the replying device's MAC on the
            // product being configured.
            apConnUtil.onDeviceReply(dataBean);
            //设置设备mac
            if (deviceProduct != null)
                deviceProduct.setDeviceMacAddr(dataBean.getDeviceMac());
        }
    }

    public static HybridModuleConfig create(Context context) {
        return new HybridModuleConfig(context);
    }
}
