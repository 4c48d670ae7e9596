/*
 * Describes one command exchanged with a device: its target MAC, command number, result callback,
 * send and receive payloads, and bookkeeping such as a timestamp, retry count, data type and time
 * limit. The setters for `mac`, `cmd`, `sendParameter` and `receivePacket` return `this`, so
 * construction can be chained. `checkSendPacket` and `checkReadPacket` throw
 * `NullPointerException` when required fields are missing, and they are meant to run before a
 * command is dispatched.
 */
package com.calsalio.bluetoothoperate.mode;

import com.calsalio.bluetoothbase.callback.IBleCallback;

import java.util.concurrent.atomic.AtomicBoolean;

public class CmdInfo implements Cloneable {


    public enum DataType {
        SEND, SEND_WITHOUT_RESPONSE, RECEIVE, FEEDBACK
    }

    /**
     * Defaults to the time the object is created.
     */
    private long when = System.currentTimeMillis();//时间戳

    private int retry = 0;//重试次数

    private IBleCallback bleTaskCallback;//数据回传注册回调

    /**
     * `setBlock` changes the value inside the shared AtomicBoolean. `setIsBlock` replaces the
     * object itself.
     */
    private AtomicBoolean isBlock = new AtomicBoolean(false);//  标记发送线程和接收线程为 顺序 还是阻塞模式

    private int cmd = 0;//cmd字段

    private byte[] rawData;//原始协议包

    private String mac;

    private Object sendParameter;

    private Object receivePacket;

    private DataType dataType;

    private int limitTime;

    public CmdInfo() {

    }

    public CmdInfo(IBleCallback bleTaskCallback) {
        this.bleTaskCallback = bleTaskCallback;

    }

    public long getWhen() {
        return when;
    }

    public void setWhen(long when) {
        this.when = when;
    }


    public int getRetry() {
        return retry;
    }

    public void setRetry(int retry) {
        this.retry = retry;
    }

    public IBleCallback getBleTaskCallback() {
        return bleTaskCallback;
    }

    public void setBleTaskCallback(IBleCallback bleTaskCallback) {
        this.bleTaskCallback = bleTaskCallback;
    }

    public AtomicBoolean isBlock() {
        return isBlock;
    }

    public void setBlock(boolean b) {
        isBlock.set(b);
    }


    public String getMac() {
        return mac;
    }

    public CmdInfo setMac(String mac) {
        this.mac = mac;
        return this;
    }

    @Override
    public CmdInfo clone() {
        CmdInfo cmdInfo = null;
        try {
            cmdInfo = (CmdInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return cmdInfo;
    }


    public Object getSendParameter() {
        return sendParameter;
    }

    public CmdInfo setSendParameter(Object sendParameter) {
        this.sendParameter = sendParameter;
        return this;
    }

    public Object getReceivePacket() {
        return receivePacket;
    }

    public CmdInfo setReceivePacket(Object receivePacket) {
        this.receivePacket = receivePacket;
        return this;
    }

    public AtomicBoolean getIsBlock() {
        return isBlock;
    }

    public void setIsBlock(AtomicBoolean isBlock) {
        this.isBlock = isBlock;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public int getCmd() {
        return cmd;
    }

    public CmdInfo setCmd(int cmd) {
        this.cmd = cmd;
        return this;
    }

    public byte[] getRawData() {

        // Copies are made on both read and write, so callers never share the stored array.
        // `setRawData(null)` throws, while an unset field reads back as null.
        return rawData == null ? null : rawData.clone();
    }

    public void setRawData(byte[] data) {
        this.rawData = data.clone();
    }

    public int getLimitTime() {
        return limitTime;
    }

    public void setLimitTime(int limitTime) {
        this.limitTime = limitTime;
    }

    /**
     * check cmdInfo parameter mac callback
     */
    public void checkSendPacket() {
        if (mac == null) {
            throw new NullPointerException("mac address in CmdInfo can`t be null!");
        }

        if (bleTaskCallback == null) {
            throw new NullPointerException("callback in CmdInfo can`t be null!");
        }
    }

    /**
     * check cmdInfo parameter mac cmd callback
     */
    public void checkReadPacket() {
        if (mac == null) {
            throw new NullPointerException("mac address in CmdInfo can`t be null!");
        }
        // A `cmd` of 0 counts as unassigned and is reported as a `NullPointerException`, even
        // though an int cannot be null.
        if (cmd == 0) {
            throw new NullPointerException("cmd in CmdInfo should be assigned!");
        }
        if (bleTaskCallback == null) {
            throw new NullPointerException("callback in CmdInfo can`t be null!");
        }
    }
}
