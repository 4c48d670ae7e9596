package com.calsalio.stubs.cloud;

/**
 * A stand-in cloud answer with a non-zero code (see CloudServer).
 */
public class CloudError extends RuntimeException {

    final int code;
    final Object data;

    public CloudError(int code, String msg, Object data) {
        super(msg);
        this.code = code;
        this.data = data;
    }
}
