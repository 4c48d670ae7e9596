/*
 * Runs a smart-link bind in two steps. start3 checks the context, keeps the request as the result
 * callback and starts the broadcast and an EasyLinkManager with the router's SSID and password. It
 * then emits the product once. start4 marks a product as WIFI and hands it to the checker. Devices
 * answering on the LAN arrive through onBindDevice and go to the callback. The callback, manager
 * and inherited deviceProduct are state shared across these calls.
 */
package com.calsalio.bind.logic.api.bind.modules.smartlink2;

import android.text.TextUtils;

import com.calsalio.bind.logic.api.bind.bean.BindContext;
import com.calsalio.bind.logic.api.bind.bean.ModuleType;
import com.calsalio.bind.logic.api.bind.config.ConfigChecker;
import com.calsalio.bind.logic.api.bind.config.ConfigListener;
import com.calsalio.bind.logic.api.bind.config.ConfigRequest;
import com.calsalio.bind.logic.api.bind.task.UdpBindTask;
import com.calsalio.bind.logic.bean.device.DeviceProductBean;

import rx.Observable;
import rx.Subscriber;

/**
 * The smart-link bind task (module 10): broadcasts the product's router with EasyLink and reports
 * each matching device that then answers on the LAN to the request, which is also the
 * ConfigListener.
 */
public class SmartConfigModule extends UdpBindTask<DeviceProductBean> {

    private EasyLinkManager manager;
    private ConfigListener<DeviceProductBean> callback;

    @Override
    public Observable<DeviceProductBean> start3(final BindContext<DeviceProductBean> bindContext, final ConfigRequest<DeviceProductBean> request) {
        return Observable.create(new Observable.OnSubscribe<DeviceProductBean>() {
            @Override
            public void call(Subscriber<? super DeviceProductBean> subscriber) {
                // A missing activity, data, router or SSID ends with onError before anything is
                // started.
                if (bindContext == null || bindContext.getActivity() == null || bindContext.getData() == null
                        || bindContext.getData().getRouter() == null || TextUtils.isEmpty(bindContext.getData().getRouter().getSsid())) {
                    subscriber.onError(new Exception("BindBean, its activity, data or router ssid is null"));
                    return;
                }
                try {
                    // Unchecked cast: a request that is not also a ConfigListener throws
                    // ClassCastException here, before anything starts. The catch below passes it
                    // to onError.
                    callback = (ConfigListener<DeviceProductBean>) request;
                    deviceProduct = bindContext.getData();
                    // startSmartLink comes from the superclass; an exception from it or from
                    // EasyLinkManager also reaches the subscriber as onError.
                    startSmartLink();
                    manager = new EasyLinkManager(bindContext.getActivity());
                    manager.setSsid(deviceProduct.getRouter().getSsid());
                    manager.setPassword(deviceProduct.getRouter().getPass());
                    manager.startScan();
                    // Emitted as soon as broadcasting starts, not when a device answers; answers
                    // come later through onBindDevice.
                    subscriber.onNext(deviceProduct);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<DeviceProductBean> start4(final DeviceProductBean product, final ConfigChecker<DeviceProductBean> checker) {
        return Observable.create(new Observable.OnSubscribe<DeviceProductBean>() {
            @Override
            public void call(Subscriber<? super DeviceProductBean> subscriber) {
                if (product == null || checker == null) {
                    subscriber.onError(new Exception("product or checker is null"));
                    return;
                }
                // Replaces any module type the product had before the checker sees it.
                product.setModuleType(ModuleType.WIFI);
                checker.accept(product);
                subscriber.onNext(product);
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public void prepare() {
        // manager stays null until start3 passes its checks, so a call before that does nothing.
        if (manager != null) {
            manager.stop();
        }
    }

    @Override
    public void release() {
        // The scan is stopped first; errors from stopSmartLink are only printed, so release does
        // not throw from that step.
        prepare();
        try {
            stopSmartLink();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBindDevice(DeviceProductBean device) {
        // Before start3 sets the callback, devices reported here are dropped.
        if (callback != null) {
            callback.onResult(device);
        }
    }
}
