/*
 * Watches the authorization web page for the redirect that ends the login flow. Each page event is
 * first passed to the optional webCallback and then to the parent AuthListener. When a page starts
 * loading at the configured redirect URI, the client handles it once: it stops loading and parses
 * the parameters. It then either exchanges the code for tokens through AuthApi, storing them in
 * TokenManager, or reports the error to the configured AuthCallback. Most outcomes end in
 * saveTokenAndFinish, which tells AuthManager this listener's flow is done and closes the
 * activity.
 */
package com.calsalio.open.lib.auth.webview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.calsalio.basic.data.api.token.TokenManager;
import com.calsalio.basic.data.api.token.model.AuthModel;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.open.lib.auth.flow.AuthInfo2;
import com.calsalio.open.lib.auth.flow.AuthManager;
import com.calsalio.open.lib.auth.flow.AuthParams;
import com.calsalio.open.lib.auth.listener.AuthCallback;
import com.calsalio.open.lib.biz.auth.AuthApi;
import com.calsalio.open.lib.model.AuthLoginModel;
import com.calsalio.open.lib.utils.HetException;
import com.calsalio.open.lib.utils.UrlUtils;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.WebView;

import rx.functions.Action1;

/**
 * <p>主要功能：授权页面监听处理</p>
 */
public class AuthWebViewClient extends AuthListener {
    private final String tag = "AuthHetWebViewClient";
    private Activity activity;
    private AuthParams authParams;
    private AuthCallback callback;

    /*已处理过标志，用来防止重复处理*/
    private boolean pageHandled = false;

    public AuthWebViewClient(Activity act, AuthParams authParams) {
        activity = act;
        this.authParams = authParams;
        // authParams must carry a config. The callback is read once here, so a listener set on the
        // config later is not picked up.
        callback = this.authParams.getConfig().getListener();
    }



    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        if (webCallback != null) {
            webCallback.onPageStarted(webView, url, favicon);
        }

        AuthInfo2 info = authParams.getConfig().getAuthInfo();
        // startsWith matches the redirect URI followed by its query string. pageHandled stays true
        // afterwards, so a second load of the redirect goes to super.onPageStarted instead.
        if (info != null && url.startsWith(info.getRedirectUri()) && !pageHandled) {
            pageHandled = true;
            handleRedirect(url);
            // Stops the page so the redirect target is not loaded in the WebView; handleRedirect
            // has already started the token request or reported the error.
            webView.stopLoading();
            return;
        } else {
            super.onPageStarted(webView, url, favicon);
        }

    }

    /**
     * With no listener ID it returns early and neither finishes the auth nor closes the activity.
     */
    private void saveTokenAndFinish() {
        AuthManager manager = AuthManager.getInstance(activity.getApplicationContext());
        if (TextUtils.isEmpty(this.authParams.getConfig().getListenerId())) {
            return;
        }
        manager.finishAuth(this.authParams.getConfig().getListenerId());
        activity.finish();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        if (webCallback != null) {
            // The webCallback's return value is ignored; the result comes from super.
            webCallback.shouldOverrideUrlLoading(webView, url);
        }
        return super.shouldOverrideUrlLoading(webView, url);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        if (webCallback != null) {
            webCallback.onPageFinished(webView, url);
        }
        super.onPageFinished(webView, url);
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        if (webCallback != null) {
            webCallback.onReceivedError(webView, errorCode, description, failingUrl);
        }
        super.onReceivedError(webView, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        if (webCallback != null) {
            webCallback.onReceivedSslError(webView, sslErrorHandler, sslError);
        }

        // The load is always cancelled on an SSL error, after the webCallback has seen it and
        // before super runs.
        sslErrorHandler.cancel();
        super.onReceivedSslError(webView, sslErrorHandler, sslError);
    }

    private void handleRedirect(String url) {
        // The redirect's parameters are then read from the Bundle by key.
        Bundle bundle = UrlUtils.parseUrl(url);
        String error = bundle.getString("error");
        String errorCode = bundle.getString("error_code");
        String errorDescription = bundle.getString("error_description");
        //不存在error和errorCode表示成功
        if (error == null && errorCode == null) {
            // Success needs neither error nor error_code. An empty code is still treated as a
            // failure and is reported with error_description, which may be null.
            String code = bundle.getString("code");
            if (!TextUtils.isEmpty(code)) {
                requestToken(code);
            } else {
                notifyError(errorDescription);
                saveTokenAndFinish();
            }
        } else {
            // If an error is present and there is no callback, nothing is reported and the
            // activity stays open.
            if (callback != null) {
                callback.onFailure(new HetException(errorDescription, new Throwable()));
                saveTokenAndFinish();
            }
        }

    }

    /**
     * 获取token之类
     *
     * @param code
     */
    public void requestToken(String code) {

        // Asynchronous: the outcome arrives in one of the two Action1 handlers below.
        AuthApi.getInstance().getAccessToken(code).subscribe(new Action1<AuthLoginModel>() {
            @Override
            public void call(AuthLoginModel authLoginModel) {
                handleLogin(authLoginModel);
            }

            public void handleLogin(AuthLoginModel authLoginModel) {
                // A null model ends the flow with nothing reported and the activity still open.
                if (authLoginModel != null) {
                    AuthModel authModel = new AuthModel();
                    authModel.setAccessToken(authLoginModel.getAccessToken());
                    // expiresIn is stored unchanged as the access token expiry.
                    authModel.setAccessTokenExpires(authLoginModel.getExpiresIn());
                    authModel.setRefreshToken(authLoginModel.getRefreshToken());
                    TokenManager.getInstance().setAuthModel(authModel);
                    // The whole login model is passed to onSuccess as JSON.
                    notifySuccess(GsonUtil.getInstance().getGson().toJson(authLoginModel));
                    saveTokenAndFinish();
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                handleError(throwable);
            }

            public void handleError(Throwable throwable) {
                // The throwable's message is reported, then the flow finishes.
                notifyError(throwable.getMessage());
                saveTokenAndFinish();
            }
        });

    }


    public void notifySuccess(String json) {
        if (callback != null) {
            callback.onSuccess(json);
        }
    }


    public void notifyError(String msg) {
        if (callback != null) {
            // Each failure wraps msg in a HetException whose cause is a new, empty Throwable.
            callback.onFailure(new HetException(msg, new Throwable()));
        }
    }
}
