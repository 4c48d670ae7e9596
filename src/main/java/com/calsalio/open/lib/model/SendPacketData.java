/*
 * Wraps one outgoing packet: its json text and completion callback are fixed at construction, and
 * optional source data and an integer type are set later.
 */
package com.calsalio.open.lib.model;

import com.calsalio.open.lib.callback.CompletionListener;

import java.io.Serializable;

/**
 * Description:用于包装发送数据的实体类
 */
public class SendPacketData<T> implements Serializable {
    //源数据
    private T data;
    //要发送的数据格式化后的json字符串
    private String json;
    //发送完数据后的回调
    private CompletionListener callback;

   private int type;

    public int getType() {
        return type;
    }

    /**
     * Returns this for chaining, but as the raw type, so getData called on the chained result
     * loses T.
     */
    public SendPacketData setType(int type) {
        this.type = type;
        return this;
    }

    public SendPacketData(String json, CompletionListener callback) {
        this.json = json;
        this.callback = callback;
    }


    public T getData() {
        return data;
    }

    public SendPacketData setData(T data) {
        this.data = data;
        return this;
    }

    public String getJson() {
        return json;
    }


    public CompletionListener getCallback() {
        return callback;
    }
}
