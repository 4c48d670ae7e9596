/*
 * Runs AP-mode binding as two RxJava steps on top of UdpBindTask. start3 checks the bind context,
 * registers the UDP smart-link callback, and prepares an ApConnUtil with the router credentials
 * and a fresh bind code. It then starts scanning for device hotspots, collects each scan hit by
 * MAC and sends the whole set to the ConfigListener taken from the request. start4 has connUtil
 * join the chosen device hotspot. When connUtil finishes, onFinish stamps the bind code and AP
 * module type on the shared deviceProduct, passes it to the ConfigChecker given to start4, and
 * release later tears down connUtil and the smart link.
 */
package com.calsalio.bind.logic.api.bind.modules.ap;

import android.text.TextUtils;

import com.calsalio.bind.logic.api.bind.bean.BindContext;
import com.calsalio.bind.logic.api.bind.bean.ModuleType;
import com.calsalio.bind.logic.api.bind.config.ConfigChecker;
import com.calsalio.bind.logic.api.bind.config.ConfigListener;
import com.calsalio.bind.logic.api.bind.config.ConfigRequest;
import com.calsalio.bind.logic.api.bind.modules.ap.config.ResultCallback;
import com.calsalio.bind.logic.api.bind.modules.ap.msg.MessgeModel;
import com.calsalio.bind.logic.api.bind.modules.ap.utils.ApConnUtil;
import com.calsalio.bind.logic.api.bind.task.UdpBindTask;
import com.calsalio.bind.logic.bean.device.DeviceProductBean;
import com.calsalio.bind.logic.utils.BleWifiUtils;
import com.calsalio.log.Logc;
import com.calsalio.udp.core.smartlink.callback.SmartLinkCallback;
import com.calsalio.udp.wifi.model.UdpDeviceDataBean;

import java.util.Hashtable;

import rx.Observable;
import rx.Subscriber;

/**
 * Description:AP绑定
 */
public class ApBindObservable extends UdpBindTask<DeviceProductBean> {

    /**
     * Set on each start3 subscription; start4 uses it without a null check, so start4 must follow
     * start3.
     */
    protected ApConnUtil connUtil;
    private ConfigListener<DeviceProductBean> callback;
    /**
     * Set by start4 and called from onFinish with the finished product.
     */
    private ConfigChecker<DeviceProductBean> bindCallBack;
    /**
     * Generated once per start3 and attached to deviceProduct in onFinish.
     */
    private String bindCode = null;
    /**
     * Devices found by the scan, keyed by upper-cased MAC so one device seen twice keeps a single,
     * latest entry.
     */
    private Hashtable<String, DeviceProductBean> devices = new Hashtable<String, DeviceProductBean>();

    @Override
    public Observable<DeviceProductBean> start3(final BindContext<DeviceProductBean> context, final ConfigRequest<DeviceProductBean> request) {

        // Nothing runs until subscription, and each subscription repeats the whole setup,
        // replacing connUtil and the bind code.
        return Observable.create(new Observable.OnSubscribe<DeviceProductBean>() {
            @Override
            public void call(final Subscriber<? super DeviceProductBean> subscriber) {
                // Each missing link from the context down to the router SSID ends the stream with
                // onError before any setup starts.
                if (context == null) {
                    subscriber.onError(new Exception("BindBean is null."));
                } else if (context.getActivity() == null) {
                    subscriber.onError(new Exception("BindBean.activity is null"));
                } else if (context.getData() == null) {
                    subscriber.onError(new Exception("BindBean.data is null"));
                } else if (context.getData().getRouter() == null) {
                    subscriber.onError(new Exception("indBean.data.router is null"));
                } else if (TextUtils.isEmpty(context.getData().getRouter().getSsid())) {
                    subscriber.onError(new Exception("BindBean.data.router.ssid is null"));
                } else {
                    try {
                        // The smart link starts before the cast below, so a request that is not a
                        // ConfigListener throws a ClassCastException that is caught below and sent
                        // to onError.
                        startSmartLink();
                        callback = (ConfigListener<DeviceProductBean>) request;
                        deviceProduct = context.getData();  //路由器名和密码

                        connUtil = new ApConnUtil(context.getActivity());
                        connUtil.setCommandSender(ApBindObservable.this);
                        // Routes UDP replies from devices to udpCallback, which hands them to
                        // connUtil.
                        setCallback(udpCallback);


                        String radioCastName = deviceProduct.getRadioCastName();
                        // With no broadcast name, no SSID filter is set on connUtil.
                        if (radioCastName != null) {
                            connUtil.setSsidFilter(radioCastName);
                        }
                        connUtil.setDeviceProduct(deviceProduct);
                        connUtil.setListener(scanCallback);
                        if (context.getData().getRouter() != null) {
                            connUtil.setRouterPassword(context.getData().getRouter().getPass());   //路由器密码
                            connUtil.setRouterSsid(context.getData().getRouter().getSsid());        //路由器名
                        }
                        connUtil.init();
                        // A new code is made on every start3; connUtil gets it through setRandom
                        // and the field keeps it for onFinish.
                        bindCode = BleWifiUtils.generateBindCode();
                        Logc.info("===生成绑定随机码：" + bindCode);
                        connUtil.setRandom(bindCode); // 生成随机码
                        // Emptied before the scan so results of an earlier subscription are not
                        // reported with the new ones.
                        devices.clear();
                        connUtil.startScan();
                        // Tells the listener the scan has started; devices arrive later through
                        // scanCallback.
                        if (callback != null)
                            callback.onComplete();
                        subscriber.onNext(deviceProduct);
                    } catch (Exception e) {
                        e.printStackTrace();
                        subscriber.onError(e);
                    } finally {
                        subscriber.onCompleted();
                    }
                }
            }
        });
    }


    @Override
    public Observable<DeviceProductBean> start4(final DeviceProductBean data, final ConfigChecker<DeviceProductBean> bindCallBack) {
        return Observable.create(new Observable.OnSubscribe<DeviceProductBean>() {
            @Override
            public void call(Subscriber<? super DeviceProductBean> subscriber) {
                // Both checks end the stream with onError and leave connUtil untouched.
                if (data == null) {
                    subscriber.onError(new Exception("BindBean is null."));
                } else if (bindCallBack == null) {
                    subscriber.onError(new Exception("bindCallBack is null."));
                } else {
                    // Stored in the outer field so the later onFinish callback can reach it.
                    ApBindObservable.this.bindCallBack = bindCallBack;
                    // A router with a non-empty SSID replaces the credentials start3 gave
                    // connUtil; otherwise those stay.
                    if (data != null && data.getRouter() != null && !TextUtils.isEmpty(data.getRouter().getSsid())) {
                        connUtil.setRouterSsid(data.getRouter().getSsid());
                        connUtil.setRouterPassword(data.getRouter().getPass());
                    }
                    // The hotspot credentials come from data, and onNext fires once the connect is
                    // requested, not when it succeeds.
                    connUtil.connectToAp(data.getApSsid(), data.getApPassword());
                    subscriber.onNext(data);
                    subscriber.onCompleted();
                }
            }
        });
    }

    @Override
    public void prepare() {
        // Does nothing before start3 has created connUtil.
        if (connUtil != null) {
            connUtil.stopScan();
        }
    }

    @Override
    public void onBindDevice(DeviceProductBean data) {

    }

    /**
     * Passed to connUtil in start3; it receives scan results and the end of the AP connection.
     */
    private ResultCallback<DeviceProductBean> scanCallback = new ResultCallback<DeviceProductBean>() {
        @Override
        public void onMessage(MessgeModel model) {

        }

        @Override
        public void onSuccess(DeviceProductBean data) {
            if (data != null && !TextUtils.isEmpty(data.getDeviceMacAddr())) {
                // Example: hits with MACs aa:bb:cc and AA:BB:CC share the key AA:BB:CC, so the
                // listener sees one device. Each hit reports the whole collected set, not only the
                // new device.
                devices.put(data.getDeviceMacAddr().toUpperCase(), data);
                //返回给应用层
                if (ApBindObservable.this.devices != null && ApBindObservable.this.devices.size() > 0) {
                    DeviceProductBean[] devices = new DeviceProductBean[ApBindObservable.this.devices.size()];
                    ApBindObservable.this.devices.values().toArray(devices);
                    if (devices.length > 0 && ApBindObservable.this.callback != null) {
                        Logc.info("[" + Thread.currentThread().getName() + "] HeTApModuleImpl.notifyDevice:" + ApBindObservable.this.devices.toString());
                        ApBindObservable.this.callback.onResult(devices);

                    } else {
                        ApBindObservable.this.notifyError(new Exception("Ap devices.length <= 0 or onDiscovercallback is null"));
                    }
                }
            }
        }

        @Override
        public void onFailure(String s) {
            Logc.info("======HeTApModuleImpl  onFailed " + s);
            // The failure text becomes the message of the Exception passed to
            // ConfigListener.onError.
            ApBindObservable.this.notifyError(new Exception(s));
        }

        @Override

        public void onFinish() {
            // Sets the bind code and the AP module type before handing the product on. Fails if
            // start4 has not set bindCallBack.
            if (bindCode != null) {
                deviceProduct.setBindCode(bindCode);
            }
            Logc.debug("uu =====HeTApModuleImpl=onComplete " + bindCode);

            deviceProduct.setModuleType(ModuleType.AP);

            //返回给应用层
            bindCallBack.accept(deviceProduct);
        }
    };

    /**
     * Errors are dropped when start3 has not set a listener.
     */
    private void notifyError(Throwable error) {
        if (this.callback != null) {
            this.callback.onError(error);
        }
    }


    /**
     * Registered with setCallback in start3.
     */
    private SmartLinkCallback udpCallback = new SmartLinkCallback() {
        @Override
        public void onUdpData(Object data) {
            // The payload is cast to UdpDeviceDataBean, so any other type throws
            // ClassCastException here.
            this.onUdpDevice((UdpDeviceDataBean) data);

        }

        public void onUdpDevice(UdpDeviceDataBean device) {
            // Replies that arrive before start3 are ignored. After it, deviceProduct's MAC is
            // overwritten with the replying device's MAC, which onFinish later hands on.
            if (connUtil != null) {
                connUtil.onDeviceReply(device);
                if (deviceProduct != null) {
                    deviceProduct.setDeviceMacAddr(device.getDeviceMac());
                }

            }
        }
    };
    /**
     * 释放资源
     */
    @Override
    public void release() {
        System.out.println("uu HeTApModuleImpl.release");
        if (connUtil != null) {
            connUtil.release();
        }
        // A failure to stop the smart link is printed and swallowed, so release still returns
        // after connUtil is released.
        try {
            stopSmartLink();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
