/*
 * Kinds of BLE failure that a BleException carries, shown by its toString.
 */
package com.calsalio.bluetoothbase.common;

public enum BleExceptionCode {
    TIMEOUT,
    CONNECT_ERR,
    GATT_ERR,
    INITIATED_ERR
}
