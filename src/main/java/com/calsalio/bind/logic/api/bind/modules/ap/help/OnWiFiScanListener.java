package com.calsalio.bind.logic.api.bind.modules.ap.help;

import android.net.wifi.ScanResult;

/**
 * Told of each device hotspot a scan finds.
 */
public interface OnWiFiScanListener {
    void onWiFiFound(ScanResult scanResult);
}
