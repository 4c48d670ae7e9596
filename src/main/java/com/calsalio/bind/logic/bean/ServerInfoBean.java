package com.calsalio.bind.logic.bean;

import java.io.Serializable;

/**
 * The bind configuration from the cloud: the server a configured device reports to and the local
 * gateway server.
 */
public class ServerInfoBean implements Serializable {
    private String serverIp;
    private int serverPort;
    private String localServerIp;

    public String getServerIp() {
        return serverIp;
    }

    public int getServerPort() {
        return serverPort;
    }

    public String getLocalServerIp() {
        return localServerIp;
    }
}
