/*
 * Keeps one process-wide session per controlled device and sends its data to the StateListener
 * stored under that device id. start opens a UDP session when a MAC is present and binds the
 * product protocol through StatusApi. It then registers an MQTT topic handler, subscribes, and
 * runs one background round of HTTP queries for run, config and error data. While the UDP link
 * reports the device online, sendControl goes over UDP and MQTT pushes are ignored; otherwise
 * control goes through the HTTP cloud API. deviceId, macAddress, device, connected and online
 * describe only the most recent session, while callbacks can hold listeners for several ids.
 */
package com.calsalio.open.lib.api.facade;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.calsalio.basic.AppDelegate;
import com.calsalio.basic.base.RxBus;
import com.calsalio.basic.base.RxManage;
import com.calsalio.basic.data.http.retrofit2.exception.ApiException;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.basic.model.DeviceBean;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.basic.utils.NetworkUtil;
import com.calsalio.log.Logc;
import com.calsalio.mqtt.sdk.bean.MqttDataBean;
import com.calsalio.mqtt.sdk.callback.MqttCallback;
import com.calsalio.mqtt.sdk.client.MqttClient;
import com.calsalio.open.lib.device.observer.DeviceDataListener;
import com.calsalio.open.lib.device.observer.UdpDeviceNotifier;
import com.calsalio.open.lib.net.service.DeviceDataService;
import com.calsalio.open.lib.api2.StatusApi;
import com.calsalio.open.lib.callback.ResultListener;
import com.calsalio.open.lib.callback.StateListener;
import com.calsalio.udp.wifi.callback.SendCallback;
import com.calsalio.xml.protocol.ProtocolManager;
import com.calsalio.xml.protocol.coder.exception.EncodeException;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;

public class DeviceController implements DeviceDataListener
{
    private final String tag = DeviceController.class.getSimpleName();

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile DeviceController instance;
    /**
     * Replaced on every startPolling call, which shuts down the previous one first; it only ever
     * receives one task per call.
     */
    private ExecutorService executor;
    /**
     * Last non-zero HTTP result code seen by handleResult. It is shared by all devices and all
     * three queries, and starts at -1 so the first error code is always reported.
     */
    private int lastCode = -1;
    /**
     * Keyed by device id. Because start and startById only insert when the key is absent, the
     * first listener registered for an id is the one kept until stop removes it.
     */
    private HashMap<String, StateListener> callbacks = new HashMap<String, StateListener>();

    private String deviceId;
    private String macAddress;
    private DeviceBean device;
    /**
     * Set by start and cleared by stop or a failed bind; startUdpSession does nothing unless it is
     * true, and stop only tears down UDP when it is set.
     */
    private boolean connected = false;
    /**
     * Written by onOnlineChanged from UDP notifier callbacks and read by sendControl and the MQTT
     * handler, so volatile keeps the latest value visible across threads.
     */
    private volatile boolean online = false;

    /**
     * Bound to the main looper so UDP send results reach the ResultListener on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private DeviceController()
    {

    }

    /** 查看当前udp是否在线*/
    public boolean isOnline()
    {
        return online;
    }


    public static DeviceController getInstance()
    {
        // The first check avoids locking once the instance exists; the second, inside the lock,
        // stops two threads that both saw null from creating two instances.
        if(null == instance) {
            synchronized (DeviceController.class) {
                if(null == instance) {
                    instance = new DeviceController();
                }
            }
        }
        return instance;
    }

    public void  start(DeviceBean device,StateListener listener) {
        // The listener must be non-null here: with no network it receives 402 and none of the
        // session fields change.
        if(!NetworkUtil.isConnected(AppDelegate.getAppContext())){
            listener.onCodeMessage(402, "network is not connected");
            return;
        }
        deviceId = device.getDeviceId();
        // Must be set before startUdpSession, which returns at once while connected is false.
        connected = true;
        macAddress = device.getMacAddress();
        this.device = device;

        // The UDP session is started before the protocol bind, so a bind failure can stop the
        // session it just opened.
        startUdpSession(macAddress);
        bindDevice(device);

        // A listener passed for an id that already has one is not stored, so the earlier listener
        // keeps receiving data.
        if(!callbacks.containsKey(deviceId)){
            callbacks.put(deviceId, listener);
        }

        subscribeMqtt(deviceId, listener);
    }

    /**
     * Starts a session of the device with this id alone: its protocol by id, MQTT pushes and the
     * one-shot HTTP queries; no UDP session, since no MAC is known.
     */
    public void startById(String deviceId, StateListener listener) {
        // Only deviceId changes here; macAddress, device and connected keep whatever an earlier
        // start left in them.
        this.deviceId = deviceId;
        // bindDeviceId parses the id with Integer.parseInt, so a non-numeric id throws before the
        // listener is stored or MQTT is set up.
        bindDeviceId(deviceId);
        if(!callbacks.containsKey(deviceId)){
            callbacks.put(deviceId, listener);
        }
        subscribeMqtt(deviceId, listener);
    }

    /**
     * 释放App资源
     */
    public synchronized void stop(String deviceId) {

        // The broker subscription is dropped before the topic handler is unregistered.
        MqttClient.getInstance().unsubscribe(deviceId, "TYPE_DEVICE_CONTROL");
        unregisterMqtt(deviceId);

        if(callbacks.containsKey(deviceId)) {
            callbacks.remove(deviceId);
        }

        // shutdown lets an already submitted query task finish but accepts no new one.
        if(null != executor && !executor.isShutdown()) {
            executor.shutdown();
        }
        RxBus.getInstance().clear(getClass());

        // UDP teardown uses the macAddress field, so it closes the current session whichever
        // deviceId is passed in.
        if(connected) {
            UdpDeviceNotifier.getInstance().disconnectDevice(macAddress);
            UdpDeviceNotifier.getInstance().removeDataListener(this);
            UdpDeviceNotifier.getInstance().stop();
            online = false;
        }
        if(connected) {
            connected = false;
        }
    }

    /**
     * The topic handler is registered before subscribing.
     */
    public void subscribeMqtt(final String deviceId, final StateListener listener) {
        // Registering first means a push that arrives right after subscribing already has a
        // handler to receive it.
        registerMqtt(deviceId);
        MqttClient.getInstance().subscribe(deviceId, "TYPE_DEVICE_CONTROL");


        // Despite the name, this runs the three HTTP queries once; MQTT and UDP deliver later
        // updates.
        startPolling(deviceId);
    }

    private void startPolling(final String deviceId) {
        // Shutting down the previous executor lets its running task finish, but it will accept no
        // new work, so only the newest executor takes tasks.
        if(null != executor && !executor.isShutdown()) {
            executor.shutdown();
        }
        // The pool is fixed at three threads with an unbounded queue, but only one task is
        // submitted, so the three queries run one after another on a single worker.
        executor = new ThreadPoolExecutor(3, 3, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        Runnable command = new Runnable() {
            @Override
            public void run() {
                // Each call only subscribes; when and on which thread its result arrives depends
                // on the observable that DeviceDataService returns.
                queryRunData(deviceId);
                queryConfigData(deviceId);
                queryErrorData(deviceId);
            }
        };
        executor.execute(command);
    }

    /**
     *  查询设备故障信息
     */
    public synchronized void queryErrorData(final String deviceId) {
        // Code 0 with data sends the Gson JSON of the data to onErrorText. Code 0 without data and
        // a null result send nothing, and any other code goes to handleResult for de-duplicated
        // reporting.
        DeviceDataService.getInstance().getErrorData(deviceId).subscribe(new Action1<ApiResult<Object>>() {
            @Override
            public void call(ApiResult<Object> result) {
                if(null != result) {
                    int code = result.getCode();
                    if(code == 0) {
                        Object errorObj = result.getData();
                        if(null != errorObj ) {
                            String errorText = GsonUtil.getInstance().getGson().toJson(errorObj).toString();
                            if(null != callbacks.get(deviceId)) {
                                callbacks.get(deviceId).onErrorText(errorText == null ? null : errorText);
                            }
                        }
                    }else {
                        handleResult(deviceId, result);
                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                        try {
                            // An ApiException passes on its own code and message; any other
                            // throwable becomes -1 "network instability".
                            if(throwable instanceof ApiException) {
                                if(null != callbacks.get(deviceId)){
                                    callbacks.get(deviceId).onCodeMessage(((ApiException) throwable).getCode(), throwable.getMessage());
                                }
                            }else if(null != callbacks.get(deviceId)){
                                callbacks.get(deviceId).onCodeMessage(-1, "network instability");
                            }
                        }catch (Exception e) {
                            if(null != callbacks.get(deviceId)){
                                callbacks.get(deviceId).onCodeMessage(-1, "network instability");
                            }
                        }

            }
        });
    }


    /**
     *  查询设备运行实时数据
     */
    public synchronized void queryRunData(final String deviceId) {
        // Same flow as queryErrorData, but successful run data is delivered through onWarn.
        DeviceDataService.getInstance().getRunData(deviceId).subscribe(new Action1<ApiResult<Object>>() {
            @Override
            public void call(ApiResult<Object> result) {
                if(null != result) {
                    int code = result.getCode();
                    if(code == 0) {
                        Object runObj = result.getData();
                        if(null != runObj) {
                            String runText = GsonUtil.getInstance().getGson().toJson(runObj).toString();
                            if(null != callbacks.get(deviceId)) {
                                callbacks.get(deviceId).onWarn(runText == null ? null : runText);
                            }
                        }
                    }else {
                        handleResult(deviceId, result);
                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                try {
                    if(throwable instanceof ApiException) {
                        if(null != callbacks.get(deviceId)) {
                            callbacks.get(deviceId).onCodeMessage(((ApiException) throwable).getCode(), throwable.getMessage());
                        }
                    }else {
                        if(null != callbacks.get(deviceId)) {
                            callbacks.get(deviceId).onCodeMessage(-1, "network instability");
                        }
                    }
                }catch (Exception e) {
                    if(null != callbacks.get(deviceId)){
                        callbacks.get(deviceId).onCodeMessage(-1, "network instability");
                    }
                }
            }
        });
    }



    /**
     *  查询设备配置数据
     */
    public synchronized void queryConfigData(final String deviceId) {
        // Same flow as queryErrorData, but successful config data is delivered through onInfo.
        DeviceDataService.getInstance().getConfigData(deviceId).subscribe(new Action1<ApiResult<Object>>() {
            @Override
            public void call(ApiResult<Object> result) {
                if(null != result) {
                    int code = result.getCode();
                    if(code == 0) {
                        Object configObj = result.getData();
                        if(null != configObj) {
                            String configText = GsonUtil.getInstance().getGson().toJson(configObj).toString();
                            if(null != callbacks.get(deviceId)) {
                                callbacks.get(deviceId).onInfo(configText == null ? null : configText);
                            }
                        }
                    }else {
                        handleResult(deviceId, result);
                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                try{
                    if(throwable instanceof ApiException) {
                        if(null != callbacks.get(deviceId)) {
                            callbacks.get(deviceId).onCodeMessage(((ApiException) throwable).getCode(), throwable.getMessage());
                        }
                    }else{
                        if(null != callbacks.get(deviceId)) {
                            callbacks.get(deviceId).onCodeMessage(-1, "network instability");
                        }
                    }
                }catch (Exception e) {
                    if(null != callbacks.get(deviceId)) {
                        callbacks.get(deviceId).onCodeMessage(-1, "network instability");
                    }
                }

            }
        });
    }

    /**
     *  发送控制信息，当前为在线状态发送UDP控制命令，反之则发送Http控制命令
     * @param listener 回调监听器
     * @param controlData 控制的指令集
     */
    public void sendControl(final ResultListener listener, String deviceId,
                            final String controlData) {
        // The listener must be non-null here, while the paths below check it for null before use.
        if(!NetworkUtil.isConnected(AppDelegate.getAppContext())){
            listener.onFailure(-1, "network is not connected");
            return;
        }
        // online is read once, so a UDP status change during the call does not switch paths. For
        // example, online true sends over UDP with the device user key; false sends an HTTP cloud
        // command.
        if(online){
            sendUdpControl(listener, deviceId, controlData);
        }else {
            requestControl(listener, deviceId, controlData);
        }
    }

    /**
     *  发送http Cloud控制命令
     */
    public void requestControl(final ResultListener listener, String deviceId, String controlData) {
        // Code 0 calls onSuccess(0, data.toString() or null), another code calls onFailure(code,
        // server message), and a null result calls nothing. Unlike sendControl, this method does
        // not check the network first.
        DeviceDataService.getInstance().controlDevice(deviceId, controlData).subscribe(new Action1<ApiResult<Object>>() {
            @Override
            public void call(ApiResult<Object> result) {
                if(null != result) {
                    int code = result.getCode();
                    if(code == 0) {
                        Object successObj = result.getData();
                        if(listener != null){
                            listener.onSuccess(0, successObj == null ? null : successObj.toString());
                        }

                    }else {
                        String message  = result.getMsg();
                        if(listener != null){
                            listener.onFailure(code, message);
                        }
                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                try {
                    // Only ApiException keeps the server code; other errors, or an exception
                    // thrown by the listener, become -1 "network instability".
                    if(throwable instanceof ApiException) {
                        if(listener != null){
                            listener.onFailure(((ApiException) throwable).getCode(),throwable.getMessage());
                        }
                    }else {
                        if(listener != null){
                            listener.onFailure(-1,"network instability");
                        }
                    }
                }catch (Exception e) {
                    if(listener != null){
                        listener.onFailure(-1,"network instability");
                    }
                }

            }
        });
    }

    /**
     * 发送Udp控制命令
     * @param listener 回调监听器
     * @param controlData 控制的指令集
     */
    public void sendUdpControl(final ResultListener listener, String deviceId,
                               final String controlData) {
        // device is set only by start, so after startById alone the call just logs and the
        // listener is never called.
        if(null != device){
            byte[] remoteKey = device.getUserKey().getBytes();
            try {
                // The packet is addressed by the session's macAddress field, not by the deviceId
                // argument.
                UdpDeviceNotifier.getInstance().sendPacket(controlData, remoteKey, macAddress, new SendCallback() {
                    @Override
                    public void onSuccess(int code, Object param) {
                        Logc.printInfo("小循环发送数据 成功");
                        // The UDP library's callback thread is not assumed; results are posted to
                        // the main-thread handler.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(listener != null){
                                    listener.onSuccess(0, null);
                                }
                            }
                        });

                    }

                    @Override
                    public void onFailure(int code, Object param, final Throwable error) {
                        Logc.printError("小循环发送数据 失败" +  (error == null ? "null" : error.getMessage()));
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(listener != null){
                                    // An EncodeException means the command could not be encoded,
                                    // which is reported apart from a transport failure.
                                    if( error instanceof EncodeException ){
                                        listener.onFailure(-1, "encode instability");
                                    }else {
                                        listener.onFailure(-1, "udp send failed");
                                    }
                                }
                            }
                        });
                    }
                });
            } catch (Exception e) {
                Logc.print(tag,e.toString());
                if(listener != null){
                    listener.onFailure(-1, "udp send failed");
                }
            }
        }else {
            Logc.print(tag, "please HetWifiDeviceControlApi.getInstance().startWithUdp instead of HetWifiDeviceControlApi.getInstance().start");
        }
    }


    /**
     * 远程控制
     * @param listener 回调监听器
     * @param deviceId 设备ID
     * @param commandCode 控制命令
     *
     */
    public void sendRemoteControl(final ResultListener listener, String deviceId, String commandCode){
        // Same result mapping as requestControl but against the remote-control endpoint, with a
        // network precondition that needs a non-null listener.
        if(!NetworkUtil.isConnected(AppDelegate.getAppContext())){
            listener.onFailure(-1, "network is not connected");
            return;
        }
        DeviceDataService.getInstance().remoteControl(deviceId,commandCode).subscribe(new Action1<ApiResult<Object>>() {
            @Override
            public void call(ApiResult<Object> result) {
                if(null != result) {
                    int code = result.getCode();
                    if(code == 0) {
                        Object successObj = result.getData();
                        if(listener != null){
                            listener.onSuccess(0, successObj == null ? null : successObj.toString());
                        }

                    }else {
                        String message  = result.getMsg();
                        if(listener != null){
                            listener.onFailure(code, message);
                        }
                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                try {
                    if(throwable instanceof ApiException) {
                        if(listener != null){
                            listener.onFailure(((ApiException) throwable).getCode(),throwable.getMessage());
                        }
                    }else {
                        if(listener != null){
                            listener.onFailure(-1,"network instability");
                        }
                    }
                }catch (Exception e) {
                    if(listener != null){
                        listener.onFailure(-1,"network instability");
                    }
                }

            }
        });
    }

    /**
     *  解析Http回调的结果
     */
    private void handleResult(String deviceId, ApiResult<Object> result) {
        // Reports an error code only when it differs from the previous one. For example, codes 5,
        // 5, 100022006, 100022006 give onCodeMessage(5, msg) once and then onCode(2) once. Code 0
        // never reaches here, so a success between two equal errors does not allow the second one
        // to be reported.
        int code = result.getCode();
        String message = result.getMsg();
        //离线
        if( code == 100022006 ){
            if(code != lastCode){
                if(null != callbacks.get(deviceId)) {
                    callbacks.get(deviceId).onCode(2);
                }
            }
        }else {
            if(code != lastCode){
                if(null != callbacks.get(deviceId)) {
                    callbacks.get(deviceId).onCodeMessage(code, message);
                }
            }
        }
        // Updated even when nothing was reported, so the check always compares with the
        // immediately preceding error.
        lastCode = code;
    }

    /**
     * Holds the last key built by registerMqtt or unregisterMqtt; each call overwrites it.
     */
    private String topic;
    private synchronized void registerMqtt(final String deviceId) {
        // The key is the device id followed by the type string, e.g. "42TYPE_DEVICE_CONTROL" for
        // id 42, and must match unregisterMqtt's format.
        topic = deviceId + "TYPE_DEVICE_CONTROL";
        RxManage.getInstance().register(topic, new Action1<Object>() {
            @Override
            public void call(Object o) {
                if(null != o) {
                    //如果当前UDP不在线，则使用MQTT回调
                    if(!online) {
                        // The payload is cast without a type check, so anything other than an
                        // MqttDataBean posted under this key throws here.
                        MqttDataBean mqttBean = (MqttDataBean) o;
                        int identifier = mqttBean.getIdentifier();
                        StateListener deviceControl = null;
                        // The listener is looked up by the id captured at registration, not by the
                        // deviceId field, so each registered topic reaches its own listener.
                        if(!callbacks.isEmpty()) {
                            deviceControl = callbacks.get(deviceId);
                        }
                        //配置数据
                        if(identifier == 100){
                            String configText = mqttBean.getData();
                            Logc.print(tag + " mqtt config data", configText);
                            deviceControl.onInfo(configText);
                            //运行数据
                        }else if(identifier == 101){
                            String runText = mqttBean.getData();
                            Logc.print(tag+ "mqtt run data", runText);
                            deviceControl.onWarn(runText);
                            //错误数据
                        }else if(identifier == 102){
                            String faultText = mqttBean.getData();
                            Logc.print(tag+ "mqtt error data", faultText);
                            deviceControl.onErrorText(faultText);
                            //上下线状态
                        }else if(identifier == 110) {
                            String onlineStatus = mqttBean.getData();
                            // The payload text is searched for the markers: "onlineStatus=1" gives
                            // onCode(1), "onlineStatus=2" gives onCode(2), and any other text
                            // gives no callback.
                            if(onlineStatus.contains("onlineStatus=1")) {
                                deviceControl.onCode(1);
                            }else if(onlineStatus.contains("onlineStatus=2")){
                                deviceControl.onCode(2);
                            }
                        }else {
                            // Any other identifier is passed on as a code with the bean's message.
                            deviceControl.onCodeMessage(identifier, mqttBean.getMsg());
                        }
                    }
                }
            }
        });
    }

    private void unregisterMqtt(String deviceId) {
        // Rebuilds the key exactly as registerMqtt does, because RxManage removes the handler by
        // that key.
        topic = deviceId + "TYPE_DEVICE_CONTROL";
        RxManage.getInstance().unregister(topic);
    }
    /**
     * 远程带参数控制
     * @param listener 回调监听器
     * @param deviceId 设备Id
     * @param code 传入code
     * @param value 传入值
     */
    public void sendWithValue(final ResultListener listener, String deviceId, String code, int value){
        // Same precondition and result mapping as sendRemoteControl, sending a named code with an
        // integer value through controlWithValue.
        if(!NetworkUtil.isConnected(AppDelegate.getAppContext())){
            listener.onFailure(-1, "network is not connected");
            return;
        }
        DeviceDataService.getInstance().controlWithValue(deviceId,code,value).subscribe(new Action1<ApiResult<Object>>() {
            @Override
            public void call(ApiResult<Object> result) {
                if(null != result) {
                    int code = result.getCode();
                    if(code == 0) {
                        Object successObj = result.getData();
                        if(listener != null){
                            listener.onSuccess(0, successObj == null ? null : successObj.toString());
                        }

                    }else {
                        String message  = result.getMsg();
                        if(listener != null){
                            listener.onFailure(code, message);
                        }
                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                try {
                    if(throwable instanceof ApiException) {
                        if(listener != null){
                            listener.onFailure(((ApiException) throwable).getCode(),throwable.getMessage());
                        }
                    }else {
                        if(listener != null){
                            listener.onFailure(-1,"network instability");
                        }
                    }
                }catch (Exception e) {
                    if(listener != null){
                        listener.onFailure(-1,"network instability");
                    }
                }
            }
        });
    }

    private void startUdpSession(String macAddress) {
        //连接设备
        if(!connected)return;
        // A null or empty MAC starts no UDP session, so online stays false and control and data go
        // through HTTP and MQTT.
        if(!TextUtils.isEmpty(macAddress)){
            // The notifier is started and this object is added as its data listener before
            // reconnecting, so onOnlineChanged can later set online for this MAC.
            UdpDeviceNotifier.getInstance().start();
            UdpDeviceNotifier.getInstance().addDataListener(this);
            UdpDeviceNotifier.getInstance().reconnectDevice(macAddress);

        }
    }

    /**
     * Sends this product's protocol template to StatusApi. A response is stored as {"data": value}
     * through saveProtocol. A failure tears down the UDP session and clears connected.
     */
    private void bindDevice(DeviceBean device) {
        if(null != device) {
            // The template comes from ProtocolManager for this device and is sent together with
            // the product id as a string.
            String protocolTempplate = ProtocolManager.getInstance().getProtocolTemplate(AppDelegate.getAppContext(), device);
            StatusApi.getInstance().sendNamedStatus(new ResultListener() {
                @Override
                public void onSuccess(int code, String value) {
                    // A null value leaves the stored protocol unchanged.
                    if(null != value) {
                        JSONObject object  = new JSONObject();
                        try {
                            object.put("data", value);
                        }catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ProtocolManager.getInstance().saveProtocol(AppDelegate.getAppContext(), object.toString());
                    }
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    Logc.print(tag, errorCode + message);
                    // Repeats stop's UDP teardown, but connected is cleared even when no UDP
                    // session was open.
                    if(connected) {
                        UdpDeviceNotifier.getInstance().disconnectDevice(macAddress);
                        UdpDeviceNotifier.getInstance().removeDataListener(DeviceController.this);
                        UdpDeviceNotifier.getInstance().stop();
                        online = false;
                    }
                    connected = false;
                }
            }, String.valueOf(device.getProductId()), protocolTempplate, 0);
        }
    }

    private void bindDeviceId(String  deviceId){
        if(null != deviceId){
            // The local protocol is loaded from the numeric id before the remote status request; a
            // failure only clears connected and leaves any UDP session running.
            ProtocolManager.getInstance().loadProtocol(AppDelegate.getAppContext(), Integer.parseInt(deviceId));
            StatusApi.getInstance().sendStatus(new ResultListener() {
                @Override
                public void onSuccess(int code, String value) {
                    if(null != value) {
                        JSONObject object  = new JSONObject();
                        try {
                            object.put("data", value);
                        }catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ProtocolManager.getInstance().saveProtocol(AppDelegate.getAppContext(), object.toString());
                    }
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    Logc.print(tag, errorCode + message);
                    connected = false;
                }
            }, deviceId, 0);
        }
    }

    /**
     * UDP data goes to the listener of the current deviceId field: this method to onInfo,
     * onDataSecond to onWarn, onDataThird to onErrorText. Null or empty text is ignored.
     */
    @Override
    public void onData(byte[] rsp, String data)
    {
        if (!TextUtils.isEmpty(data)) {
            Logc.print(tag+"udp","onConfigReceive:" + data);
            StateListener deviceControl = callbacks.get(deviceId);
            if(null != deviceControl) {
                deviceControl.onInfo(data);
            }
        }
    }

    @Override
    public void onDataSecond(byte[] rsp, String data)
    {
        if (!TextUtils.isEmpty(data)) {
            Logc.print(tag+"udp","onRunReceive:" + data);
            StateListener deviceControl = callbacks.get(deviceId);
            if(null != deviceControl) {
                deviceControl.onWarn(data);
            }
        }
    }

    @Override
    public void onDataThird(byte[] rsp, String data)
    {
        if (!TextUtils.isEmpty(data)) {
            Logc.print(tag+"udp","onErrorReceive:" + data);
            StateListener deviceControl = callbacks.get(deviceId);
            if(null != deviceControl) {
                deviceControl.onErrorText(data);
            }
        }
    }

    /**
     * Only events for this session's MAC update online, and the comparison ignores letter case, so
     * "AA:BB" matches "aa:bb".
     */
    @Override
    public void onOnlineChanged(boolean online, String currentMac) {
        if( !TextUtils.isEmpty(currentMac) && macAddress.equalsIgnoreCase(currentMac) ){

            // The log shows the new state alongside the flag's previous value, since the
            // assignment comes after it.
            Logc.printStatus("[" + macAddress + (online? "] 小循环在线" : "]小循环离线") +
                    "===当前小循环标志:" + this.online);
            this.online = online;
        }
    }

    /**
     * The MAC of the latest start, or null before any start.
     */
    @Override
    public String getMac() {
        return macAddress == null ? null : macAddress;
    }

}
