/*
 * Sends data for one device and relays its status. init stores the context and device and, when
 * the device has a MAC address, builds a PacketSender over a SendThrottler. Packets the throttler
 * releases come back through packetListener to dispatchPacket, which strips updateTime, posts the
 * JSON to DeviceDataService and reports the result on that packet's CompletionListener. register
 * connects by device ID with callbackListener, which forwards events to the BaseStatusCallback
 * unless paused. A send with isResume mutes the listener and posts a main-thread timeout that
 * unmutes it. A data-error result pauses forwarding until onResume.
 */
package com.calsalio.open.lib.api2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.calsalio.basic.model.ApiResult;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.log.Logc;
import com.calsalio.open.lib.api.packet.PacketSender;
import com.calsalio.open.lib.device.send.SendThrottler;
import com.calsalio.open.lib.net.service.DeviceDataService;
import com.calsalio.open.lib.callback.BaseStatusCallback;
import com.calsalio.open.lib.callback.CompletionListener;
import com.calsalio.open.lib.callback.StateListener;
import com.calsalio.open.lib.callback.ValueListener;
import com.calsalio.open.lib.model.DeviceModel;
import com.calsalio.open.lib.model.SendPacketData;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceDelegate {
    private DeviceModel device = null;
    /**
     * While true, callbackListener drops info, warning, error and status events. onPause and
     * handleDataError set it, and onResume clears it.
     */
    private boolean paused = false;

    private PacketSender packetSender;
    /**
     * Delay in ms used by scheduleTimeout; sendWithTypeAndResume uses its own timeout argument
     * instead.
     */
    private int timeoutMillis = 5000; // default 5s
    /**
     * Bound to the main looper, so onTimeout runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private BaseStatusCallback listener;
    /**
     * Relays connection events to the listener only when one is set and forwarding is not paused;
     * onCodeMessage only logs.
     */
    private StateListener callbackListener = new StateListener() {
        @Override
        public void onInfo(String info) {
            if (listener != null) {
                if (!paused) {
                    listener.postMessage(info);
                }
            }
        }

        @Override
        public void onWarn(String info) {
            if (listener != null) {
                if (!paused) {
                    listener.postWarning(info);
                }
            }
        }

        @Override
        public void onErrorText(String info) {
            if (listener != null) {
                if (!paused) {
                    listener.postError(info);
                }
            }
        }

        @Override
        public void onCode(int status) {
            if (listener != null) {
                if (!paused) {
                    listener.updateDeviceStatus(status);
                }
            }
        }

        @Override
        public void onCodeMessage(int code, String message) {
            Logc.warn("onDataError: " + message + " code " + code);
        }


    };

    /**
     * Called with each packet the throttler releases; that packet is then sent to the server.
     */
    ValueListener<SendPacketData> packetListener = new ValueListener<SendPacketData>() {
        @Override
        public void onValue(SendPacketData item) {
            dispatchPacket(item);
        }
    };

    /**
     * Kept in one field so removeCallbacks can cancel this same pending Runnable before it is
     * posted again.
     */
    private Runnable timeoutTask = this::onTimeout;



    /**
     * Nothing is stored unless both arguments are non-null, and packetSender is created only when
     * the MAC address is non-empty.
     */
    public void init(Context context, DeviceModel device) {
        if (device != null && context != null) {
            this.context = context;
            this.device = device;
            if (!TextUtils.isEmpty(this.device.getMacAddress())) {
                packetSender = new PacketSender(new SendThrottler(packetListener));
            }
        }
    }

    public void register() {
        // Does nothing unless init has already stored both a context and a device.
        if (context != null && device != null) {
            DeviceApi.getInstance().connectDeviceById(device.getDeviceId(), callbackListener);
        }
    }

    public void setTimeout(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public void onResume() {
        Logc.debug("### Delegate..onResume "+this);
        paused = false;
    }

    public void onPause() {
        Logc.debug("### Delegate..onPause "+this+" isPause:"+paused);
        paused = true;
    }


    public void unregister() {
        DeviceApi.getInstance().disconnectDevice(device.getDeviceId());
    }


    public void setListener(BaseStatusCallback listener) {
        this.listener = listener;
    }

    private void notifyState(boolean muted) {
        if (listener != null) {
            listener.setMuted(muted);
        }
    }

    /**
     * A null device or map fails through the callback; otherwise Gson serializes the map and it is
     * sent like plain JSON.
     */
    public synchronized void sendMap(Map map, CompletionListener callback) {
        if (device == null) {
            callback.onFailure(new Exception("device is null."));
        } else if (map == null) {
            callback.onFailure(new Exception("map is null."));
        } else {
            final String json = GsonUtil.getInstance().toJson(map);
            send(json, callback);
        }
    }

    public synchronized void send(String json, CompletionListener callback) {
        sendWithResume(json, callback, false);
    }

    public synchronized void sendWithTimeout(String json, int timeout,CompletionListener callback) {
        sendWithTypeAndResume(json, timeout,callback, false);
    }

    /**
     * With isResume true, the listener is muted and the timeout restarts. With the 5 s default,
     * two sends 3 s apart unmute 8 s after the first, which is 5 s after the second. The packet is
     * queued on packetSender rather than sent directly.
     */
    public synchronized void sendWithResume(String json, CompletionListener listener, boolean isResume) {
        if (device == null) {
            listener.onFailure(new Exception("device is null."));
        } else if (TextUtils.isEmpty(json)) {
            listener.onFailure(new Exception("json is null."));
        } else {
            if (isResume) {
                notifyState(true);
                scheduleTimeout();
            }

            SendPacketData packetData = new SendPacketData(json, listener);
            packetSender.send(packetData);
        }
    }

    public synchronized void sendWithTypeAndResume(String text, int timeout, CompletionListener listener, boolean isResume) {
        if (device == null) {
            listener.onFailure(new Exception("device is null."));
        } else if (TextUtils.isEmpty(text)) {
            listener.onFailure(new Exception("json is null."));
        } else {
            if (isResume) {
                notifyState(true);
                // Cancels any pending timeout and posts a new one with the caller's timeout
                // instead of timeoutMillis.
                handler.removeCallbacks(timeoutTask);
                handler.postDelayed(timeoutTask, timeout);
            }

            SendPacketData packetData = new SendPacketData(text, listener);
            packetSender.send(packetData);
        }
    }

    public synchronized void sendBytes(int type, byte[] bytes, CompletionListener listener, boolean isResume) {
        if (device == null) {
            listener.onFailure(new Exception("device is null."));
        } else {

            if (isResume) {
                notifyState(true);
                scheduleTimeout();
            }
            // A byte packet carries no JSON text; its type and data are set on the packet instead.
            SendPacketData packetData = new SendPacketData(null, listener).setType(type).setData(bytes);
            packetSender.send(packetData);
        }
    }

    /**
     * Runs for each released packet and checks the device and JSON again at dispatch time,
     * reporting either failure to the packet's callback when it has one.
     */
    private void dispatchPacket(SendPacketData item) {
        if (item == null) {
            return;
        }
        String json = item.getJson();
        CompletionListener listener = item.getCallback();
        if (device == null) {
            if (listener != null) {
                listener.onFailure(new Exception("device is null."));
            }
        } else if (TextUtils.isEmpty(json)) {
            if (listener != null) {
                listener.onFailure(new Exception("json is null."));
            }
        } else {
            Logc.debug("大循环发送数据");
            // Same substring test and key removal as in DeviceDataFacade; if parsing fails, the
            // original JSON is sent.
            if (json.contains("updateTime")) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.has("updateTime")) {
                        jsonObject.remove("updateTime");
                    }
                    json = jsonObject.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Both the result handler and the error handler report to this packet's own callback.
            DeviceDataService.getInstance().sendDeviceData(device.getDeviceId(), json).subscribe(
                    o -> handleResult(listener, (ApiResult) o),
                    throwable -> handleError(listener, throwable)
            );
        }
    }

    private void handleResult(CompletionListener callback, ApiResult result) {
        // With a null result or a null callback, nothing is reported.
        if (result != null && callback != null) {
            // Code 0 completes. Code 100022000 goes through handleDataError, which pauses
            // forwarding and posts the result data as info, and then fails. Any other code fails
            // with the server message.
            if (result.getCode() == 0) {
                Logc.debug("大循环发送数据 成功");
                callback.onComplete();
            } else if(result.getCode() == 100022000){
                handleDataError(result.getData()!=null?result.getData().toString():null);
                callback.onFailure(new Exception(result.getMsg()));
            } else {
                Logc.warn("大循环发送数据 失败");
                callback.onFailure(new Exception(result.getMsg()));
            }
        }
    }

    /**
     * Uses only its arguments: it logs, prints the stack trace, then fails the callback if there
     * is one.
     */
    static void handleError(CompletionListener callback, Throwable throwable) {
        Logc.warn("大循环发送数据 失败");
        throwable.printStackTrace();
        if (callback != null) {
            callback.onFailure(throwable);
        }
    }

    private void handleDataError(String message) {
        // Pauses forwarding, so later status events are dropped until onResume.
        onPause();
        if(listener!=null){
            listener.postInfo(message);
        }
    }

    private void scheduleTimeout() {
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, timeoutMillis);
    }

    /**
     * Runs when the posted timeout elapses and unmutes the listener.
     */
    final void onTimeout() {
        notifyState(false);
    }
}
