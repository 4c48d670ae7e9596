package com.calsalio.bind.logic.api.bind.bean;

/**
 * The kind of module that configured a device, which decides how the bind goes on.
 */
public enum ModuleType {
    WIFI, AP, BLE, GATEWAY
}
