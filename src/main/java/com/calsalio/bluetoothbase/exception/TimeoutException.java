package com.calsalio.bluetoothbase.exception;

import com.calsalio.bluetoothbase.common.BleExceptionCode;

/**
 * No answer in time.
 */
public class TimeoutException extends BleException {

    /**
     * A BleException with code TIMEOUT and description "timeout"; ViseBluetooth's connect timeout
     * reports one.
     */
    public TimeoutException() {
        super(BleExceptionCode.TIMEOUT, "timeout");
    }
}
