/*
 * Holds three optional listeners, for success, error and product lists, and forwards each notify
 * call to the matching one. A notify call does nothing while its listener is unset or null, and
 * setting a listener again replaces the earlier one.
 */
package com.calsalio.bind.logic.sdk;

import com.calsalio.bind.logic.bean.device.DeviceProductBean;

import rx.functions.Action1;

/**
 * 绑定回调
 */

public class BindCallbacks {

    Action1<Object> successCallback;
    Action1<Object> errorCallback;
    Action1<DeviceProductBean[]> productsCallback;

    public void notifySuccess(Object arg) {
        if (successCallback != null) {
            successCallback.call(arg);
        }
    }

    public void notifyError(Object arg) {
        if (errorCallback != null) {
            errorCallback.call(arg);
        }
    }

    /**
     * The varargs arrive as an array, so a call with no arguments passes an empty array rather
     * than null.
     */
    public void notifyProducts(DeviceProductBean... args) {
        if (productsCallback != null) {
            productsCallback.call(args);
        }
    }

    public void setSuccessListener(Action1<Object> listener) {
        this.successCallback = listener;
    }

    public void setErrorListener(Action1<Object> listener) {
        this.errorCallback = listener;
    }

    public void setProductsListener(Action1<DeviceProductBean[]> listener) {
        this.productsCallback = listener;
    }
}
