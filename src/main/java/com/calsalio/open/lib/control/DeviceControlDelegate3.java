/*
 * Binds one device to MQTT push updates and HTTP polling, and forwards what it learns to a
 * DeviceListener. initDevice drops the previous device's subscription, stores the new device and
 * subscribes to its control topic. onResume queues one polling task that requests config and
 * status data. sendData and sendJson push settings to the server and answer through a
 * ControlCallback. The device, the listener and the poll flags are shared by the MQTT handler,
 * pool threads and callers; only the two send methods are synchronized. onDestroy ends the
 * subscription, the pool and the RxBus registrations.
 */
package com.calsalio.open.lib.control;

import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.calsalio.basic.base.RxBus;
import com.calsalio.basic.base.RxManage;
import com.calsalio.basic.data.http.retrofit2.exception.ServerException;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.basic.model.DeviceBean;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.log.Logc;
import com.calsalio.mqtt.sdk.bean.MqttPacket;
import com.calsalio.mqtt.sdk.client.MqttClient;
import com.calsalio.open.lib.control.listener.ControlCallback;
import com.calsalio.open.lib.control.listener.DeviceListener;
import com.calsalio.open.lib.control.manager.DeviceStatusEnum;
import com.calsalio.open.lib.control.manager.PacketSendThrottle;
import com.calsalio.open.lib.model.DeviceConfigBean;
import com.calsalio.open.lib.model.DigitalBean;
import com.calsalio.xml.protocol.XmlProtocolManager;

import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import rx.functions.Action1;

public class DeviceControlDelegate3 {
    private final String tag = DeviceControlDelegate3.class.getSimpleName();
    /**
     * Null until initDevice gets a non-null device; every query and send method returns early or
     * reports an error while it is null.
     */
    private DeviceBean device = null;
    private DeviceListener listener;
    private DeviceConfigBean deviceConfig;
    private PacketSendThrottle manager;
    private boolean dataEnabled = true;
    /**
     * Poll switches read by the polling task; loadConfig can turn them off from the server
     * configuration.
     */
    private boolean configPollEnabled = true;
    private boolean statusPollEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * Fixed pool of three threads, created lazily by startPolling and recreated after stopMqtt or
     * onDestroy shuts it down.
     */
    private ExecutorService executor;
    private boolean pendingFlag = true;

    public void initDevice(DeviceBean device) {
        Logc.debug("### ZigbeeControlDelegate.onCreate..实例化对象 ");
        // A null device is ignored and leaves the current binding in place; otherwise stopMqtt
        // runs before the field is replaced, so it unsubscribes the previous device's topic, not
        // the new one.
        if (device != null) {
            stopMqtt();
            this.device = device;
            // Registered under this class so onDestroy's clear removes it; a loginout event drops
            // the MQTT subscription but keeps the device.
            RxBus.getInstance().register("loginout", new Action1<Object>() {
                @Override
                public void call(Object o) {
                    stopMqtt();
                }
            },getClass());

            startMqtt();
        }
    }

    public void onResume() {
        Logc.log(tag, "### Delegate..onResume ");
        // Each resume queues exactly one round of config and status queries; polling does not
        // repeat on its own.
        startPolling();

    }

    public void onPause() {
        Logc.log(tag, "### Delegate..onPause ");
    }

    public void onDestroy() {
        stopMqtt();
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
        RxBus.getInstance().clear(getClass());
    }

    private void startPolling() {
        // A shut-down ThreadPoolExecutor rejects new tasks, and stopMqtt and onDestroy shut this
        // one down, so it is rebuilt here before use.
        if (executor == null || executor.isShutdown()) {
            executor = new ThreadPoolExecutor(3, 3, 0L,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        }

        // Each query only starts an asynchronous request, so the task ends quickly; results arrive
        // later through the subscription callbacks.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                //config
                if (configPollEnabled) {
                    queryDeviceData();
                }

                //state
                if (statusPollEnabled) {
                    queryDeviceStatus();
                }
            }
        };
        executor.execute(task);
    }


    /**
     * The bus handler is registered before the broker subscription, so packets that arrive once
     * the subscription takes effect already have a handler; an empty device ID skips both steps.
     */
    private void startMqtt() {
        Logc.log(tag, "startMqtt");
        if (device != null) {
            String deviceId = device.getDeviceId();
            if (!TextUtils.isEmpty(deviceId)) {
                subscribeMqtt(deviceId);
                MqttClient.getInstance().subscribe(deviceId, "TYPE_DEVICE_CONTROL");
            }

        }
    }

    /**
     * Undoes startMqtt: broker unsubscribe, then removal of the bus handler under the same topic
     * key. The polling pool is also shut down, but only when the device has a non-empty ID.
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

    private void subscribeMqtt(String id) {
        // The key must match the one stopMqtt unregisters; for example, device ID abc gives
        // abcTYPE_DEVICE_CONTROL.
        String topic = id + "TYPE_DEVICE_CONTROL";
        Logc.log("mqtt", topic);
        RxManage.getInstance().register(topic, new Action1<Object>() {
            @Override
            public void call(Object o) {
                if (o != null) {
                    Logc.e(tag, o.toString());
                    // Precondition: every payload posted on this topic is an MqttPacket.
                    MqttPacket packet = (MqttPacket) o;
                    int packetType = packet.getPacketType();
                    // Type 100 goes to postConfig and type 101 to postData; any other type is
                    // reported as an exception built from the packet's message, not its data.
                    if (packetType == 100) {
                        //设备配置

                        String configData = packet.getData();
                        Logc.log(tag + "mqtt config data", configData);
                        if (listener != null) {
                            listener.postConfig(configData);
                        }
                    } else if (packetType == 101) {
                        //设备数据
                        String data = packet.getData();
                        Logc.log(tag + "mqtt run data", data);
                        if (listener != null) {
                            listener.postData(data);
                        }
                    } else {
                        if (listener != null) {
                            listener.postException(new Throwable(packet.getMessage()));
                        }
                    }

                }
            }
        });
    }

    /**
     * 设置指令
     *
     */
    public synchronized void sendData(Map sets,
                                      final ControlCallback callback) {

        // A missing device or map is reported to the callback synchronously, before any request is
        // made; the map is then serialised to JSON for sendJson, which checks the device again.
        if (device == null) {
            callback.onError(new Exception("device is null."));
            return;
        }

        if (sets == null) {
            callback.onError(new Exception("map is null."));
            return;
        }

        sendJson(GsonUtil.getInstance().toJson(sets), callback);
    }


    /**
     * 设置指令
     */
    public synchronized void sendJson(String sets,
                                      final ControlCallback callback) {

        if (device == null) {
            callback.onError(new Exception("device is null."));
            return;
        }

        // TextUtils.isEmpty rejects both null and empty strings, so an empty body never reaches
        // the server.
        if (TextUtils.isEmpty(sets)) {
            callback.onError(new Exception("json is null."));
            return;
        }

        String deviceMac = device.getDeviceId();

        // Uses the device ID and a fixed "4" argument; synchronized covers only building and
        // subscribing, and the reply is handled later in the subscriber.
        DeviceApi.getInstance().sendDeviceData(deviceMac, "4", sets)
                .subscribe(new Action1<ApiResult<String>>() {
                    @Override
                    public void call(ApiResult<String> result) {
                        handleResult(result);
                    }

                    private void handleResult(ApiResult<String> result) {
                        // Code 0 means success and any other code fails with the server message; a
                        // null result or a null callback produces no notification.
                        if (result != null && callback != null) {
                            if (result.getCode() == 0) {
                                callback.onSuccess();
                                return;
                            } else {
                                callback.onError(new Exception(result.getMsg()));
                                return;
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }

                    // Transport failures reach the same onError used for server rejections, so
                    // callers cannot tell the two apart by method.
                    private void handleError(final Throwable e) {
                        Logc.e("大循环发送数据 失败", e.toString());
                        if (callback != null) {
                            callback.onError(e);
                        }

                    }
                });
    }

    public void setListener(DeviceListener listener) {
        this.listener = listener;
    }



    /**
     * 获取配置数据
     */
    public void queryDeviceData() {
        if (device == null) {
            return;
        }
        // A code 0 reply's data is re-serialised to JSON and delivered as config data, code
        // 100022000 goes to postWarning through notifyDataChanged as the data's toString, other
        // codes are ignored and failures are only logged.
        DeviceApi.getInstance().getOnlineStatus(device.getDeviceId()).subscribe(new Action1<ApiResult<Object>>() {
            @Override
            public void call(ApiResult<Object> result) {
                handleResult(result);
            }

            private void handleResult(ApiResult<Object> result) {
                if (result != null) {
                    if (result.getCode() == 0) {

                        if (listener != null) {
                            listener.postConfig(GsonUtil.getInstance().toJson(result.getData()));
                        }
                    } else if (result.getCode() == 100022000) {
                        notifyDataChanged(result.getData() != null ? result.getData().toString() : null);
                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                handleError(throwable);
            }

            private void handleError(final Throwable e) {
                Logc.log(tag, e.toString());
            }
        });
    }

    /**
     * 获取状态数据
     */
    public void queryDeviceStatus() {
        if (device == null) {
            return;
        }
        // Code 0 delivers re-serialised data through postData, 100022006 marks the device offline,
        // and 100022000 is forwarded as a warning as in queryDeviceData.
        DeviceApi.getInstance().getDeviceSettings(device.getDeviceId()).subscribe(new Action1<ApiResult<Object>>() {
            @Override
            public void call(ApiResult<Object> result) {
                handleResult(result);
            }

            private void handleResult(ApiResult<Object> result) {
                if (result != null) {
                    if (result.getCode() == 0) {
                        if (listener != null) {
                            Object data = result.getData();
                            listener.postData(GsonUtil.getInstance().toJson(data));
                        }
                    } else if (result.getCode() == 100022006) {
                        //设备不在线或断开连接
                        Logc.info(device.getMacAddress() + " 大循环离线 onUpdateInView:" + listener + " onlineStatus:" + device.getOnlineStatus());
                        // The listener hears about going offline only on the transition; repeated
                        // offline replies while the device is already OFFLINE change nothing.
                        if (device.getOnlineStatus() != DeviceStatusEnum.OFFLINE.getStatus()) {
                            device.setOnlineStatus(DeviceStatusEnum.OFFLINE.getStatus());
                            if (listener != null) {
                                listener.updateDeviceStatus(DeviceStatusEnum.OFFLINE);
                            }
                        }
                    } else if (result.getCode() == 100022000) {
                        //数据变更
                        notifyDataChanged(result.getData() != null ? result.getData().toString() : null);
                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                handleError(throwable);
            }

            private void handleError(final Throwable e) {
                // Every failure is forwarded to the listener; an UnknownHostException also marks
                // the device offline with the same transition check, and a ServerException only
                // has its code and message logged.
                ThrowableExtension.printStackTrace(e);
                if (listener != null) {
                    listener.postException(e);
                }

                if (e instanceof UnknownHostException) {
                    if (device.getOnlineStatus() != DeviceStatusEnum.OFFLINE.getStatus()) {
                        device.setOnlineStatus(DeviceStatusEnum.OFFLINE.getStatus());
                        if (listener != null) {
                            listener.updateDeviceStatus(DeviceStatusEnum.OFFLINE);
                        }
                    }
                } else if (e instanceof ServerException) {
                    ServerException throwable = (ServerException) e;
                    int code = throwable.getErrCode();
                    String msg = throwable.getMessage();
                    Logc.log(tag, "########## code:" + code + " msg:" + msg);
                }
            }
        });
    }

    public String getProtocol() {
        String codeId = null;
        // Returns null when there is no device or its device code is null; otherwise the protocol
        // is looked up by product ID.
        if (device != null && device.getDeviceCode() != null) {
            codeId = XmlProtocolManager.getInstance().getProtocol(device.getProductId());
            if (TextUtils.isEmpty(codeId)) {
            }
        }
        return codeId;
    }

    public String findProtocol() {
        String codeId = null;
        // Same guard and lookup as getProtocol, so both return the same value.
        if (device != null && device.getDeviceCode() != null) {
            codeId = XmlProtocolManager.getInstance().getProtocol(device.getProductId());
        }
        return codeId;
    }

    public DeviceConfigBean getDeviceConfig() {
        return deviceConfig;
    }

    private void loadConfig(int userId) {
        // Fetches a stored value for the user and parses it as DeviceConfigBean JSON; an empty
        // value leaves the previous configuration in place, and a null parse result clears
        // deviceConfig but keeps the current flags.
        DeviceApi.getInstance().getDigitalInfo(String.valueOf(userId)).subscribe(new Action1<DigitalBean>() {
            @Override
            public void call(DigitalBean digitalBean) {
                handleDigital(digitalBean);
            }

            private void handleDigital(DigitalBean digital) {
                if (digital != null && !TextUtils.isEmpty(digital.getValue())) {
                    String value = digital.getValue();
                    deviceConfig = GsonUtil.getInstance().toObject(value, DeviceConfigBean.class);
                    if (deviceConfig != null) {
                        DeviceConfigBean.DataConfig dataConfig = deviceConfig.getDevicedata();
                        if (dataConfig != null) {
                            // Each flag is on only when its field is zero, or for dataEnabled when
                            // interval is not 1; for example, retryCount 2 turns configPollEnabled
                            // off, so the next polling task skips queryDeviceData, while maxSize 0
                            // keeps the status query.
                            configPollEnabled = dataConfig.getRetryCount() == 0;
                            statusPollEnabled = dataConfig.getMaxSize() == 0;
                            alarmEnabled = dataConfig.getPriority() == 0;
                            dataEnabled = dataConfig.getInterval() != 1;

                            if (!dataEnabled) {
                            }
                        }

                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                handleError(throwable);
            }

            private void handleError(final Throwable e) {
            }
        });
    }

    private void notifyDataChanged(String sets) {
        // Warnings bypass the listener's silent mode, unlike config and run data.
        if (listener != null) {
            listener.postWarning(sets);
        }
    }
}
