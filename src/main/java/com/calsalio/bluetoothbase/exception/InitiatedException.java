package com.calsalio.bluetoothbase.exception;

import com.calsalio.bluetoothbase.common.BleExceptionCode;

/**
 * The device is not (or no longer) set up for the operation.
 */
public class InitiatedException extends BleException {

    public InitiatedException() {
        super(BleExceptionCode.INITIATED_ERR, "device not initiated");
    }
}
