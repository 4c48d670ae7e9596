/*
 * Holds one process-wide instance that owns the bind module's helper objects and a plain integer
 * state. Each helper is built lazily by its getter on first request and kept until release().
 * release() stops and tears down whichever helpers exist and drops the references, so the next
 * getter call builds a fresh one. registerModelClasses() hands the module's bean classes to
 * AppDelegate, and init() registers the config module classes with the bind hub one at a time.
 */
package com.calsalio.bind.logic;

import com.calsalio.EcoBaoManager;
import com.calsalio.ap.ApModuleImpl;
import com.calsalio.basic.AppDelegate;
import com.calsalio.bind.logic.api.bind.modules.smartlink2.SmartLinkImpl;
import com.calsalio.bind.logic.bean.SSidInfoBean;
import com.calsalio.bind.logic.bean.device.DeviceAllDataBean;
import com.calsalio.bind.logic.bean.device.DeviceBrandBean;
import com.calsalio.bind.logic.bean.device.DeviceHotProductBean;
import com.calsalio.bind.logic.bean.device.DeviceProductBean;
import com.calsalio.bind.logic.bean.device.DeviceTypeIdBean;
import com.calsalio.bind.logic.sdk.BindCallbacks;
import com.calsalio.bind.logic.sdk.DeviceBindLogic;
import com.calsalio.bind.logic.sdk.DeviceBindManager;
import com.calsalio.bind.logic.sdk.HandlerRegistry;
import com.calsalio.bind.logic.sdk.WifiSsidHelper;
import com.calsalio.log.Logc;
import com.calsalio.smartlink.HeTSmartlinkImpl;
import com.drabeto.cfe.DrabetoModuleImpl;

public class BindManager {
    /**
     * volatile so that a thread skipping the lock in getInstance() sees a fully built object once
     * the reference is non-null.
     */
    private static volatile BindManager instance = null;
    private int state;

    private HandlerRegistry sdkDevice;
    private WifiSsidHelper sdkProduct;
    private DeviceBindManager sdkBind;
    private BindCallbacks sdkRouter;
    private DeviceBindLogic sdkAccount;

    /**
     * Double-checked locking: the outer test avoids the class lock once the instance exists, and
     * the inner test stops two threads that both saw null from each building one.
     */
    public static BindManager getInstance() {
        if (instance == null) {
            synchronized (BindManager.class) {
                if (instance == null) {
                    instance = new BindManager();
                }
            }
        }
        return instance;
    }

    public void registerModelClasses() {

        // Registers the six bean classes with AppDelegate in one call, among them
        // DeviceAllDataBean, whose static getData lookup BindApi uses.
        AppDelegate.addModelClass(
                SSidInfoBean.class,
                DeviceProductBean.class,
                DeviceBrandBean.class,
                DeviceTypeIdBean.class,
                DeviceHotProductBean.class,
                DeviceAllDataBean.class);
    }


    /**
     * Registers with the bind hub the config modules it does not build itself: 4 EcoBaoManager, 10
     * SmartLinkImpl, 15 DrabetoModuleImpl, 28 com.calsalio.ap.ApModuleImpl and 47 HeTSmartlinkImpl,
     * each under the id it reports. The SDK's start calls it once AppDelegate has the app context.
     */
    public void init() {
        // The order of this array is the order in which the modules are registered.
        Class<?>[] modules = {EcoBaoManager.class, SmartLinkImpl.class, DrabetoModuleImpl.class, ApModuleImpl.class, HeTSmartlinkImpl.class};
        for (Class<?> module : modules) {
            try {
                // The hub is written with its full package because the imported DeviceBindManager
                // is a different class, from the sdk package. Each module is registered together
                // with the app context from AppDelegate.
                com.calsalio.bind.logic.api.bind.DeviceBindManager.getInstance().registerModuleClass(module, AppDelegate.getAppContext());
            } catch (Exception e) {
                // An Exception from one module is logged with its class name and does not stop the
                // loop, so the remaining modules are still registered.
                Logc.e("BindManager", "module " + module.getName() + " not registered: " + e);
            }
        }
    }

    public void release() {
        // The account helper is stopped first, then its server info is cleared and it is
        // destroyed, and only then is the reference dropped.
        if (sdkAccount != null) {
            sdkAccount.stopBind();
            sdkAccount.setServerInfo(null);
            sdkAccount.destroy();
            sdkAccount = null;
        }

        if (sdkBind != null) {
            // Both subscription holders drop all their subscriptions before being forgotten, while
            // HandlerRegistry is only dereferenced.
            sdkBind.unsubscribeAll();
            sdkBind = null;
        }
        if (sdkProduct != null) {
            sdkProduct.unsubscribeAll();
            sdkProduct = null;
        }
        if (sdkDevice != null) {
            sdkDevice = null;
        }
        if (sdkRouter != null) {
        }
    }


    /**
     * Created on first call and reused until release() clears it; each getter below follows the
     * same pattern.
     */
    public BindCallbacks getSdkRouter() {
        if (sdkRouter == null) {
            sdkRouter = new BindCallbacks();
        }
        return sdkRouter;
    }

    public DeviceBindManager getSdkBind() {
        if (sdkBind == null) {
            sdkBind = new DeviceBindManager();
        }
        return sdkBind;
    }

    public HandlerRegistry getSdkDevice() {
        if (sdkDevice == null) {
            sdkDevice = new HandlerRegistry();
        }
        return sdkDevice;
    }

    public WifiSsidHelper getSdkProduct() {
        if (sdkProduct == null) {
            sdkProduct = new WifiSsidHelper();
        }
        return sdkProduct;
    }

    public DeviceBindLogic getSdkAccount() {
        if (sdkAccount == null) {

            sdkAccount = new DeviceBindLogic();
        }
        return sdkAccount;
    }

    /**
     * state is only stored and returned here; no shown code gives its values a meaning.
     */
    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
