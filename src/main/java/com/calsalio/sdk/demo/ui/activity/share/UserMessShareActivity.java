/*
 * Lists the users one device is shared with and lets the user remove one or add an account.
 * initData asks SharePresenter to load the list; the presenter calls onShareStart, which shows the
 * loading dialog, and then onShareProgress, which parses the users and fills the adapter, or
 * showError. Remove and add call CommandApi directly with a Reload listener. On success, Reload
 * posts its event, if it has one, with the device id through RxManage and loads the list again, so
 * the screen always shows the cloud's state after a change.
 */
package com.calsalio.sdk.demo.ui.activity.share;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.widget.EditText;

import com.calsalio.basic.base.RxManage;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.open.lib.api2.CommandApi;
import com.calsalio.open.lib.callback.ResultListener;
import com.calsalio.open.lib.model.DeviceModel;
import com.calsalio.open.lib.model.share.DeviceAuthUserModel;
import com.calsalio.sdk.demo.AppApplication;
import com.calsalio.sdk.demo.R;
import com.calsalio.sdk.demo.adapter.ShareUserDevicesAdapter;
import com.calsalio.sdk.demo.base.BaseHetActivity;
import com.calsalio.sdk.demo.constant.ShareEvents;
import com.calsalio.sdk.demo.ui.activity.device.H5ControlLedActivity;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The users one of the user's devices (extra "DeviceModel": its deviceId) is shared with: removes
 * one, and shares the device with another account; the title bar's share icon opens the device's
 * H5 page, whose "+" shares it face to face or remotely.
 */
public class UserMessShareActivity extends BaseHetActivity<SharePresenter> implements ShareView {
    private String deviceId;
    private ShareUserDevicesAdapter adapter;
    /**
     * Replaced on each load; the remove button's position indexes into it, so it has to be the
     * same list the adapter shows.
     */
    private List<DeviceAuthUserModel> users = new ArrayList<>();
    private EditText account;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_mess_share;
    }

    @Override
    protected void initViews() {
        getTopBar().setTitle(getString(R.string.demo_share_users_title));
        getTopBar().setLeftClick(v -> finish());
        // Looks up the device with this id in the app's device list and opens its H5 page; with no
        // match nothing happens.
        getTopBar().setRightIcon(R.mipmap.icon_share, v -> {
            for (DeviceModel device : AppApplication.getDeviceList()) {
                if (device.getDeviceId().equals(deviceId)) {
                    H5ControlLedActivity.start(this, device);
                }
            }
        });
        RecyclerView list = (RecyclerView) findViewById(R.id.share_user_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ShareUserDevicesAdapter(this, R.layout.adapter_share_user_item);
        list.setAdapter(adapter);
        account = (EditText) findViewById(R.id.share_account);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The "DeviceModel" extra carries only the device id string, not a model.
        deviceId = getIntent().getStringExtra("DeviceModel");
        presenter.loadShareData(deviceId);
    }

    @Override
    protected void initListeners() {
        // Reload(null) posts no event after a removal; it only reloads the list.
        adapter.setOnRemoveClickListener((view, pos) -> CommandApi.getInstance().resetCommand(new Reload(null),
                deviceId, users.get(pos).getUserId()));
        findViewById(R.id.share_button).setOnClickListener(v -> {
            // An empty account field is ignored without a message; the text and "1" are passed as
            // they stand.
            if (!TextUtils.isEmpty(account.getText())) {
                CommandApi.getInstance().executeCommand(new Reload(ShareEvents.MAIN_SHARE_SUCCESS), deviceId,
                        account.getText().toString(), "1");
            }
        });
    }

    @Override
    public void onShareStart(String deviceId) {
        showLoading(getString(R.string.demo_loading));
    }

    @Override
    public void onShareProgress(String json, int progress) {
        dismissLoading();
        // Replaces the list so that later remove positions match the rows the adapter now shows.
        users = GsonUtil.getInstance().getGson().fromJson(json, new TypeToken<List<DeviceAuthUserModel>>() {
        }.getType());
        adapter.setListAll(users);
    }

    @Override
    public void showError(String msg) {
        dismissLoading();
        showToast(msg);
    }

    /**
     * After a change: tells the event (when one is given) and loads the users again, or shows the
     * failure.
     */
    private class Reload implements ResultListener {
        /**
         * Null means the listener posts nothing and only reloads.
         */
        private final String event;

        Reload(String event) {
            this.event = event;
        }

        @Override
        public void onSuccess(int code, String msg) {
            if (event != null) {
                // The event is posted before the reload starts, carrying this screen's device id.
                RxManage.getInstance().post(event, deviceId);
            }
            presenter.loadShareData(deviceId);
        }

        @Override
        public void onFailure(int code, String msg) {
            showError(msg);
        }
    }
}
