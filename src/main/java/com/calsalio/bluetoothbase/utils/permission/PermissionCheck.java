package com.calsalio.bluetoothbase.utils.permission;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rx.functions.Action1;

/**
 * The BLE library's shared state: the application context, and {@link #mRxManage}, the event hub
 * on which a device waits for the history proxy to pause.
 */
public class PermissionCheck {

    private static volatile PermissionCheck instance;

    public final RxManage mRxManage = new RxManage();

    private Context context;

    private PermissionCheck() {
    }

    public static void init(Context context) {
        getInstance().context = context.getApplicationContext();
    }

    public static PermissionCheck getInstance() {
        if (instance == null) {
            synchronized (PermissionCheck.class) {
                if (instance == null) {
                    instance = new PermissionCheck();
                }
            }
        }
        return instance;
    }

    /**
     * One action per tag; {@link #post} hands the value to the action registered under its tag.
     */
    public static class RxManage {

        private final Map<String, Action1<Object>> actions = new ConcurrentHashMap<>();

        public void register(String tag, Action1<Object> action) {
            actions.put(tag, action);
        }

        public void unregister(String tag) {
            actions.remove(tag);
        }

        public void post(String tag, Object value) {
            Action1<Object> action = actions.get(tag);
            if (action != null) {
                action.call(value);
            }
        }
    }
}
