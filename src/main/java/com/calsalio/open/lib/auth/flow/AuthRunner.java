/*
 * Turns an AuthInfo2 into an opened login screen. authorize wraps the info and the callback in an
 * AuthPlugin and lets it write its own state into a new Bundle. It then adds the authorize URL and
 * the page title under the keys AuthData.readFromBundle reads, and starts HetWebViewActivity with
 * that bundle as extras.
 */
package com.calsalio.open.lib.auth.flow;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.calsalio.basic.AppDelegate;
import com.calsalio.basic.constact.AppGlobalHost;
import com.calsalio.open.lib.auth.listener.AuthCallback;
import com.calsalio.open.lib.ui.HetWebViewActivity;

/**
 * Starts an authorisation: the cloud's login page for the app opens in HetWebViewActivity, which
 * hands the result to the callback.
 */
public class AuthRunner {

    /** The cloud's login page; it sends the browser to redirectUri?code=... once the user agrees. */
    public static final String AUTHORIZE_PATH = "/" + AppDelegate.getHttpVersion() + "/oauth2/authorize";

    private final Context context;
    private final AuthInfo2 authInfo;

    public AuthRunner(Context context, AuthInfo2 authInfo) {
        this.context = context;
        this.authInfo = authInfo;
    }

    public void authorize(AuthCallback callback) {
        AuthPlugin request = new AuthPlugin(context);
        request.setAuthInfo(authInfo);
        request.setListener(callback);
        Bundle bundle = new Bundle();
        // The plugin writes first, so any value it puts under KEY_URL or KEY_TITLE is replaced by
        // the two puts below.
        request.writeBundle(bundle);
        // Trailing slashes are cut from the host so the path joins with one slash: a host ending
        // in "/" or "//" gives the same URL. Uri.Builder encodes each query value.
        bundle.putString(AuthData.KEY_URL, Uri.parse(AppGlobalHost.getHost().replaceAll("/+$", "") + AUTHORIZE_PATH).buildUpon()
                .appendQueryParameter("appId", authInfo.getAppKey())
                .appendQueryParameter("redirectUri", authInfo.getRedirectUri())
                .appendQueryParameter("packageName", authInfo.getPackageName())
                .appendQueryParameter("keyHash", authInfo.getKeyHash())
                .build().toString());
        bundle.putString(AuthData.KEY_TITLE, authInfo.getLoginTitle());
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not an
        // Activity, such as the application.
        context.startActivity(new Intent(context, HetWebViewActivity.class).putExtras(bundle)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
