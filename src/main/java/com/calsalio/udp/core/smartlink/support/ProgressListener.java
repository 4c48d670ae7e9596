package com.calsalio.udp.core.smartlink.support;

/**
 * Told of a scan's progress, 0 to 100.
 */
public interface ProgressListener {
    void onProgress(int progress);
}
