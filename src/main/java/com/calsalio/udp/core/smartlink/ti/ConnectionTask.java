package com.calsalio.udp.core.smartlink.ti;

/**
 * The link between the phone and a device that a scan can restart.
 */
public interface ConnectionTask {
    void reconnect();
}
