package com.calsalio.udp.core.Utils;

/**
 * The kind of LAN protocol the app speaks: the open platform's (0x9xxx commands) or the private one.
 */
public enum DataType {
    OPEN, PRIVATE
}
