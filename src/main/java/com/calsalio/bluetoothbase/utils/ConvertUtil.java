package com.calsalio.bluetoothbase.utils;

import java.nio.charset.StandardCharsets;

public class ConvertUtil {

    /**
     * The low {@code length} bytes of {@code value}, most significant first.
     */
    public static byte[] intToBytesHigh(int value, int length) {
        byte[] out = new byte[length];
        for (int i = length - 1; i >= 0; i--) {
            out[i] = (byte) value;
            value >>>= 8;
        }
        return out;
    }

    /**
     * Big-endian, unsigned: {A0 37} is 40 991.
     */
    public static int bytesToIntHigh(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }

    /**
     * Hex digits to the text they encode (UTF-8, so ASCII as is).
     */
    public static String convertHexToString(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
