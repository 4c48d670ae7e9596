package com.calsalio.mqtt.sdk.biz;

import android.content.Context;
import android.net.Uri;

import com.calsalio.basic.base.RxManage;
import com.calsalio.basic.constact.AppGlobalHost;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.log.Logc;
import com.calsalio.mqtt.sdk.bean.MessageBean;
import com.calsalio.mqtt.sdk.bean.MqttConnBean;
import com.calsalio.mqtt.sdk.callback.MqttCallback;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The SDK's connection to the cloud's push broker (MQTT, over Paho). init connects, and reconnects
 * by itself once connected; subscribe(queue, tag) follows the topic "queue/tag" and posts each of
 * its messages, read as a MessageBean, on RxManage under queue + tag (e.g. "30001TYPE_DEVICE_CONTROL");
 * publish sends a text to the topic queue and reports 0 or Paho's reason code to its callback.
 */
public class MqttBizManager {

    private static final String TAG = "MqttBizManager";

    /** The broker (a setting); null: the cloud host on MQTT's port 1883. */
    public static volatile String serverUri = null;

    private static final MqttBizManager instance = new MqttBizManager();

    private final Set<String> topics = new CopyOnWriteArraySet<>();
    private MqttConnBean conn;
    private volatile MqttAsyncClient client;

    public static MqttBizManager getInstance() {
        return instance;
    }

    public synchronized void init(Context context) {
        if (client != null) {
            return;
        }
        String uri = serverUri != null ? serverUri : "tcp://" + Uri.parse(AppGlobalHost.getHost()).getHost() + ":1883";
        conn = new MqttConnBean(uri, "app-" + UUID.randomUUID().toString().substring(0, 12));
        try {
            client = new MqttAsyncClient(conn.getServerUri(), conn.getClientId(), new MemoryPersistence());
            client.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    for (String topic : topics) {
                        follow(topic);
                    }
                }

                @Override
                public void connectionLost(Throwable cause) {
                    Logc.e(TAG, "connection lost: " + cause);
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    receive(topic, new String(message.getPayload(), StandardCharsets.UTF_8));
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            MqttConnectOptions options = new MqttConnectOptions();
            options.setAutomaticReconnect(true);
            options.setCleanSession(true);
            client.connect(options);
        } catch (MqttException e) {
            Logc.e(TAG, "connect to " + uri + " failed: " + e);
            client = null;
        }
    }

    public synchronized void disconnect() {
        if (client != null) {
            try {
                client.disconnectForcibly(0, 1000);
                client.close();
            } catch (MqttException e) {
                Logc.e(TAG, "disconnect: " + e);
            }
            client = null;
        }
    }

    public void subscribe(String queueName, String tag) {
        topics.add(queueName + "/" + tag);
        follow(queueName + "/" + tag);
    }

    public void unsubscribe(String queueName, String tag) {
        String topic = queueName + "/" + tag;
        topics.remove(topic);
        MqttAsyncClient c = client;
        if (c != null && c.isConnected()) {
            try {
                c.unsubscribe(topic);
            } catch (MqttException e) {
                Logc.e(TAG, "unsubscribe " + topic + ": " + e);
            }
        }
    }

    public void publish(String queueName, String msg, final MqttCallback callback) {
        MqttAsyncClient c = client;
        try {
            if (c == null || !c.isConnected()) {
                throw new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
            }
            c.publish(queueName, msg.getBytes(StandardCharsets.UTF_8), 1, false, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    callback.onMessage(0, "published");
                }

                @Override
                public void onFailure(IMqttToken token, Throwable e) {
                    callback.onMessage(e instanceof MqttException ? ((MqttException) e).getReasonCode() : -1, String.valueOf(e));
                }
            });
        } catch (MqttException e) {
            callback.onMessage(e.getReasonCode(), e.toString());
        }
    }

    public boolean isConnected() {
        MqttAsyncClient c = client;
        return c != null && c.isConnected();
    }

    private void follow(String topic) {
        MqttAsyncClient c = client;
        if (c != null && c.isConnected()) {
            try {
                c.subscribe(topic, 1);
            } catch (MqttException e) {
                Logc.e(TAG, "subscribe " + topic + ": " + e);
            }
        }
    }

    private void receive(String topic, String payload) {
        int slash = topic.lastIndexOf('/');
        try {
            MessageBean bean = GsonUtil.getInstance().toObject(payload, MessageBean.class);
            if (bean != null && slash > 0) {
                RxManage.getInstance().post(topic.substring(0, slash) + topic.substring(slash + 1), bean);
            }
        } catch (RuntimeException e) {
            Logc.e(TAG, "not a push message on " + topic + ": " + payload);
        }
    }
}
