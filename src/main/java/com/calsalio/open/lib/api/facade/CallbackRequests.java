package com.calsalio.open.lib.api.facade;

import com.calsalio.basic.base.RxManage;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.open.lib.callback.ResultListener;

import rx.functions.Action1;

/**
 * Hands the SDK's events (RxManage tags such as "login_success", or deviceId + "TYPE_DEVICE_CONTROL")
 * to a listener: onSuccess(0, the event as text, JSON for an object) for each event posted under the
 * tag. attachCallback listens to "login_success"; a pair of strings names the tag s + s1.
 */
public class CallbackRequests {

    public static void attachCallback(ResultListener listener) {
        attachNamedCallback(listener, "login_success");
    }

    public static void attachNamedCallback(final ResultListener listener, String tag) {
        RxManage.getInstance().register(tag, new Action1<Object>() {
            @Override
            public void call(Object event) {
                listener.onSuccess(0, event == null || event instanceof String ? (String) event : GsonUtil.getInstance().toJson(event));
            }
        });
    }

    public static void attachCallbackPair(ResultListener listener, String s, String s1) {
        attachNamedCallback(listener, s + s1);
    }

    /**
     * Ends the listening under tag.
     */
    public static void detachCallback(ResultListener listener, String tag) {
        RxManage.getInstance().unregister(tag);
    }
}
