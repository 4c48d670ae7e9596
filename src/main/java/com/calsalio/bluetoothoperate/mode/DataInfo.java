package com.calsalio.bluetoothoperate.mode;

/**
 * One piece of data to write (e.g. a 20-byte part of a frame); its data is the raw data.
 */
public class DataInfo extends CmdInfo {

    public byte[] getData() {
        return getRawData();
    }

    public void setData(byte[] data) {
        setRawData(data);
    }
}
