/*
 * Holds the AP module type constants and checks whether a module type or id counts as AP mode,
 * either from fixed lists or from DeviceBindManager's configuration.
 */
package com.calsalio.bind.logic.api.bind.modules.ap;

import com.calsalio.bind.logic.api.bind.DeviceBindManager;

/**
 * AP模块ID
 *
 */

public class ApModuleIds {

    /**
     * AP模式
     */
    public static final int MODULE_TYPE_AP = 9;
    public static final int MODULE_TYPE_AP_ALT = 28;


    private static ApModuleIds instance = null;

    /**
     * Creates the single instance lazily, checking again under the class lock so concurrent first
     * calls create only one.
     */
    public static ApModuleIds getInstance() {
        if (instance == null) {
            synchronized (ApModuleIds.class) {
                if (instance == null) {
                    instance = new ApModuleIds();
                }
            }
        }
        return instance;
    }

    private static boolean isApModuleType(int moduleType) {
        switch (moduleType) {
        // 70 is the MODULE_ID of HetApModuleImpl.
        case 70:
        case ApModuleIds.MODULE_TYPE_AP:
        case ApModuleIds.MODULE_TYPE_AP_ALT:
            return true;
        default:
            return false;
        }
    }

    public static boolean isApModule(int moduleType) {
        return ApModuleIds.isApModuleType(moduleType);
    }

    /**
     * Accepts the same ids as isApModule plus 53.
     */
    public static boolean isSupportedExtended(int moduleId) {
        switch (moduleId) {
        case ApModuleIds.MODULE_TYPE_AP:
        case ApModuleIds.MODULE_TYPE_AP_ALT:
        case 53:
        case 70:
            return true;
        default:
            return false;
        }
    }

    /**
     * Asks DeviceBindManager's configuration instead of the fixed lists above.
     */
    public static boolean isSupportedByConfig(int moduleType) {
        return DeviceBindManager.getInstance().hasApMode(moduleType);
    }
}
