package com.calsalio.bind.logic.constant;

/**
 * How a product is bound. The ordinal is the product's bind type number
 * (BleModuleManager.isBleBindMode): 2 is BLE, the number the BLE paths set and test.
 */
public enum BindMode {
    NORMAL, QRCODE, BLE
}
