package com.calsalio.bluetoothoperate.utils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * The session cipher of the open-platform protocol: RC4, which keeps the length of the payload.
 * The session key is handed to the device ciphered with RC4 under the device's 6 MAC bytes.
 */
public class Encrypt {

    private static final String KEY_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static byte[] encrypt(byte[] key, byte[] data) {
        return rc4(key, data);
    }

    public static byte[] decrypt(byte[] key, byte[] data) {
        return rc4(key, data);
    }

    /**
     * A new session key: 16 random letters and digits, as ASCII bytes.
     */
    public static byte[] getRawByString() {
        char[] key = new char[16];
        for (int i = 0; i < key.length; i++) {
            key[i] = KEY_CHARS.charAt(RANDOM.nextInt(KEY_CHARS.length()));
        }
        return new String(key).getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * The key ciphered under the MAC's 6 bytes; the same call deciphers it.
     */
    public static byte[] rc4ByMac(String mac, byte[] key) {
        String hex = mac.replaceAll("[^0-9A-Fa-f]", "");
        if (hex.length() != 12) {
            throw new IllegalArgumentException("not a MAC: " + mac);
        }
        byte[] macBytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            macBytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return rc4(macBytes, key);
    }

    private static byte[] rc4(byte[] key, byte[] data) {
        if (key == null || key.length == 0) {
            throw new IllegalArgumentException("no key");
        }
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        byte[] out = new byte[data.length];
        for (int n = 0, i = 0, j = 0; n < data.length; n++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
        }
        return out;
    }
}
