package com.calsalio.h5.sdk.callback;

/**
 * The native screen behind a page on the JavaScriptBridge: it answers what the page asks.
 */
public interface IAppJavaScriptsInterface {

    void setTitle(String title);

    void onLoadH5Failed(int errorCode, String errorMsg);

    void tips(String content);

    /**
     * The JSON handed to the page with its ready event.
     */
    String getModeJson();

    void onWebViewCreate();

    /**
     * A command from the page to the device.
     */
    void send(String data, IMethodCallBack callBack);

    void h5SendDataToNative(int target, String methodName, String json, IH5CallBack callBack);

    void h5GetDataFromNative(int target, String methodName, IH5CallBack callBack);
}
