package com.calsalio.open.lib.model.share;

/**
 * The device behind a share and the H5 page that shows it.
 */
public class ShareDeviceUrlModel {
    private String deviceId;
    private String h5Url;
}
