/*
 * Builds a BleConfig from the device in the extra and hands it to a DeviceDelegate. The delegate's
 * status listener feeds two text views: connection changes go to the status line, while raw bytes
 * (as hex), messages and info go to the data line, each overwriting the one before. The send
 * button passes the typed text to the delegate as JSON with the config data command and reports
 * the outcome through ToastCompletion. The delegate initialized in initData is released in
 * onDestroy.
 */
package com.calsalio.sdk.demo.ui.activity.device;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.calsalio.bluetoothbase.utils.HexUtil;
import com.calsalio.open.lib.callback.BaseDeviceCallback;
import com.calsalio.open.lib.control.DeviceDelegate;
import com.calsalio.open.lib.model.BleConfig;
import com.calsalio.open.lib.model.DeviceModel;
import com.calsalio.sdk.demo.R;
import com.calsalio.sdk.demo.base.BaseHetActivity;
import com.calsalio.sdk.demo.base.BasePresenter;

/**
 * A BLE device (extra "DeviceModel") through the SDK's BLE device control: connects to it, shows
 * its state and the data it sends, and sends it a JSON command as config data.
 */
public class BleCommonControlActivity extends BaseHetActivity<BasePresenter> {
    /** The app's config data command (CmdConstant.HET_COMMAND_CONFIG_DATA_APP). */
    private static final int CONFIG_DATA = 0x0040;
    /**
     * Created with the screen; initialize in initData and release in onDestroy mark the span in
     * which it is used.
     */
    private final DeviceDelegate delegate = new DeviceDelegate();
    private TextView status;
    private TextView data;
    private EditText command;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ble_control;
    }

    @Override
    protected void initViews() {
        getTopBar().setLeftClick(v -> finish());
        status = (TextView) findViewById(R.id.ble_status);
        data = (TextView) findViewById(R.id.ble_data);
        command = (EditText) findViewById(R.id.ble_command);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        DeviceModel device = (DeviceModel) getIntent().getSerializableExtra("DeviceModel");
        getTopBar().setTitle(device.getDeviceName());
        // Shows "connecting" before initialize, so the line isn't blank until the first status
        // arrives.
        status.setText(R.string.demo_ble_connecting);
        BleConfig config = new BleConfig();
        config.setDeviceBean(device);
        // The listener is set before initialize, so callbacks that start with initialize reach it.
        delegate.setStatusListener(new BaseDeviceCallback() {
            @Override
            protected void onRawDataDetail(int type, byte[] bytes) {
                // Raw frames are shown as a hex string, so binary data can still be read as text.
                data.setText(HexUtil.encodeHexStr(bytes));
            }

            @Override
            protected void onMessageDetail(int type, String message) {
                data.setText(message);
            }

            @Override
            protected void onOffline() {
                status.setText(R.string.device_statue_offline);
            }

            @Override
            protected void onReconnecting() {
                // A reconnect shows the same text as the first connect.
                status.setText(R.string.demo_ble_connecting);
            }

            @Override
            protected void onOnline() {
                status.setText(R.string.device_statue_online);
            }

            @Override
            protected void onInfoDetail(String text) {
                data.setText(text);
            }

            // Warnings and status codes are received but not shown.
            @Override
            protected void onWarningDetail(String text) {
            }

            @Override
            protected void onStatusCode(int code) {
            }
        });
        delegate.initialize(config);
    }

    @Override
    protected void initListeners() {
        // The text is sent as typed and is not checked as JSON here.
        findViewById(R.id.ble_send).setOnClickListener(v -> delegate.sendJson(command.getText().toString(), CONFIG_DATA,
                new ToastCompletion(this, getString(R.string.demo_sent))));
    }

    @Override
    protected void onDestroy() {
        delegate.release();
        super.onDestroy();
    }
}
