/*
 * Runs one Wi-Fi provisioning pass as a UdpBindTask whose steps are RxJava observables, so nothing
 * runs until the returned Observable is subscribed. start3 validates the bind context, calls
 * startSmartLink, stores the listener and device product, then hands the router SSID and password
 * to a new scanner and starts it. start4 tags a device as a Wi-Fi module and passes it to the
 * checker. prepare stops the scanner left by the last start3, release calls stopSmartLink, and
 * onBindDevice forwards results to the listener stored by start3, so nothing is reported before
 * start3 has run.
 */
package com.calsalio.bind.logic.api.bind.modules.wifi.hanfengv3;

import android.text.TextUtils;

import com.calsalio.bind.logic.api.bind.bean.BindContext;
import com.calsalio.bind.logic.api.bind.bean.ModuleType;
import com.calsalio.bind.logic.api.bind.config.ConfigChecker;
import com.calsalio.bind.logic.api.bind.config.ConfigListener;
import com.calsalio.bind.logic.api.bind.config.ConfigRequest;
import com.calsalio.bind.logic.api.bind.task.UdpBindTask;
import com.calsalio.bind.logic.bean.device.DeviceProductBean;
import com.calsalio.log.Logc;

import rx.Observable;
import rx.Subscriber;

/**
 * 功能：汉枫SmartLinkV3通信模块
 *
 *
 */

public class HanfengV3Bind extends UdpBindTask<DeviceProductBean> {
    /**
     * Replaced by a new instance on every successful start3. It stays null until then, which is
     * why prepare checks it.
     */
    private HanfengV3Scanner scanner = null;
    /**
     * Set from bindCallBack in start3 and read only by onBindDevice.
     */
    private ConfigListener<DeviceProductBean> callback;//配网监听

    @Override
    public Observable<DeviceProductBean> start3(BindContext<DeviceProductBean> bindBean, ConfigRequest<DeviceProductBean> bindCallBack) {

        return Observable.create(new Observable.OnSubscribe<DeviceProductBean>() {

            @Override
            public void call(Subscriber<? super DeviceProductBean> subscriber) {

                // Each check below ends the stream with onError and returns before any side
                // effect, so a rejected context leaves callback, deviceProduct and the scanner as
                // they were.
                if (bindBean == null) {
                    subscriber.onError(new Exception("BindBean is null."));
                    return;
                }

                if (bindBean.getActivity() == null) {
                    subscriber.onError(new Exception("BindBean.activity is null"));
                    return;
                }

                if (bindBean.getData() == null) {
                    subscriber.onError(new Exception("BindBean.data is null"));
                    return;
                }

                if (bindBean.getData().getRouter() == null) {
                    subscriber.onError(new Exception("indBean.data.router is null"));
                    return;
                }

                // TextUtils.isEmpty rejects both a null and an empty SSID. The password is not
                // checked here.
                if (TextUtils.isEmpty(bindBean.getData().getRouter().getSsid())) {
                    subscriber.onError(new Exception("BindBean.data.router.ssid is null"));
                    return;
                }

                try {
                    // Runs before the listener is stored or the scanner is built. If it throws,
                    // the rest of the try block is skipped and the error goes to onError.
                    startSmartLink();

                    // Unchecked cast: a bindCallBack that is not a ConfigListener throws
                    // ClassCastException here, which the catch turns into onError.
                    callback = (ConfigListener<DeviceProductBean>) bindCallBack;
                    deviceProduct = bindBean.getData();

                    scanner = new HanfengV3Scanner(bindBean.getActivity());

                    //开始配网
                    String ssid = bindBean.getData().getRouter().getSsid();
                    String password = bindBean.getData().getRouter().getPass();
                    // Both values must be set before startScan, which starts with the scanner's
                    // stored password.
                    scanner.setSsid(ssid);
                    scanner.setPassword(password);

                    Logc.log(Logc.HetLogRecordTag.INFO_WIFI, "uu## WiFiHanfengV3Impl.startConfig ssid=" + ssid);
                    scanner.startScan();

                    // Emitted as soon as the scan starts, not when a device is found. Found
                    // devices reach the listener later through onBindDevice.
                    subscriber.onNext(deviceProduct);

                } catch (Exception e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                } finally {
                    subscriber.onCompleted();
                }
            }
        });
    }


    @Override
    public Observable<DeviceProductBean> start4(DeviceProductBean bindBean, ConfigChecker<DeviceProductBean> bindCallBack) {
        return Observable.create(new Observable.OnSubscribe<DeviceProductBean>() {
            @Override
            public void call(Subscriber<? super DeviceProductBean> subscriber) {
                // A null device or checker ends the stream with onError before the bean is
                // touched.
                if (bindBean == null) {
                    subscriber.onError(new Exception("BindBean is null."));
                    return;
                }

                if (bindCallBack == null) {
                    subscriber.onError(new Exception("bindCallBack is null."));
                    return;
                }

                // Set before accept so the checker sees the Wi-Fi type. The same instance is then
                // emitted and the stream completed.
                bindBean.setModuleType(ModuleType.WIFI);
                bindCallBack.accept(bindBean);
                subscriber.onNext(bindBean);
                subscriber.onCompleted();
            }
        });
    }


    @Override
    public void prepare() {
        // Before any start3 this does nothing, and afterwards it stops only the most recently
        // created scanner.
        if (scanner != null) {
            scanner.stopScan();
        }
    }

    /**
     * Errors from stopSmartLink are only logged, so release never throws.
     */
    @Override
    public void release() {
        try {
            stopSmartLink();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBindDevice(DeviceProductBean device) {
        // A device that arrives before start3 has stored a listener is dropped silently.
        if (callback != null) callback.onResult(device);
    }
}
