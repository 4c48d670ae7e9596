/*
 * Process-wide registry that maps integer keys to AppBridge instances, held in a lazily created
 * singleton. Callers can register an instance, or register a class that is built by reflection
 * through its Context constructor. A lookup on an unused key builds an HtmlFiveBridge from the
 * given Context, stores it under that key and returns it, so later lookups reuse the same
 * instance.
 */
package com.calsalio.open.lib.bridge.core;

import android.content.Context;
import android.util.SparseArray;

import com.calsalio.open.lib.bridge.api.AppBridge;
import com.calsalio.open.lib.bridge.impl.HtmlFiveBridge;

import java.lang.reflect.Constructor;

import lombok.SneakyThrows;

public class BridgeRegistry {

    private SparseArray<AppBridge> bridges;

    private BridgeRegistry() {
        bridges = new SparseArray<>();
    }


    private static class SingletonHolder {
        private static final BridgeRegistry INSTANCE = new BridgeRegistry();
    }

    public static BridgeRegistry getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * @param key     : 标识
     * @param adapter : 接口适配器
     */
    public void registerBridge(int key, AppBridge adapter) {
        // A null adapter is ignored, so any existing entry under that key is kept; a non-null
        // adapter replaces an earlier entry.
        if (adapter != null) {
            bridges.put(key, adapter);
        }
    }


    /**
     * Reflection failures, such as a class without a public Context constructor, reach the caller
     * unchecked through SneakyThrows.
     */
    @SneakyThrows
    public void registerBridgeClass(Class clzz, Context context, int key) {
        Class clazz = Class.forName(clzz.getName());
        Constructor constructor = clazz.getConstructor(Context.class);
        Object obj = constructor.newInstance(context);
        if (obj == null) {
            throw new Exception("registerAppBridge failed.");
        } else {
            registerBridge(key, (AppBridge) obj);
        }
    }


    public AppBridge getBridge(int key, Context context) {
        AppBridge adapter = bridges.get(key);

        AppBridge appAdapter = adapter;

        if (appAdapter == null) {
            try {
                Class clazz = Class.forName(HtmlFiveBridge.class.getName());
                Constructor constructor = clazz.getConstructor(new Class[]{Context.class});
                Object obj = constructor.newInstance(new Object[]{context});
                if (obj == null) {
                    throw new Exception("registerAppBridge HtmlFiveAdpter failed.");
                } else {
                     registerBridge(key, (AppBridge) obj);
                     appAdapter = (AppBridge) obj;
                }
            } catch (Exception ex) {

                // On failure the stack trace is printed, nothing is stored and null is returned.
                ex.printStackTrace();
            }
        }

        return appAdapter;
    }


}
