package com.calsalio.open.lib.utils;

/**
 * A failure of an SDK flow (e.g. the authorisation page), with its cause.
 */
public class HetException extends Exception {

    public HetException(String message, Throwable cause) {
        super(message, cause);
    }
}
