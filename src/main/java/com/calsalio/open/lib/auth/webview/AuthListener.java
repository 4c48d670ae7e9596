package com.calsalio.open.lib.auth.webview;

import com.calsalio.open.lib.auth.listener.AuthWebCallback;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * The web view client of an authorisation page; the screen hears the page's events through its
 * AuthWebCallback.
 */
public class AuthListener extends WebViewClient {

    protected AuthWebCallback webCallback;

    public void setCallback(AuthWebCallback callback) {
        this.webCallback = callback;
    }
}
