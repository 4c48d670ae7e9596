/*
 * Fetches device-binding data from BindApi, caches it in the ActiveAndroid database and hands
 * results back through Rx Action1 listeners. On API 23 and above, the hot-product and device-data
 * loads first request storage permissions, and a denial reaches the error listener as an
 * exception. Fresh server data replaces the cached tables: old rows are deleted on the callback
 * thread and new rows are written on a new background thread, while a null response falls back to
 * the cached copy. Every subscription started here goes into one list, which unsubscribeAll
 * cancels and empties.
 */
package com.calsalio.bind.logic.sdk;

import android.Manifest;
import android.os.Build;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.calsalio.basic.AppDelegate;
import com.calsalio.basic.constact.AppConstant;
import com.calsalio.basic.utils.permissions.RxPermissions;
import com.calsalio.bind.logic.api.BindApi;
import com.calsalio.bind.logic.api.bind.modules.ble.BleModuleManager;
import com.calsalio.bind.logic.bean.ParamValueBean;
import com.calsalio.bind.logic.bean.UserInfoBean;
import com.calsalio.bind.logic.bean.device.DeviceAllDataBean;
import com.calsalio.bind.logic.bean.device.DeviceBrandBean;
import com.calsalio.bind.logic.bean.device.DeviceHotProductBean;
import com.calsalio.bind.logic.bean.device.DeviceProductBean;
import com.calsalio.bind.logic.bean.device.DeviceTypeIdBean;
import com.calsalio.log.Logc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

/**
 * 设备绑定管理
 */

public class DeviceBindManager {

    /**
     * Holds every subscription started by this manager, including the ones nested inside
     * permission callbacks, so that unsubscribeAll can cancel them together.
     */
    private List<Subscription> subscriptions = new ArrayList<>();

    /**
     * 订阅设备绑定状态查询, status=1 时回调 bindCheckCode
     */
    public Subscription subscribeStatus(int bindCheckType, final String bindCheckCode, final Action1<String> successListener, Action1<Throwable> errorListener) {
        // Only a status of exactly 1 reaches the success listener, and it receives the check code
        // rather than the status. Any other value, including null, is dropped silently, and errors
        // go to errorListener. The subscription is kept for unsubscribeAll and is also returned,
        // so the caller can cancel this one query alone.
        final Subscription subscription = BindApi.getInstance().queryBindStatus(bindCheckType, bindCheckCode).subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer status) {
                if (status != null && status == 1) {
                    successListener.call(bindCheckCode);
                }
            }
        }, errorListener);
        subscriptions.add(subscription);
        return subscription;
    }

    /**
     * 获取绑定页面地址
     */
    public void openBindPage(final Action1<String> successListener, Action1<Throwable> errorListener, final DeviceProductBean product) {
        // If the parameter bean is null or its value is empty, neither listener is called.
        // Otherwise the value is used as a base, the fixed add-device page path is appended, and
        // buildUrl adds the scheme and the query.
        final Subscription subscription = BindApi.getInstance().queryParamValue().subscribe(new Action1<ParamValueBean>() {
            @Override
            public void call(ParamValueBean bean) {
                if (bean != null && !TextUtils.isEmpty(bean.getValue())) {
                    String url = buildUrl(bean.getValue() + "/manages/mobile/bindDevice/addDevice.html", product);
                    successListener.call(url);
                }
            }
        }, errorListener);
        subscriptions.add(subscription);
    }

    /**
     * Returns an empty string for a null product. Otherwise, with bindType 2 and productId 7, it
     * builds "?bindType=2&productId=7".
     */
    private String buildQuery(DeviceProductBean product) {
        String query = "";
        if (product != null) {
            StringBuffer sb = new StringBuffer();
            sb.append("?");
            sb.append("bindType=").append(product.getBindType()).append("&");
            sb.append("productId=").append(product.getProductId());
            query = sb.toString();
        }
        return query;
    }

    private String buildUrl(String url, DeviceProductBean product) {
        if (url.startsWith("https")) {
            url += buildQuery(product);
        } else if (url.startsWith("http")) {
            url += buildQuery(product);
        } else {
            url = "http://" + url + buildQuery(product);
        }
        Logc.debug("## WebHtmlUrl=" + url);
        return url;
    }

    /**
     * 加载热门设备
     */
    public void loadHotProducts(final Action1<List<DeviceHotProductBean>> successListener, final Action1<Throwable> errorListener) {
        // On API 23 and above the storage permissions are requested first. A denial calls
        // errorListener with an exception, and neither the cache nor the network is read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Subscription subscription = RxPermissions.getInstance(AppDelegate.getAppContext()).request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean aBoolean) {
                    if (aBoolean) {
                        Logc.info("@@@@@@@@@@@@@" + "读写:" + "申请成功");
                        // The cached list is delivered first, so successListener can fire twice:
                        // once from the database and again with the network result.
                        loadCachedHotProducts(successListener);
                        subscriptions.add(BindApi.getInstance().queryHotProducts().subscribe(new Action1<List<DeviceHotProductBean>>() {
                            @Override
                            public void call(List<DeviceHotProductBean> list) {
                                // In this branch a null network list is ignored, which leaves the
                                // cached delivery as the only result; there is no database
                                // fallback here.
                                if (list != null) {
                                    try {
                                        // The table is emptied here on the callback thread and
                                        // again inside the background save transaction. Because
                                        // the listener call sits in finally, the network list is
                                        // still delivered if clearing or starting the save throws.
                                        clearHotProducts();
                                        Logc.debug("========"+"已经从网络获取");
                                        saveHotProductsAsync(list);
                                    } catch (Exception e) {
                                        // 忽略入库异常, 仍回调结果
                                    } finally {
                                        successListener.call(list);
                                    }
                                }
                            }
                        }, errorListener));
                    } else {
                        Logc.info("@@@@@@@@@@@@@" + "读写权限:申请失败");
                        errorListener.call(new Exception("write and read permission died"));
                    }
                }
            }, errorListener);
            subscriptions.add(subscription);
        } else {
            // Below API 23 no runtime permission is requested, so the cache is delivered and the
            // network query starts at once.
            loadCachedHotProducts(successListener);
            Subscription subscription = BindApi.getInstance().queryHotProducts().subscribe(new Action1<List<DeviceHotProductBean>>() {
                @Override
                public void call(List<DeviceHotProductBean> hotProductBeans) {
                    try {
                        if (hotProductBeans != null) {
                            clearHotProducts();
                            Logc.debug("========"+"已经从网络获取");
                            saveHotProductsAsync(hotProductBeans);
                        } else {
                            // A null network result is replaced by whatever the cache query
                            // returns, so the listener may receive the cached list a second time.
                            Logc.debug("========"+"从数据库获取");
                            hotProductBeans = DeviceHotProductBean.getDeviceHotTypes();
                        }
                    } catch (Exception e) {
                        // 忽略入库异常, 仍回调结果
                    } finally {
                        successListener.call(hotProductBeans);
                    }
                }
            }, errorListener);
            subscriptions.add(subscription);
        }
    }

    /**
     * 加载设备数据
     */
    public void loadDeviceData(final Action1<DeviceAllDataBean> successListener, final Action1<Throwable> errorListener) {

        // User info only supplies the userId that keys the device data. A null bean and a failed
        // request both lead to fetchDeviceData with a null userId, so the load goes ahead either
        // way.
        final Subscription subscription = BindApi.getInstance().queryUserInfo().subscribe(new Action1<UserInfoBean>() {
            @Override
            public void call(UserInfoBean userInfoBean) {
                String userId = userInfoBean != null ? userInfoBean.getUserId() : null;
                fetchDeviceData(successListener, errorListener, userId);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                if (throwable != null) {
                    throwable.printStackTrace();
                }

                fetchDeviceData(successListener, errorListener, null);
            }
        });

        subscriptions.add(subscription);
    }

    private void fetchDeviceData(final Action1<DeviceAllDataBean> successListener, final Action1<Throwable> errorListener,
                                 final String userId) {

        // This uses the same permission gate as loadHotProducts: the device-data request is sent
        // only after storage permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Subscription subscription = RxPermissions.getInstance(AppDelegate.getAppContext())
                    .request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest
                            .permission.WRITE_EXTERNAL_STORAGE).subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean aBoolean) {
                            if (aBoolean) {
                                Logc.debug("@@@@@@@@@@@@@" + "读写:" + "申请成功");
                                subscriptions.add(BindApi.getInstance().queryDeviceAllData(userId).subscribe(new Action1<DeviceAllDataBean>() {
                                    @Override
                                    public void call(DeviceAllDataBean bean) {
                                        try {
                                            if (bean != null) {
                                                // The userId is stamped onto the server bean before
                                                // it is saved, so the stored row carries the same
                                                // userId that getData is later called with.
                                                bean.setUserId(userId);
                                                /**
                                                 * 先清理数据库中旧数据
                                                 */
                                                clearDeviceTables();
                                                Logc.debug("========"+"从网络获取");
                                                // The old rows are deleted on this thread, but the
                                                // save runs on a new thread, so the listener below
                                                // may be called before the new rows are written.
                                                saveDeviceDataAsync(bean);
                                            } else {
                                                Logc.debug("========"+"从数据库获取");
                                                // A null response falls back to the cached copy for
                                                // this userId, which may itself be null. The
                                                // listener receives whichever result this produces.
                                                bean = DeviceAllDataBean.getData(userId);
                                            }
                                            // The BLE scan names the devices it finds after these types.
                                            if (bean != null && bean.getDeviceTypeVos() != null) {
                                                BleModuleManager.getInstance().setDeviceTypeIds(bean.getDeviceTypeVos());
                                            }
                                        } catch (Exception e) {
                                            // 忽略入库异常, 仍回调结果
                                        } finally {
                                            // Because this call is in finally, the bean is still
                                            // delivered even when clearing or saving fails, rather
                                            // than an error being reported.
                                            successListener.call(bean);
                                        }
                                    }
                                }, errorListener));
                            } else {
                                Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR, "@@@@@@@@@@@@@" + "读写权限:申请失败");
                                errorListener.call(new Exception("write and read permission died"));
                            }
                        }
                    }, errorListener);
            subscriptions.add(subscription);
        } else {
            // This follows the same flow as the permission branch but has no try/finally, so an
            // exception while clearing or starting the save skips successListener.
            final Subscription subscription = BindApi.getInstance().queryDeviceAllData(userId).subscribe(new Action1<DeviceAllDataBean>() {
                @Override
                public void call(DeviceAllDataBean bean) {
                    if (bean != null) {
                        bean.setUserId(userId);
                        /**
                         * 先清理数据库中旧数据
                         */
                        clearDeviceTables();
                        Logc.debug("========"+"从网络获取");
                        saveDeviceDataAsync(bean);
                    } else {
                        Logc.debug("========"+"从数据库获取");
                        bean = DeviceAllDataBean.getData(userId);
                    }
                    if (bean != null && bean.getDeviceTypeVos() != null) {
                        BleModuleManager.getInstance().setDeviceTypeIds(bean.getDeviceTypeVos());
                    }
                    successListener.call(bean);
                }
            }, errorListener);
            subscriptions.add(subscription);
        }
    }

    /**
     * 清理数据
     */
    public void clearDeviceTables() {

        // Deletes every row of the four device tables, with no transaction and no userId filter.
        new Delete().from(DeviceProductBean.class).execute();
        new Delete().from(DeviceBrandBean.class).execute();
        new Delete().from(DeviceTypeIdBean.class).execute();
        new Delete().from(DeviceAllDataBean.class).execute();
    }

    /**
     * 后台异步保存
     */
    private void saveDeviceDataAsync(Object data) {
        // Anything that is not a DeviceAllDataBean, including null, is ignored. The app id is set
        // on the calling thread, and then SaveDeviceTask runs saveDeviceData on a new thread.
        if (data != null && (data instanceof DeviceAllDataBean)) {
            DeviceAllDataBean dataBean = (DeviceAllDataBean) data;
            dataBean.setAppId(AppConstant.APPID);

            Runnable task = SaveDeviceTask.create(dataBean);
            new Thread(task).start();
        }
    }

    /**
     * 保存数据
     */
    static void saveDeviceData(DeviceAllDataBean dataBean) {
        // All rows are written in one transaction. If any save throws, setTransactionSuccessful is
        // skipped and endTransaction in finally rolls the whole tree back.
        ActiveAndroid.beginTransaction();
        try {
            long id = dataBean.save();

            List<DeviceTypeIdBean> deviceTypeVos = dataBean.getDeviceTypeVos();
            // With no types, only the top-level row is committed.
            if (deviceTypeVos == null) {
                ActiveAndroid.setTransactionSuccessful();
                return;
            }

            // Each type row is saved before its children so they can link to it. Products listed
            // directly under a type get only the type link, while products under a brand get both
            // the brand link and the type link.
            for (DeviceTypeIdBean deviceTypeIdBean : deviceTypeVos) {
                deviceTypeIdBean.setDeviceAllDataBean(dataBean);
                deviceTypeIdBean.save();
                //存储通用设备
                List<DeviceProductBean> productList = deviceTypeIdBean.getProduct();
                if (productList != null) {
                    for (DeviceProductBean productBean : productList) {
                        productBean.setDeviceTypeIdBean(deviceTypeIdBean);
                        productBean.save();
                    }
                }

                //品牌
                List<DeviceBrandBean> brand = deviceTypeIdBean.getBrand();

                if (brand != null) {
                    for (DeviceBrandBean deviceBrandBean : brand) {
                        deviceBrandBean.setDeviceTypeIdBean(deviceTypeIdBean);
                        deviceBrandBean.save();
                        List<DeviceProductBean> productList1 = deviceBrandBean.getProduct();
                        if (productList1 != null) {
                            for (DeviceProductBean productBean : productList1) {
                                productBean.setDeviceBrandBean(deviceBrandBean);
                                productBean.setDeviceTypeIdBean(deviceTypeIdBean);
                                productBean.save();
                            }
                        }
                    }
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
            Logc.debug("========"+"数据入库完毕");
        }
    }

    /**
     * 清理数据
     */
    public void clearHotProducts() {
        // Deletes every hot-product row. It is called both from the network callback and inside
        // the background save transaction.
        new Delete().from(DeviceHotProductBean.class).execute();
    }

    /**
     * 后台异步保存
     */
    private void saveHotProductsAsync(final Object data) {
        if (data != null) {
            // Only the first element's type is checked before the list is treated as hot products.
            // An empty list returns before any task starts, so only the caller's earlier clear has
            // run.
            final List<DeviceHotProductBean> hotProducts = (List<DeviceHotProductBean>) data;
            if (hotProducts.size() == 0 || !(hotProducts.get(0) instanceof DeviceHotProductBean)) {
                return;
            }

            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // Locking on the class serializes hot-product saves across all manager
                    // instances, so two overlapping refreshes cannot interleave their clear and
                    // insert steps.
                    synchronized (DeviceBindManager.class) {
                    ActiveAndroid.beginTransaction();
                    try {
                        clearHotProducts();
                        for (DeviceHotProductBean hotProduct : hotProducts) {
                            hotProduct.save();
                        }
                        ActiveAndroid.setTransactionSuccessful();
                    } finally {
                        ActiveAndroid.endTransaction();
                        Logc.debug("========"+"数据入库完毕");
                    }
                    }
                }
            };
            new Thread(task).start();
        }
    }

    /**
     * 取消订阅
     */
    public void unsubscribeAll() {
        if (subscriptions == null || subscriptions.isEmpty()) {
            return;
        }

        // Removing through the iterator while looping avoids ConcurrentModificationException and
        // leaves the list empty for later use.
        Iterator<Subscription> it = subscriptions.iterator();
        while (it.hasNext()) {
            Subscription s = it.next();
            s.unsubscribe();
            it.remove();
        }
    }

    /**
     * 本地缓存
     */
    private boolean loadCachedHotProducts(Action1<List<DeviceHotProductBean>> successListener) {
        // Delivers the cached list whenever the query returns non-null, even if the list is empty,
        // and then reports true. False means nothing was delivered.
        Logc.debug("========"+"从数据库获取");
        List<DeviceHotProductBean> deviceHotTypes = DeviceHotProductBean.getDeviceHotTypes();
        if (deviceHotTypes != null) {
            successListener.call(deviceHotTypes);
            return true;
        } else {
            return false;
        }
    }
}
