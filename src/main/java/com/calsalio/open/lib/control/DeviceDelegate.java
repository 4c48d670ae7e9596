/*
 * Connects one Bluetooth device, described by a BleConfig, to an app-side BaseDeviceCallback and
 * routes commands and events between them. initialize either starts the BleDeviceConnector at
 * once, when the config already carries a PacketCodec, or first loads the device's XML protocol
 * through DeviceApi.getProtocol and starts the connector only when a protocol model with at least
 * one entry arrives. Outgoing sends are wrapped in SendPacketData and handed to a
 * PacketSendThrottle, which passes them back through packetListener to sendPacket; that method
 * picks the payload, calls the connector and posts results to the main thread. Connector events
 * arrive through the DeviceStatusListener methods and are forwarded to the status listener, while
 * a static set of live delegates decides when release disconnects.
 */
package com.calsalio.open.lib.control;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.calsalio.basic.AppDelegate;
import com.calsalio.basic.model.DeviceBean;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.basic.utils.StringUtils;
import com.calsalio.log.Logc;
import com.calsalio.open.lib.callback.BaseDeviceCallback;
import com.calsalio.open.lib.callback.CompletionListener;
import com.calsalio.open.lib.control.bean.SendPacketData;
import com.calsalio.open.lib.control.listener.PacketCodec;
import com.calsalio.open.lib.control.listener.ResultHandler;
import com.calsalio.open.lib.control.listener.ValueCallback;
import com.calsalio.open.lib.control.manager.BleDeviceConnector;
import com.calsalio.open.lib.control.manager.BleStatusEnum;
import com.calsalio.open.lib.control.manager.PacketSendThrottle;
import com.calsalio.open.lib.control.manager.observer.DeviceStatusListener;
import com.calsalio.open.lib.model.BleConfig;
import com.calsalio.xml.protocol.ProtocolManager;
import com.calsalio.xml.protocol.coder.exception.EncodeException;
import com.calsalio.xml.protocol.model.ProtocolBean;
import com.calsalio.xml.protocol.model.ProtocolDataModel;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rx.Observable;
import rx.functions.Action1;

public class DeviceDelegate implements DeviceStatusListener {

    /**
     * Shared by all delegates; a delegate initialized twice is still one entry, so a single
     * release removes it.
     */
    private static Set<DeviceDelegate> instances = new HashSet<>();

    private DeviceBean device = null;
    /**
     * Set from config.copy() in initialize; loadProtocol sets the protocol mode on this object
     * before connecting.
     */
    private BleConfig productInfo;

    /**
     * Created at the end of initialize; every send method goes through it, and it hands packets
     * back via packetListener.
     */
    private PacketSendThrottle packetSender;

    private BleDeviceConnector connectionManager;
    private BaseDeviceCallback statusListener;
    /**
     * When null, outgoing JSON is sent to the connector as a plain String; when set, sendPacket
     * converts the JSON through parsePacket.
     */
    private PacketCodec protocolParser;

    /**
     * Length in milliseconds of the muted window after a blocking send: 5 * 1000 = 5000.
     */
    private int timeoutMillis = 5 * 1000;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Receives packets released by packetSender and performs the actual send.
     */
    ValueCallback packetListener = new ValueCallback<SendPacketData>() {
        @Override
        public void accept(SendPacketData sendPacketData) {
            sendPacket(sendPacketData);
        }
    };

    /**
     * The only place that unmutes the status listener after a blocking send; the completion
     * callbacks in sendPacket never change the muted state.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            setLoading(false);
        }
    };

    public void initialize(BleConfig config) {
        Logc.debug("### Delegate..实例化对象 " + this);
        instances.add(this);

        this.device = config.getDeviceBean();
        this.protocolParser = config.getDeviceController();

        // A MAC is required because sendPacket addresses the connector with device.getMacAddress()
        // and the online and reconnect handlers compare incoming MACs against it.
        if (TextUtils.isEmpty(device.getMacAddress())) {
            throw new IllegalArgumentException("bluetooth mac  can't be null!");
        }

        productInfo = config.copy();

        // Without a codec the connection waits for the asynchronous protocol download; with one it
        // starts immediately.
        if (protocolParser == null) {
            loadProtocol(device);
        } else {
            startConnection(productInfo);
        }

        packetSender = new PacketSendThrottle(packetListener);

    }


    private void startConnection(BleConfig productInfo) {
        // A new connector is created on each call; registering this delegate as its listener is
        // what routes device events into the callback methods below.
        connectionManager = new BleDeviceConnector();

        connectionManager.initialize(productInfo);
        connectionManager.addStatusListener(this);
    }

    public void release() {
        instances.remove(this);
        // Disconnects only this delegate's connector, and only when no other delegate is still
        // registered; otherwise the connection stays open.
        if (instances.isEmpty() && connectionManager != null) {
            connectionManager.disconnect();
        }
    }

    public boolean isConnected() {
        // False until startConnection has run, which for protocol-loaded devices happens only
        // after the server reply.
        return connectionManager == null ? false : connectionManager.isConnected();
    }

    // ---------------- sending ---------------------------

    private void setLoading(boolean loading) {
        // Without a status listener, muting and unmuting do nothing.
        if (statusListener != null) {
            statusListener.setMuted(loading);
        }
    }

    /**
     * Serializes the map with Gson and sends it non-blocking; a null device or map fails the
     * callback at once, so callback must be non-null on those paths.
     */
    public synchronized void sendMap(Map map, int type, CompletionListener callback) {
        if (device == null) {
            callback.onFailure(new Exception("device is null."));
        } else if (map == null) {
            callback.onFailure(new Exception("map is null."));
        } else {
            String data = GsonUtil.getInstance().toJson(map);
            sendJson(data, type, callback);
        }
    }

    /**
     * Non-blocking: never mutes the listener or starts the timeout.
     */
    public synchronized void sendJson(String json, int type, CompletionListener callback) {
        sendJsonWithTimeout(json, type, callback, false);
    }

    /**
     * With blocking true the listener is muted and the 5 s timeout restarts; returning only means
     * the packet was handed to the throttle, and the outcome arrives later on callback.
     */
    public synchronized void sendJsonWithTimeout(String json, int type, CompletionListener callback, boolean blocking) {
        if (device == null) {
            callback.onFailure(new Exception("device is null."));
        } else if (TextUtils.isEmpty(json)) {
            callback.onFailure(new Exception("json is null."));
        } else {
            if (blocking) {
                setLoading(true);
                startTimeout();
            }

            SendPacketData data = new SendPacketData(json, callback).setType(type);
            packetSender.send(data);
        }
    }

    /**
     * Carries a typed payload instead of JSON; sendPacket then sends data as-is and skips the
     * codec.
     */
    public synchronized <T> void sendData(int type, T data, CompletionListener callback, boolean blocking) {
        if (device == null) {
            callback.onFailure(new Exception("device is null."));
        } else {
            if (blocking) {
                setLoading(true);
                startTimeout();
            }
            SendPacketData packetData = new SendPacketData(null, callback).setType(type).setData(data);
            packetSender.send(packetData);
        }
    }

    // internal method
    private void sendPacket(SendPacketData packetData) {
        if (packetData == null) { return; }

        final String json = packetData.getJson();
        // Default payload is the JSON string itself, used when there is neither a typed payload
        // nor a codec.
        Object packet = json;
        final CompletionListener callback = packetData.getCallback();

        if (device == null) {
            if (callback != null) {
                callback.onFailure(new Exception("device is null."));
            }
        } else {
            Object data = packetData.getData();
            // A typed payload takes precedence; otherwise the JSON goes through the codec when one
            // is configured.
            if (data == null) {
                if (protocolParser != null) {
                    packet = protocolParser.parsePacket(json);
                }
            } else {
                packet = data;
            }

            try {
                // Before the connector exists the packet is dropped with only a log entry, and the
                // callback is never invoked.
                if (connectionManager == null) {
                    Logc.debug("Should not control before init completely!");
                } else {
                    // Both outcomes are posted to mainHandler, so the CompletionListener methods
                    // reached from here always run on the main thread.
                    connectionManager.sendCommandWithData(packetData.getType(), packet, device.getMacAddress(), new ResultHandler() {
                        @Override
                        public void dispatch(int resultCode, Object data) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) { callback.onComplete(); }
                                    Logc.debug("onSendSuccess");
                                }
                            });
                        }

                        @Override
                        public void dispatchError(int errorCode, Object data, final Throwable error) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        // Only an EncodeException goes to onWarning; every other
                                        // error, including a null one since instanceof is then
                                        // false, reaches onFailure.
                                        if (error instanceof EncodeException) {
                                            callback.onWarning(error);
                                        } else {
                                            callback.onFailure(error);
                                        }
                                    }
                                    Logc.debug("onSendFailed:" + error);
                                }
                            });

                        }
                    });
                }
            } catch (Exception e) {
                // Exceptions thrown synchronously by sendCommandWithData land here and are
                // delivered on the main thread, always as onFailure.
                e.printStackTrace();
                final Exception sendError = e;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) { callback.onFailure(sendError); }
                    }
                });
            }
        }
    }

    private void startTimeout() {
        // Removing the pending task first makes repeated blocking sends extend the window: sends
        // at 0 s and 3 s unmute at 8 s, not at 5 s.
        mainHandler.removeCallbacks(timeoutTask);
        mainHandler.postDelayed(timeoutTask, timeoutMillis);
    }

    // fetch the protocol from the server, then start the bluetooth connection
    private void loadProtocol(final DeviceBean deviceBean) {
        // Requests protocol type 0 for the product, passing the locally known protocol date.
        String version = ProtocolManager.getInstance().getProtocolDate(AppDelegate.getAppContext(), deviceBean);
        Observable<String> action = DeviceApi.getInstance().getProtocol(String.valueOf(deviceBean.getProductId()), version, 0);
        action.subscribe(new Action1() {
            @Override
            public void call(Object o) {onProtocolLoaded((String) o);}

            public void onProtocolLoaded(String data) {
                ProtocolDataModel model = null;
                // An empty reply falls back to the locally stored protocol for the product.
                if (!StringUtils.isNull(data)) {
                    model = ProtocolManager.getInstance().parseProtocol(AppDelegate.getAppContext(), data);
                } else {// 数据为空则使用本地协议
                    model = ProtocolManager.getInstance().getLocalProtocol(AppDelegate.getAppContext(), deviceBean.getProductId());
                }
                // This error text is looked up and forwarded whether or not a model was found.
                String error = ProtocolManager.getInstance().getProtocolError(deviceBean.getProductId(), (short) 0x0040);


                if (!TextUtils.isEmpty(error) && statusListener != null) {
                    statusListener.onErrorText(error);
                }
                if (model != null) {
                    List<ProtocolBean> protocolBeens = model.getList();
                    // Only the first protocol entry is read; its product version becomes the
                    // connection mode.
                    if (protocolBeens != null && protocolBeens.size() > 0) {
                        ProtocolBean bean = protocolBeens.get(0);

                        // 获取当前的协议版本
                        int mode = bean.getProductVersion();
                        productInfo.setMode(mode);
                        startConnection(productInfo);
                    } else if (statusListener != null) {
                        statusListener.onInfoText("no xml protocol!");
                    }
                } else if (statusListener != null) {
                    statusListener.onInfoText("no xml protocol!");
                }
            }
        }, new Action1() {
            @Override
            public void call(Object o) {
                onProtocolError((Throwable) o);
            }

            public void onProtocolError(Throwable errorMsg) {
                Logc.warn("==" + errorMsg.getMessage() + "," + errorMsg.getCause());
                // On a failed request the connection never starts; only the error message reaches
                // the listener.
                if (statusListener != null) {
                    statusListener.onInfoText(errorMsg.getMessage());
                }
            }
        });
    }

    // ----------------------- message listener ----------------------------------

    // listen for device state
    @Override
    public void onOnlineChanged(boolean isOnline, String mac) {
        // Events for other devices are ignored; the MAC test ignores case, so "aa:bb" and "AA:BB"
        // match.
        if (TextUtils.isEmpty(mac) || !device.getMacAddress().equalsIgnoreCase(mac)) { return; }

        Logc.warn("[" + mac + (isOnline ? "] 设备在线" : "]sheb离线"));
        if (isOnline && statusListener != null) {
            statusListener.onBleStatus(BleStatusEnum.ONLINE);
        } else if (statusListener != null) {
            statusListener.onBleStatus(BleStatusEnum.OFFLINE);
        }
    }

    @Override
    public void onReconnect(String mac) {
        // Same MAC filter as onOnlineChanged; RECONNECT is reported only when a listener is set.
        if (TextUtils.isEmpty(mac) || !device.getMacAddress().equalsIgnoreCase(mac)) { return; }

        if (statusListener != null) {
            Logc.warn("[" + mac + ":重连]");
            statusListener.onBleStatus(BleStatusEnum.RECONNECT);
        }
    }

    @Override
    public String getMac() {
        // Null before initialize has set the device.
        return device == null ? null : device.getMacAddress();
    }

    // listen for device values
    @Override public void onValue(int type, byte[] data, String json) {
        // Decoded JSON is preferred; raw bytes are forwarded only when the JSON is empty, as a
        // clone so the listener gets its own array.
        if (statusListener != null) {
            if (!TextUtils.isEmpty(json)) {
                statusListener.onMessage(type, json);
            } else if (data != null) {
                statusListener.onRawData(type, data.clone());
            }
        }
    }

    /**
     * Connector text messages are forwarded as info text.
     */
    @Override public void onMessage(String s) {
        if (statusListener != null) {
            statusListener.onInfoText(s);
        }
    }

    /**
     * Ready notices are forwarded through onWarnText.
     */
    @Override public void onReady(String s) {
        if (statusListener != null) {
            statusListener.onWarnText(s);
        }
    }

    /**
     * State codes pass through unchanged to onCode.
     */
    @Override public void onState(int code) {
        if (statusListener != null) {
            statusListener.onCode(code);
        }
    }

    /**
     * May be set after initialize: every event path reads this field when it fires, so only events
     * before this call are lost.
     */
    public void setStatusListener(BaseDeviceCallback listener) {
        statusListener = listener;
    }
}
