package com.calsalio.bluetoothoperate.utils;

public class CRCUtil {

    /**
     * CRC-8 (polynomial 0x07, initial value 0, no reflection, no final xor; CRC-8/SMBUS).
     */
    public static byte calcCrc8(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xff;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xff : (crc << 1) & 0xff;
            }
        }
        return (byte) crc;
    }
}
