/*
 * Controls one device over two routes: UDP through UdpDeviceManager while the device is reachable
 * on the local network, and DeviceApi cloud requests otherwise. onCreate loads a product config
 * whose flags choose what is polled and whether UDP starts. Each send is queued on a
 * PacketSendThrottle built with packetCallback, which routes every released packet through
 * sendPacket. After onResume a status thread polls the cloud every checkInterval, parking on a
 * shared lock while udpMode or paused is set; switchMode wakes it through a second thread that
 * calls notifyAll. UDP callbacks forward data to the DeviceListener and switch mode on local
 * online changes, and onDestroy stops both threads.
 */
package com.calsalio.open.lib.control;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.calsalio.basic.AppDelegate;
import com.calsalio.basic.base.RxBus;
import com.calsalio.basic.data.http.retrofit2.exception.ServerException;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.basic.model.DeviceBean;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.log.Logc;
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
import com.calsalio.udp.wifi.callback.UdpSendCallback;
import com.calsalio.udp.wifi.utils.ByteCodec;
import com.calsalio.xml.protocol.ProtocolManager;
import com.calsalio.xml.protocol.coder.exception.EncodeException;
import com.calsalio.xml.protocol.model.PacketDataBean;

import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import rx.functions.Action1;

/**
 * Description：设备控制代理
 * <p/>
 */
public class DeviceDelegate2 implements DeviceDataListener {
    /**
     * 设备项目集合-静态变量
     */
    private static Set<DeviceDelegate2> sSets = new HashSet<>();
    /**
     * 设备相关，MAC地址.UserKey.名字.等等
     */
    private DeviceBean device = null;
    /**
     * 定时执行业务线程(云端请求)
     */
    private Thread statusThread = null;
    /**
     * UDP模式切换 线程
     */
    private Thread modeThread = null;
    /**
     * 运行标识
     */
    private boolean running = true;
    /**
     * 数据线程锁
     */
    private byte[] lock = new byte[0];
    /**
     * UDP是否处于激活状态
     */
    private boolean udpMode = false;
    /**
     * 是否暂停任务
     */
    private boolean paused = false;
    /**
     * 线程更新界面消息，使用主线程
     */
    private Handler mainHandler;
    /**
     * 设备事件回调
     */
    private DeviceListener statusListener;
    /**
     * 自定义数据编码器
     */
    private com.calsalio.open.lib.control.listener.DataCodec packetCoder;
    /**
     * 发送操作倒计时
     */
    private int timeoutMillis = 5000;
    /**
     * 轮循任务间隔
     */
    private long checkInterval = 5 * 1000;
    /**
     * 是否可发送标志
     */
    private boolean sendEnabled = true;
    /**
     * 是否采集设备配置
     */
    private boolean configPolling = true;
    /**
     * 是否采集设备状态
     */
    private boolean statusPolling = true;
    /**
     * 是否采集接收数据
     */
    private boolean runPolling = true;
    /**
     * 是否启用UDP
     */
    private boolean udpEnabled = true;
    /**
     * 设备控制配置对象
     */
    private DeviceConfigBean deviceConfig;
    /**
     * 数据发送器
     */
    private PacketSendThrottle packetSender;

    /**
     * The Handler is bound to the main looper, so UDP send results and timeoutTask run on the UI
     * thread whichever thread builds this object.
     */
    public DeviceDelegate2() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 初始化
     *
     * @param device 设备对象
     */
    public void onCreate(DeviceBean device, DataCodec packetCoder) {
        // Every delegate joins the static set; onDestroy uses the set's emptiness to decide when
        // the shared UDP manager and the RxBus subscriptions tagged with this class can be
        // released. With a null device the instance is still registered but nothing else is
        // prepared, so each send method later reports "device is null.".
        sSets.add(this);
        Logc.debug("### Delegate.onCreate..实例化对象 " + this + " delegateSets:" + sSets.toString());
        if (device != null) {
            this.device = device;
            this.packetCoder = packetCoder;

            // The protocol is fetched only when no custom codec is supplied; its failure handler
            // clears udpEnabled, which both startLocalControl and the UDP branch of sendPacket
            // check.
            if (packetCoder == null && udpEnabled) {
                syncProtocol(this.device);
            }
            // 加载配置
            loadDeviceConfig(this.device.getProductId());

            // The throttle exists only for a device with a non-empty MAC; otherwise packetSender
            // stays null and the send methods queue nothing.
            if (!TextUtils.isEmpty(device.getMacAddress())) {
                packetSender = new PacketSendThrottle(packetCallback);
                // The "loginout" event clears udpEnabled, so later packets skip the UDP branch and
                // startLocalControl does nothing if the config load has not finished yet. The
                // subscription is tagged with this class, which all instances share, so onDestroy
                // clears it only when no delegate remains.
                RxBus.getInstance().register("loginout", new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        udpEnabled = false;
                    }
                }, getClass());
            }
        }
    }

    /**
     * Affects later calls only: a UDP session already started keeps running, but sendPacket reads
     * the flag for each packet.
     */
    public void setUdpEnabled(boolean udpEnabled) {
        this.udpEnabled = udpEnabled;
    }

    /**
     * Starts the shared UDP manager, registers this delegate as a DeviceDataListener and starts
     * watching this device's MAC. It runs once loadDeviceConfig finishes or fails, unless the
     * config disabled sending; by then udpEnabled may have been cleared by syncProtocol or the
     * logout event, and running by onDestroy.
     */
    private void startLocalControl() {
        if (udpEnabled && running) {
            // 启动UDP
            UdpDeviceManager.getInstance().start();
            UdpDeviceManager.getInstance().addDataListener(DeviceDelegate2.this);
            if (device != null && !TextUtils.isEmpty(device.getMacAddress())) {
                UdpDeviceManager.getInstance().startDevice(device.getMacAddress());
            }
        }
    }

    /**
     * Sets how long the listener stays silent after a send with timeout set; startSendTimeout
     * reads it each time it schedules the countdown.
     */
    public void setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Non-positive values are ignored and the previous interval, 5000 ms by default, stays:
     * lock.wait(0) in the status thread would wait with no end, and a negative value would make
     * wait throw.
     */
    public void setCheckInterval(long interval) {
        if (interval > 0) {
            this.checkInterval = interval;
        }
    }

    /**
     * Clears paused and either starts polling or wakes a status thread that onPause or
     * pauseWithReason parked.
     */
    public void onResume() {
        Logc.debug("### Delegate..onResume " + this);
        startStatusCheck();
    }

    /**
     * Calls switchMode with the unchanged udpMode only to wake the status thread: it leaves its
     * timed wait early, sees paused in the inner loop and parks until onResume.
     */
    public void onPause() {
        Logc.debug("### Delegate..onPause " + this + " isPause:" + paused);
        paused = true;
        switchMode(udpMode);
    }

    /**
     * Order matters: the instance leaves the set first so the emptiness checks below count only
     * the remaining delegates, and running is cleared before the threads are woken so both loops
     * exit instead of waiting again.
     */
    public void onDestroy() {
        sSets.remove(this);
        Logc.debug("### Delegate.onDestroy..实例化对象 " + this + " delegateSets:" + sSets.toString());
        running = false;
        // switchMode(false) interrupts the mode thread; its loop calls notifyAll once more, sees
        // running false and returns.
        if (modeThread != null) {
            switchMode(false);
            modeThread = null;
        }
        // The interrupt makes the status thread's pending wait throw, which ends run because the
        // catch sits outside the polling loop.
        if (statusThread != null) {
            statusThread.interrupt();
            statusThread = null;
        }
        // UDP resources are released only when sendEnabled is set, the same condition under which
        // loadDeviceConfig lets startLocalControl run; the manager itself is stopped only after
        // the last delegate is destroyed, since all instances share it.
        if (sendEnabled) {
            if (device != null) {
                UdpDeviceManager.getInstance().stopDevice(device.getMacAddress());
            }
            UdpDeviceManager.getInstance().removeDataListener(DeviceDelegate2.this);

            if (sSets.isEmpty()) {
                UdpDeviceManager.getInstance().stop();
            }
        }
        if (sSets.isEmpty()) {
            RxBus.getInstance().clear(getClass());
        }
    }

    public void setStatusListener(DeviceListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * Forwards the silent flag to the listener, and drops it when none is set. A send with timeout
     * set turns it on and timeoutTask turns it off after timeoutMillis.
     */
    private void setSilent(boolean silent) {
        if (statusListener != null) {
            statusListener.setSilent(silent);
        }
    }

    /**
     * The status thread is created once per instance; later calls only clear paused and wake it.
     */
    private void startStatusCheck() {
        paused = false;
        if (statusThread == null) {
            statusThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The whole loop holds lock; each wait releases it, letting the mode
                        // thread enter and call notifyAll, and reacquires it before the flags are
                        // checked again.
                        synchronized (lock) {
                            while (running) {
                                Logc.verbose("#########checkDeviceStatus# isUdp:" + udpMode + " isPause:" + paused
                                        + " time:" + ByteCodec.getTimestamp() + " threadName:"
                                        + Thread.currentThread().getName() + " interval:" + checkInterval);

                                while (udpMode || paused) {
                                    // A wait with no timeout parks this thread until the mode
                                    // thread calls notifyAll. While udpMode or paused is set,
                                    // cloud polling stops. Both flags are checked again after each
                                    // wake, and polling resumes only once both are clear.
                                    lock.wait(); // 小循环或暂停状态下不刷新
                                }

                                // Each enabled poll issues one cloud request; loadDeviceConfig may
                                // have turned some off. Example: a devicedata section with
                                // retryCount 0 and maxSize 1 leaves pollConfig on and
                                // pollOnlineStatus off.
                                if (device != null) {
                                    if (configPolling) {
                                        pollConfig();
                                    }
                                    if (statusPolling) {
                                        pollOnlineStatus();
                                    }
                                    if (runPolling) {
                                        pollRunData();
                                    }

                                }
                                // With the default interval the cloud is polled about every 5
                                // seconds, and a notifyAll from switchMode ends the wait early so
                                // a change to udpMode or paused is seen at once.
                                lock.wait(checkInterval);
                            }
                        }
                    } catch (InterruptedException e) {
                        // Reached when onDestroy interrupts the thread; printing the trace is all
                        // that happens before the thread ends.
                        e.printStackTrace();
                    }
                }
            });
            // The name carries the device MAC and a timestamp, which tells the threads of several
            // delegates apart in logs.
            statusThread.setName("设备状态线程[" + (device == null ? "" : device.getMacAddress()) + "]-" + ByteCodec.getTimestamp());
            statusThread.start();
        } else {// 激活线程
            // switchMode with the current udpMode changes nothing but wakes the parked thread;
            // with paused just cleared it resumes polling unless udpMode is set.
            switchMode(udpMode);
        }
    }

    /**
     * @param dataMap  发送的数据列表
     * @param listener 回调
     */
    public synchronized void sendMapData(Map dataMap, CompletionListener listener) {
        // The checks run before serialising, so a null device or map reaches the listener through
        // onFailure; the Gson JSON then takes the plain path without a send timeout.
        if (device == null) {
            listener.onFailure(new Exception("device is null."));
        } else if (dataMap == null) {
            listener.onFailure(new Exception("map is null."));
        } else {
            String json = GsonUtil.getInstance().toJson(dataMap);
            sendJson(json, listener);
        }
    }

    /**
     * 发送JSON数据
     *
     * @param json     JSON的字符串对象
     * @param listener 回调
     */
    public synchronized void sendJson(String json, CompletionListener listener) {
        // Same as sendJsonWithTimeout with timeout false, so the listener is not made silent.
        sendJsonWithTimeout(json, listener, false);
    }

    /**
     * Like sendJson, with the type attached to the packet through setType.
     */
    public synchronized void sendTypedJson(String json, int type, CompletionListener listener) {
        sendTypedJsonWithTimeout(json, type, listener, false);
    }

    /**
     * Validation failures reach the listener on the caller's thread; accepted JSON is only queued
     * on the throttle, and the route is chosen later in sendPacket.
     */
    public synchronized void sendJsonWithTimeout(String json, CompletionListener listener, boolean timeout) {
        if (device == null) {
            listener.onFailure(new Exception("device is null."));
        } else if (TextUtils.isEmpty(json)) {
            listener.onFailure(new Exception("json is null."));
        } else {
            // The listener goes silent and timeoutTask restores it after timeoutMillis; the
            // countdown starts when the packet is queued, not when it is delivered.
            if (timeout) {
                setSilent(true);
                startSendTimeout();
            }
            if (packetSender != null) {
                packetSender.send(new SendPacketData(json, listener));
            }
        }

    }

    public synchronized void sendTypedJsonWithTimeout(String json, int type, CompletionListener listener, boolean timeout) {
        if (device == null) {
            listener.onFailure(new Exception("device is null."));
        } else if (TextUtils.isEmpty(json)) {
            listener.onFailure(new Exception("json is null."));
        } else {
            if (timeout) {
                setSilent(true);
                startSendTimeout();
            }
            if (packetSender != null) {
                packetSender.send(new SendPacketData(json, listener).setType(type));
            }
        }

    }

    /**
     * Raw bytes skip the JSON check; sendPacket delivers them only over UDP and reports "json is
     * null." when the device is not reachable locally, since the cloud request carries only JSON
     * text.
     */
    public synchronized void sendRawDataWithTimeout(int type, byte[] data, CompletionListener listener, boolean timeout) {
        if (device == null) {
            listener.onFailure(new Exception("device is null."));
        } else {
            if (timeout) {
                setSilent(true);
                startSendTimeout();
            }
            if (packetSender != null) {
                packetSender.send(new SendPacketData(null, listener).setType(type).setData(data));
            }
        }
    }

    /**
     * Broadcasts the user key bytes over UDP, encoded in the platform default charset because
     * getBytes gets no argument; errors are logged and never passed on, and nothing happens when
     * the device or its key is null.
     */
    public void syncUserKey() {
        if (device != null) {
            if (null != device.getUserKey()) {
                try {
                    UdpDeviceManager.getInstance().sendBroadcast(device.getUserKey().getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                    Logc.warn(e.getMessage());
                }
            }
        }
    }

    /**
     * Reached only through packetCallback. The UDP branch is taken when the manager reports the
     * MAC online and both sendEnabled and udpEnabled are set; otherwise JSON goes to the cloud.
     * The listener may be null here, so each report is guarded.
     */
    private void sendPacket(SendPacketData packetData) {
        if (packetData != null) {
            String json = packetData.getJson();
            // the bytes of sendRawDataWithTimeout, or else the JSON text
            Object data = packetData.getData() != null ? packetData.getData() : json;
            CompletionListener listener = packetData.getCallback();
            if (device == null) {
                if (listener != null) {
                    listener.onFailure(new Exception("device is null."));
                }
            } else if (TextUtils.isEmpty(json) && packetData.getData() == null) {
                if (listener != null) {
                    listener.onFailure(new Exception("json is null."));
                }
            } else if (UdpDeviceManager.getInstance().isOnline(device.getMacAddress()) && sendEnabled && udpEnabled) {
                Logc.debug("小循环发送数据");
                try {
                    // With a codec the JSON is turned into bytes for UDP; without one the JSON
                    // string itself is handed to the manager, and bytes from
                    // sendRawDataWithTimeout are never re-encoded.
                    if (packetCoder != null && packetData.getData() == null) {
                        // 小循环发送数据需要转换
                        data = packetCoder.textToBytes(json);
                    }

                    // A null result from textToBytes is reported as "data is null." instead of
                    // being sent.
                    if (data == null) {
                        if (listener != null) {
                            listener.onFailure(new Exception("data is null."));
                        }
                    } else {
                        // The user key bytes and the MAC go with the payload; a null user key
                        // throws here and lands in the catch below, which fails the send and
                        // switches to cloud mode.
                        UdpDeviceManager.getInstance().sendPacket(data, device.getUserKey().getBytes(),
                                device.getMacAddress(),
                                new UdpSendCallback() {
                                    @Override
                                    public void onSuccess(int cmd, Object data) {
                                        Logc.debug("小循环发送数据 成功");
                                        // Posting to mainHandler moves the listener call onto the
                                        // UI thread whichever thread the UDP callback arrives on.
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (listener != null) {
                                                    listener.onComplete();
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure(int cmd, Object data, final Throwable error) {
                                        // An EncodeException goes to onWarning instead of
                                        // onFailure; any failed local send also ends UDP mode
                                        // through switchMode(false), which wakes the status thread
                                        // so cloud polling resumes.
                                        Logc.warn("小循环发送数据 失败" + (error == null ? "null" : error.getMessage()));
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (listener != null) {
                                                    if (error instanceof EncodeException) {
                                                        listener.onWarning(error);
                                                    } else {
                                                        listener.onFailure(error);
                                                    }
                                                }
                                            }
                                        });
                                        // 大循环切换数据
                                        switchMode(false);
                                    }
                                });
                    }
                } catch (Exception e) {
                    // An exception while encoding or handing over the packet gets the same
                    // treatment as a reported UDP failure: onFailure on the UI thread and a return
                    // to cloud polling.
                    Logc.e("小循环发送数据 失败", e.toString());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onFailure(e);
                            }
                        }
                    });
                    // 大循环切换数据
                    switchMode(false);
                }
            } else if (TextUtils.isEmpty(json)) {// bytes go to the device over the LAN only
                // A raw packet failing here does not change mode, unlike a failed UDP send.
                if (listener != null) {
                    listener.onFailure(new Exception("json is null."));
                }
            } else {
                Logc.debug("大循环发送数据");
                PacketDataBean packetBean = new PacketDataBean();
                packetBean.setJson(json);
                if (device != null) {
                    packetBean.setDeviceType((short) device.getDeviceTypeId());
                    packetBean.setDeviceSubType((byte) device.getDeviceSubtypeId());
                    packetBean.setDeviceMac(device.getMacAddress());
                }

                // The request carries the device id, the fixed argument "4" and the JSON text. Its
                // callbacks are not posted to mainHandler, so the listener runs on whichever
                // thread the observable delivers to. Code 0 completes, any other code fails with
                // the server message, and a null result reaches no callback.
                DeviceApi.getInstance().sendDeviceData(device.getDeviceId(), "4", json).subscribe(new Action1<ApiResult<String>>() {
                    @Override
                    public void call(ApiResult<String> stringApiResult) {
                        if (stringApiResult != null && listener != null) {
                            if (stringApiResult.getCode() == 0) {
                                Logc.debug("大循环发送数据 成功");
                                listener.onComplete();
                            } else {
                                Logc.warn("大循环发送数据 失败");
                                listener.onFailure(new Exception(stringApiResult.getMsg()));
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    // Errors of the cloud request go to onFailure without changing mode.
                    @Override
                    public void call(Throwable throwable) {
                        Logc.warn("大循环发送数据 失败");
                        throwable.printStackTrace();
                        if (listener != null) {
                            listener.onFailure(throwable);
                        }
                    }
                });
            }
        }

    }

    /**
     * Handed to the throttle in onCreate; each packet it releases is routed by sendPacket.
     */
    ValueCallback<SendPacketData> packetCallback = new ValueCallback<SendPacketData>() {
        @Override
        public void accept(SendPacketData data) {
            sendPacket(data);
        }
    };

    /**
     * Posted by startSendTimeout; ends the silent period that a send with timeout set began.
     */
    private Runnable timeoutTask = new Runnable() {

        @Override
        public void run() {
            // 解除静默发送
            setSilent(false);
        }
    };

    /**
     * Removing the pending task first restarts the countdown on each timed send: with
     * timeoutMillis 5000, sends at 0 ms and 3000 ms keep the listener silent until about 8000 ms.
     */
    private void startSendTimeout() {
        mainHandler.removeCallbacks(timeoutTask);
        mainHandler.postDelayed(timeoutTask, timeoutMillis);
    }

    /**
     * 查询设备配置数据
     */
    public void pollConfig() {
        // Issues DeviceApi.getOnlineStatus and reports a code-0 result's data, turned back into
        // JSON, through postConfig.
        if (device != null) {
            DeviceApi.getInstance().getOnlineStatus(device.getDeviceId())
                    .subscribe(new Action1<ApiResult<Object>>() {
                        @Override
                        public void call(ApiResult<Object> apiResult) {
                            if (apiResult != null) {
                                if (apiResult.getCode() == 0) {
                                    if (statusListener != null) {
                                        statusListener
                                                .postConfig(GsonUtil.getInstance().toJson(apiResult.getData()));
                                    }
                                } else if (apiResult.getCode() == 100022000) {
                                    // The data's string form becomes the warning text, or null
                                    // when the result has no data.
                                    pauseWithReason(apiResult.getData() != null ? apiResult.getData().toString() : null);
                                }
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    });
        }
    }

    /**
     * Requests the device detail; a code-0 result changes nothing and code 100022000 pauses
     * polling, as in the other polls.
     */
    private void checkRemoteState() {
        if (device != null) {
            DeviceApi.getInstance().getDeviceDetail(device.getDeviceId())
                    .subscribe(new Action1<ApiResult<DeviceBean>>() {
                        @Override
                        public void call(ApiResult<DeviceBean> apiResult) {
                            if (apiResult != null) {
                                if (apiResult.getCode() == 0) {

                                } else if (apiResult.getCode() == 100022000) {
                                    pauseWithReason(apiResult.getData() != null ? apiResult.getData().toString() : null);
                                }
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    });
        }
    }

    /**
     * 查询设备运行数据
     */
    public void pollRunData() {
        // Issues DeviceApi.getFirmware and reports a code-0 result's data, as JSON, through
        // postStatus.
        if (null != device) {
            DeviceApi.getInstance().getFirmware(device.getDeviceId())
                    .subscribe(new Action1<ApiResult<Object>>() {
                        @Override
                        public void call(ApiResult<Object> apiResult) {
                            if (apiResult != null) {
                                if (apiResult.getCode() == 0) {
                                    if (statusListener != null) {
                                        statusListener
                                                .postStatus(GsonUtil.getInstance().toJson(apiResult.getData()));
                                    }
                                } else if (apiResult.getCode() == 100022000) {
                                    pauseWithReason(apiResult.getData() != null ? apiResult.getData().toString() : null);
                                }
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    });

        }
    }

    /**
     * 查询设备在线状态及数据
     */
    public void pollOnlineStatus() {
        // Issues DeviceApi.getDeviceSettings and maps the result code to a state: code 0 gives
        // server-online, code 100022006 offline, and code 100022000 pauses polling. onSend also
        // calls it when UDP data arrives for a device marked offline.
        if (null != device) {
            DeviceApi.getInstance().getDeviceSettings(device.getDeviceId())
                    .subscribe(new Action1<ApiResult<Object>>() {
                        @Override
                        public void call(ApiResult<Object> apiResult) {
                            if (apiResult != null) {
                                if (apiResult.getCode() == 0) {
                                    // updateDeviceStatus fires only on a change away from OFFLINE,
                                    // while onStatusChanged and postData fire on every code-0
                                    // result. Example: two successful polls after being offline
                                    // give one updateDeviceStatus and two onStatusChanged calls.
                                    if (device.getOnlineStatus() == DeviceStatusEnum.OFFLINE.getStatus()) {
                                        device.setOnlineStatus(DeviceStatusEnum.SERVER_ONLINE.getStatus());
                                        if (statusListener != null) {
                                            statusListener.updateDeviceStatus(DeviceStatusEnum.SERVER_ONLINE);
                                        }
                                    }
                                    if (statusListener != null) {
                                        statusListener.onStatusChanged(DeviceStatusEnum.SERVER_ONLINE);
                                    }
                                    if (statusListener != null) {
                                        statusListener.postData(
                                                GsonUtil.getInstance().toJson(apiResult.getData()));
                                    }
                                } else if (apiResult.getCode() == 100022006) {
                                    Logc.info(device.getMacAddress() + " 大循环离线 onUpdateInView:" +
                                            statusListener + " onlineStatus:" + device.getOnlineStatus());
                                    // Same split for offline: the stored state and
                                    // updateDeviceStatus change once, while
                                    // onStatusChanged(OFFLINE) repeats on every such result.
                                    if (device.getOnlineStatus() != DeviceStatusEnum.OFFLINE.getStatus()) {
                                        device.setOnlineStatus(DeviceStatusEnum.OFFLINE.getStatus());
                                        if (statusListener != null) {
                                            statusListener.updateDeviceStatus(DeviceStatusEnum.OFFLINE);
                                        }
                                    }
                                    if (statusListener != null) {
                                        statusListener.onStatusChanged(DeviceStatusEnum.OFFLINE);
                                    }
                                } else if (apiResult.getCode() == 100022000) {
                                    pauseWithReason(apiResult.getData() != null ? apiResult.getData().toString() : null);
                                }
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            throwable.printStackTrace();
                            // Every error reaches the listener first; only an UnknownHostException
                            // also marks the device offline, once per change.
                            if (statusListener != null) {
                                statusListener.postException(throwable);
                            }
                            if (throwable instanceof UnknownHostException) {// 没网络
                                if (device.getOnlineStatus() != DeviceStatusEnum.OFFLINE.getStatus()) {
                                    device.setOnlineStatus(DeviceStatusEnum.OFFLINE.getStatus());
                                    if (statusListener != null) {
                                        statusListener.updateDeviceStatus(DeviceStatusEnum.OFFLINE);
                                    }
                                }
                            } else if (throwable instanceof ServerException) {// 服务器异常
                                // A server error is printed with its code and message only; the
                                // online state is left as it was.
                                ServerException serverException = (ServerException) throwable;
                                int code = serverException.getErrCode();
                                String msg = serverException.getMessage();
                                System.out.println("########## code:" + code + " msg:" + msg);
                            }
                        }
                    });
        }
    }


    /**
     * Sets paused without waking the status thread, so the current timed wait runs out first, no
     * later than checkInterval, and the thread then parks until onResume. The UDP data callbacks
     * stop forwarding as soon as the flag is set.
     */
    private void pauseWithReason(String msg) {
        paused = true;
        if (statusListener != null) {
            statusListener.postWarning(msg);
        }
    }

    /**
     * 切换状态
     *
     * @param isUdpMode 是否为小循环模式, TRUE小循环,FALSE大循环
     */
    private void switchMode(boolean isUdpMode) {
        // udpMode is written before the wake-up so the woken status thread reads the new value.
        // The mode thread is created on the first call and reused; later calls interrupt it, which
        // breaks its wait and sends it back to notifyAll.
        udpMode = isUdpMode;
        if (modeThread != null) {
            modeThread.interrupt();
        } else {
            // notifyAll requires holding the monitor, and no caller of switchMode holds lock, so
            // this thread takes lock and notifies on their behalf.
            modeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        while (true) {
                            // Wakes the status thread from either its untimed or its timed wait;
                            // it re-checks udpMode and paused before polling.
                            lock.notifyAll();
                            Logc.verbose("#########switchMode# " + ByteCodec.getTimestamp());
                            // Checked after the notify so onDestroy's last wake-up still reaches
                            // the status thread before this thread returns.
                            if (!running)
                                return;

                            try {
                                // Untimed wait until the next switchMode interrupts it. An
                                // interrupt arriving while the thread is not waiting leaves the
                                // flag set, so this wait throws at once and the notify is still
                                // delivered.
                                lock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, "switchMode-" + ByteCodec.getTimestamp());
            modeThread.start();
        }
    }

    /**
     * 获取协议regxml协议文件
     */
    public String getProtocolXml() {
        // Needs a non-null device code but looks up by product id; returns whatever
        // ProtocolManager holds for it, which syncProtocol may have saved, or null with no device
        // or code.
        String protocol = null;
        if (device != null && device.getDeviceCode() != null) {
            //SP数据库寻找
            protocol = ProtocolManager.getInstance().getProtocolXml(device.getProductId());

            if (TextUtils.isEmpty(protocol)) {
            }
        }
        return protocol;
    }

    /**
     * Same lookup and null rules as getProtocolXml.
     */
    public String findProtocolXml() {
        String protocol = null;
        if (device != null && device.getDeviceCode() != null) {
            //SP数据库寻找
            protocol = ProtocolManager.getInstance().getProtocolXml(device.getProductId());
        }
        return protocol;
    }

    /**
     * Null until loadDeviceConfig has parsed a config value.
     */
    public DeviceConfigBean getDeviceConfig() {
        return deviceConfig;
    }

    /**
     * 加载设备配置
     */
    private void loadDeviceConfig(int productId) {
        // The outcome decides whether UDP control starts: an error, an empty value, a null parse
        // or a config without a devicedata section all lead to startLocalControl; only interval 1
        // in devicedata stops it.
        DeviceApi.getInstance().getDigitalInfo(String.valueOf(productId))
                .subscribe(new Action1<DigitalBean>() {
                    @Override
                    public void call(DigitalBean digitalBean) {
                        if (digitalBean != null && !TextUtils.isEmpty(digitalBean.getValue())) {
                            String data = digitalBean.getValue();
                            // The value is itself a JSON string parsed into DeviceConfigBean; a
                            // null result falls through to startLocalControl with the defaults
                            // kept.
                            deviceConfig = GsonUtil.getInstance().toObject(data, DeviceConfigBean.class);

                            if (deviceConfig != null) {
                                DeviceConfigBean.DataConfig dataConfig = deviceConfig.getDevicedata();

                                if (dataConfig != null) {
                                    // Each zero value turns one poll on. Example: retryCount 0,
                                    // maxSize 3, priority 0, interval 2 gives configPolling and
                                    // runPolling true, statusPolling false and sendEnabled true,
                                    // so UDP starts. configPolling also gates all three UDP data
                                    // callbacks.
                                    configPolling = dataConfig.getRetryCount() == 0;
                                    statusPolling = dataConfig.getMaxSize() == 0;
                                    runPolling = dataConfig.getPriority() == 0;
                                    sendEnabled = dataConfig.getInterval() != 1;
                                    // With interval 1 UDP is never started here, sendPacket skips
                                    // the UDP branch, and onDestroy skips the UDP cleanup.
                                    if (!sendEnabled)
                                        return;// 禁止小循环
                                }
                            }
                        }
                        startLocalControl();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failed request keeps the defaults, all polls on and sending allowed,
                        // and still starts UDP.
                        startLocalControl();
                    }
                });
    }

    /**
     * Requests this product's protocol, passing the version ProtocolManager has stored locally,
     * and saves any string returned.
     */
    private void syncProtocol(DeviceBean device) {
        if (device != null) {
            int productId = device.getProductId();
            // 获取协议
            String versionId = ProtocolManager.getInstance().getProtocolVersion(AppDelegate.getAppContext(), device.getProductId());
            DeviceApi.getInstance().getProtocol(String.valueOf(productId), versionId, 0)
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String s) {
                            if (s != null) {
                                ProtocolManager.getInstance().saveProtocol(AppDelegate.getAppContext(), s);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            if (throwable != null) {
                                throwable.printStackTrace();
                            }
                            // 失败则停用小循环
                            udpEnabled = false;
                        }
                    });
        }
    }

    /**
     * 收到设备发送过来的配置数据
     *
     * @param data 数据
     */
    @Override
    public void onReceive(byte[] raw, String data) {
        // Forwarded only while configPolling is on and polling is not paused. With a codec,
        // bytesToText decodes the raw bytes and replaces the given string before postConfig.
        if (configPolling && !paused) {
            if (packetCoder != null) {
                data = packetCoder.bytesToText(raw);
            }
            Logc.print(getClass().getSimpleName(), "onConfigReceive:" + data);
            if (statusListener != null) {
                statusListener.postConfig(data);
            }
        }
    }

    /**
     * 收到设备发送过来的运行数据
     *
     * @param data 数据
     */
    @Override
    public void onSend(byte[] raw, String data) {
        // With a codec the raw bytes are rendered by bytesToHex and reported through postData;
        // local data for a device still marked offline triggers one pollOnlineStatus request,
        // which can move it to server-online.
        if (configPolling && !paused) {
            if (packetCoder != null) {
                data = packetCoder.bytesToHex(raw);
            }
            Logc.print(getClass().getSimpleName(), "onRunReceive:" + data);
            if (statusListener != null) {
                statusListener.postData(data);
            }
            if (device.getOnlineStatus() == DeviceStatusEnum.OFFLINE.getStatus()) {
                // 离线时重新查询在线状态
                pollOnlineStatus();
            }
        }
    }

    /**
     * 收到设备发送过来的报警信息
     *
     * @param data 数据
     */
    @Override
    public void onResponse(byte[] raw, String data) {
        // Decoded with bytesToAltText when a codec is set and reported through postStatus, under
        // the same configPolling and paused check.
        if (configPolling && !paused) {
            if (packetCoder != null) {
                data = packetCoder.bytesToAltText(raw);
            }
            Logc.print(getClass().getSimpleName(), "onErrorReceive:" + data);
            if (statusListener != null) {
                statusListener.postStatus(data);
            }
        }
    }

    /**
     * 在线状态变化监听（主要更新状态,通知大循环状态）
     *
     * @param isOnline 是否在线
     * @param mac      MAC地址
     */
    @Override
    public void onOnlineChanged(boolean isOnline, String mac) {
        // Only events for this device's MAC, compared without regard to case, are handled; events
        // for other devices on the shared manager are ignored.
        if (!TextUtils.isEmpty(mac) && device.getMacAddress().equalsIgnoreCase(mac)) {
            Logc.warn("[" + mac + (isOnline ? "] 小循环在线" : "]小循环离线") + "===当前小循环标志:" + udpMode);
            // Coming online in cloud mode reports UDP_ONLINE and sets udpMode, which parks the
            // status thread and stops cloud polling; repeated online events are skipped because
            // udpMode is already set.
            if (isOnline) {
                if (!udpMode) {// 大循环切换小循环
                    Logc.debug("#### 切换成小循环");
                    if (statusListener != null) {
                        statusListener.onStatusChanged(DeviceStatusEnum.UDP_ONLINE);
                    }
                    switchMode(true);
                }
            } else {
                // Going offline in UDP mode clears udpMode and wakes the status thread, so cloud
                // polling resumes at once.
                if (udpMode) {// 小循环切换大循环
                    Logc.debug("#### 切换大循环");
                    switchMode(false);
                }
            }
        }
    }

    /**
     * 提供MAC 地址
     */
    @Override
    public String getMac() {
        // Null when onCreate received no device.
        return device == null ? null : device.getMacAddress();
    }
}
