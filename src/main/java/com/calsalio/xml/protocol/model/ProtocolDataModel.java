package com.calsalio.xml.protocol.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A product's protocol document, as parsed: the product and device type it is for, its date and
 * its protocols.
 */
public class ProtocolDataModel {

    private final int productId;
    private final int deviceType;
    private final int deviceSubtype;
    private final String date;
    private final List<ProtocolBean> list = new ArrayList<>();

    public ProtocolDataModel(int productId, int deviceType, int deviceSubtype, String date) {
        this.productId = productId;
        this.deviceType = deviceType;
        this.deviceSubtype = deviceSubtype;
        this.date = date;
    }

    public int getProductId() {
        return productId;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getDeviceSubtype() {
        return deviceSubtype;
    }

    public String getDate() {
        return date;
    }

    public List<ProtocolBean> getList() {
        return list;
    }
}
