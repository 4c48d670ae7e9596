package com.calsalio.bluetoothoperate.assemble;

import com.calsalio.bluetoothbase.utils.ConvertUtil;
import com.calsalio.bluetoothoperate.utils.CRCUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Builds an open-platform frame: 0x3A, length (2 bytes, payload + 4), a reserved byte (0), the
 * command (2 bytes), the payload, and the CRC8 of everything between the start byte and the CRC.
 */
public class HetCmdAssemble {

    private static final byte START = 0x3A;
    private static final byte RESERVED = 0;

    private byte[] commandFlag = new byte[2];
    private byte[] data;

    public HetCmdAssemble setCommandFlag(byte[] commandFlag) {
        this.commandFlag = commandFlag;
        return this;
    }

    /**
     * The payload; null sends none.
     */
    public HetCmdAssemble setData(byte[] data) {
        this.data = data;
        return this;
    }

    public byte[] assembleCommand() {
        byte[] payload = data == null ? new byte[0] : data;
        ByteBuffer frame = ByteBuffer.allocate(payload.length + 7);
        frame.put(START).put(ConvertUtil.intToBytesHigh(payload.length + 4, 2)).put(RESERVED).put(commandFlag, 0, 2).put(payload);
        frame.put(CRCUtil.calcCrc8(Arrays.copyOfRange(frame.array(), 1, payload.length + 6)));
        return frame.array();
    }

    public static class Builder extends HetCmdAssemble {
    }
}
