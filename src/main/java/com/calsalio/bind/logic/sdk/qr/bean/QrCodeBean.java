package com.calsalio.bind.logic.sdk.qr.bean;

/**
 * The JSON that a code carries in its "param" query: the device to bind, as the route form
 * names it.
 */
public class QrCodeBean {
    private int productId;
    private int bindType;
    private int brandId;
    private int deviceTypeId;
    private int deviceSubtypeId;
    private String mac;

    public int getProductId() {
        return productId;
    }

    public String getMac() {
        return mac;
    }
}
