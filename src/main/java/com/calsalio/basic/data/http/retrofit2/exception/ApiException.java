package com.calsalio.basic.data.http.retrofit2.exception;

/**
 * A cloud answer with a non-zero code; serialises (GsonUtil) as {"code":..,"msg":..}.
 */
public class ApiException extends RuntimeException {

    private final int code;
    private final String msg;

    public ApiException(int code, String msg) {
        super(msg);
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }
}
