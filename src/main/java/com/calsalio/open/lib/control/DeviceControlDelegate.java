/*
 * Controls one device, sending each command either straight to the device over the local UDP
 * manager or through the server API, and feeding device data to a DeviceListener from three
 * sources: MQTT pushes, server polling and LAN callbacks. The caller supplies the device and codec
 * through initialize, which starts the protocol download, the config fetch, the MQTT subscription
 * and (once the config answers) the LAN connection. onResume starts a self-rescheduling poll loop
 * on the main Handler, onPause stops it, and onDestroy tears everything down. A static set of live
 * delegates decides when the shared UDP manager and RxBus registrations are released. Outgoing
 * commands pass through PacketSendThrottle, which hands them back to sendPacket for route
 * selection.
 */
package com.calsalio.open.lib.control;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.calsalio.basic.AppDelegate;
import com.calsalio.basic.base.RxBus;
import com.calsalio.basic.base.RxManage;
import com.calsalio.basic.data.http.retrofit2.exception.ServerException;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.basic.model.DeviceBean;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.log.Logc;
import com.calsalio.mqtt.sdk.bean.MessageBean;
import com.calsalio.mqtt.sdk.client.MqttClient;
import com.calsalio.open.lib.callback.CompletionListener;
import com.calsalio.open.lib.control.bean.SendPacketData;
import com.calsalio.open.lib.control.listener.DataCodec;
import com.calsalio.open.lib.control.listener.DeviceListener;
import com.calsalio.open.lib.control.listener.ValueCallback;
import com.calsalio.open.lib.control.manager.DeviceStatusEnum;
import com.calsalio.open.lib.control.manager.PacketSendThrottle;
import com.calsalio.open.lib.control.manager.UdpDeviceManager;
import com.calsalio.open.lib.control.manager.observer.DeviceDataListener;
import com.calsalio.open.lib.model.DeviceConfigBean;
import com.calsalio.open.lib.model.DigitalBean;
import com.calsalio.udp.wifi.callback.SendCallback;
import com.calsalio.udp.wifi.utils.ByteCodec;
import com.calsalio.xml.protocol.ProtocolManager;
import com.calsalio.xml.protocol.coder.exception.EncodeException;
import com.calsalio.xml.protocol.model.PacketDataBean;

import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import rx.functions.Action1;

/**
 * Implements DeviceDataListener so the UDP manager can deliver LAN traffic and online changes for
 * the MAC that getMac returns.
 */
public class DeviceControlDelegate implements DeviceDataListener {
    private final String logTag = DeviceControlDelegate.class.getSimpleName();
    private DeviceBean device = null;
    private Thread pollThread = null;
    private Thread switchModeThread = null;
    private PacketSendThrottle packetSender;
    /**
     * Cleared only by onDestroy; once false, pollTask stops rescheduling, connectManager does
     * nothing and the switch-mode thread leaves its loop.
     */
    private boolean running = true;
    /**
     * Zero-length array used only as the monitor for the switch-mode thread's wait/notify.
     */
    private byte[] lock = new byte[0];
    /**
     * Set only through setSmallCycleMode; while true, MQTT pushes of types 100, 101 and 102 are
     * not forwarded to the listener.
     */
    private boolean smallCycleFlag = false;
    /**
     * Also set by handleDeviceRemoved; it ends the pollTask chain and makes the three LAN data
     * callbacks ignore input until resume clears it.
     */
    private boolean paused = false;//是否处于暂停
    /**
     * Delay between poll rounds; the setter accepts only positive values, so the 5000 ms default
     * stays until one is given.
     */
    private long pollIntervalMillis = 5 * 1000;//轮询间隔时间
    private int resetDelayMillis = 5 * 1000;//发送命令后5S将状态重置成以前的状态
    private DeviceListener listener;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Static and shared by every instance; onDestroy stops the UDP manager and clears RxBus
     * registrations only when removing the last entry leaves it empty.
     */
    private static Set<DeviceControlDelegate> delegates = new HashSet<>();
    private DeviceConfigBean config;
    /**
     * These four flags default to true and are overwritten only when fetchDeviceConfig parses a
     * config with a devicedata section.
     */
    private boolean controlEnabled = true;
    private boolean configPollEnabled = true;
    private boolean statusPollEnabled = true;
    private boolean errorPollEnabled = true;
    /**
     * Created lazily by startPolling and shut down by stopMqtt; startPolling builds a new one if
     * it finds it shut down.
     */
    private ExecutorService executor;
    /**
     * When null (and autoConnect is on) initialize downloads the protocol XML; when set, it
     * converts outgoing text to bytes and incoming bytes to text for the LAN path.
     */
    private DataCodec dataCodec;
    /**
     * Turned off by the "loginout" bus event or a failed protocol download; when off,
     * connectManager does nothing and sendPacket never takes the LAN route.
     */
    private boolean autoConnect = true;

    /**
     * The instance joins the static set even when device is null, so onDestroy must still be
     * called to remove it; with a null device nothing else is set up.
     */
    public void initialize(DeviceBean device, DataCodec dataCodec) {
        delegates.add(this);
        Logc.debug("### DeviceMqttControlDelegatee.onCreate..实例化对象 " + this + " delegateSets:" + delegates.toString());
        if (device != null) {
            this.device = device;
            this.dataCodec = dataCodec;
            // The protocol is downloaded only when the caller gives no codec.
            if (dataCodec == null && autoConnect) {
                loadProtocol(this.device);
            }
            // The LAN connection is made from this request's success and error callbacks, so UDP
            // start waits for the config response.
            fetchDeviceConfig(device.getProductId());
            if (!TextUtils.isEmpty(device.getMacAddress())) {
                // The throttle exists only for a device with a MAC; without it the send methods
                // return after their checks without calling the callback.
                packetSender = new PacketSendThrottle(packetCallback);
                // Registered under this class as key, which lets onDestroy remove it with
                // RxBus.clear(getClass()) once no delegates remain.
                RxBus.getInstance().register("loginout", new Action1<Object>() {
                    @Override
                    public void call(Object object) {
                        autoConnect = false;
                    }
                }, getClass());
                startMqtt();

            }
        }
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    /**
     * Starts the shared UDP manager, registers this instance for its data and starts watching this
     * device's MAC; skipped after logout, a failed protocol download or onDestroy.
     */
    private void connectManager() {
        if (autoConnect && running) {
            UdpDeviceManager.getInstance().start();
            UdpDeviceManager.getInstance().addDataListener(this);
            if (device != null && !TextUtils.isEmpty(device.getMacAddress())) {
                UdpDeviceManager.getInstance().startDevice(device.getMacAddress());
            }
        }
    }

    //设置延迟重置时间
    public void setResetDelayMillis(int millis) {
        this.resetDelayMillis = millis;
    }

    /**
     * Zero or negative values are ignored; the next pollTask post uses the new value.
     */
    public void setPollIntervalMillis(long millis) {
        if (millis > 0) {
            this.pollIntervalMillis = millis;
        }
    }

    /**
     * initialize never starts polling, so the first onResume is what begins the poll loop.
     */
    public void onResume() {
        Logc.log(logTag, "### Delegate..onResume ");
        resume();
    }

    /**
     * Setting paused makes the next pollTask run end the loop; calling setSmallCycleMode with the
     * current flag keeps the mode but wakes or starts the switch-mode thread.
     */
    public void onPause() {
        Logc.log(logTag, "### Delegate..onPause " + this + " isPause:" + paused);
        paused = true;
        setSmallCycleMode(smallCycleFlag);
    }

    //控制调销毁
    public void onDestroy() {
        // running must be false before the switch thread is interrupted below, because an
        // interrupted wait only leads to the loop's running check, which then breaks.
        delegates.remove(this);
        Logc.log(logTag, "### DeviceMqttControlDelegate.onDestroy..实例化对象 " + this + " delegateSets:" + delegates.toString());
        running = false;
        if (switchModeThread != null) {
            setSmallCycleMode(false);
            switchModeThread = null;
        }
        // A pollTask already posted to the main Handler still runs once, but it sees running false
        // and does not poll or repost.
        if (pollThread != null) {
            pollThread.interrupt();
            pollThread = null;
        }
        // The UDP teardown is guarded by controlEnabled, matching fetchDeviceConfig, which skips
        // connectManager when control is disabled.
        if (controlEnabled) {
            if (device != null) {
                UdpDeviceManager.getInstance().stopDevice(device.getMacAddress());
            }
            UdpDeviceManager.getInstance().removeDataListener(this);
            if (delegates.isEmpty()) {
                UdpDeviceManager.getInstance().stop();
            }
        }
        // stopMqtt also shuts down the poll executor.
        stopMqtt();
        if (delegates.isEmpty()) {
            RxBus.getInstance().clear(getClass());
        }
    }

    public void setListener(DeviceListener listener) {
        this.listener = listener;
    }

    /**
     * Passes the flag to listener.setSilent: true when a send with animator starts, false when
     * timeoutTask fires.
     */
    private void notifyConnected(boolean playSendingAnimator) {
        if (listener != null) {
            listener.setSilent(playSendingAnimator);
        }
    }

    /**
     * The bus handler is registered before the broker subscription, so a message delivered right
     * after subscribing already has a receiver.
     */
    private void startMqtt() {
        Logc.log(logTag, "startMqtt");
        if (device != null) {
            String deviceId = device.getDeviceId();
            if (!TextUtils.isEmpty(deviceId)) {
                subscribeMqtt(deviceId);
                MqttClient.getInstance().subscribe(deviceId, "TYPE_DEVICE_CONTROL");
            }
        }
    }

    /**
     * The bus key deviceId + "TYPE_DEVICE_CONTROL" must match the one built in subscribeMqtt; the
     * executor is shut down here only when the device has a non-empty id.
     */
    public void stopMqtt() {
        Logc.log(logTag, "stopMqtt");
        if (device != null) {
            String deviceId = device.getDeviceId();
            if (!TextUtils.isEmpty(deviceId)) {
                MqttClient.getInstance().unsubscribe(deviceId, "TYPE_DEVICE_CONTROL");
                String busEvent = deviceId + "TYPE_DEVICE_CONTROL";
                RxManage.getInstance().unregister(busEvent);
                if (executor != null && !executor.isShutdown()) {
                    executor.shutdown();
                }

            }
        }
    }

    /**
     * Polling needs a device id because every poll request is keyed by it.
     */
    private void resume() {
        paused = false;
        if (device != null && !TextUtils.isEmpty(device.getDeviceId())) {
            startPolling();
        }
    }

    private void subscribeMqtt(String deviceId) {
        // For a device id "abc" the bus key is "abcTYPE_DEVICE_CONTROL", the same string stopMqtt
        // unregisters.
        String topic = deviceId + "TYPE_DEVICE_CONTROL";
        Logc.log("mqtt", topic);
        /**
         * 订阅收到推送消息
         */
        RxManage.getInstance().register(topic, new Action1<Object>() {
            @Override
            public void call(Object object) {
                if (object != null) {
                    Logc.e(logTag, object.toString());
                    // The cast relies on this bus key only ever carrying MessageBean objects.
                    MessageBean bean = (MessageBean) object;
                    int dataType = bean.getType();
                    // Types 100, 101 and 102 map to postConfig, postData and postStatus, and each
                    // is dropped while smallCycleFlag is set, leaving the LAN callbacks as the
                    // listener's source.
                    if (dataType == 100) {//实时控制
                        String json = bean.getContent();
                        Logc.log(logTag + "mqtt config data", json);
                        if (listener != null && !smallCycleFlag) {
                            listener.postConfig(json);
                        }
                    } else if (dataType == 101) {
                        String json = bean.getContent();
                        Logc.log(logTag + "mqtt run data", json);
                        if (listener != null && !smallCycleFlag) {
                            listener.postData(json);
                        }
                    } else if (dataType == 102) {//请求故障状态信息
                        String json = bean.getContent();
                        Logc.log(logTag + "mqtt error data", json);
                        if (listener != null && !smallCycleFlag) listener.postStatus(json);
                    } else if (dataType == 110) {
                        String json = bean.getContent();
                        // Matched by substring in the content; a type-110 message containing
                        // neither pattern changes nothing, and unlike the other types it is
                        // forwarded in either mode.
                        if (json.contains("onlineStatus=1")) {
                            if (listener != null)
                                listener.updateDeviceStatus(DeviceStatusEnum.SERVER_ONLINE);
                        } else if (json.contains("onlineStatus=2")) {
                            if (listener != null)
                                listener.updateDeviceStatus(DeviceStatusEnum.OFFLINE);
                        }
                    } else {
                        // Any type not handled above reaches the listener as an exception built
                        // from the bean's message.
                        if (listener != null)
                            listener.postException(new Throwable(bean.getMessage()));
                    }
                }
            }
        });
    }

    /**
     * Runs on the main looper; while neither paused nor destroyed, it calls startPolling, which
     * reposts it, so polls repeat every pollIntervalMillis until paused, handleDeviceRemoved or
     * onDestroy breaks the chain.
     */
    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (!paused && running) {
                startPolling();
            }
        }
    };

    //开始轮询
    private void startPolling() {
        // A fixed pool of three threads with an unbounded queue; rebuilt here after stopMqtt has
        // shut the previous one down.
        if (executor == null || executor.isShutdown()) {
            executor = new ThreadPoolExecutor(3, 3, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        }
        // The enabled requests are issued in this order from a pool thread, each gated by its flag
        // from the device config.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (configPollEnabled) {
                    pollConfig();
                }
                if (statusPollEnabled) {
                    pollStatus();
                }
                if (errorPollEnabled) {
                    pollErrors();
                }
            }
        };
        executor.execute(runnable);
        // Removing before posting keeps at most one pending pollTask, so calling onResume twice
        // within an interval runs two immediate polls but still leaves a single loop.
        mainHandler.removeCallbacks(pollTask);
        mainHandler.postDelayed(pollTask, pollIntervalMillis);

    }

    /**
     * The callback must be non-null, since both failure paths call it directly; the map is
     * serialized with Gson and then follows the sendJson path.
     */
    public synchronized void sendMap(Map sendMap, final CompletionListener callback) {
        if (device == null) {
            callback.onFailure(new Exception("device is null."));
            return;
        }
        if (sendMap == null) {
            callback.onFailure(new Exception("map is null."));
            return;
        }
        String json = GsonUtil.getInstance().toJson(sendMap);
        sendJson(json, callback);
    }

    /**
     * Same as sendJsonWithFlag with the animator off.
     */
    public synchronized void sendJson(String json, final CompletionListener callback) {
        sendJsonWithFlag(json, callback, false);
    }

    /**
     * Same as sendJsonTypedWithFlag with the animator off.
     */
    public synchronized void sendJsonTyped(String json, int type, final CompletionListener callback) {
        sendJsonTypedWithFlag(json, type, callback, false);
    }

    /**
     * Validates, optionally shows the sending state, then enqueues the packet; the throttle later
     * hands it to packetCallback and so to sendPacket, where the route is chosen.
     */
    public synchronized void sendJsonWithFlag(String json, final CompletionListener callback, boolean animator) {
        if (device == null) {
            callback.onFailure(new Exception("device is null."));
            return;
        }

        if (TextUtils.isEmpty(json)) {
            callback.onFailure(new Exception("json is null."));
            return;
        }

        //向原UI层返回当前控制状态
        if (animator) {
            notifyConnected(true);
            //延迟几秒后发送重置状态的任务
            scheduleTimeout();
        }

        if (packetSender != null) {
            packetSender.send(new SendPacketData(json, callback));
        }
    }

    /**
     * Identical to sendJsonWithFlag except that the packet carries the given type.
     */
    public synchronized void sendJsonTypedWithFlag(String json, int type, final CompletionListener callback, boolean animator) {
        if (device == null) {
            callback.onFailure(new Exception("device is null."));
            return;
        }

        if (TextUtils.isEmpty(json)) {
            callback.onFailure(new Exception("json is null."));
            return;
        }

        //向原UI层返回当前控制状态
        if (animator) {
            notifyConnected(true);
            //延迟几秒后发送重置状态的任务
            scheduleTimeout();
        }

        if (packetSender != null) {
            packetSender.send(new SendPacketData(json, callback).setType(type));
        }
    }

    /**
     * Raw bytes carry no JSON, so in sendPacket they can only go out over the LAN; if the device
     * is not reachable there the callback fails with "json is null.".
     */
    public synchronized void sendBytes(int opType, byte[] data, final CompletionListener callback, boolean animator) {
        if (device == null) {
            callback.onFailure(new Exception("device is null."));
            return;
        }

        //向原UI层返回当前控制状态
        if (animator) {
            notifyConnected(true);
            //延迟几秒后发送重置状态的任务
            scheduleTimeout();
        }

        if (packetSender != null) {
            packetSender.send(new SendPacketData(null, callback).setType(opType).setData(data));
        }
    }

    /**
     * Broadcasts the user key bytes through the UDP manager; any exception is logged and not
     * passed on.
     */
    public void sendUserKey() {
        if (device != null && device.getUserKey() != null) {
            try {
                UdpDeviceManager.getInstance().sendBroadcast(device.getUserKey().getBytes());
            } catch (Exception e) {
                e.printStackTrace();
                Logc.warn(e.getMessage());
            }

        }

    }

    /**
     * Consumer handed to PacketSendThrottle; every packet that passes the throttle reaches
     * sendPacket through it.
     */
    ValueCallback<SendPacketData> packetCallback = new ValueCallback<SendPacketData>() {
        @Override
        public void accept(SendPacketData data) {
            sendPacket(data);
        }
    };

    /**
     * Picks the route per packet: LAN when the UDP manager reports the MAC online and both
     * controlEnabled and autoConnect hold, otherwise the server, which needs JSON.
     */
    private void sendPacket(SendPacketData data) {
        if (data != null) {
            final String json = data.getJson();
            // Starts as the bytes of sendBytes, or else the JSON string, which a codec replaces
            // with its encoded bytes, so the UDP manager receives either a String or a byte[].
            Object data1 = data.getData() != null ? data.getData() : json;
            final CompletionListener callback = data.getCallback();
            if (device == null) {
                if (callback != null)
                    callback.onFailure(new Exception("device is null."));
                return;
            }

            // A packet with neither text nor bytes fails before any route is tried.
            if (TextUtils.isEmpty(json) && data.getData() == null) {
                if (callback != null)
                    callback.onFailure(new Exception("json is null."));
                return;
            }

            boolean hasOnline = UdpDeviceManager.getInstance().isOnline(device.getMacAddress());
            if (hasOnline && controlEnabled && autoConnect) {//小循环，直接发送至产品
                Logc.debug("小循环发送数据");
                try {
                    // Only text packets are encoded by the codec; raw bytes from sendBytes are
                    // sent unchanged, and without a codec the JSON string itself is sent.
                    if (dataCodec != null && data.getData() == null) {
                        data1 = dataCodec.textToBytes(json);
                    }
                    if (data1 == null) {
                        if (callback != null)
                            callback.onFailure(new Exception("data is null."));
                        return;
                    }
                    // Fires a device-detail request alongside each LAN send; its only effect is
                    // handleDeviceRemoved on code 100022000.
                    fetchDeviceInfo();
                    // The device's user key is passed as key bytes; a null key throws inside this
                    // try and ends in the catch below, which fails the callback and leaves
                    // small-cycle mode.
                    UdpDeviceManager.getInstance().sendPacket(data1, device.getUserKey().getBytes(), device.getMacAddress(), new SendCallback() {
                        @Override
                        public void onSuccess(final int flag, final Object transportData) {
                            Logc.debug("小循环发送数据 成功");
                            // Send results come back through SendCallback and are reposted to the
                            // main thread before the caller's callback runs.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null)
                                        callback.onComplete();
                                }
                            });
                        }

                        @Override
                        public void onFailure(final int flag, final Object transportData, final Throwable exception) {
                            Logc.warn("小循环发送数据 失败" + (exception == null ? "null" : exception.getMessage()));
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        // EncodeException is reported through onWarning; every
                                        // other failure goes to onFailure.
                                        if (exception instanceof EncodeException) {
                                            callback.onWarning(exception);
                                        } else {
                                            callback.onFailure(exception);
                                        }
                                    }

                                }
                            });
                            // A failed LAN send clears smallCycleFlag, so MQTT pushes reach the
                            // listener again until onOnlineChanged reports the device online.
                            setSmallCycleMode(false);
                        }
                    });
                } catch (final Exception e) {
                    Logc.e("小循环发送数据 失败", e.toString());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null)
                                callback.onFailure(e);
                        }
                    });
                    setSmallCycleMode(false);
                }
            } else if (TextUtils.isEmpty(json)) {// bytes go to the device over the LAN only
                if (callback != null)
                    callback.onFailure(new Exception("json is null."));
            } else {//大循环，通过服务器数据下发至产品
                Logc.debug("大循环发送数据");
                String packetJson = json;
                PacketDataBean packetDataBean = new PacketDataBean();
                packetDataBean.setJson(json);
                if (device != null) {
                    packetDataBean.setDeviceType((short) device.getDeviceTypeId());
                    packetDataBean.setDeviceSubType((byte) device.getDeviceSubtypeId());
                    packetDataBean.setDeviceMac(device.getMacAddress());
                }

                String packetSubType = "4";
                // The server route sends the raw JSON with packet subtype "4"; code 0 completes,
                // any other code fails with the server message, and a null result calls neither.
                DeviceApi.getInstance().sendDeviceData(device.getDeviceId(), packetSubType, packetJson).subscribe(new Action1<ApiResult<String>>() {
                    @Override
                    public void call(ApiResult<String> result) {
                        if (result != null && callback != null) {
                            if (result.getCode() == 0) {
                                Logc.debug("大循环发送数据 成功");
                                callback.onComplete();
                            } else {
                                Logc.warn("大循环发送数据 失败");
                                callback.onFailure(new Exception(result.getMsg()));
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Logc.e("大循环发送数据 失败", throwable.toString());
                        if (callback != null) callback.onFailure(throwable);
                    }
                });
            }
        }
    }

    /**
     * Ends the sending state that an animated send started.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            notifyConnected(false);
        }
    };

    /**
     * Removing the pending task restarts the countdown: with the 5000 ms default, animated sends
     * at 0 s and 3 s reset the state once, at 8 s.
     */
    private void scheduleTimeout() {
        mainHandler.removeCallbacks(timeoutTask);
        mainHandler.postDelayed(timeoutTask, resetDelayMillis);
    }

    /**
     * Only the error code 100022000 has an effect; other errors and failures are only logged.
     */
    private void fetchDeviceInfo() {
        if (device != null) {
            DeviceApi.getInstance().getDeviceDetail(device.getDeviceId()).subscribe(new Action1<ApiResult<DeviceBean>>() {
                @Override
                public void call(ApiResult<DeviceBean> result) {
                    if (result != null && result.getCode() != 0) {
                        if (result.getCode() == 100022000) {
                            handleDeviceRemoved(result.getData() != null ? result.getData().toString() : null);
                        }
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    Logc.log(logTag, throwable.toString());
                }
            });
        }
    }

    /**
     * Requests the online-status endpoint and forwards its data, re-serialized to JSON, to
     * postConfig; code 100022000 pauses polling through handleDeviceRemoved.
     */
    public void pollConfig() {
        if (device != null) {
            DeviceApi.getInstance().getOnlineStatus(device.getDeviceId()).subscribe(new Action1<ApiResult<Object>>() {
                @Override
                public void call(ApiResult<Object> result) {
                    if (result != null) {
                        if (result.getCode() == 0) {
                            if (listener != null) {
                                listener.postConfig(GsonUtil.getInstance().toJson(result.getData()));
                            }
                        } else {
                            if (result.getCode() == 100022000) {
                                handleDeviceRemoved(result.getData() != null ? result.getData().toString() : null);
                            }
                        }
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    Logc.log(logTag, throwable.toString());
                }
            });
        }
    }

    /**
     * Requests the firmware endpoint and forwards its data, re-serialized to JSON, to postStatus;
     * code 100022000 is handled as in pollConfig.
     */
    public void pollErrors() {
        if (device != null) {
            DeviceApi.getInstance().getFirmware(device.getDeviceId()).subscribe(new Action1<ApiResult<Object>>() {
                @Override
                public void call(ApiResult<Object> result) {
                    if (result != null) {
                        if (result.getCode() == 0) {
                            if (listener != null) {
                                listener.postStatus(GsonUtil.getInstance().toJson(result.getData()));
                            }
                        } else {
                            if (result.getCode() == 100022000) {
                                handleDeviceRemoved(result.getData() != null ? result.getData().toString() : null);
                            }
                        }
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    Logc.log(logTag, throwable.toString());
                }
            });
        }
    }

    /**
     * Requests the device-settings endpoint, forwards its data to postData and keeps the device's
     * online status in step with the response.
     */
    public void pollStatus() {
        if (device != null) {
            DeviceApi.getInstance().getDeviceSettings(device.getDeviceId()).subscribe(new Action1<ApiResult<Object>>() {
                @Override
                public void call(ApiResult<Object> apiResult) {
                    if (apiResult != null) {
                        if (apiResult.getCode() == 0) {
                            // The status listener is told only on the change from OFFLINE to
                            // SERVER_ONLINE, not on every successful poll.
                            if (device.getOnlineStatus() == DeviceStatusEnum.OFFLINE.getStatus()) {
                                device.setOnlineStatus(DeviceStatusEnum.SERVER_ONLINE.getStatus());
                                if (listener != null)
                                    listener.updateDeviceStatus(DeviceStatusEnum.SERVER_ONLINE);
                            }
                            //在线接口有数据回来就是为在线
                            if (listener != null) {
                                listener.postData(GsonUtil.getInstance().toJson(apiResult.getData()));
                            }
                        } else if (apiResult.getCode() == 100022006) {
                            Logc.info(device.getMacAddress() + " 大循环离线 onUpdateInView:" + listener + " onlineStatus:" + device.getOnlineStatus
                                    ());
                            // Code 100022006 marks the device OFFLINE in the bean and notifies the
                            // listener.
                            device.setOnlineStatus(DeviceStatusEnum.OFFLINE.getStatus());
                            if (listener != null)
                                listener.updateDeviceStatus(DeviceStatusEnum.OFFLINE);
                        } else if (apiResult.getCode() == 100022000) {
                            handleDeviceRemoved(apiResult.getData() != null ? apiResult.getData().toString() : null);
                        }
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable e) {
                    e.printStackTrace();
                    // Every request error first reaches postException; then an
                    // UnknownHostException also marks the device offline, while a ServerException
                    // is only logged.
                    if (listener != null)
                        listener.postException(e);
                    if (e instanceof UnknownHostException) {//网络断开
                        device.setOnlineStatus(DeviceStatusEnum.OFFLINE.getStatus());
                        if (listener != null)
                            listener.updateDeviceStatus(DeviceStatusEnum.OFFLINE);
                    } else if (e instanceof ServerException) {
                        ServerException se = (ServerException) e;
                        int errCode = se.getErrCode();
                        String msg = se.getMessage();
                        Logc.log(logTag, "########## code:" + errCode + " msg:" + msg);
                    }
                }
            });
        }
    }

    /**
     * Sets paused, which ends the poll loop and mutes LAN callbacks until onResume, then hands the
     * response data's text (or null) to postWarning.
     */
    private void handleDeviceRemoved(String data) {
        paused = true;
        if (listener != null) listener.postWarning(data);
    }

    /**
     * Stores the flag; the first call starts a thread that holds lock and loops notify-then-wait,
     * and later calls interrupt it, which causes one more pass and log line; the thread exits once
     * running is false.
     */
    private void setSmallCycleMode(boolean smallCycleMode) {
        this.smallCycleFlag = smallCycleMode;
        if (switchModeThread != null) {
            switchModeThread.interrupt();
        } else {
            switchModeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        while (true) {
                            lock.notifyAll();
                            Logc.debug("#########" + "switchMode# " + ByteCodec.getInfo());
                            if (!running) break;
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                                Logc.e(logTag, e.toString());
                            }
                        }
                    }
                }
            }, "switchMode-" + ByteCodec.getInfo());
            switchModeThread.start();
        }
    }


    /**
     * Returns the protocol XML cached under the product id, or null when there is no device or no
     * device code.
     */
    public String getProtocolXml() {
        if (device != null) {
            if (device.getDeviceCode() != null) {
                String xml = ProtocolManager.getInstance().getXml(device.getProductId());
                return xml;
            }
        }
        return null;
    }

    /**
     * Same lookup and result as getProtocolXml.
     */
    public String findProtocolXml() {
        String xml = null;
        if (device != null) {
            if (device.getDeviceCode() != null) {
                xml = ProtocolManager.getInstance().getXml(device.getProductId());
            }
        }
        return xml;
    }

    /**
     * Null until fetchDeviceConfig has parsed a config.
     */
    public DeviceConfigBean getDeviceConfig() {
        return config;
    }

    /**
     * Each poll flag is enabled when its field is 0, and control is disabled only when interval is
     * 1; for example interval 1 returns early and never connects, while interval 0 or 2 connects.
     * An empty value, a null parse result or a request error still connects with the default
     * flags.
     */
    private void fetchDeviceConfig(int productId) {
        DeviceApi.getInstance().getDigitalInfo(String.valueOf(productId)).subscribe(new Action1<DigitalBean>() {
            @Override
            public void call(DigitalBean digitalBean) {
                if (digitalBean != null && !TextUtils.isEmpty(digitalBean.getValue())) {
                    String value = digitalBean.getValue();
                    config = GsonUtil.getInstance().toObject(value, DeviceConfigBean.class);
                    if (config != null) {
                        DeviceConfigBean.DataConfig data = config.getDevicedata();
                        if (data != null) {
                            configPollEnabled = data.getRetryCount() == 0;
                            statusPollEnabled = data.getMaxSize() == 0;
                            errorPollEnabled = data.getPriority() == 0;
                            controlEnabled = data.getInterval() != 1;
                            if (!controlEnabled) return;
                        }
                    }
                }
                connectManager();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                connectManager();
            }
        });
    }

    /**
     * Downloads the protocol XML for the product and protocol code and saves a non-null result; a
     * failure turns autoConnect off, which blocks LAN sending and, if it lands before
     * connectManager, the LAN connection too.
     */
    private void loadProtocol(DeviceBean device) {
        String code = ProtocolManager.getInstance().getProtocolCode(AppDelegate.getAppContext(), device);
        DeviceApi.getInstance().getProtocol(String.valueOf(device.getProductId()), code, 0).subscribe(new Action1<String>() {
            @Override
            public void call(String xml) {
                if (xml != null) {
                    ProtocolManager.getInstance().save(AppDelegate.getAppContext(), xml);
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                if (throwable != null) {
                    throwable.printStackTrace();
                }
                autoConnect = false;
            }
        });
    }

    /**
     * LAN data reaches postConfig; with a codec the text is rebuilt from the bytes, otherwise the
     * manager's text is passed on unchanged.
     */
    @Override
    public void onReceive(byte[] bytes, String text) {
        if (configPollEnabled && !paused) {
            if (dataCodec != null) {
                text = dataCodec.bytesToText(bytes);
            }
            Logc.log(getClass().getSimpleName(), "onConfigReceive:" + text);
            if (listener != null)
                listener.postConfig(text);
        }
    }

    /**
     * LAN data reaches postData as hex when a codec is set; if the bean still says OFFLINE, an
     * immediate pollStatus is started to refresh the status.
     */
    @Override
    public void onSend(byte[] bytes, String text) {
        if (configPollEnabled && !paused) {
            if (dataCodec != null) {
                text = dataCodec.bytesToHex(bytes);
            }
            Logc.log(getClass().getSimpleName(), "onRunReceive:" + text);
            if (listener != null)
                listener.postData(text);
            if (device.getOnlineStatus() == DeviceStatusEnum.OFFLINE.getStatus()) {
                pollStatus();
            }
        }
    }

    /**
     * LAN data reaches postStatus, decoded with the codec's alternative text form when one is set.
     */
    @Override
    public void onResponse(byte[] bytes, String text) {
        if (configPollEnabled && !paused) {
            if (dataCodec != null) {
                text = dataCodec.bytesToAltText(bytes);
            }
            Logc.log(getClass().getSimpleName(), "onErrorReceive:" + text);
            if (listener != null)
                listener.postStatus(text);
        }
    }

    /**
     * Only this device's MAC matters, compared case-insensitively, and the mode is switched only
     * when the reported state differs from smallCycleFlag.
     */
    @Override
    public void onOnlineChanged(boolean isOnline, String mac) {
        if (!TextUtils.isEmpty(mac)) {
            if (device.getMacAddress().equalsIgnoreCase(mac)) {
                Logc.warn("[" + mac + (isOnline ? "] 小循环在线" : "]小循环离线") + "===当前小循环标志:" + smallCycleFlag);
                if (isOnline) {
                    if (!smallCycleFlag) {
                        Logc.debug("#### 切换成小循环");
                        setSmallCycleMode(true);
                    }
                } else {
                    if (smallCycleFlag) {
                        Logc.debug("#### 切换大循环");
                        setSmallCycleMode(false);
                    }
                }
            }
        }
    }

    /**
     * The MAC this instance listens for, or null before a device is set.
     */
    @Override
    public String getMac() {
        return device == null ? null : device.getMacAddress();
    }
}
