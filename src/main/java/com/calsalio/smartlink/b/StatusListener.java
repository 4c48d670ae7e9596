package com.calsalio.smartlink.b;

/**
 * Told of the smart-link sender's state as text.
 */
public interface StatusListener {
    void onStatus(String status);
}
