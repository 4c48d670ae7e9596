/*
 * Starts the authorization flow using the app id and key from AuthConfig, a fixed redirect URL and
 * the application context. The outcome reaches a ConnectListener through AuthResultAdapter.
 * AuthConfig must be filled before either method runs, or null id and key are passed on.
 */
package com.calsalio.open.lib.auth.flow;

import android.content.Context;

import com.calsalio.basic.AppDelegate;
import com.calsalio.open.lib.auth.AuthConfig;
import com.calsalio.open.lib.callback.ConnectListener;

public class AuthStarter {

    public final static String  baseUrl = "http://www.auth-portal.example";

    /**
     * Each call replaces these fields, keeping a reference to the latest runner.
     */
    private AuthRunner authTask;

    private Context context;

    private AuthInfo2 authInfo;

    public void start(ConnectListener authCallback) {

        context = AppDelegate.getAppContext();

        authInfo = new AuthInfo2(context, AuthConfig.getInstance().getAppId(), baseUrl, AuthConfig.getInstance().getAppKey());

        authTask = new AuthRunner(context, authInfo);

        authTask.authorize(new AuthResultAdapter(context, authCallback));
    }


    /**
     * Same as start, but the title is also stored in AuthInfo2.
     */
    public void startWithTitle(String title, ConnectListener authCallback) {

        context = AppDelegate.getAppContext();

        authInfo = new AuthInfo2(context, AuthConfig.getInstance().getAppId(), baseUrl, AuthConfig.getInstance().getAppKey(), title);

        authTask = new AuthRunner(context, authInfo);

        authTask.authorize(new AuthResultAdapter(context, authCallback));

    }

}
