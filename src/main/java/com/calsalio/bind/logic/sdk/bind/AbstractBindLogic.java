package com.calsalio.bind.logic.sdk.bind;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calsalio.basic.AppDelegate;
import com.calsalio.basic.model.DeviceBean;
import com.calsalio.bind.logic.api.BindApi;
import com.calsalio.bind.logic.api.bind.DeviceBindManager;
import com.calsalio.bind.logic.api.bind.bean.ModuleType;
import com.calsalio.bind.logic.api.bind.config.ConfigListener;
import com.calsalio.bind.logic.api.bind.modules.ap.config.ApConfig;
import com.calsalio.bind.logic.bean.BindSucessBean;
import com.calsalio.bind.logic.bean.SSidInfoBean;
import com.calsalio.bind.logic.bean.ServerInfoBean;
import com.calsalio.bind.logic.bean.device.DeviceProductBean;
import com.calsalio.bind.logic.sdk.callback.BindCallback;
import com.calsalio.bind.logic.sdk.callback.ScanCallback;
import com.calsalio.log.Logc;

import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * The scan and bind engine under DeviceBindLogic. A scan runs the product's module through
 * DeviceBindManager.startDeviceConfig and reports what it finds to the ScanCallback while a progress
 * count runs to scanTimeout (tenths of a second: 100 for BLE, 1000 for Wi-Fi); with nothing found by
 * then the scan fails. A bind (startDeviceBind in the subclass) configures the chosen device within
 * the connect timeout, then binds it on the cloud within the bind timeout (both in seconds, from
 * DeviceBindManager) and hands the bound DeviceBean to the BindCallback. Every callback runs on the
 * main thread.
 */
public abstract class AbstractBindLogic {

    public enum Step {
        IDLE, SCAN, BIND
    }

    private static final int TICK_MS = 100;

    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected BindCallback callback;
    protected ScanCallback scanCallback;
    protected DeviceProductBean targetDevice;
    protected volatile boolean scanning;
    protected Step step = Step.IDLE;
    protected int scanTimeout = 1000;
    protected SSidInfoBean router;
    protected ServerInfoBean serverInfo;
    protected CompositeSubscription subscriptions = new CompositeSubscription();
    protected String errorMessage;
    private ApConfig apConfig;
    private boolean devicesFound;
    private int ticks;

    private final Runnable scanTicker = new Runnable() {
        @Override
        public void run() {
            if (!scanning) {
                return;
            }
            ticks++;
            if (ticks * 100 / scanTimeout != (ticks - 1) * 100 / scanTimeout && scanCallback != null) {
                scanCallback.onProgress(Math.min(100, ticks * 100 / scanTimeout));
            }
            if (ticks < scanTimeout) {
                handler.postDelayed(this, TICK_MS);
            } else if (devicesFound) {
                finishScan();
            } else {
                stopConfig();
                notifyFailure("scan timeout: no device found");
            }
        }
    };

    private final Runnable connectTimer = new Runnable() {
        @Override
        public void run() {
            stopConfig();
            bindFailed("connect timeout");
        }
    };

    public abstract void setConnectTimeout(int timeout);

    public abstract void setBindTimeout(int timeout);

    public abstract void bindFailed(String message);

    public abstract void startBind(Activity activity, DeviceProductBean product, SSidInfoBean ssidInfo);

    public abstract void startDeviceBind(DeviceProductBean product) throws Exception;

    public abstract void start() throws Exception;

    public abstract void retryBind(DeviceProductBean device);

    public abstract void startBleModuleBind(DeviceProductBean device, Context appContext);

    public abstract void stop();

    /**
     * The same as startBind: scans for product's devices (ssidInfo: the router to configure them for).
     */
    public void start(Activity activity, DeviceProductBean product, SSidInfoBean ssidInfo) {
        startBind(activity, product, ssidInfo);
    }

    public void setBindCallback(BindCallback callback) {
        this.callback = callback;
    }

    public void setScanCallback(ScanCallback scanCallback) {
        this.scanCallback = scanCallback;
    }

    /**
     * The app's AP strategy (none unless the app's subclass gives one).
     */
    public ApConfig getApConfig() {
        return apConfig;
    }

    /**
     * The same as bindFailed.
     */
    public void onBindFailed(String message) {
        bindFailed(message);
    }

    /**
     * Stops the scan, the module and the bind under way.
     */
    public void stopBind() {
        stopConfig();
        step = Step.IDLE;
    }

    /**
     * stopBind, and no callback is made any more.
     */
    public void destroy() {
        stopBind();
        callback = null;
        scanCallback = null;
        handler.removeCallbacksAndMessages(null);
    }

    protected void prepareScan() {
        stopScan();
        subscriptions.clear();
        devicesFound = false;
        errorMessage = null;
        ticks = 0;
    }

    protected void finishScan() {
        scanning = false;
        handler.removeCallbacks(scanTicker);
    }

    /**
     * Ends the scan and reports msg: to the ScanCallback while scanning, else to the BindCallback.
     */
    protected void notifyFailure(final String msg) {
        final boolean scanFailure = step == Step.SCAN;
        errorMessage = msg;
        finishScan();
        Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR, "bind failure: " + msg);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (scanFailure && scanCallback != null) {
                    scanCallback.onFailure(msg);
                } else if (callback != null) {
                    callback.onFailure(msg);
                }
            }
        });
    }

    /**
     * Tells the BindCallback that the bind reached step (text describes it, may be null). Step 1,
     * configuring the device, starts the connect timeout.
     */
    protected void notifyStep(final int step, String text) {
        Logc.info("bind step " + step + ": " + text);
        if (step == 1) {
            handler.removeCallbacks(connectTimer);
            handler.postDelayed(connectTimer, DeviceBindManager.getInstance().getConnectTimeout() * 1000L);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onProgress(step);
                }
            }
        });
    }

    /**
     * Runs product's module and reports what it finds until scanTimeout.
     */
    protected void scanDevices(Activity activity, final DeviceProductBean product, SSidInfoBean ssidInfo) {
        if (ssidInfo != null) {
            router = ssidInfo;
        }
        ConfigListener<DeviceProductBean> listener = new ConfigListener<DeviceProductBean>() {
            @Override
            public void onStart() {
                Logc.info("scan: module finished scanning");
            }

            @Override
            public void onStatus(ModuleType moduleType) {
                Logc.info("scan: status " + moduleType);
            }

            @Override
            public void onResult(final DeviceProductBean... devices) {
                if (devices == null || devices.length == 0 || !scanning) {
                    return;
                }
                devicesFound = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (scanCallback != null) {
                            scanCallback.onDevicesFound(devices);
                        }
                    }
                });
            }

            @Override
            public void onError(Throwable throwable) {
                if (scanning) {
                    notifyFailure(throwable.getMessage());
                }
            }

            @Override
            public void onComplete() {
                Logc.info("scan: module configuring");
            }
        };
        scanning = true;
        ticks = 0;
        handler.removeCallbacks(scanTicker);
        handler.postDelayed(scanTicker, TICK_MS);
        subscriptions.add(DeviceBindManager.getInstance().startDeviceConfig(product, router, listener, activity)
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean canGo) {
                        Logc.info("scan: module started " + canGo);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        notifyFailure(throwable.getMessage());
                    }
                }));
    }

    /**
     * Before a bind: no scan state or error is left.
     */
    protected void clearState() {
        finishScan();
        errorMessage = null;
        step = Step.IDLE;
    }

    /**
     * Ends the scan's count; the module keeps running.
     */
    protected void stopScan() {
        finishScan();
    }

    /**
     * Ends the scan, the connect timeout and the module, and drops the requests under way.
     */
    protected void stopConfig() {
        finishScan();
        handler.removeCallbacks(connectTimer);
        DeviceBindManager.getInstance().stopConfig();
        DeviceBindManager.getInstance().releaseSmartLink(AppDelegate.getAppContext());
        subscriptions.clear();
    }

    protected void startWifiBind(DeviceProductBean device) {
        bindOnServer(device);
    }

    protected void startApBind(DeviceProductBean device) {
        bindOnServer(device);
    }

    protected void startBleBind(DeviceProductBean device) {
        bindOnServer(device);
    }

    protected void startSmartConfig(DeviceProductBean device) {
        bindOnServer(device);
    }

    /**
     * Configures and binds device again.
     */
    protected void rebind(DeviceProductBean device) {
        try {
            startDeviceBind(device);
        } catch (Exception e) {
            bindFailed(e.getMessage());
        }
    }

    /**
     * The configured device reached the app: binds it on the cloud and reports the bound device. An
     * AP device may reach it twice (from its module and from LAN discovery): a bind under way takes
     * no second one.
     */
    private void bindOnServer(final DeviceProductBean device) {
        synchronized (this) {
            if (step == Step.BIND) {
                return;
            }
            step = Step.BIND;
        }
        handler.removeCallbacks(connectTimer);
        if (router != null && device.getRouter() == null) {
            device.setRouter(router);
        }
        notifyStep(2, null);
        subscriptions.add(BindApi.getInstance().bindDevice(device)
                .timeout(DeviceBindManager.getInstance().getBindTimeout(), TimeUnit.SECONDS)
                .subscribe(new Action1<BindSucessBean>() {
                    @Override
                    public void call(BindSucessBean bound) {
                        onServerBound(bound);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        bindFailed("bind: " + throwable.getMessage());
                    }
                }));
    }

    private void onServerBound(final BindSucessBean bound) {
        subscriptions.add(BindApi.getInstance().queryDeviceDetail(bound.getDeviceId())
                .subscribe(new Action1<DeviceBean>() {
                    @Override
                    public void call(DeviceBean device) {
                        device.setUserKey(bound.getUserKey());
                        step = Step.IDLE;
                        DeviceBindManager.getInstance().stopConfig();
                        DeviceBindManager.getInstance().releaseSmartLink(AppDelegate.getAppContext());
                        if (callback != null) {
                            callback.onSuccess(device);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        bindFailed("bind state: " + throwable.getMessage());
                    }
                }));
    }
}
