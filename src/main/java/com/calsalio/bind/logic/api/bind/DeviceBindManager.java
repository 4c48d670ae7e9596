/*
 * Routes device network configuration and binding to pluggable modules chosen by the integer
 * module id of a DeviceProductBean. Two registries are kept: moduleMap holds ConfigModule objects
 * used by startDeviceConfig and routeBind, while bindModuleMap holds BindTask objects used by
 * startBind, bindDevice, stopModuleBind and releaseModuleBind. Both startDeviceConfig and
 * routeBind pick a module by id and then branch on which interface it implements. UDP discovery
 * through SmartLinkManager filters found devices against the stored target product and hands
 * matches to processApBind. All session state (target product, listeners, current module, handled
 * MACs) sits in shared fields, so only one configuration or bind session is tracked at a time.
 */
package com.calsalio.bind.logic.api.bind;

import android.content.Context;

import com.calsalio.basic.AppDelegate;
import com.calsalio.bind.logic.api.bind.bean.BindContext;
import com.calsalio.bind.logic.api.bind.bean.ModuleType;
import com.calsalio.bind.logic.api.bind.config.ConfigChecker;
import com.calsalio.bind.logic.api.bind.config.ConfigListener;
import com.calsalio.bind.logic.api.bind.config.ConfigModule;
import com.calsalio.bind.logic.api.bind.config.ConfigRequest;
import com.calsalio.bind.logic.api.bind.config.ResultCallback;
import com.calsalio.bind.logic.api.bind.config.stage.ConfigAction;
import com.calsalio.bind.logic.api.bind.config.stage.ConfigStage;
import com.calsalio.bind.logic.api.bind.config.stage.WifiConfigModule;
import com.calsalio.bind.logic.api.bind.modules.ap.ApBindObservable;
import com.calsalio.bind.logic.api.bind.modules.ap.ApModuleIds;
import com.calsalio.bind.logic.api.bind.modules.ap.ApModuleImpl;
import com.calsalio.bind.logic.api.bind.modules.ap.HetApModuleImpl;
import com.calsalio.bind.logic.api.bind.modules.ble.BleModuleBase;
import com.calsalio.bind.logic.api.bind.modules.ble.BleModuleManager;
import com.calsalio.bind.logic.api.bind.modules.ble.BleModuleTwoRomImpl;
import com.calsalio.bind.logic.api.bind.modules.ble2.BleWiFiModule;
import com.calsalio.bind.logic.api.bind.modules.ble2.BleWiFiModuleProvider;
import com.calsalio.bind.logic.api.bind.modules.ble2.WifiBindModule;
import com.calsalio.bind.logic.api.bind.modules.gateway.BindModule;
import com.calsalio.bind.logic.api.bind.modules.gateway.VirtualGatewayModule;
import com.calsalio.bind.logic.api.bind.modules.smartlink.HybridModule;
import com.calsalio.bind.logic.api.bind.modules.smartlink.HybridModuleConfig;
import com.calsalio.bind.logic.api.bind.modules.wifi.hanfengv3.HanfengV3Bind;
import com.calsalio.bind.logic.api.bind.modules.wifi.hanfengv3.HanfengV3Module;
import com.calsalio.bind.logic.api.bind.modules.wifi.hanfengv7.HanfengV7Bind;
import com.calsalio.bind.logic.api.bind.modules.wifi.hanfengv7.HanfengV7Module;
import com.calsalio.bind.logic.api.bind.modules.smartlink2.SmartConfigModule;
import com.calsalio.bind.logic.api.bind.task.BindTask;
import com.calsalio.bind.logic.bean.SSidInfoBean;
import com.calsalio.bind.logic.bean.device.DeviceProductBean;
import com.calsalio.log.Logc;
import com.calsalio.udp.core.smartlink.SmartLinkManager;
import com.calsalio.udp.core.smartlink.callback.OnDeviceFoundListener;
import com.calsalio.udp.core.smartlink.callback.SmartLinkListener;
import com.calsalio.udp.wifi.model.UdpDeviceDataBean;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

/**
 * Description: 设备绑定接口类
 */

public class DeviceBindManager {


    /**
     * Lazily created shared instance; volatile lets the double-checked locking in getInstance
     * publish a fully constructed object.
     */
    private static volatile DeviceBindManager instance = null;
    /**
     * Context given to the last startDeviceConfig call, passed on to modules in runConfig.
     */
    private Context context;

    /**
     * Localized reason for the last routeBind failure; routeBind clears it at the start of every
     * call.
     */
    private String errorMessage;
    /**
     * Configuration modules by module id; registerModule only ever stores non-null values, and id
     * 1 is the BLE fallback slot.
     */
    private Map<Integer, ConfigModule> moduleMap = new HashMap<>();
    /**
     * Module chosen by the last startDeviceConfig; stopConfig, startSmartLink and releaseSmartLink
     * decide what to do from its type.
     */
    private ConfigModule currentModule;
    /**
     * Bind tasks by module id, kept apart from moduleMap; the two registries use different id
     * sets, for example 10 exists only here and 9, 53, 1 and 74 only in moduleMap.
     */
    private Map<Integer, BindTask> bindModuleMap = new HashMap<>();
    /**
     * Both timeouts start at 100 and this class only stores and returns them; the setters raise
     * anything below 10 to 10.
     */
    private int connectTimeout = 100;
    private int bindTimeout = 100;


    /**
     * Listener from startDeviceConfig; it receives non-AP discovery results from processApBind and
     * is handed to modules in runConfig.
     */
    private ConfigListener<DeviceProductBean> bindCallback;
    /**
     * Target product for the current session, set by both startDeviceConfig and routeBind; the
     * discovery listener filters found devices against it.
     */
    private DeviceProductBean deviceProduct;

    /**
     * Checker from routeBind; processApBind and checkApBindState report AP results to it, so
     * routeBind must have run before those results arrive.
     */
    private ConfigChecker bindListener;
    /**
     * Upper-cased MACs already reported during this session, so each AP device is accepted only
     * once; startDeviceConfig clears it.
     */
    private HashSet<String> handledMacs = new HashSet<>();


    /**
     * The constructor is public, so instances built directly have their own registries and state,
     * separate from this shared one.
     */
    public static DeviceBindManager getInstance() {
        if (instance == null) {
            synchronized (DeviceBindManager.class) {
                if (instance == null) {
                    instance = new DeviceBindManager();
                }
            }
        }
        return instance;
    }

    /**
     * Fills both registries with the built-in modules; for example ids 3 and 25 each get their own
     * HanfengV3Module.create call, and ids 11, 24 and 29 use HanfengV7Module.
     */
    public DeviceBindManager() {
        registerModule(3, HanfengV3Module.create(AppDelegate.getAppContext()));
        registerModule(25, HanfengV3Module.create(AppDelegate.getAppContext()));
        registerModule(11, HanfengV7Module.create(AppDelegate.getAppContext()));
        registerModule(24, HanfengV7Module.create(AppDelegate.getAppContext()));
        registerModule(29, HanfengV7Module.create(AppDelegate.getAppContext()));
        registerModule(70, HetApModuleImpl.create());
        registerModule(9, ApModuleImpl.create(AppDelegate.getAppContext()));
        registerModule(53, HybridModuleConfig.create(AppDelegate.getAppContext()));
        //Ble 0x40
        registerModule(64, BleWiFiModuleProvider.createInstance(AppDelegate.getAppContext()));
        // Id 1 is the fallback that routeBind and runConfig look up when no module is registered
        // for the product's id.
        registerModule(1, new BleModuleBase());
        //Gateway
        registerModule(74, new VirtualGatewayModule());
        // Bind tasks for startBind and bindDevice; several ids share a protocol, so 3 and 25 both
        // use HanfengV3Bind while 11, 24 and 29 use HanfengV7Bind.
        bindModuleMap.put(64, new BleWiFiModule());


        bindModuleMap.put(3, new HanfengV3Bind());
        bindModuleMap.put(25, new HanfengV3Bind());
        bindModuleMap.put(11, new HanfengV7Bind());
        bindModuleMap.put(24, new HanfengV7Bind());
        bindModuleMap.put(29, new HanfengV7Bind());

        bindModuleMap.put(10, new SmartConfigModule());//0a
        bindModuleMap.put(70, new ApBindObservable());

    }

    /**
     * 获取错误信息
     *
     * @return
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * 设置错误信息
     *
     * @param errorMessage
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * 得到设备信息
     *
     * @return
     */
    public DeviceProductBean getDeviceProduct() {
        return deviceProduct;
    }

    /**
     * 获取connect超时时间
     *
     * @return
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * 设置connect超时时间
     *
     * @param timeout
     */
    public void setConnectTimeout(int timeout) {
        // Clamps low values, for example 5 becomes 10, while 30 is kept as given.
        if (timeout < 10) {
            timeout = 10;
        }
        this.connectTimeout = timeout;
    }

    /**
     * bind超时时间
     *
     * @return
     */
    public int getBindTimeout() {
        return bindTimeout;
    }

    /**
     * 设置bind超时时间
     *
     * @param timeout
     */
    public void setBindTimeout(int timeout) {
        // Same lower bound of 10 as the connect timeout.
        if (timeout < 10) {
            timeout = 10;
        }
        this.bindTimeout = timeout;
    }

    /**
     * 注册绑定模块
     *
     * @param moduleId
     * @param module
     */
    public void registerModule(int moduleId, ConfigModule module) {
        // A null module is ignored, so an id's earlier registration stays in place; a non-null
        // module replaces whatever was stored under that id.
        if (module != null) {
            if (moduleMap.containsKey(moduleId)) {
                moduleMap.remove(moduleId);
            }
            moduleMap.put(moduleId, module);
        }
    }

    /**
     * 注册底层模块(底层模块必须继承ConfigModule)
     *
     * @param mClass
     * @return
     * @throws Exception
     */
    public void registerModuleClass(Class mClass, Context context) throws Exception {
        // The class must have a public constructor taking a single Context, otherwise
        // getConstructor throws; the module is filed under the id it reports from getModuleId.
        Constructor cons = Class.forName(mClass.getName()).getConstructor(Context.class);
        ConfigModule module = (ConfigModule) cons.newInstance(context);
        if (module != null) {
            registerModule(module.getModuleId(), module);
        } else
            throw new Exception("registerModule failed.");
    }

    /**
     * 设备绑定
     *
     * @param bindbean
     * @return
     */
    public Observable<DeviceProductBean> startBind(final BindContext<DeviceProductBean> bindbean, ConfigRequest<DeviceProductBean> result) throws Exception {
        // Null input fails fast with an exception, while an unregistered module id makes the
        // method return null instead of an Observable, so callers must check both.
        if (bindbean == null) {
            throw new Exception("bindbean is null");
        }

        if (bindbean.getData() == null) {
            throw new Exception("DeviceProductBean is null");
        }

        // The task registered for the product's module id does the work through start3.
        return bindModuleMap.get(bindbean.getData().getModuleId()) == null ? null : bindModuleMap.get(bindbean.getData().getModuleId()).start3(bindbean, result);
    }

    /**
     * 设备绑定
     *
     * @param productBean
     * @param listener
     * @return
     */
    public Observable<Boolean> bindDevice(final DeviceProductBean productBean, final ConfigChecker<DeviceProductBean> listener) throws Exception {
        // Returns null when no bind task exists for the product's module id.
        if (productBean == null) {
            throw new Exception("DeviceProductBean is null");
        }

        // Every item the task's start4 Observable emits is turned into true, so subscribers see
        // only that an item arrived, never its value.
        return bindModuleMap.get(productBean.getModuleId()) == null ? null : bindModuleMap.get(productBean.getModuleId()).start4(productBean, listener).map(new Func1<Object, Boolean>() {
            @Override
            public Boolean call(Object bound) {
                return true;
            }
        });
    }

    /**
     * 停止绑定
     *
     * @param moduleId
     */
    public void stopModuleBind(int moduleId) {
        // Calls prepare on the task registered for the id; unknown ids are ignored without error.
        BindTask bindTask = bindModuleMap.get(moduleId);
        if (bindTask != null) {
            bindTask.prepare();
        }
    }

    /**
     * 释放绑定资源
     *
     * @param moduleId
     */
    public void releaseModuleBind(int moduleId) {
        // Unknown ids are ignored; otherwise the task's release is called.
        BindTask bindTask = bindModuleMap.get(moduleId);
        if (bindTask != null) {
            bindTask.release();
        }
    }

    /**
     * 设备绑定
     *
     * @param product  设备信息
     * @param listener 回调对象
     * @throws Exception 无模块id
     */
    public void routeBind(final DeviceProductBean product, final ConfigChecker listener) throws Exception {

        // Cleared first so getErrorMessage never reports a failure left over from an earlier call.
        errorMessage = null;
        if (product == null) {
            // The localized message is set only when an application context exists, but the
            // exception is thrown either way.
            if (AppDelegate.getAppContext() != null) {
                errorMessage = AppDelegate.getAppContext().getResources().getString(com.calsalio.bind.logic.R.string.bind_failed_obj_null);
            }
            throw new Exception("DeviceSubTypeBean is null.");
        }
        // If the id has no module and the bind type is a BLE mode, the module at id 1 is used
        // instead; any other unknown id fails below.
        ConfigModule moduleBind = moduleMap.get(product.getModuleId());
        if (moduleBind == null && BleModuleManager.isBleBindMode(product.getBindType()))
            moduleBind = moduleMap.get(1);
        if (moduleBind == null) {
            if (AppDelegate.getAppContext() != null) {
                errorMessage = AppDelegate.getAppContext().getResources().getString(com.calsalio.bind.logic.R.string.bind_failed_unfound_module);
            }
            throw new Exception("Can not find module.");
        }

        // Stored for the AP discovery path: processApBind and checkApBindState report through
        // these fields after routeBind returns.
        bindListener = listener;
        deviceProduct = product;

        System.err.println("uu ########### " + moduleBind.toString());

        // Checks run in this order, so a module implementing more than one of these types takes
        // the first matching branch; each branch tags the product with a ModuleType before
        // reporting.
        if (moduleBind instanceof WifiConfigModule) {
            System.err.println("uu ########### WiFiModuleFactory " + moduleBind.toString());

            // Wi-Fi config modules need no further step here, and the listener is told at once.
            product.setModuleType(ModuleType.WIFI);
            listener.accept(product);
        } else if (moduleBind instanceof ConfigAction) {
            System.err.println("uu ########### BleModuleFactory " + moduleBind.toString());

            ((ConfigAction) moduleBind).start(new ResultCallback<DeviceProductBean>() {

                @Override
                public void onSuccess(DeviceProductBean retData) {
                    product.setModuleType(ModuleType.BLE);
                    listener.accept(product);
                }

                @Override
                public void onError(Throwable e) {
                    product.setModuleType(ModuleType.BLE);
                    listener.acceptWithError(product, e);
                }
            }, product);

        } else if (moduleBind instanceof ConfigStage) {
            System.err.println("uu ########### ApModuleFactory " + moduleBind.toString());
            ConfigStage configStage = (ConfigStage) moduleBind;
            // Both outcomes tag the product as AP.
            configStage.start(new ResultCallback<DeviceProductBean>() {

                @Override
                public void onSuccess(DeviceProductBean retData) {
                    product.setModuleType(ModuleType.AP);
                    listener.accept(product);
                }

                @Override
                public void onError(Throwable e) {
                    product.setModuleType(ModuleType.AP);
                    listener.acceptWithError(product, e);
                }
            }, product);
        } else if (moduleBind instanceof HybridModule) {
            System.err.println("uu ########### HybirdModuleFactory " + moduleBind.toString());
            HybridModuleConfig ssConfig = (HybridModuleConfig) moduleBind;
            // An active hybrid module connects first: success reports WIFI and failure reports AP;
            // an inactive one skips the connect and reports WIFI at once.
            if (ssConfig.isActive()) {
                ssConfig.connect(new ResultCallback<DeviceProductBean>() {
                    @Override
                    public void onSuccess(DeviceProductBean retData) {
                        product.setModuleType(ModuleType.WIFI);
                        listener.accept(product);
                    }

                    @Override
                    public void onError(Throwable e) {
                        product.setModuleType(ModuleType.AP);
                        listener.acceptWithError(product, e);
                    }
                }, product);
            } else {//禁止AP模式
                product.setModuleType(ModuleType.WIFI);
                listener.accept(product);
            }
        } else if (moduleBind instanceof WifiBindModule) {
            System.err.println("uu ########### BleWiFiModuleFactory " + moduleBind.toString());

            WifiBindModule bindModule = (WifiBindModule) moduleBind;

            // On success the MAC returned by the module is copied onto the caller's product before
            // it is reported, so the listener sees the bound device's address.
            bindModule.notifyBindResult(new ResultCallback<DeviceProductBean>() {

                @Override
                public void onSuccess(DeviceProductBean retData) {
                    product.setModuleType(ModuleType.BLE);
                    product.setDeviceMacAddr(retData.getDeviceMacAddr());
                    listener.accept(product);

                }

                @Override
                public void onError(Throwable e) {
                    product.setModuleType(ModuleType.BLE);
                    listener.acceptWithError(product, e);
                }
            }, product);


        } else if (moduleBind instanceof BindModule) {
            ((VirtualGatewayModule) moduleBind).bind(product, listener);
        } else {
            // A module of none of the handled types stores a localized message when a context
            // exists and then throws.
            System.err.println("uu ########### Invalidate Module. " + moduleBind.toString());
            if (AppDelegate.getAppContext() != null) {
                errorMessage = AppDelegate.getAppContext().getResources().getString(com.calsalio.bind.logic.R.string.bind_failed_unknow_module);
            }
            throw new Exception("Invalidate Module.");

        }
    }

    /**
     * 停止绑定模块
     */
    public void stopConfig() {
        // Does nothing when no configuration has been started.
        if (currentModule != null) {
            System.out.println("uu ModudleManeger.stopConfig");
            currentModule.stopConfig();
        }
        if (context != null) {
        }
    }


    private void processApBind(DeviceProductBean bean) {
        // The MAC filter applies when the target module is an AP id or an active hybrid module; in
        // any other case every discovery is wrapped in a one-element array and passed straight to
        // bindCallback.
        if (deviceProduct != null && (ApModuleIds.isApModule(deviceProduct.getModuleId()) || hasApMode(deviceProduct.getModuleId()))) {
            /**
             * 只对本模块ap绑定监听, 需对Mac地址处理
             */
            Logc.record(Logc.HetLogRecordTag.INFO_WIFI, "=============处理Ap设备绑定 processBind 当前设备:" + bean.getDeviceMacAddr() + " 目标设备:" + deviceProduct.getDeviceMacAddr());
            // Comparison ignores case, so a target of aa:bb:cc and a found device of AA:BB:CC
            // match.
            if (bean != null
                    && deviceProduct.getDeviceMacAddr() != null
                    && bean.getDeviceMacAddr() != null
                    && bean.getDeviceMacAddr().toUpperCase().equalsIgnoreCase(deviceProduct.getDeviceMacAddr().toUpperCase())) {
                // Repeated broadcasts from the same device are reported only once per session: the
                // first one adds the upper-cased MAC, and later ones are skipped until
                // startDeviceConfig clears the set.
                if (!handledMacs.contains(deviceProduct.getDeviceMacAddr().toUpperCase())) {
                    handledMacs.add(deviceProduct.getDeviceMacAddr().toUpperCase());
                    Logc.record(Logc.HetLogRecordTag.INFO_WIFI, "=============准备发0200数据帧啦~~~");
                    bean.setModuleType(ModuleType.AP);
                    bindListener.accept(bean);
                }
            }
        } else {
            DeviceProductBean[] beans = new DeviceProductBean[1];
            beans[0] = bean;
            bindCallback.onResult(beans);
        }

    }

    /**
     * Reports the given device to bindListener as AP with no MAC or duplicate filtering, unlike
     * processApBind.
     */
    public void checkApBindState(DeviceProductBean device) {
        Logc.print("uu ======forApToCheckBindState " + device.getDeviceMacAddr());

        device.setModuleType(ModuleType.AP);
        bindListener.accept(device);
    }


    public boolean hasApMode(int moduleID) {

        // True only when the module at this id is a HybridModule that reports itself active;
        // unknown ids and other module types give false.
        ConfigModule configModule = moduleMap.get(moduleID);
        if (configModule != null && configModule instanceof HybridModule) {
            return ((HybridModule) configModule).isActive();
        }

        return false;
    }

    public boolean isApSupported(int moduleID) {
        // Id 70, where the constructor registers HetApModuleImpl, always counts as AP-capable;
        // other ids depend on hasApMode, so 53 depends on its hybrid module's isActive.
        return this.hasApMode(moduleID) || (70 == moduleID);
    }


    /**
     * Devices found over UDP are kept only if their type and subtype both equal the target
     * product's.
     */
    private SmartLinkManager smartLinkManager = new SmartLinkManager(new OnDeviceFoundListener<UdpDeviceDataBean>() {
        @Override
        public void onDeviceFound(UdpDeviceDataBean ret) {
            if (deviceProduct != null) {
                Logc.record(Logc.HetLogRecordTag.INFO_WIFI, "过滤设备条件:大类[" + deviceProduct.getDeviceTypeId() + "] 小类[" + deviceProduct.getDeviceSubtypeId() + "]");
                if (deviceProduct != null && ret != null
                        && ret.getDeviceType() == deviceProduct.getDeviceTypeId()
                        && ret.getDeviceSubType() == deviceProduct.getDeviceSubtypeId()) {
                    // A clone is filled in so the shared target product is not overwritten by each
                    // discovery; a null clone drops the result.
                    DeviceProductBean bean = deviceProduct.clone();
                    if (bean != null) {
                        bean.setIp(ret.getIp());
                        bean.setPort(ret.getPort());
                        bean.setDeviceMacAddr(ret.getDeviceMac());
                        bean.setDeviceTypeId(ret.getDeviceType());
                        bean.setDeviceSubtypeId(ret.getDeviceSubType());
                        bean.setBrandId(ret.getCustomerId());
                        // Open-protocol devices get protocol version 11, all others 10.
                        bean.setProtocolVersion(ret.isOpenProtocol() ? 11 : 10);
                        processApBind(bean);
                    }
                }
            }
        }
    });

    /**
     * 开启设备配置慢链接
     *
     * @param ssid
     * @param context
     */
    public Observable<Boolean> startDeviceConfig(DeviceProductBean deviceProduct, SSidInfoBean ssid, ConfigListener listener, Context context) {
        // The arguments are saved into the shared fields before any work starts, and handledMacs
        // is cleared so devices from an earlier session can be accepted again.
        this.context = context;
        this.bindCallback = listener;
        this.deviceProduct = deviceProduct;
        // BLE mode requires both a BLE bind type and a supported module id.
        boolean bleMode = BleModuleManager.isBleBindMode(deviceProduct.getBindType()) && BleModuleManager.isSupportedModule(deviceProduct.getModuleId());
        handledMacs.clear();

        if (bleMode) {
            // BLE mode always puts a new BleModuleBase at id 1; otherwise id 1 is replaced with
            // BleModuleTwoRomImpl only when the product's id has no module.
            registerModule(1, new BleModuleBase());
        } else {
            currentModule = moduleMap.get(deviceProduct.getModuleId());
            if (currentModule == null) {
                BleModuleTwoRomImpl bleModuleTwoRom = new BleModuleTwoRomImpl();
                registerModule(1, bleModuleTwoRom);
            }
        }

        // Nothing runs until subscription, and every subscription runs the configuration again.
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                runConfig(subscriber);
            }

            public void runConfig(Subscriber<? super Boolean> subscriber) {
                // Uses the deviceProduct parameter captured at call time and falls back to id 1,
                // so a later call that changes the field does not change this subscription's
                // target.
                currentModule = moduleMap.get(deviceProduct.getModuleId());
                if (currentModule == null) {
                    currentModule = moduleMap.get(1);
                }
                if (currentModule != null) {

                    try {
                        // Wi-Fi, AP and hybrid branches start the smart-link component before
                        // configuring the module; the BLE, Wi-Fi-bind and gateway branches do not.
                        if (currentModule instanceof WifiConfigModule) {

                            initSmartLink();
                            ((WifiConfigModule) currentModule).setSSID(ssid.getSsid());
                            ((WifiConfigModule) currentModule).setSSIDPassword(ssid.getPass());
                            currentModule.startConfig();
                            subscriber.onNext(true);
                        } else if (currentModule instanceof ConfigAction) {
                            // startConfig runs only when run returns true, and that same flag is
                            // emitted.
                            boolean canGo = ((ConfigAction) currentModule).run(deviceProduct, bindCallback, DeviceBindManager.this.context);
                            if (canGo) {
                                currentModule.startConfig();
                            }
                            subscriber.onNext(canGo);
                        } else if (currentModule instanceof ConfigStage) {//ap模式
                            initSmartLink();
                            ((ConfigStage) currentModule).run(deviceProduct, bindCallback, DeviceBindManager.this.context, ssid);
                            currentModule.startConfig();
                            subscriber.onNext(true);
                        } else if (currentModule instanceof HybridModule) {//ap模式
                            HybridModule configStage = (HybridModule) currentModule;
                            initSmartLink();
                            configStage.setSsid(ssid.getSsid());
                            configStage.setPassword(ssid.getPass());
                            configStage.configure(deviceProduct, bindCallback, DeviceBindManager.this.context, ssid);
                            configStage.startConfig();
                            subscriber.onNext(true);
                        } else if (currentModule instanceof WifiBindModule) {
                            boolean canGo = ((WifiBindModule) currentModule).bind(deviceProduct, bindCallback, DeviceBindManager.this.context, ssid);
                            if (canGo) {
                                currentModule.startConfig();
                            }
                            subscriber.onNext(canGo);
                        } else if (currentModule instanceof BindModule) {
                            // The gateway module gets the product and this call's listener
                            // directly instead of the bindCallback field.
                            VirtualGatewayModule moduleBind = (VirtualGatewayModule) currentModule;
                            moduleBind.setDeviceProduct(deviceProduct);
                            moduleBind.setCallback(listener);
                            moduleBind.startConfig();
                            subscriber.onNext(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        subscriber.onError(e);
                    }
                    // Completion follows whether or not a branch matched; if none matched, the
                    // subscriber completes without any value.
                    subscriber.onCompleted();


                } else {
                    // Id 1 always has a module, so this branch needs the fallback lookup to fail
                    // as well.
                    subscriber.onError(new Exception("ModuleId(" + deviceProduct.getModuleId() + ") is unregistered"));
                }
            }
        });
    }

    /**
     * 初始化慢连接组件
     */
    private void initSmartLink() throws Exception {
        // Always uses the application context, not the context given to startDeviceConfig.
        smartLinkManager.init(AppDelegate.getAppContext());

    }

    /**
     * 启动慢连接
     *
     * @param ssid     wifi ssid
     * @param type:    加密类型
     * @param pwd:     wifi pwd
     * @param priv:    private data
     * @param complete
     * @param startSpendTime
     */
    public void startSmartLink(String ssid, short type, String pwd, String priv, boolean complete, int startSpendTime) {
        // Broadcasting starts only when no module has been chosen or the current module is a
        // Wi-Fi, AP-stage or hybrid module; for other module types the call does nothing.
        if (currentModule == null) {
            smartLinkManager.startSmartLink(ssid, type, pwd, priv, complete, startSpendTime);

        }

        if (currentModule instanceof WifiConfigModule ||
                currentModule instanceof ConfigStage || currentModule instanceof HybridModule) {
            smartLinkManager.startSmartLink(ssid, type, pwd, priv, complete, startSpendTime);
        }
    }

    /**
     * udp socket
     *
     * @param ip
     * @param message
     */
    public void sendUdpData(String ip, byte[] message) {
        // Forwards the raw bytes to the given IP through the smart-link manager.
        if (smartLinkManager != null) {
            smartLinkManager.sendData(ip, message);
        }
    }


    /**
     * 设置监听回调数据
     *
     * @param listener 监听数据
     */
    public void setSmartLinkListener(SmartLinkListener listener) {
        // Passing null detaches the listener; releaseSmartLink does this before releasing.
        if (smartLinkManager != null) {
            smartLinkManager.setListener(listener);
        }
    }

    public void releaseSmartLink(Context context) {
        // With no current module the smart link is always released, as it is for every module
        // that uses it. ConfigStage modules are also reset, hybrid modules released.
        setSmartLinkListener(null);
        if (currentModule == null) {
            smartLinkManager.release(context);
        }

        // HetApModuleImpl is also listed here, so the AP module registered at id 70 releases the
        // smart link too.
        if (currentModule instanceof WifiConfigModule || currentModule instanceof HybridModule ||
                currentModule instanceof ConfigStage || currentModule instanceof HetApModuleImpl) {
            smartLinkManager.release(context);
            if (currentModule instanceof ConfigStage) {
                ((ConfigStage) currentModule).reset();
            }
        }
        // Hybrid modules are also released after the smart link, which they used in runConfig.
        if (currentModule != null) {
            if (currentModule instanceof HybridModule) {
                ((HybridModule) currentModule).release();
            }

        }
    }

    /**
     * 获取蓝牙模块
     *
     * @return
     */
    public BleModuleBase getBleModule() {
        // Returns whatever sits at id 1 cast to BleModuleBase; that slot may have been replaced by
        // startDeviceConfig.
        return (BleModuleBase) moduleMap.get(1);
    }
}
