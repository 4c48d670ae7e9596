package com.calsalio.open.lib.api.facade;

import com.calsalio.basic.base.RxBus;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.open.lib.callback.ResultListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.functions.Action1;

/**
 * Hands the SDK's events (the bus tags such as "login_success", or deviceId + "TYPE_DEVICE_CONTROL")
 * to listeners: onSuccess(0, the event as text, JSON for an object) for each event posted under the
 * tag, until the listener is detached. attachCallback listens to "login_success"; a pair of strings
 * names the tag s + s1.
 */
public class CallbackRequests {

    private static final Map<String, List<ResultListener>> listeners = new HashMap<>();

    public static void attachCallback(ResultListener listener) {
        attachNamedCallback(listener, "login_success");
    }

    public static void attachNamedCallback(ResultListener listener, String tag) {
        synchronized (listeners) {
            List<ResultListener> list = listeners.get(tag);
            if (list == null) {
                final List<ResultListener> tagListeners = list = new CopyOnWriteArrayList<>();
                listeners.put(tag, list);
                RxBus.getInstance().register(tag, new Action1<Object>() {
                    @Override
                    public void call(Object event) {
                        String text = event == null || event instanceof String ? (String) event : GsonUtil.getInstance().toJson(event);
                        for (ResultListener listener : tagListeners) {
                            listener.onSuccess(0, text);
                        }
                    }
                }, CallbackRequests.class);
            }
            list.add(listener);
        }
    }

    public static void attachCallbackPair(ResultListener listener, String s, String s1) {
        attachNamedCallback(listener, s + s1);
    }

    public static void detachCallback(ResultListener listener, String tag) {
        synchronized (listeners) {
            List<ResultListener> list = listeners.get(tag);
            if (list != null) {
                list.remove(listener);
            }
        }
    }
}
