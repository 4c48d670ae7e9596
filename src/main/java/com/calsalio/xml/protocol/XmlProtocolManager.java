package com.calsalio.xml.protocol;

/**
 * ProtocolManager under another name: getProtocol is its getXml.
 */
public class XmlProtocolManager {

    private static final XmlProtocolManager instance = new XmlProtocolManager();

    public static XmlProtocolManager getInstance() {
        return instance;
    }

    public String getProtocol(int productId) {
        return ProtocolManager.getInstance().getXml(productId);
    }
}
