package com.calsalio.bluetoothbase.callback.parser;

/**
 * Ciphers the payload of a frame: {@link #encrypt} returns the frame to send, {@link #decode}
 * deciphers a received frame in place.
 */
public interface Crypt {

    byte[] encrypt(byte[] packet);

    void decode(byte[] packet);
}
