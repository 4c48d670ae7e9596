/*
 * A checked exception for a failed BLE operation. The code is fixed at construction, while the
 * description and tag can be changed by chaining setters. setDescription changes only
 * getDescription and toString; getMessage keeps the text given to the constructor.
 */
package com.calsalio.bluetoothbase.exception;

import com.calsalio.bluetoothbase.common.BleExceptionCode;

/**
 * A failed BLE operation. The tag carries what failed (e.g. the command), for the caller to match.
 */
public class BleException extends Exception {

    private final BleExceptionCode code;
    private String description;
    private Object tag;

    public BleException(BleExceptionCode code, String description) {
        super(description);
        this.code = code;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public BleException setDescription(String description) {
        this.description = description;
        return this;
    }

    public Object getTag() {
        return tag;
    }

    public BleException setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    @Override
    public String toString() {
        return "BleException{" + code + ": " + description + "}";
    }
}
