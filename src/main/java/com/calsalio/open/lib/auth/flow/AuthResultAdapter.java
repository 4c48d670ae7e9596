package com.calsalio.open.lib.auth.flow;

import android.content.Context;

import com.calsalio.basic.base.RxManage;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.open.lib.auth.AuthLoginStore;
import com.calsalio.open.lib.auth.listener.AuthCallback;
import com.calsalio.open.lib.callback.ConnectListener;
import com.calsalio.open.lib.model.AuthLoginModel;
import com.calsalio.open.lib.utils.HetException;

/**
 * Hands the end of a login by web page to the app's ConnectListener: the session is kept
 * (AuthLoginStore), "login_success" is posted and the listener hears code 0 with the session's JSON;
 * a cancel gives code 102, a failure 103.
 */
public class AuthResultAdapter implements AuthCallback {

    private final Context context;
    private final ConnectListener callback;

    public AuthResultAdapter(Context context, ConnectListener callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onSuccess(String json) {
        AuthLoginStore.getInstance().saveLoginModel(GsonUtil.getInstance().getGson().fromJson(json, AuthLoginModel.class));
        RxManage.getInstance().post("login_success", json);
        if (callback != null) {
            callback.onConnected(0, json);
        }
    }

    @Override
    public void onCancel() {
        if (callback != null) {
            callback.onDisconnected(102, "授权取消");
        }
    }

    @Override
    public void onError(HetException e) {
        if (callback != null) {
            callback.onDisconnected(103, e.getMessage());
        }
    }
}
