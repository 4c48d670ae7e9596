package com.calsalio.xml.protocol.coder.exception;

/**
 * A packet could not be encoded or decoded with the device's protocol.
 */
public class EncodeException extends Exception {

    public EncodeException(String message) {
        super(message);
    }
}
