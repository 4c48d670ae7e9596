package com.calsalio.xml.protocol.model;

/**
 * One protocol of a product; its version is the data version of the packets.
 */
public class ProtocolBean {

    private int productVersion;

    public int getProductVersion() {
        return productVersion;
    }
}
