/*
 * When parsed with Gson, a key the JSON lacks leaves its field at its default. A missing code
 * therefore reads as 0, the success value, and a missing data reads as null.
 */
package com.calsalio.basic.model;

/**
 * The cloud's envelope: {"code":0,"msg":"...","data":...}; code 0 means success.
 */
public class ApiResult<T> {

    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
