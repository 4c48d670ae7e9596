package com.calsalio.bluetoothbase.callback.scan;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.calsalio.bluetoothbase.model.BluetoothLeDevice;

import java.util.List;

/**
 * A scan that lasts a period: every device seen goes to {@link #onDeviceFound}, and
 * {@link #scanTimeout()} comes when the period set on ViseBluetooth is over.
 */
public abstract class PeriodScanCallback extends ScanCallback {

    public abstract void onDeviceFound(BluetoothLeDevice bluetoothLeDevice);

    public abstract void scanTimeout();

    public abstract void onScanFail(String errorMsg);

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        ScanRecord record = result.getScanRecord();
        onDeviceFound(new BluetoothLeDevice(result.getDevice(), result.getRssi(), record == null ? null : record.getBytes()));
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        for (ScanResult result : results) {
            onScanResult(0, result);
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        onScanFail("scan failed, error " + errorCode);
    }
}
