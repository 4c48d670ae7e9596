package com.calsalio.bind.logic.api.bind.modules.gateway;

import com.calsalio.bind.logic.api.bind.config.ConfigChecker;
import com.calsalio.bind.logic.api.bind.config.ConfigModule;

/**
 * desc ：绑定的抽象接口
 */

public interface BindModule<T> extends ConfigModule {

    /**
     * 设置绑定
     *
     * @param t        用于传递参数的对象
     * @param callBack 成功或者失败的回调
     */
    void bind(T t, ConfigChecker callBack);
}
