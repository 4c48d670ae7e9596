package com.calsalio.stubs.mqtt;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;

/**
 * The cloud's push broker for runs and tests: ActiveMQ (served) embedded on 127.0.0.1 with its MQTT
 * transport on a free port, kept in memory. Point the stand-in cloud (CloudState.mqttUri) and the
 * SDK (MqttBizManager.serverUri) at uri().
 */
public class MqttBroker {

    private final BrokerService broker = new BrokerService();
    private String uri;

    public static MqttBroker start() throws Exception {
        MqttBroker push = new MqttBroker();
        push.broker.setBrokerName("push-" + System.nanoTime());
        push.broker.setPersistent(false);
        push.broker.setUseJmx(false);
        push.broker.setAdvisorySupport(false);
        push.broker.setUseShutdownHook(false);
        TransportConnector connector = push.broker.addConnector("mqtt://127.0.0.1:0");
        push.broker.start();
        push.broker.waitUntilStarted();
        push.uri = "tcp://127.0.0.1:" + connector.getConnectUri().getPort();
        return push;
    }

    public String uri() {
        return uri;
    }

    public void stop() throws Exception {
        broker.stop();
        broker.waitUntilStopped();
    }
}
