/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.calsalio.bind.logic.api.bind.modules.ble2;

public class BleModuleHelper {
}
