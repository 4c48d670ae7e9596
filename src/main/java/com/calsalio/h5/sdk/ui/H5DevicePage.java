package com.calsalio.h5.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;

import com.calsalio.basic.model.DeviceBean;
import com.calsalio.bluetoothoperate.manager.BluetoothDeviceManager;
import com.calsalio.h5.sdk.biz.H5BleData;
import com.calsalio.h5.sdk.biz.H5JavascriptBridge;
import com.calsalio.h5.sdk.callback.IH5UiCallBack;
import com.calsalio.h5.sdk.callback.IMethodCallBack;
import com.calsalio.log.Logc;
import com.calsalio.open.lib.api2.DeviceApi;
import com.calsalio.open.lib.callback.ResultListener;
import com.calsalio.open.lib.callback.StateListener;
import com.calsalio.ui.sdk.ActionSheetDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * What every screen of a device's H5 page (H5PlugActivity, the demo's H5ControlLedPresenter) does
 * for its page: from its start until release, the device's session with the SDK's device control
 * (api2 DeviceApi over DeviceController: the LAN when the device has its MAC and user key, cloud
 * polls, MQTT pushes), whose config, run and error data and online state ({"onlineStatus":1|2})
 * reach the page as repaint events; the page's commands to the device (over the LAN or the cloud,
 * as DeviceController reaches it), answered with the result or the failure's {"code","msg"}; a BLE
 * device's data (module type 2, H5BleData); and the page's alerts and action sheets.
 */
public class H5DevicePage implements StateListener {
    private final Activity activity;
    private final H5JavascriptBridge bridge;
    private final DeviceBean device;
    private H5BleData ble;

    public H5DevicePage(Activity activity, H5JavascriptBridge bridge, DeviceBean device) {
        this.activity = activity;
        this.bridge = bridge;
        this.device = device;
        if (TextUtils.isEmpty(device.getMacAddress()) || TextUtils.isEmpty(device.getUserKey())) {
            DeviceApi.getInstance().connectDeviceById(device.getDeviceId(), this);
        } else {
            DeviceApi.getInstance().connectDevice(device, this);
        }
        if (device.getModuleType() == 2) {
            BluetoothDeviceManager.getInstance().init(activity);
            ble = new H5BleData(device);
            bridge.setBleDataInterface(ble);
        }
    }

    /**
     * Ends the device's session: the screen closes.
     */
    public void release() {
        DeviceApi.getInstance().disconnectDevice(device.getDeviceId());
        if (ble != null) {
            ble.release();
        }
    }

    public void send(String data, final IMethodCallBack callBack) {
        ResultListener listener = new ResultListener() {
            @Override
            public void onSuccess(int code, String value) {
                callBack.onSucess(code, value);
            }

            @Override
            public void onFailure(int code, String msg) {
                JsonObject error = new JsonObject();
                error.addProperty("code", code);
                error.addProperty("msg", msg);
                callBack.onFailed(code, error.toString());
            }
        };
        try {
            DeviceApi.getInstance().sendDeviceJson(listener, device.getDeviceId(), data);
        } catch (IllegalArgumentException e) {
            listener.onFailure(-1, e.getMessage());
        }
    }

    /**
     * Answers "1" for the yes button and "0" for the no button.
     */
    public void showAlertView(String title, String message, String yes, String no, IH5UiCallBack callBack) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(TextUtils.isEmpty(yes) ? "OK" : yes, (d, w) -> callBack.onSucess("1"))
                .setOnCancelListener(d -> callBack.onSucess("0"));
        if (!TextUtils.isEmpty(no)) {
            builder.setNegativeButton(no, (d, w) -> callBack.onSucess("0"));
        }
        builder.show();
    }

    /**
     * items is a JSON array of texts; answers the position picked.
     */
    public void showActionSheet(String items, IH5UiCallBack callBack) {
        List<String> texts = new ArrayList<>();
        JsonElement json = JsonParser.parseString(TextUtils.isEmpty(items) ? "[]" : items);
        for (JsonElement item : json.isJsonArray() ? json.getAsJsonArray() : new JsonArray()) {
            texts.add(item.getAsString());
        }
        ActionSheetDialog sheet = new ActionSheetDialog(activity);
        sheet.setItems(texts.toArray(new String[0]));
        sheet.setListener(new ActionSheetDialog.OnSheetItemClickListener() {
            @Override
            public void onItemClick(int position) {
                callBack.onSucess(String.valueOf(position));
            }

            @Override
            public void onCancel() {
                callBack.onFailed("cancel");
            }
        });
        sheet.show();
    }

    @Override
    public void onCode(int code) {
        bridge.sendRepaintEvent("{\"onlineStatus\":" + code + "}");
    }

    @Override
    public void onCodeMessage(int code, String msg) {
        Logc.warn("onDataError: " + msg + " code " + code);
    }

    @Override
    public void onInfo(String msg) {
        bridge.sendRepaintEvent(msg);
    }

    @Override
    public void onWarn(String msg) {
        bridge.sendRepaintEvent(msg);
    }

    @Override
    public void onErrorText(String text) {
        bridge.sendRepaintEvent(text);
    }
}
