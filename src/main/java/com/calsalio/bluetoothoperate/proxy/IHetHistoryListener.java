package com.calsalio.bluetoothoperate.proxy;

import com.calsalio.bluetoothbase.exception.BleException;

/**
 * Hears a history download: each record as it comes (index from 0 of total), then the end.
 */
public interface IHetHistoryListener {

    void onHistoryData(byte[] data, int index, int total);

    void onComplete(int total);

    void onFailure(BleException exception);
}
