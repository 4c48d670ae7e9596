/*
 * Binds one DeviceBean to two data sources: MQTT push messages and HTTP polling. It forwards their
 * results to one DeviceListener as config, run data, status, warnings, exceptions and
 * online/offline changes. setDevice unsubscribes the previous device, stores the new one, hooks
 * logout and subscribes again. onResume queues one polling pass on a small thread pool, and
 * onDestroy tears both sources down. The MQTT handler, the polling callbacks and the control
 * senders all share the device and callback fields. The three poll flags are written only by
 * fetchDigitalConfig. Outgoing commands go through sendControlMap or sendControlJson, which report
 * to a per-call ControlCallback.
 */
package com.calsalio.open.lib.control;

import android.text.TextUtils;

import com.calsalio.basic.base.RxBus;
import com.calsalio.basic.base.RxManage;
import com.calsalio.basic.data.http.retrofit2.exception.ServerException;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.basic.model.DeviceBean;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.log.Logc;
import com.calsalio.mqtt.sdk.bean.MqttRecvResultEntity;
import com.calsalio.mqtt.sdk.client.MqttClient;
import com.calsalio.open.lib.control.listener.ControlCallback;
import com.calsalio.open.lib.control.listener.DeviceListener;
import com.calsalio.open.lib.control.manager.DeviceStatusEnum;
import com.calsalio.open.lib.model.DeviceConfigBean;
import com.calsalio.open.lib.model.DigitalBean;
import com.calsalio.xml.protocol.ProtocolManager;

import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import rx.functions.Action1;

public class DeviceControlDelegate2 {

    /**
     * Log tag taken from the class's simple name.
     */
    private final String tag = DeviceControlDelegate2.class.getSimpleName();

    private com.calsalio.open.lib.device.send.SendThrottler dataStore;

    /**
     * 轮询线程池
     */
    private ExecutorService executor;

    /**
     * 设备信息
     */
    private DeviceBean device = null;

    /**
     * 基础配置
     */
    private DeviceConfigBean deviceConfig;

    /**
     * device回调
     */
    private DeviceListener callback;

    /**
     * Written only by fetchDigitalConfig, which sets it false when the config interval equals 1.
     */
    private boolean configEnabled = true;

    /**
     * Each flag gates one fetch in the polling task. They start true, so every pass runs all three
     * fetches until a parsed config changes them.
     */
    private boolean pollRunData = true;
    private boolean pollStateData = true;  //轮询状态数据
    private boolean pollStatusData = true;

    private boolean reportEnabled = true;

    /**
     * A null device is ignored, which leaves the current device and subscriptions in place.
     * stopMqtt runs before the assignment so it unsubscribes the old device id, and it also shuts
     * down the executor. The logout handler is registered under this class so that onDestroy's
     * clear removes it.
     */
    public void setDevice(DeviceBean device) {
        Logc.debug("### ZigbeeControlDelegate.onCreate..实例化对象 ");
        if (device != null) {
            stopMqtt();
            this.device = device;

            RxBus.getInstance().register("loginout", new Action1<Object>() {
                @Override
                public void call(Object o) {
                    stopMqtt();
                }
            }, getClass());
            startMqtt();
        }
    }

    /**
     * Queues exactly one polling pass per call; nothing here repeats it on a timer.
     */
    public void onResume() {

        Logc.log(tag, "### Delegate..onResume ");
        // 开启轮询数据
        startPolling();

    }

    /**
     * Only logs; subscriptions and the executor keep running while paused.
     */
    public void onPause() {
        Logc.log(tag, "### Delegate..onPause ");

    }

    /**
     * The explicit shutdown covers the case where stopMqtt skipped it because the device was null
     * or had an empty id.
     */
    public void onDestroy() {

        stopMqtt();
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
        RxBus.getInstance().clear(getClass());

    }


    private void startPolling() {

        if (executor == null || executor.isShutdown()) {
            // Three fixed threads and an unbounded queue, so extra passes wait instead of being
            // rejected. The executor is created once and reused until stopMqtt shuts it down.
            executor = new ThreadPoolExecutor(3, 3, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        }

        // Reads the flags when the pass runs on a pool thread and calls the enabled fetches in
        // order: run, state, status.
        Runnable task = new Runnable() {
            @Override
            public void run() {

                if (pollRunData) {
                    fetchRunData();
                }
                if (pollStateData) {
                    fetchStateData();
                }
                if (pollStatusData) {
                    fetchStatusData();
                }
            }
        };
        executor.execute(task);

    }

    /**
     * The listener is registered before subscribing, so a message delivered right after
     * subscription already has a handler. A device without an id gets neither.
     */
    private void startMqtt() {
        Logc.log(tag, "startMqtt");
        if (device != null) {
            String deviceId = device.getDeviceId();
            if (!TextUtils.isEmpty(deviceId)) {
                registerMqttListener(deviceId);
                MqttClient.getInstance().subscribe(deviceId, "TYPE_DEVICE_CONTROL");
            }
        }
    }

    /**
     * Uses the same topic key as registerMqttListener; for example, id "A1" gives
     * "A1TYPE_DEVICE_CONTROL". The executor is shut down only when the device has a non-empty id.
     */
    public void stopMqtt() {

        Logc.log(tag, "stopMqtt");
        if (device != null) {
            String deviceId = device.getDeviceId();
            if (!TextUtils.isEmpty(deviceId)) {
                MqttClient.getInstance().unsubscribe(deviceId, "TYPE_DEVICE_CONTROL");
                String topic = deviceId + "TYPE_DEVICE_CONTROL";
                RxManage.getInstance().unregister(topic);
                if (executor != null && !executor.isShutdown()) {
                    executor.shutdown();
                }
            }
        }
    }

    /**
     * 注册MQTT消息监听
     */
    private void registerMqttListener(String deviceId) {

        // This key must match the one stopMqtt unregisters, or the handler stays registered after
        // stop.
        String topic = deviceId + "TYPE_DEVICE_CONTROL";
        Logc.log("mqtt", topic);
        RxManage.getInstance().register(topic, new Action1<Object>() {
            @Override
            public void call(Object obj) {
                if (obj != null) {

                    Logc.e(tag, obj.toString());
                    // The cast assumes every event on this key is an MqttRecvResultEntity; any
                    // other object throws ClassCastException inside the handler.
                    MqttRecvResultEntity entity = (MqttRecvResultEntity) obj;
                    int type = entity.getType();

                    // Type dispatch: 100 goes to postConfig, 101 to postData and 102 to
                    // postStatus. Type 110 carries the online state, and any other type is
                    // reported through postException with the entity's message.
                    if (type == 100) {
                        String text = entity.getData();
                        Logc.log(tag + "mqtt config data", text);
                        if (callback != null) {
                            callback.postConfig(text);
                        }
                    } else if (type == 101) {
                        String text = entity.getData();
                        Logc.log(tag + "mqtt run data", text);
                        if (callback != null) {
                            callback.postData(text);
                        }
                    } else if (type == 102) {
                        String text = entity.getData();
                        Logc.log(tag + "mqtt error data", text);
                        if (callback != null) {
                            callback.postStatus(text);
                        }
                    } else if (type == 110) { // 上下线状态
                        String text = entity.getData();

                        // Matched by substring. "onlineStatus=1" means SERVER_ONLINE and
                        // "onlineStatus=2" means OFFLINE, and any other text is ignored. Unlike
                        // the polling paths, this branch does not update the device's stored
                        // status.
                        if (text.contains("onlineStatus=1")) {
                            if (callback != null) {
                                callback.onStatusChanged(DeviceStatusEnum.SERVER_ONLINE);
                            }
                        } else if (text.contains("onlineStatus=2")) {
                            if (callback != null) {
                                callback.onStatusChanged(DeviceStatusEnum.OFFLINE);
                            }
                        }
                    } else {

                        // 返回错误信息
                        if (callback != null) {
                            callback.postException(new Throwable(entity.getMessage()));
                        }
                    }
                }
            }
        });

    }

    /**
     * 设备异常回调
     */
    public void fetchStatusData() {

        if (device != null) {
            // Code 0 serializes the payload to JSON and passes it to postStatus. Code 100022000
            // goes to notifyDeviceError with the payload's toString, or null when there is no
            // payload. Other codes are dropped, and failures are only logged.
            DeviceApi.getInstance().getFirmware(device.getDeviceId()).subscribe(new Action1() {
                @Override
                public void call(Object obj) {
                    onSuccess((ApiResult<Object>) obj);
                }

                public void onSuccess(ApiResult<Object> entity) {
                    if (entity != null) {

                        if (entity.getCode() == 0) {
                            if (callback != null) {
                                callback.postStatus(GsonUtil.getInstance().toJson(entity.getData()));
                            }
                        } else if (entity.getCode() == 100022000) {
                            notifyDeviceError(entity.getData() != null ? entity.getData().toString() : null);
                        }

                    }
                }
            }, new Action1() {
                @Override
                public void call(Object obj) {
                    onError((Throwable) obj);
                }

                public void onError(Throwable e) {
                    Logc.log(tag, e.toString());
                }
            });
        }
    }


    /**
     * 实时数据
     */
    public void fetchRunData() {

        if (device != null) {
            // Same handling as fetchStatusData, except a successful payload goes to postConfig.
            DeviceApi.getInstance().getOnlineStatus(device.getDeviceId()).subscribe(new Action1() {
                @Override
                public void call(Object obj) {
                    onSuccess((ApiResult<Object>) obj);
                }

                public void onSuccess(ApiResult<Object> entity) {

                    if (entity != null) {

                        if (entity.getCode() == 0) {
                            if (callback != null) {
                                callback.postConfig(GsonUtil.getInstance().toJson(entity.getData()));
                            }
                        } else if (entity.getCode() == 100022000) {
                            notifyDeviceError(entity.getData() != null ? entity.getData().toString() : null);
                        }
                    }

                }
            }, new Action1() {
                @Override
                public void call(Object obj) {
                    onError((Throwable) obj);
                }

                public void onError(Throwable e) {
                    Logc.log(tag, e.toString());
                }
            });
        }


    }


    /**
     * 订阅状态配置信息
     */
    public void fetchStateData() {

        if (device != null) {

            // Code 0 sends the JSON payload to postData. Code 100022006 marks the device offline,
            // and code 100022000 becomes a warning.
            DeviceApi.getInstance().getDeviceSettings(device.getDeviceId()).subscribe(new Action1() {

                @Override
                public void call(Object obj) {
                    onSuccess((ApiResult<Object>) obj);
                }

                public void onSuccess(ApiResult<Object> entity) {

                    if (entity != null) {

                        if (entity.getCode() == 0) {
                            if (callback != null) {
                                callback.postData(GsonUtil.getInstance().toJson(entity.getData()));
                            }
                        } else if (entity.getCode() == 100022006) {
                            Logc.info(device.getMacAddress() + " 大循环离线 onUpdateInView:" + callback + " onlineStatus:" + device.getOnlineStatus());
                            // 设备不在线，设备离线
                            if (device.getOnlineStatus() != DeviceStatusEnum.OFFLINE.getStatus()) {
                                device.setOnlineStatus(DeviceStatusEnum.OFFLINE.getStatus());
                                if (callback != null) {
                                    callback.onStatusChanged(DeviceStatusEnum.OFFLINE);//设备默认离线
                                }
                            }
                        } else if (entity.getCode() == 100022000) {
                            notifyDeviceError(entity.getData() != null ? entity.getData().toString() : null);
                        }
                    }

                }
            }, new Action1() {
                @Override
                public void call(Object obj) {
                    onError((Throwable) obj);
                }

                // Every failure is forwarded to postException first. An UnknownHostException also
                // marks the device offline, using the same transition guard. A ServerException is
                // only logged with its code and message.
                public void onError(Throwable e) {

                    e.printStackTrace();
                    if (callback != null) {
                        callback.postException(e);
                    }

                    if (e instanceof UnknownHostException) {
                        // 网络异常，设备离线
                        if (device.getOnlineStatus() != DeviceStatusEnum.OFFLINE.getStatus()) {
                            device.setOnlineStatus(DeviceStatusEnum.OFFLINE.getStatus());
                            if (callback != null) {
                                callback.onStatusChanged(DeviceStatusEnum.OFFLINE);
                            }
                        }
                    } else if (e instanceof ServerException) {

                        ServerException exception = (ServerException) e;
                        int errCode = exception.getErrCode();
                        String message = exception.getMessage();
                        Logc.log(tag, "########## code:" + errCode + " msg:" + message);
                    }


                }
            });
        }

    }

    /**
     * Returns null when there is no device or its deviceCode is null. Otherwise it returns
     * whatever ProtocolManager holds for the product id. The deviceCode is only checked; the
     * lookup uses productId.
     */
    public String getProtocolXml() {
        String protocolXml = null;
        final DeviceBean deviceBean = device;
        if (deviceBean != null && deviceBean.getDeviceCode() != null) {
            protocolXml = ProtocolManager.getInstance().getProtocolXml(deviceBean.getProductId());
            if (TextUtils.isEmpty(protocolXml)) {

            }
        }
        return protocolXml;
    }

    /**
     * Gives the same result as getProtocolXml in a single expression.
     */
    public String getProductProtocol() {
        final DeviceBean deviceBean = device;
        return deviceBean != null && deviceBean.getDeviceCode() != null ? ProtocolManager.getInstance().getProtocolXml(deviceBean.getProductId()) : null;
    }


    /**
     * Stays null until fetchDigitalConfig parses a config. A parse that yields null resets it to
     * null.
     */
    public DeviceConfigBean getDeviceConfig() {
        return deviceConfig;
    }

    /**
     * Parses the DigitalBean's value string as DeviceConfigBean JSON. An empty value or a failed
     * request leaves the config and the flags unchanged, because the error handler does nothing.
     */
    private void fetchDigitalConfig(final int productId) {

        DeviceApi.getInstance().getDigitalInfo(String.valueOf(productId)).subscribe(new Action1() {
            @Override
            public void call(Object obj) {
                onSuccess((DigitalBean) obj);
            }

            public void onSuccess(DigitalBean entity) {
                if (entity != null && !TextUtils.isEmpty(entity.getValue())) {
                    String value = entity.getValue();
                    deviceConfig = GsonUtil.getInstance().toObject(value, DeviceConfigBean.class);

                    if (deviceConfig != null) {
                        DeviceConfigBean.DataConfig dataConfig = deviceConfig.getDevicedata();
                        if (dataConfig != null) {

                            // A zero field keeps its fetch enabled. For example, retryCount 0
                            // keeps run polling on, while retryCount 3 turns it off; maxSize and
                            // priority do the same for state and status polling.
                            pollRunData = dataConfig.getRetryCount() == 0; //临时禁用的处理
                            pollStateData = dataConfig.getMaxSize() == 0;
                            pollStatusData = dataConfig.getPriority() == 0;
                            configEnabled = dataConfig.getInterval() != 1;
                            if (!configEnabled) {
                                //暂不支持
                            }

                        }

                    }

                }

            }
        }, new Action1() {
            @Override
            public void call(Object obj) {
                onError((Throwable) obj);
            }

            public void onError(Throwable e) {

            }
        });
    }


    /**
     * The callback must be non-null, because both null checks call it directly. The map is turned
     * into JSON and passed to sendControlJson; the lock is reentrant, so the nested synchronized
     * call does not block.
     */
    public synchronized void sendControlMap(Map map, final ControlCallback callback) {

        if (device == null) {
            callback.onError(new Exception("device is null."));
        } else if (map == null) {
            callback.onError(new Exception("map is null."));
        } else {
            String json = GsonUtil.getInstance().toJson(map);
            sendControlJson(json, callback);
        }

    }

    /**
     * 可透传
     */
    public synchronized void sendControlJson(String json, final ControlCallback callback) {

        // The callback must be non-null for these rejections. After the request is issued, a null
        // callback is tolerated.
        if (device == null) {
            callback.onError(new Exception("device is null."));
        } else if (TextUtils.isEmpty(json)) {
            callback.onError(new Exception("json is null."));
        } else {

            // Sends the JSON for this device id together with the constant "4".
            DeviceApi.getInstance().sendOfflineData(device.getDeviceId(), "4", json).subscribe(new Action1() {
                @Override
                public void call(Object obj) {
                    onSuccess((ApiResult<String>) obj);
                }

                public void onSuccess(ApiResult<String> entity) {
                    if (entity != null && callback != null) {

                        // Code 0 reports success and any other code reports the server message as
                        // an error. A null entity never reaches the callback.
                        if (entity.getCode() == 0) {
                            callback.onSuccess();
                        } else {
                            callback.onError(new Exception(entity.getMsg()));
                        }
                    }
                }
            }, new Action1() {
                @Override
                public void call(Object obj) {
                    onError((Throwable) obj);
                }

                public void onError(Throwable e) {
                    Logc.e("大循环发送数据 失败", e.toString());
                    if (callback != null) {
                        callback.onError(e);
                    }
                }
            });

        }

    }


    /**
     * 设置设备回调
     */
    public void setListener(DeviceListener listener) {
        // One listener serves MQTT and polling alike, and replacing it affects later results only.
        // Setting it to null silences every forward.
        this.callback = listener;
    }


    /**
     * Routes data from results with code 100022000 to postWarning.
     */
    private void notifyDeviceError(String data) {
        if (callback != null) {
            callback.postWarning(data);
        }
    }
}
