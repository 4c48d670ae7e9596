package com.calsalio.bluetoothbase.callback.parser;

/**
 * Turns received bytes into a command (null until a whole frame is in) and a command into bytes.
 */
public interface Parser<T> {

    T parse(byte[] data);

    byte[] encode(T command);
}
