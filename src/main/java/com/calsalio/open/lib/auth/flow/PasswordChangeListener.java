/*
 * Adapts authorization callbacks from a password-change flow to a ConnectListener. Each outcome
 * becomes a connected or disconnected call with a fixed code, and a null callback silences all
 * three.
 */
package com.calsalio.open.lib.auth.flow;

import android.content.Context;

import com.calsalio.basic.data.api.token.TokenManager;
import com.calsalio.open.lib.callback.ConnectListener;
import com.calsalio.open.lib.auth.listener.AuthCallback;
import com.calsalio.open.lib.utils.HetException;

public class PasswordChangeListener implements AuthCallback {
    private String label = "修改密码处理";

    private ConnectListener callback;

    private Context context;

    public PasswordChangeListener(Context context, ConnectListener callback) {
        this.context = context;
        this.callback = callback;
    }


    @Override
    public void onSuccess(String data) {
        if (callback != null) {
            // Success always uses code 0 and passes the data unchanged.
            callback.onConnected(0,data);
        }
    }

    @Override
    public void onCancel() {
        if (callback != null && !TokenManager.getInstance().isLogin())  { //如果登录态丢失了，就调用失败接口
            callback.onDisconnected(102,"修改密码返回");
        }
    }

    @Override
    public void onError(HetException e) {
        // The exception is not forwarded; the listener only gets code 103 and a fixed message.
        if (callback != null) {
            callback.onDisconnected(103,"修改密码失败");
        }

    }


}
