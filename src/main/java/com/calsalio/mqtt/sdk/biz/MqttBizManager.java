package com.calsalio.mqtt.sdk.biz;

import android.content.Context;

import com.calsalio.basic.base.RxManage;
import com.calsalio.basic.constact.AppConstant;
import com.calsalio.basic.data.api.token.TokenManager;
import com.calsalio.basic.data.api.token.model.AuthModel;
import com.calsalio.log.Logc;
import com.calsalio.mqtt.sdk.bean.MqttConnBean;
import com.calsalio.mqtt.sdk.callback.MqttCallback;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Device push over MQTT (Paho): the app connects to the broker named by the setting
 * {@link #BROKER_SETTING} (no broker set, no push) as its app id with the session's access token;
 * a queue is a topic (subscribed again on each connect), and each message received on it is posted on RxManage under queue + tag for
 * every tag subscribed. A publish reports 0 (sent) or 1 (failed) to its callback.
 */
public class MqttBizManager {

    /** The system property naming the broker, as tcp://host:port. */
    public static final String BROKER_SETTING = "calsalio.mqtt.broker";

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final MqttBizManager INSTANCE = new MqttBizManager();

    private final Map<String, Set<String>> tags = new ConcurrentHashMap<>();
    private MqttAsyncClient client;

    private MqttBizManager() {
    }

    public static MqttBizManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        String broker = System.getProperty(BROKER_SETTING);
        if (broker == null || client != null) {
            return;
        }
        AuthModel auth = TokenManager.getInstance().getAuthModel();
        MqttConnBean bean = new MqttConnBean(broker, AppConstant.APPID + "-" + UUID.randomUUID(), AppConstant.APPID,
                auth == null ? "" : auth.getAccessToken());
        try {
            client = new MqttAsyncClient(bean.getServerUri(), bean.getClientId(), new MemoryPersistence());
            client.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    for (String topic : tags.keySet()) {
                        try {
                            client.subscribe(topic, 1);
                        } catch (MqttException e) {
                            Logc.e("MqttBizManager", "subscribe: " + e);
                        }
                    }
                }

                @Override
                public void connectionLost(Throwable cause) {
                    Logc.e("MqttBizManager", "connection lost: " + cause);
                }

                @Override
                public void messageArrived(String topic, org.eclipse.paho.client.mqttv3.MqttMessage message) {
                    Set<String> subscribed = tags.get(topic);
                    for (String tag : subscribed == null ? java.util.Collections.<String>emptySet() : subscribed) {
                        RxManage.getInstance().post(topic + tag, new String(message.getPayload(), UTF8));
                    }
                }

                @Override
                public void deliveryComplete(org.eclipse.paho.client.mqttv3.IMqttDeliveryToken token) {
                }
            });
            MqttConnectOptions options = new MqttConnectOptions();
            options.setAutomaticReconnect(true);
            options.setUserName(bean.getUserName());
            options.setPassword(bean.getPassword() == null ? new char[0] : bean.getPassword().toCharArray());
            client.connect(options);
        } catch (MqttException e) {
            Logc.e("MqttBizManager", "connect: " + e);
            client = null;
        }
    }

    public synchronized void disconnect() {
        if (client != null) {
            try {
                client.disconnect();
            } catch (MqttException e) {
                Logc.e("MqttBizManager", "disconnect: " + e);
            }
            client = null;
        }
    }

    public synchronized void subscribe(String queueName, String tag) {
        Set<String> set = tags.get(queueName);
        if (set == null) {
            set = ConcurrentHashMap.newKeySet();
            tags.put(queueName, set);
        }
        set.add(tag);
        if (isConnected()) {
            try {
                client.subscribe(queueName, 1);
            } catch (MqttException e) {
                Logc.e("MqttBizManager", "subscribe: " + e);
            }
        }
    }

    public synchronized void publish(String queueName, String msg, final MqttCallback callback) {
        if (!isConnected()) {
            callback.onMessage(1, "not connected");
            return;
        }
        try {
            client.publish(queueName, msg.getBytes(UTF8), 1, false, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    callback.onMessage(0, msg);
                }

                @Override
                public void onFailure(IMqttToken token, Throwable e) {
                    callback.onMessage(1, String.valueOf(e));
                }
            });
        } catch (MqttException e) {
            callback.onMessage(1, String.valueOf(e));
        }
    }

    public synchronized void unsubscribe(String queueName, String tag) {
        Set<String> set = tags.get(queueName);
        if (set != null) {
            set.remove(tag);
        }
        if ((set == null || set.isEmpty()) && isConnected()) {
            try {
                client.unsubscribe(queueName);
            } catch (MqttException e) {
                Logc.e("MqttBizManager", "unsubscribe: " + e);
            }
        }
    }

    public synchronized boolean isConnected() {
        return client != null && client.isConnected();
    }
}
