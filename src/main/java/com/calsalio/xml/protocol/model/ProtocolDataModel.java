package com.calsalio.xml.protocol.model;

import java.util.List;

/**
 * The protocols of a product, as parsed from its XML.
 */
public class ProtocolDataModel {

    private List<ProtocolBean> list;

    public List<ProtocolBean> getList() {
        return list;
    }
}
