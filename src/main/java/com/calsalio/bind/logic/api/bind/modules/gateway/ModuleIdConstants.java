package com.calsalio.bind.logic.api.bind.modules.gateway;

/**
 * 配网模块ID
 * 74  : 虚拟网关配网模块
 */
public class ModuleIdConstants {
    /**
     * 虚拟网关配网
     */
    public static final int moduleId = 74;
}
