/*
 * Runs one Wi-Fi provisioning pass as a UdpBindTask over RxJava observables, without a scanner
 * object. start3 validates the bind context, calls startSmartLink, stores the listener and device
 * product, then passes the application context, password and SSID to a_2.j().a. start4 tags a
 * device as Wi-Fi and hands it to the checker. prepare calls a_2.j().h, release calls
 * stopSmartLink, and onBindDevice forwards results to the listener stored by start3.
 */
package com.calsalio.bind.logic.api.bind.modules.wifi.hanfengv7;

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
 * 功能：汉枫SmartLinkV7通信模块
 *
 */

public class HanfengV7Bind extends UdpBindTask<DeviceProductBean> {
    private ConfigListener<DeviceProductBean> callback;//配网监听

    @Override
    public Observable<DeviceProductBean> start3(BindContext<DeviceProductBean> bindBean, ConfigRequest<DeviceProductBean> bindCallBack) {
        return Observable.create(new Observable.OnSubscribe<DeviceProductBean>() {

            @Override
            public void call(Subscriber<? super DeviceProductBean> subscriber) {

                // Each check ends the stream with onError and returns before startSmartLink runs,
                // so a rejected context starts nothing and keeps the previous listener.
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

                // TextUtils.isEmpty rejects both null and empty SSIDs. The password is passed on
                // unchecked, even when it is null.
                if (TextUtils.isEmpty(bindBean.getData().getRouter().getSsid())) {
                    subscriber.onError(new Exception("BindBean.data.router.ssid is null"));
                    return;
                }

                try {

                    // Runs first: if it throws, the catch reports the error and neither the
                    // listener nor the device product is stored.
                    startSmartLink();

                    // Unchecked cast: a bindCallBack that is not a ConfigListener throws
                    // ClassCastException here, which the catch turns into onError.
                    callback = (ConfigListener<DeviceProductBean>) bindCallBack;
                    deviceProduct = bindBean.getData();

                    //开始配网
                    String ssid = bindBean.getData().getRouter().getSsid();
                    String password = bindBean.getData().getRouter().getPass();
                    Logc.log(Logc.HetLogRecordTag.INFO_WIFI, "uu## HanFengV7Impl.startConfig ssid=" + ssid);
                    // Receives the application context rather than the activity, then the password
                    // before the SSID, which is the reverse of the order of the variables read
                    // above.
                    com.hiflying.smartlink.v7.a_2.j().a(bindBean.getActivity().getApplicationContext(), password, ssid);

                    // Emitted once the start call returns, before any device is found. Found
                    // devices reach the listener through onBindDevice.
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
                // A null device or checker ends the stream with onError.
                if (bindBean == null) {
                    subscriber.onError(new Exception("BindBean is null."));
                    return;
                }

                if (bindCallBack == null) {
                    subscriber.onError(new Exception("bindCallBack is null."));
                    return;
                }

                // Set before accept so the checker sees the Wi-Fi type. The same bean is then
                // emitted.
                bindBean.setModuleType(ModuleType.WIFI);
                bindCallBack.accept(bindBean);
                subscriber.onNext(bindBean);
                subscriber.onCompleted();
            }
        });
    }


    /**
     * Reads no field of this task, so it behaves the same whether or not start3 has run.
     */
    @Override
    public void prepare() {
        //停止配网
        com.hiflying.smartlink.v7.a_2.j().h();
    }

    /**
     * Exceptions from stopSmartLink are only logged, so release never throws.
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
        // Results that arrive before start3 has stored a listener are dropped.
        if (callback != null) callback.onResult(device);
    }
}
