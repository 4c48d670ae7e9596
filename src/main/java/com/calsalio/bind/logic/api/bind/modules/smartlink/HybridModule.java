/*
 * Extends ConfigModule with what a network-configuration module offers for device type T. It sets
 * Wi-Fi credentials, configures against a device with a listener, and connects to the device's
 * access point. It also reports whether the module is active and releases resources.
 */
package com.calsalio.bind.logic.api.bind.modules.smartlink;

import android.content.Context;

import com.calsalio.bind.logic.api.bind.config.ConfigListener;
import com.calsalio.bind.logic.api.bind.config.ConfigModule;
import com.calsalio.bind.logic.api.bind.config.ResultCallback;

/**
 * 配网模块
 * @param <T> 配网设备
 */
public interface HybridModule<T> extends ConfigModule {


    /**
     * 停止配网, 释放资源
     */
    void release();

    /**
     * 连接设备ap
     */
    void connect(ResultCallback<T> resultCallback, T t);


    boolean configure(T t, ConfigListener<T> listener, Context context, Object ssidE) throws Exception;

    void setSsid(String ssid);

    void setPassword(String password);

    boolean isActive();
}
