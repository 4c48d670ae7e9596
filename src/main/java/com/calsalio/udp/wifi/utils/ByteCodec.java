package com.calsalio.udp.wifi.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Byte and text conversions of the LAN and BLE binding code, and its sequence numbers.
 */
public final class ByteCodec {

    private static final AtomicInteger SEQ = new AtomicInteger();
    private static final AtomicInteger ID = new AtomicInteger();

    private ByteCodec() {
    }

    /**
     * Upper-case hex, two digits a byte ("" for null).
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * The same as toHexString.
     */
    public static String bytesToHex(byte[] bytes) {
        return toHexString(bytes);
    }

    /**
     * The same as toHexString.
     */
    public static String toHexDump(byte[] bytes) {
        return toHexString(bytes);
    }

    /**
     * A MAC as 12 upper-case hex digits, from the first 6 bytes.
     */
    public static String toMacString(byte[] bytes) {
        byte[] mac = new byte[6];
        System.arraycopy(bytes, 0, mac, 0, Math.min(6, bytes.length));
        return toHexString(mac);
    }

    /**
     * The same as toMacString.
     */
    public static String toMacAddress(byte[] bytes) {
        return toMacString(bytes);
    }

    /**
     * The low 16 bits of value, high byte first (a port).
     */
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static long getTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * The same as getTimestamp.
     */
    public static long getInfo() {
        return getTimestamp();
    }

    /**
     * The next LAN frame sequence number.
     */
    public static int nextSeq() {
        return SEQ.incrementAndGet();
    }

    /**
     * A number that tells worker threads apart.
     */
    public static int nextId() {
        return ID.incrementAndGet();
    }
}
