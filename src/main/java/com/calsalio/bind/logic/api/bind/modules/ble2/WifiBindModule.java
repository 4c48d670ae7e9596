/*
 * Declares a generic binding contract on ConfigModule: bind a device of type T with a listener,
 * Android context and router SSID info, and report results through a ResultCallback.
 */
package com.calsalio.bind.logic.api.bind.modules.ble2;

import android.content.Context;

import com.calsalio.bind.logic.api.bind.config.ConfigListener;
import com.calsalio.bind.logic.api.bind.config.ConfigModule;
import com.calsalio.bind.logic.api.bind.config.ResultCallback;
import com.calsalio.bind.logic.bean.SSidInfoBean;

/**
 * 设备绑定模块接口
 */
public interface WifiBindModule<T> extends ConfigModule {
    void notifyBindResult(ResultCallback<T> result, T t);
    /**
     * Declared to throw Exception, so callers must handle failures raised while binding.
     */
    boolean bind(T dev, ConfigListener<T> bindCallBack,
                 Context context, SSidInfoBean ssid) throws Exception;
}
