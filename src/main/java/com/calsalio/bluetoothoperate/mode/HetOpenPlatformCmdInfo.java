package com.calsalio.bluetoothoperate.mode;

import com.calsalio.bluetoothbase.callback.IBleCallback;

/**
 * A command of the open-platform protocol; a received one keeps its frame header (6 bytes).
 */
public class HetOpenPlatformCmdInfo extends CmdInfo {

    private byte[] header;

    public HetOpenPlatformCmdInfo() {
    }

    public HetOpenPlatformCmdInfo(IBleCallback bleTaskCallback) {
        super(bleTaskCallback);
    }

    public void setHeader(byte[] header) {
        this.header = header;
    }

    @Override
    public HetOpenPlatformCmdInfo clone() {
        return (HetOpenPlatformCmdInfo) super.clone();
    }
}
