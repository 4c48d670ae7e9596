/*
 * Holds string keys for device-binding error cases, grouped in a nested class of an ECode
 * subclass; each key is an "EC_"-prefixed identifier.
 */
package com.calsalio.bind.logic.constant;

import com.calsalio.basic.constact.ECode;

public final class BindErrorCodes extends ECode {

    public final class BindErrorKeys {
        public static final String DEVICE_HOT = "EC_deviceHot";
        public static final String DEVICE_TYPE = "EC_deviceType";
        public static final String IS_BIND = "EC_isBind";
        public static final String DEVICE_SUB_TYPE = "EC_deviceSubType";
        public static final String HTML5_HOST = "EC_html5_host";
    }

}
