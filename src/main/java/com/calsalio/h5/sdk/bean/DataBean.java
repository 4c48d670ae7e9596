package com.calsalio.h5.sdk.bean;

/**
 * Data pushed to a page with its repaint event: {"data":...,"type":...}.
 */
public class DataBean<T> {

    private T data;
    private int type;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
