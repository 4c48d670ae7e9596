package com.calsalio.bind.logic.api.bind.task;

import com.calsalio.bind.logic.api.bind.bean.BindContext;
import com.calsalio.bind.logic.api.bind.config.ConfigChecker;
import com.calsalio.bind.logic.api.bind.config.ConfigRequest;
import com.calsalio.bind.logic.bean.device.DeviceProductBean;

import rx.Observable;

/**
 * Subclasses set deviceProduct; UdpBindTask ignores every discovered device while it is null.
 */
public abstract class BindTask<T> {
    //配网设备的参数
    protected DeviceProductBean deviceProduct;
    /**
     * 绑定准备
     */
    public abstract void prepare();
    /**
     * 启动三阶段配网绑定流程
     * @param request 配网绑定的请求
     * @return 配网绑定结果
     */
    public abstract Observable<T> start3(BindContext<T> bindContext, ConfigRequest<T> request);

    /**
     * 启动四阶段绑定流程
     * @param t 配网绑定的请求
     * @param checker 结果检测
     * @return 配网绑定结果
     */
    public abstract Observable<T> start4(T t, ConfigChecker<T> checker);

    /**
     * 释放绑定设备资源
     */
    public abstract void release();
}
