package com.calsalio.open.lib.model.share;

/**
 * A buy link for a device's product at a price, to share with others.
 */
public class FacaShareModel {
    private String deviceId;
    private String price;
    private String buyUrl;
}
