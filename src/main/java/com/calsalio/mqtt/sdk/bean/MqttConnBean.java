package com.calsalio.mqtt.sdk.bean;

/**
 * The parameters of the connection to the push broker.
 */
public class MqttConnBean {

    private final String serverUri;
    private final String clientId;

    public MqttConnBean(String serverUri, String clientId) {
        this.serverUri = serverUri;
        this.clientId = clientId;
    }

    public String getServerUri() {
        return serverUri;
    }

    public String getClientId() {
        return clientId;
    }
}
