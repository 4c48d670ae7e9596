/*
 * Works on the users a device is shared with through CommandApi. cancelCommand with a device id
 * answers with those users as JSON. loadShareData tells the view it started, then hands it the raw
 * JSON with progress 100, or the failure message. removeSharedDevice parses the same JSON and ends
 * the shares one user at a time through resetCommand, starting each only after the previous one
 * succeeded. The first failure stops the chain and goes to the caller's listener.
 */
package com.calsalio.sdk.demo.ui.activity.share;

import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.open.lib.api2.CommandApi;
import com.calsalio.open.lib.callback.ResultListener;
import com.calsalio.open.lib.model.DeviceModel;
import com.calsalio.open.lib.model.share.DeviceAuthUserModel;
import com.calsalio.sdk.demo.base.BasePresenter;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * The shares of the user's own devices: the users a device is shared with, and ending them.
 */
public class SharePresenter extends BasePresenter<ShareView> {

    /**
     * Ends every share of the device: removes each of its authorised users.
     */
    public void removeSharedDevice(DeviceModel device, ResultListener listener) {
        // Kept in a final local so both callbacks and the later recursion use the same id.
        final String deviceId = device.getDeviceId();
        CommandApi.getInstance().cancelCommand(new ResultListener() {
            @Override
            public void onSuccess(int code, String json) {
                List<DeviceAuthUserModel> users = GsonUtil.getInstance().getGson().fromJson(json, new TypeToken<List<DeviceAuthUserModel>>() {
                }.getType());
                removeUsers(deviceId, users, listener);
            }

            @Override
            public void onFailure(int code, String msg) {
                listener.onFailure(code, msg);
            }
        }, deviceId);
    }

    /**
     * Removes the head user, then recurses on the rest; for users A, B, C it runs reset(A), then
     * reset(B) on [B, C], then reset(C) on [C], then reaches the empty list and reports success.
     */
    private void removeUsers(String deviceId, List<DeviceAuthUserModel> users, ResultListener listener) {
        if (users == null || users.isEmpty()) {
            // An empty or null list makes no call and reports success with code 0 and a null
            // message.
            listener.onSuccess(0, null);
            return;
        }
        CommandApi.getInstance().resetCommand(new ResultListener() {
            @Override
            public void onSuccess(int code, String msg) {
                // subList gives a view of the same list, so the list must not change while the
                // chain runs.
                removeUsers(deviceId, users.subList(1, users.size()), listener);
            }

            @Override
            public void onFailure(int code, String msg) {
                listener.onFailure(code, msg);
            }
        }, deviceId, users.get(0).getUserId());
    }

    /**
     * Loads the users the device is shared with.
     */
    public void loadShareData(String deviceId) {
        // Called before the request so the view can show its loading state until onShareProgress
        // or showError arrives.
        view.onShareStart(deviceId);
        CommandApi.getInstance().cancelCommand(new ResultListener() {
            @Override
            public void onSuccess(int code, String json) {
                view.onShareProgress(json, 100);
            }

            @Override
            public void onFailure(int code, String msg) {
                view.showError(msg);
            }
        }, deviceId);
    }
}
