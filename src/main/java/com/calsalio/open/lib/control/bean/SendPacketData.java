/*
 * Holds one outgoing payload for PacketSendThrottle: JSON text and a completion listener fixed at
 * construction, plus a type code and typed data set afterwards.
 */
package com.calsalio.open.lib.control.bean;

import com.calsalio.open.lib.callback.CompletionListener;

import java.io.Serializable;

/**
 * 发送的数据缓存
 *
 * @param <T>
 */
public class SendPacketData<T> implements Serializable {
    private T data;

    private int type;

    public int getType() {
        return type;
    }

    /**
     * setType and setData return this as the raw SendPacketData type, so chained calls lose the
     * generic parameter.
     */
    public SendPacketData setType(int type) {
        this.type = type;
        return this;
    }

    public SendPacketData(String json, CompletionListener callback) {
        this.json = json;
        this.callback = callback;
    }

    private String json;

    private CompletionListener callback;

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
