package com.calsalio.basic.data.http.retrofit2.exception;

/**
 * A server-side failure with its error code.
 */
public class ServerException extends RuntimeException {

    private final int errCode;

    public ServerException(int errCode, String message) {
        super(message);
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }
}
