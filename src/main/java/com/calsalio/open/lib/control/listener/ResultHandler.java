/*
 * Abstract dispatcher that carries an integer code; subclasses route values and errors by a type
 * number, and setCode returns this for chaining.
 */
package com.calsalio.open.lib.control.listener;

public abstract class ResultHandler {

    private int code;

    public ResultHandler setCode(int code) {
        this.code = code;
        return this;
    }

    public int getCode() {
        return code;
    }


    public abstract void dispatch(int type, Object val);

    public abstract void dispatchError(int type, Object val, Throwable e);
}
