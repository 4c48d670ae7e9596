package com.calsalio.mqtt.sdk.bean;

/**
 * How the SDK reaches the device-push broker: its address (tcp://host:port), the client id and the
 * credentials.
 */
public class MqttConnBean {

    private final String serverUri;
    private final String clientId;
    private final String userName;
    private final String password;

    public MqttConnBean(String serverUri, String clientId, String userName, String password) {
        this.serverUri = serverUri;
        this.clientId = clientId;
        this.userName = userName;
        this.password = password;
    }

    public String getServerUri() {
        return serverUri;
    }

    public String getClientId() {
        return clientId;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
