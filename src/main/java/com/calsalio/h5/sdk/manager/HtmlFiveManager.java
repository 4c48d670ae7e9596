package com.calsalio.h5.sdk.manager;

import android.app.Activity;

import com.calsalio.h5.sdk.callback.IAppJavaScriptsInterface;
import com.calsalio.open.lib.bridge.core.WebViewManager;
import com.tencent.smtt.sdk.WebView;

/**
 * The H5 SDK's name for the web view manager of bridge A (HtmlFiveBridge): the same manager.
 */
public class HtmlFiveManager extends WebViewManager {

    public HtmlFiveManager(Activity activity, WebView webView, IAppJavaScriptsInterface appJavaScriptsInterface) {
        super(activity, webView, appJavaScriptsInterface);
    }
}
