/*
 * Request data that carries an AuthInfo2 and an AuthCallback through a Bundle. The callback object
 * itself is not stored: writeBundle registers it with AuthManager under a key and stores only that
 * key, and readBundle fetches the callback back by the key. handleResult reacts to an activity
 * result code.
 */
package com.calsalio.open.lib.auth.flow;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.calsalio.open.lib.auth.listener.AuthCallback;
import com.calsalio.open.lib.ui.HetWebViewActivity;

public class AuthPlugin extends AuthData {

    private AuthInfo2 authInfo;

    private AuthCallback listener;

    private String listenerId;

    public static final String authInfoKey = "key_authinfo";

    public static final String listenerKey = "key_listener";


    public AuthPlugin(Context context) {
        super(context);
        // Marks this request, through the inherited field, as an authorization request.
        requestType = RequestType.AUTH;
    }

    @Override
    protected void readBundle(Bundle bundle) {

        Bundle authBundle = bundle.getBundle(authInfoKey);
        if (authBundle != null)
            authInfo = AuthInfo2.fromBundle(context, authBundle);

        listenerId = bundle.getString(listenerKey);
        // With no stored id, the listener field is left as it was.
        if (!TextUtils.isEmpty(listenerId)) {
            listener = AuthManager.getInstance(context).getListener(listenerId);
        }


    }

    @Override
    public void writeBundle(Bundle bundle) {

        if (authInfo != null) {
            bundle.putBundle(authInfoKey, authInfo.toBundle());
        }

        if (listener != null) {
            AuthManager authManager = AuthManager.getInstance(context);
            // The id is kept in the field before registering, so getListenerId and handleResult
            // use the same key that is written into the bundle.
            listenerId = authManager.generateKey();
            authManager.putListener(listenerId, listener);
            bundle.putString(listenerKey, listenerId);
        }


    }

    @Override
    public void handleResult(Activity context, int resultCode) {
        // Only result code 3 is acted on: the listener, if any, gets onCancel before the activity
        // is finished with the listener id. Other codes do nothing here.
        if (resultCode == 3) {
            if (listener != null)
                listener.onCancel();
            HetWebViewActivity.sendResultAndFinish(context, listenerId);
        }
    }


    public AuthInfo2 getAuthInfo() {
        return authInfo;
    }

    public void setAuthInfo(AuthInfo2 authInfo) {
        this.authInfo = authInfo;
    }

    public AuthCallback getListener() {
        return listener;
    }

    public String getListenerId() {
        return listenerId;
    }

    public void setListener(AuthCallback listener) {
        this.listener = listener;
    }
}
