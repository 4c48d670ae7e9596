package com.calsalio.h5.sdk.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.calsalio.basic.AppDelegate;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.basic.model.DeviceBean;
import com.calsalio.h5.sdk.biz.H5JavascriptBridge;
import com.calsalio.h5.sdk.callback.IH5BridgeInterface;
import com.calsalio.h5.sdk.ui.H5PlugActivity;
import com.calsalio.open.lib.net.proxy.ProxyHttpApi;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.tencent.smtt.sdk.WebView;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;

/**
 * The H5 SDK: opens a device's H5 page (the "H5 plug" of its product, whose address the cloud
 * gives) and attaches the H5JavascriptBridge to a page's web view. A screen of the app that shows a
 * device page itself attaches the bridge with {@link #attach}.
 */
public class HetH5SdkManager {

    /** The name under which a page reaches the bridge: window.bindJavaScript. */
    public static final String JS_NAME = "bindJavaScript";

    /** The cloud path that gives the H5 page of a product: data {"h5Url":...}. */
    public static final String H5_PLUG_PATH = "/" + AppDelegate.getHttpVersion() + "/app/h5/getH5Plug";

    private static final HetH5SdkManager INSTANCE = new HetH5SdkManager();

    private String token;

    private HetH5SdkManager() {
    }

    public static HetH5SdkManager getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the token that the H5 plug requests carry.
     */
    public void inith5Sdk(Context context, String token) {
        this.token = token;
    }

    /**
     * Opens the device's H5 page (H5PlugActivity).
     */
    public void getH5Plug(Context context, DeviceBean device) {
        Intent intent = new Intent(context, H5PlugActivity.class).putExtra(H5PlugActivity.EXTRA_DEVICE, device);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The address of the device's H5 page; a non-zero code fails with ApiException.
     */
    public Observable<String> getH5Url(DeviceBean device) {
        Map<String, String> params = new HashMap<>();
        params.put("productId", String.valueOf(device.getProductId()));
        params.put("token", token == null ? "" : token);
        return ProxyHttpApi.getInstance().<JsonObject>requestData(H5_PLUG_PATH, ProxyHttpApi.getInstance().signed(H5_PLUG_PATH, params, true),
                "GET", new TypeToken<ApiResult<JsonObject>>() {
                }.getType()).map(data -> data.get("h5Url").getAsString());
    }

    /**
     * Attaches a new H5JavascriptBridge for the device to the page's web view under {@link #JS_NAME}
     * and returns it (the app hands in its BLE data with setBleDataInterface).
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public H5JavascriptBridge attach(Activity activity, WebView webView, IH5BridgeInterface h5Interface, DeviceBean device) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        H5JavascriptBridge bridge = new H5JavascriptBridge(h5Interface, activity, webView);
        bridge.setDeviceBean(device);
        webView.addJavascriptInterface(bridge, JS_NAME);
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
        return bridge;
    }
}
