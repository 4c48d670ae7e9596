/*
 * Reads the current Wi-Fi SSID and BSSID through BleWifiUtils and keeps SSidInfoBean rows in the
 * ActiveAndroid database, looked up by bssid. loadSsidInfo requests permissions, and
 * PermissionResultAction hands the result to onPermissionResult, which calls fetchSsid when
 * permission is granted. fetchSsid reports the SSID once straight away and again on every
 * ConnectivityObservable emission, so successListener can fire many times. The subscriptions made
 * by fetchSsid are kept in one list that unsubscribeAll cancels and clears.
 */
package com.calsalio.bind.logic.sdk;

import android.Manifest;
import android.app.Activity;
import android.text.TextUtils;

import com.activeandroid.query.Select;
import com.calsalio.basic.AppDelegate;
import com.calsalio.basic.base.helper.RxSchedulers;
import com.calsalio.basic.utils.permissions.RxPermissions;
import com.calsalio.bind.logic.bean.SSidInfoBean;
import com.calsalio.bind.logic.utils.BleWifiUtils;
import com.calsalio.bind.logic.utils.ConnectivityObservable;
import com.calsalio.log.Logc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;

public class WifiSsidHelper {

    private List<Subscription> subscriptions = new ArrayList<>();

    /**
     * 创建Ssid信息
     */
    public SSidInfoBean createSsidInfo(String ssid, boolean save) {

        // A null ssid returns null without touching the database. Otherwise the bean gets the
        // current BSSID, the current SSID and the given string, and it is persisted only when save
        // is true.
        SSidInfoBean ssidInfo = null;
        if (ssid != null) {
            ssidInfo = new SSidInfoBean(BleWifiUtils.getBssid(AppDelegate.getAppContext()), BleWifiUtils.getSsid(AppDelegate.getAppContext()), ssid);
            if (save) {
                ssidInfo.save();
            }
        }
        return ssidInfo;
    }

    /**
     * 查询wifi保存信息
     */
    public SSidInfoBean querySavedSsidInfo() {
        //按 bssid 读取缓存
        String bssid = BleWifiUtils.getBssid(AppDelegate.getAppContext());
        // executeSingle returns the first row whose bssid matches the current one, or null when
        // there is none.
        SSidInfoBean sSidInfoBean = new Select().from(SSidInfoBean.class).where("bssid = ?", bssid).orderBy("bssid ASC").executeSingle();
        return sSidInfoBean;
    }

    /**
     * 加载保存的WiFi信息
     */
    public void loadSsidInfo(final Activity activity, final Action1<SSidInfoBean> successListener, final Action1<Throwable> errorListener) {
        RxPermissions.getInstance(activity)
                .request(Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(PermissionResultAction.create(this, activity, successListener, errorListener));
    }

    final void onPermissionResult(Activity activity, Action1 successListener, Action1 errorListener, Boolean aBoolean){
        // A denied result goes to errorListener, and nothing is read or subscribed.
        if (aBoolean) {
            Logc.debug("@@@@@@@@@@@@@" + ":权限申请成功");
            fetchSsid(activity, successListener, errorListener);
        } else {
            Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR, "@@@@@@@@@@@@@" + ":权限申请失败");
            errorListener.call(new Exception("write and read permission died"));
        }
    }

    private void fetchSsid(final Activity activity, final Action1<SSidInfoBean> successListener, final Action1<Throwable> errorListener) {
        // Emits the current SSID once, synchronously on the subscribing thread. An empty or null
        // SSID becomes an error; otherwise success gets a bean built from the SSID and an empty
        // string.
        Subscription subscription1 = Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                String ssid = BleWifiUtils.getSsid(AppDelegate.getAppContext());
                subscriber.onNext(ssid);
            }
        }).subscribe(new Action1<String>() {
            @Override
            public void call(String ssid) {
                if (TextUtils.isEmpty(ssid)) {
                    errorListener.call(new Exception("ssid is null"));
                } else {
                    successListener.call(new SSidInfoBean(ssid, ""));
                }
            }
        });
        subscriptions.add(subscription1);

        // This second stream keeps running: each connectivity event builds a bean, and a null
        // result, which buildSsidInfo returns whenever Wi-Fi is not connected, is reported as an
        // error.
        Subscription subscription = observeSsidInfo(activity).subscribe(new Action1<SSidInfoBean>() {
            @Override
            public void call(SSidInfoBean beanResult) {
                if (beanResult == null) {
                    errorListener.call(new Exception("ssid is null"));
                } else {
                    successListener.call(beanResult);
                }
            }
        });
        subscriptions.add(subscription);
    }

    /**
     * 订阅wifi信息
     */
    private Observable<SSidInfoBean> observeSsidInfo(final Activity activity) {
        return ConnectivityObservable.observe(activity)
                .map(new Func1<Boolean, SSidInfoBean>() {
                    @Override
                    public SSidInfoBean call(Boolean connected) {
                        return buildSsidInfo(connected, activity);
                    }
                }).compose(RxSchedulers.<SSidInfoBean>io_main());
    }

    /**
     * 创建wifi信息
     */
    private SSidInfoBean buildSsidInfo(boolean connected, Activity activity) {
        SSidInfoBean sSidInfoBean = null;
        //按 bssid 读取缓存
        String bssid = BleWifiUtils.getBssid(activity);
        // When the BSSID is empty the cache lookup is skipped and a fresh bean is built below.
        if (!TextUtils.isEmpty(bssid))
            sSidInfoBean = new Select().from(SSidInfoBean.class).where("bssid = ?", bssid).orderBy("bssid ASC").executeSingle();

        // A cached row with a non-empty SSID keeps its other stored fields but takes the current
        // SSID, and the change is not saved. Otherwise a new bean is built from the current SSID
        // and null.
        if (sSidInfoBean != null && !TextUtils.isEmpty(sSidInfoBean.getSsid())) {
            //更新连接wifi名称
            sSidInfoBean.setSsid(BleWifiUtils.getSsid(AppDelegate.getAppContext()));
        } else {
            sSidInfoBean = new SSidInfoBean(BleWifiUtils.getSsid(AppDelegate.getAppContext()), null);
        }

        // This check overrides everything above: without a Wi-Fi connection the result is null.
        if (!BleWifiUtils.isWifiConnected(AppDelegate.getAppContext())) {
            sSidInfoBean = null;
        }
        return sSidInfoBean;
    }

    /**
     * 取消订阅
     */
    public void unsubscribeAll() {
        if (subscriptions == null || subscriptions.isEmpty()) {
            return;
        }

        // Each subscription's state is printed before it is cancelled, and removal through the
        // iterator leaves the list empty for later calls.
        Iterator<Subscription> it = subscriptions.iterator();
        while (it.hasNext()) {
            Subscription s = it.next();
            boolean unsubscribed = s.isUnsubscribed();
            System.out.println("@@@@@@@##### " + unsubscribed + " " + s.toString());
            s.unsubscribe();
            it.remove();
        }
    }
}
