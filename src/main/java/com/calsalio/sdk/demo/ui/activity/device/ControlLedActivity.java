/*
 * DeviceControlDelegate is initialized with the device, given a status listener and registered;
 * unregister in onDestroy pairs with that registration. Each message the device or the cloud
 * reports is merged field by field into the local LedConfigModel. That model is what the screen
 * shows, and it decides what the switch button sends. Each command carries a single field as a
 * small JSON object, so a change sends only that field.
 */
package com.calsalio.sdk.demo.ui.activity.device;

import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calsalio.basic.base.RxManage;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.open.lib.callback.BaseStatusCallback;
import com.calsalio.open.lib.model.DeviceModel;
import com.calsalio.sdk.demo.DeviceControlDelegate;
import com.calsalio.sdk.demo.R;
import com.calsalio.sdk.demo.base.BaseHetActivity;
import com.calsalio.sdk.demo.base.BasePresenter;
import com.calsalio.sdk.demo.constant.DeviceStatus;
import com.calsalio.sdk.demo.model.led.LedConfigModel;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * The LED device (type 14, subtype 3; extra "DeviceModel") through the demo's device control
 * (DeviceControlDelegate): shows whether it is online and its config (LedConfigModel), switches it
 * on (switchStatus "0") and off ("1") and sets its lightness. When the cloud no longer has the
 * device for the user, the app is told ("not_exist_device").
 */
public class ControlLedActivity extends BaseHetActivity<BasePresenter> {
    private final DeviceControlDelegate delegate = new DeviceControlDelegate();
    /**
     * Replaced rather than changed in place on each message; until a message arrives, the switch
     * press is decided by the model's default switchStatus.
     */
    private LedConfigModel config = new LedConfigModel();
    private TextView status;
    private TextView configView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_control_led;
    }

    @Override
    protected void initViews() {
        getTopBar().setLeftClick(v -> finish());
        status = (TextView) findViewById(R.id.led_status);
        configView = (TextView) findViewById(R.id.led_config);
        // Shows the default config before any message arrives.
        configView.setText(config.toString());
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        DeviceModel device = (DeviceModel) getIntent().getSerializableExtra("DeviceModel");
        getTopBar().setTitle(device.getDeviceName());
        delegate.init(this, device);
        delegate.setListener(new BaseStatusCallback() {
            @Override
            protected void onMessage(String message) {
                // A config the device or the cloud tells: the fields it holds change.
                Gson gson = GsonUtil.getInstance().getGson();
                // Example: config {"switchStatus":"1","lightness":"5"} merged with the message
                // {"lightness":"8"} gives {"switchStatus":"1","lightness":"8"}. Fields in the
                // message overwrite the stored ones, and all other fields keep their values,
                // without the code listing the model's fields.
                JsonObject merged = gson.toJsonTree(config).getAsJsonObject();
                for (Map.Entry<String, com.google.gson.JsonElement> field : gson.fromJson(message, JsonObject.class).entrySet()) {
                    merged.add(field.getKey(), field.getValue());
                }
                // Keys the model does not declare are dropped when Gson reads the tree back into
                // LedConfigModel.
                config = gson.fromJson(merged, LedConfigModel.class);
                configView.setText(config.toString());
            }

            @Override
            protected void onWarning(String warning) {
            }

            @Override
            protected void onError(String error) {
                showToast(error);
            }

            @Override
            protected void onOffline() {
                status.setText(R.string.device_statue_offline);
            }

            @Override
            protected void onOnline() {
                status.setText(R.string.device_statue_online);
            }

            /** The cloud no longer has the device for the user (its id): told to the app. */
            @Override
            protected void onInfo(String info) {
                RxManage.getInstance().post(DeviceStatus.NOT_EXIST_DEVICE, info);
            }
        });
        // Registered after the listener is set, so the first statuses reach it.
        delegate.register();
    }

    @Override
    protected void initListeners() {
        // Toggles from the current config: a stored "0" (on) sends "1" (off); any other value,
        // null included, sends "0".
        findViewById(R.id.led_switch).setOnClickListener(v ->
                send("switchStatus", "0".equals(config.getSwitchStatus()) ? "1" : "0"));
        ((SeekBar) findViewById(R.id.led_lightness)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sent only when the drag ends, so each drag produces one command; the progress
                // goes as a string, so 40 is sent as "40".
                send("lightness", String.valueOf(seekBar.getProgress()));
            }
        });
    }

    private void send(String field, String value) {
        // Builds, for example, {"lightness":"40"}; values are always added as strings, even
        // numbers.
        JsonObject json = new JsonObject();
        json.addProperty(field, value);
        delegate.send(json.toString(), new ToastCompletion(this, null));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register call in initData.
        delegate.unregister();
        super.onDestroy();
    }
}
