/*
 * Carries one command with its callback, its answer time limit, the pipe it goes through and the
 * timeout message pending for it.
 */
package com.calsalio.bluetoothoperate.mode;

import android.os.Message;

import com.calsalio.bluetoothbase.callback.IBleCallback;
import com.calsalio.bluetoothoperate.pipe.Pipe;

/**
 * A command on its way: the caller's callback, the answer time limit, the pipe it goes through and
 * the pending timeout message.
 */
public class CmdPacket {

    private int limitTime;
    private IBleCallback<CmdInfo> bleTaskCallback;
    private CmdInfo cmdInfo;
    private Pipe pipe;
    private Message message;

    public CmdPacket() {
    }

    @SuppressWarnings("unchecked")
    public CmdPacket(CmdInfo cmdInfo) {
        // Callback and limit are copied once here; later changes to the command don't reach this
        // packet, and the setters change only the packet.
        this.cmdInfo = cmdInfo;
        this.bleTaskCallback = cmdInfo.getBleTaskCallback();
        this.limitTime = cmdInfo.getLimitTime();
    }

    public int getLimitTime() {
        return limitTime;
    }

    public void setLimitTime(int limitTime) {
        this.limitTime = limitTime;
    }

    public IBleCallback<CmdInfo> getBleTaskCallback() {
        return bleTaskCallback;
    }

    @SuppressWarnings("unchecked")
    public void setBleTaskCallback(IBleCallback bleTaskCallback) {
        this.bleTaskCallback = bleTaskCallback;
    }

    public CmdInfo getCmdInfo() {
        return cmdInfo;
    }

    public void setCmdInfo(CmdInfo cmdInfo) {
        this.cmdInfo = cmdInfo;
    }

    public Pipe getPipe() {
        return pipe;
    }

    public void setPipe(Pipe pipe) {
        this.pipe = pipe;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }
}
