/*
 * AppBridge implementation backed by WebViewManager, which configures the web view and sends
 * titles, extension calls and data updates to the page. As with HtmlFiveBridge, an instance
 * created from a Context does nothing until attach builds the manager.
 */
package com.calsalio.open.lib.bridge.impl;

import android.app.Activity;
import android.content.Context;

import com.calsalio.h5.sdk.callback.IAppJavaScriptsInterface;
import com.calsalio.open.lib.bridge.api.AppBridge;
import com.calsalio.open.lib.bridge.core.WebViewManager;
import com.tencent.smtt.sdk.WebView;

public class WebViewBridge implements AppBridge {
    private Context context;
    private WebViewManager manager;

    public WebViewBridge(Context context){
        this.context = context;
    }


    public WebViewBridge(Activity activity, WebView webview, IAppJavaScriptsInterface appJavaScriptsInterface) {
        // WebViewManager throws IllegalArgumentException here if any argument is null.
        manager = new WebViewManager(activity, webview, appJavaScriptsInterface);
    }


    @Override
    public AppBridge attach(Activity activity, WebView webview, IAppJavaScriptsInterface appJavaScriptsInterface) {
        // Each attach builds a new WebViewManager, which configures the web view again and
        // registers a fresh JavaScriptBridge under bindJavaScript; null arguments throw.
        manager = new WebViewManager(activity, webview, appJavaScriptsInterface);
        return this;
    }

    @Override
    public void setExtensionMethods(String methodName, String json) {
        if (null != manager) {
            manager.setExtensionMethods(methodName, json);
        }
    }

    @Override
    public void setTitle(String title) {
        if (null != manager) {
            manager.setTitle(title);
        }
    }

    @Override
    public synchronized void loadUrl(String path) {
        if (null != manager) {
            manager.loadUrl(path);
        }
    }

    @Override
    public synchronized <T> void updateRunData(T data) {
        if (null != manager) {
            manager.updateRunData(data);
        }
    }

    @Override
    public synchronized <T> void updateConfigData(T data) {
        if (null != manager) {
            manager.updateConfigData(data);
        }
    }

    @Override
    public synchronized <T> void updateErrorData(T data) {
        if (null != manager) {
            manager.updateErrorData(data);
        }
    }

}
