package com.calsalio.open.lib.auth.listener;

import android.graphics.Bitmap;

import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.WebView;

/**
 * <p>主要功能：webview回调，项目中可根据实际需求添加</p>
 */
public interface AuthWebCallback {
    /**
     * 页面刚开始加载调用
     *
     * @param webView
     * @param url
     * @param favicon
     */
    void onPageStarted(WebView webView, String url, Bitmap favicon);

    /**
     * 拦截ur处理逻辑
     *
     * @param webView
     * @param url
     */
    boolean shouldOverrideUrlLoading(WebView webView, String url);

    /**
     * 页面加载完成
     *
     * @param webView
     * @param url
     */
    void onPageFinished(WebView webView, String url);

    /**
     * 页面加载错误
     *
     * @param webView
     * @param errorCode
     * @param description
     * @param failingUrl
     */
    void onReceivedError(WebView webView, int errorCode, String description, String failingUrl);

    /**
     * https请求错误
     *
     * @param webView
     * @param sslErrorHandler
     * @param sslError
     */
    void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError);
}
