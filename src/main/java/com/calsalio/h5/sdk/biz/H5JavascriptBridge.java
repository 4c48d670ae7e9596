/*
 * Connects an H5 page in a WebView with native Android code. The page calls the methods marked
 * @JavascriptInterface, and most of them hop onto the UI thread with runOnUiThread before passing
 * the request to the IH5BridgeInterface host, the Bluetooth data interface or the HTTP client.
 * Answers go back by loading "javascript:webInterface.<name>(...)" URLs, built by callWebInterface
 * for one-argument events and by callWebInterfaceDual for a payload plus a callback id. Lambdas,
 * anonymous classes or the small callback objects capture the callback ids the page supplies, so
 * each answer reaches the page function that asked. setDeviceBean must run before getDeviceInfo or
 * a history upload, and setBleDataInterface before the Bluetooth data requests are passed on.
 */
package com.calsalio.h5.sdk.biz;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.calsalio.basic.AppDelegate;
import com.calsalio.basic.base.RxManage;
import com.calsalio.basic.data.api.utils.Api;
import com.calsalio.basic.data.http.retrofit2.exception.ApiException;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.basic.model.DeviceBean;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.basic.utils.SystemInfoUtils;
import com.calsalio.bluetoothbase.utils.BleUtil;
import com.calsalio.h5.sdk.data.api.H5ApiClient;
import com.calsalio.h5.sdk.callback.IGetBleDataInterface;
import com.calsalio.h5.sdk.callback.IH5BleCallBack;
import com.calsalio.h5.sdk.callback.IH5BleHistroyCallBack;
import com.calsalio.h5.sdk.callback.IH5BridgeInterface;
import com.calsalio.log.Logc;
import com.tencent.smtt.sdk.WebView;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.functions.Action1;

/**
 * 用于h5跟原生交互的js桥
 *
 */
public class H5JavascriptBridge {
    /**
     * MethodResultCallBack uses these two values as JavaScript function names on webInterface, so
     * a result of a page send call becomes webInterface.success(...) or webInterface.error(...).
     */
    static final String SUCCESS_STATUS = "success";
    static final String ERROR_STATUS = "error";
    /**
     * Built from the runtime simple class name, so an instance of a subclass logs under the
     * subclass name.
     */
    private final String logTag = BridgeConstants.LOG_TAG_PREFIX + getClass().getSimpleName();
    /**
     * Host that carries out UI and data requests; most paths check it for null and skip silently,
     * while config and notifyWebViewCreated call it directly.
     */
    private IH5BridgeInterface h5BridgeInterface;
    /**
     * Needed for runOnUiThread and for the locale and network lookups; while it is null, every
     * request that posts to the UI thread is dropped, and that includes every callback to the
     * page.
     */
    private Activity activity;
    /**
     * Target of the javascript: URLs; when it is null the UI-thread step loads nothing and the
     * page gets no reply.
     */
    private WebView webView;
    // 原生联网状态变化callbackId
    private String networkSuccessCallbackId;
    /**
     * Both network ids are set by onNetworkStatusChange and read by sendNetworkStatusChange; until
     * the page registers, both are null and replies carry the literal callback id 'null'.
     */
    private String networkErrorCallbackId;
    // 原生蓝牙数据交互bleDataInterface
    private IGetBleDataInterface bleDataInterface;

    /**
     * Set through setDeviceBean; getDeviceInfo and uploadBleHistoryData read its device id without
     * a null check, so it must be set first.
     */
    private DeviceBean deviceBean;


    /**
     * None of the three references is checked here; a null activity or webView is tolerated later,
     * and each request then ends without effect.
     */
    public H5JavascriptBridge(IH5BridgeInterface h5BridgeInterface, Activity activity, WebView webView) {
        this.h5BridgeInterface = h5BridgeInterface;
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * The history upload clears stored data through whichever interface is set at the moment the
     * upload succeeds, not the one set when the request began.
     */
    public void setBleDataInterface(IGetBleDataInterface bleDataInterface) {
        this.bleDataInterface = bleDataInterface;
    }

    public void setDeviceBean(DeviceBean deviceBean) {
        this.deviceBean = deviceBean;
    }

    /**
     * Entry point for host-based proxied HTTP; it logs all arguments and then answers through
     * httpResponseSuccess or httpResponseError with the matching callback id.
     */
    @JavascriptInterface
    public void proxyHttpWithHet(final String host, final String api, final String params, final String successCallbackId, final String errorCallbackId) {
        Logc.log("AppJavaScriptsBridge", "proxyHttpWithHet.host:" + host + " path:" + api
                + " paramJson:" + params + " sucessCallbackId:" + successCallbackId + " errorCallbackId:" + errorCallbackId);
        Observable<String> observable = H5ApiClient.getInstance().proxyHttpWithHet(host, api, params);
        // A null Observable from the client sends the text "method not found" to the error id
        // instead of making a request.
        if (observable != null) {
            observable.subscribe(new Action1<String>() {
                @Override
                public void call(String s) {
                    onSuccess(s);
                }

                public void onSuccess(final String data) {
                    // The body is already a String, so Gson wraps it as a JSON string literal: abc
                    // arrives as "abc" with the quotes, and any inner quotes are escaped.
                    String s = GsonUtil.getInstance().toJson(data);
                    dispatchCallbackInternal("httpResponseSuccess", s, successCallbackId);
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    onError(throwable);
                }

                public void onError(final Throwable e) {
                    // Only ApiException failures reach the page, serialized by Gson; other
                    // throwables end here without a reply.
                    if (e instanceof ApiException) {
                        String error = GsonUtil.getInstance().toJson(e);
                        Logc.e("h5 from http get message", e.getMessage());
                        dispatchCallbackInternal("httpResponseError", error, errorCallbackId);
                    }
                }
            });
        } else {
            Logc.e("h5 from http get message", "method not found");
            dispatchCallbackInternal("httpResponseError", "method not found", errorCallbackId);
        }
    }

    /**
     * Relative-path proxy request. sign goes to H5ApiClient.relProxyHttp with data and params, and
     * sendHttpSuccessResponse serializes the whole emitted ApiResult.
     */
    @JavascriptInterface
    public void relProxyHttp(final String api, final String data, final String params, final String sucessCallbackId, final String errorCallbackId, final String sign) {
        Logc.log(logTag, "relProxyHttp.url:" + api + " data" + data + " type:" + params + " sucessCallbackId:" + sucessCallbackId + " errorCallbackId:" + errorCallbackId + " needSign" + sign);
        H5ApiClient.getInstance().relProxyHttp(api, data, params, sign).subscribe(
                result -> sendHttpSuccessResponse(sucessCallbackId, result),
                e -> sendHttpErrorResponse(errorCallbackId, e));
    }

    /**
     * Used by absProxyHttp. A non-empty body goes to the success id as it is, with no Gson
     * wrapping; null or "" sends httpResponseError with a null payload, which escapeJsString
     * renders as the text null.
     */
    void sendHttpResultResponse(final String successCallbackId, final String errorCallbackId, final String data) {
        if (!TextUtils.isEmpty(data)) {
            dispatchCallbackInternal("httpResponseSuccess", data, successCallbackId);
        } else {
            dispatchCallbackInternal("httpResponseError", null, errorCallbackId);
        }
    }

    /**
     * Serializes the entire ApiResult object with Gson before dispatching it to the success id.
     */
    private void sendHttpSuccessResponse(final String sucessCallBackId, final ApiResult apiResult) {
        String resultString = GsonUtil.getInstance().toJson(apiResult);
        dispatchCallbackInternal("httpResponseSuccess", resultString, sucessCallBackId);
    }

    /**
     * Same ApiException-only rule as the error handler in proxyHttpWithHet: other throwables get
     * no reply.
     */
    private void sendHttpErrorResponse(final String errorCallbackId, final Throwable e) {
        if (e instanceof ApiException) {
            String error = GsonUtil.getInstance().toJson(e);
            Logc.e("h5 from http get message", e.getMessage());
            dispatchCallbackInternal("httpResponseError", error, errorCallbackId);
        }
    }

    /**
     * Absolute-URL variant. The emitted String is not Gson-encoded, unlike proxyHttpWithHet, and
     * an empty string counts as a failure.
     */
    @JavascriptInterface
    public void absProxyHttp(final String api, final String data, final String params, final String sucessCallbackId, final String errorCallbackId) {
        Logc.log(logTag, "absProxyHttp.url:" + api + " data" + data + " type:" + params + " sucessCallbackId:" + sucessCallbackId + " errorCallbackId:" + errorCallbackId);
        H5ApiClient.getInstance().absProxyHttp(api, data, params).subscribe(
                result -> sendHttpResultResponse(sucessCallbackId, errorCallbackId, result),
                e -> sendHttpErrorCallback(errorCallbackId, e));
    }

    /**
     * Error path for absProxyHttp; it behaves the same as sendHttpErrorResponse.
     */
    private void sendHttpErrorCallback(final String errorCallbackId, final Throwable e) {
        if (e instanceof ApiException) {
            String error = GsonUtil.getInstance().toJson(e);
            Logc.e("h5 from http get message", e.getMessage());
            dispatchCallbackInternal("httpResponseError", error, errorCallbackId);
        }
    }


    /**
     * 设置菜单标题
     */
    @JavascriptInterface
    public void setTitle(final String title) {
        // Posted to the UI thread because the host changes views; without an activity the title is
        // not set.
        if (activity != null) {
            activity.runOnUiThread(() -> callSetNavigationBarTitle(title));
        }
    }

    /**
     * Only the title is forwarded: background color, background image and title color go as null.
     */
    void callSetNavigationBarTitle(final String title) {
        if (h5BridgeInterface != null) {
            h5BridgeInterface.setNavigationBarTitle(null, null, null, title, new TitleUiCallBack(this));
        }
    }

    /**
     * h5加载失败
     */
    @JavascriptInterface
    public void onLoadH5Failed(final int errorCode, final String message) {
        // Moves to the UI thread and passes the error code and message unchanged to the host.
        if (activity != null) {
            activity.runOnUiThread(() -> notifyLoadH5Failed(errorCode, message));
        }
    }

    private void notifyLoadH5Failed(final int errorCode, final String message) {
        if (h5BridgeInterface != null) {
            h5BridgeInterface.onLoadH5Failed(errorCode, message);
        }
    }

    /**
     * h5通知原生在界面中提示message
     *
     * @param message 需要提示的信息
     */
    @JavascriptInterface
    public void tips(final String message) {
        // Posted to the UI thread; no callback id exists, so the page gets no reply.
        if (activity != null) {
            activity.runOnUiThread(() -> showToastNative(message));
        }
    }

    void showToastNative(final String message) {
        // A null message is ignored, but an empty string still reaches the host, unlike
        // showToastInternal, which drops empty text.
        if (message == null) {
            return;
        }
        if (h5BridgeInterface != null) {
            h5BridgeInterface.showToast(message, null, null, null, null, new ToastUiCallBack(this));
        }
    }

    /**
     * 通知原生h5已经加载完毕
     */
    @JavascriptInterface
    public void config(String param) {
        // Sends the ready event with the host's mode JSON first, then notifies the host that the
        // WebView was created. Both are posted with runOnUiThread and queued in that order; param
        // is not read.
        sendReadyEvent(h5BridgeInterface.getModeJson());
        if (activity != null) {
            activity.runOnUiThread(() -> notifyWebViewCreated());
        }
    }

    void notifyWebViewCreated() {
        h5BridgeInterface.onWebViewCreate();
    }

    /**
     * webview发送消息给原生
     */
    @JavascriptInterface
    public void send(final String params, final String sucessCallbackId, final String errorCallbackId) {
        // Logs the raw params and then posts. The host answers through MethodResultCallBack, which
        // maps its code to webInterface.success or webInterface.error.
        Logc.log(logTag, params);
        if (activity != null) {
            activity.runOnUiThread(() -> sendNativeMessage(params, sucessCallbackId, errorCallbackId));
        }
    }

    void sendNativeMessage(final String message, final String sucessCallbackId, final String errorCallbackId) {
        if (h5BridgeInterface != null) {
            h5BridgeInterface.send(message, new MethodResultCallBack(this, sucessCallbackId, errorCallbackId));
        }
    }

    /**
     * Public entry for native code to fire a named page event with one string argument, through
     * runEventDispatch.
     */
    public void dispatchEvent(final String methodName, final String params) {
        runEventDispatch(methodName, params);
    }

    /**
     * Fires webInterface.ready; config triggers this with the host's mode JSON.
     */
    public void sendReadyEvent(final String params) {
        runEventDispatch("ready", params);
    }

    /**
     * Fires webInterface.repaint with the given params.
     */
    public void sendRepaintEvent(final String params) {
        runEventDispatch("repaint", params);
    }

    /**
     * Public, locked entry to dispatchCallbackInternal, used by native code and by the Bluetooth,
     * network and device handlers.
     */
    public synchronized void dispatchCallback(final String methodName, final String params, final String callbackId) {
        dispatchCallbackInternal(methodName, params, callbackId);
    }

    /**
     * Same path as dispatchEvent; the language and bridge-version replies use it.
     */
    public void dispatchEventPayload(final String methodName, final String params) {
        runEventDispatch(methodName, params);
    }

    /**
     * Synchronized on the bridge, like dispatchCallbackInternal. The lock covers only the check
     * and the post; the script itself runs later on the UI thread.
     */
    private synchronized void runEventDispatch(final String methodName, final String params) {
        // An empty name is rejected and reported with a toast; that toast goes through showToast,
        // which posts on its own.
        if (TextUtils.isEmpty(methodName)) {
            showToast("methodName is null", null, null, null, null, null, null, null);
            return;
        }
        if (activity != null) {
            activity.runOnUiThread(() -> callWebInterface(methodName, params));
        }
    }

    void callWebInterface(final String methodName, final String params) {
        if (webView != null) {
            String url = "javascript:webInterface." + methodName + "('" + escapeJsString(params) + "')";
            webView.loadUrl(url);
        }
    }

    /**
     * Same empty-name rule and lock as runEventDispatch, but the page function gets two arguments:
     * the payload and the callback id.
     */
    synchronized void dispatchCallbackInternal(final String methodName, final String params, final String callbackId) {
        if (TextUtils.isEmpty(methodName)) {
            showToast("methodName is null", null, null, null, null, null, null, null);
            return;
        }
        if (activity != null) {
            activity.runOnUiThread(() -> callWebInterfaceDual(methodName, params, callbackId));
        }
    }

    void callWebInterfaceDual(final String methodName, final String params, final String callbackId) {
        if (webView != null) {
            // Example: nativeResponse with payload ok and id cb1 loads
            // javascript:webInterface.nativeResponse('ok','cb1'); a null payload or a null id
            // arrives as the string 'null'.
            String url = "javascript:webInterface." + methodName + "('" + escapeJsString(params) + "','" + escapeJsString(callbackId) + "')";
            webView.loadUrl(url);
        }
    }

    private static String escapeJsString(final String value) {
        // String.valueOf turns null into the four letters null, so callers may pass null payloads
        // and ids.
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '%' || c == '+' || c == '<' || c == '>'
                    || c == '&' || c == '\u2028' || c == '\u2029') {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 原生联网状态变化，通知webview刷新状态
     */
    @JavascriptInterface
    public void onNetworkStatusChange(String successCallbackId, String errorCallbackId) {
        // Only stores the ids; replies come when native code calls sendNetworkStatusChange. A
        // later call replaces the earlier ids.
        this.networkSuccessCallbackId = successCallbackId;
        this.networkErrorCallbackId = errorCallbackId;
    }


    /* ================================================================================================= */
    /* ========================================= 定制页面相关方法 =========================================== */
    /* ================================================================================================= */


    private int nativeBarType = 10000;

    /**
     * nativeBarType starts at 10000 and is set here from the notice text, then passed with the
     * request; a notice that matches none of the four paths keeps the value the previous call
     * left.
     */
    @JavascriptInterface
    public void h5SendDataToNative(final String notice, final String params, final String successCallbackId, final String errorCallbackId) {
        // A null or empty notice ends the call with no reply to either id.
        if (TextUtils.isEmpty(notice)) {
            return;
        }
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // The checks use contains and run in this order, so a notice holding both
                // common/title and common/right gets 10001. Writing inside the UI-thread runnable
                // keeps every write to nativeBarType on that thread.
                if (notice.contains("common/title")) {
                    nativeBarType = 10001;
                } else if (notice.contains("common/right")) {
                    nativeBarType = 10002;
                } else if (notice.contains("common/left")) {
                    nativeBarType = 10003;
                } else if (notice.contains("common/dialog")) {
                    nativeBarType = 10004;
                }
                sendDataToNativeInternal(notice, params, successCallbackId, errorCallbackId);
            });
        }
    }

    /**
     * Reads nativeBarType at call time; the host replies through H5SendResultCallBack, which
     * reaches webInterface.nativeResponse.
     */
    void sendDataToNativeInternal(final String notice, final String params, final String successCallbackId, final String errorCallbackId) {
        if (h5BridgeInterface != null) {
            h5BridgeInterface.h5SendDataToNative(nativeBarType, notice, params, new H5SendResultCallBack(this, successCallbackId, errorCallbackId));
        }
    }

    /**
     * An empty method returns with no reply; otherwise the host is asked on the UI thread, with
     * type 0, and answers through H5GetResultCallBack.
     */
    @JavascriptInterface
    public void h5GetDataFromNative(final String method, final String successCallbackId, final String errorCallbackId) {
        if (TextUtils.isEmpty(method)) {
            return;
        }
        Logc.log(logTag, method + successCallbackId);
        if (activity != null) {
            activity.runOnUiThread(() -> requestDataFromNative(method, successCallbackId, errorCallbackId));
        }
    }

    void requestDataFromNative(final String method, final String successCallbackId, final String errorCallbackId) {
        if (h5BridgeInterface != null) {
            h5BridgeInterface.h5GetDataFromNative(0, method, new H5GetResultCallBack(this, successCallbackId, errorCallbackId));
        }
    }

    /**
     * The callback id only decides whether to answer: an empty id gets no reply, and otherwise the
     * fixed string 2.0.0 goes to webInterface.sendAPPJSBridegeVersion as an event, without the id.
     */
    @JavascriptInterface
    public void getAPPJSBridgeVersion(final String callbackId) {
        if (TextUtils.isEmpty(callbackId)) {
            return;
        }
        dispatchEventPayload("sendAPPJSBridegeVersion", "2.0.0");
    }

    @JavascriptInterface
    public void getAPPLanguage() {
        if (activity != null) {
            // Reads the configuration's primary locale. Example: English in the United States
            // gives en-US, and a locale with no country gives en- with a trailing dash.
            Locale locale = activity.getResources().getConfiguration().locale;
            String language = locale.getLanguage(); //语言
            String country = locale.getCountry();   //地区
            dispatchEventPayload("sendAPPLanguage", language + "-" + country);
        }
    }

    /**
     * Of the eight page arguments, only text, yes, no, delegate and type reach the host;
     * otherTitlesStr, tag and extra are accepted but not used.
     */
    @JavascriptInterface
    public void showToast(final String text, final String yes, final String no, final String delegate, final String type, final String otherTitlesStr,
                          final String tag, final String extra) {
        if (activity != null) {
            activity.runOnUiThread(() -> showToastInternal(text, yes, no, delegate, type));
        }
    }

    void showToastInternal(final String text, final String yes, final String no, final String delegate, final String type) {
        // Empty text or a missing host ends the request; no callback id exists, so the page hears
        // nothing either way.
        if (TextUtils.isEmpty(text) || h5BridgeInterface == null) {
            return;
        }
        h5BridgeInterface.showToast(text, yes, no, delegate, type, new ShowToastUiCallBack(this));
    }

    /**
     * Posts hideToastNative to the UI thread; no reply is sent.
     */
    @JavascriptInterface
    public void hideToast() {
        if (activity != null) {
            activity.runOnUiThread(() -> hideToastNative());
        }
    }

    void hideToastNative() {
        if (h5BridgeInterface != null) {
            h5BridgeInterface.hideToast();
        }
    }

    /**
     * The host gets title, message, yes, no, delegate, type, cancelButtonTitle and the callback
     * id, while otherButtonTitles and tag go unused. The result comes back as
     * webInterface.showAlertViewResponse through AlertViewUiCallBack.
     */
    @JavascriptInterface
    public void showAlertView(final String title, final String message, final String yes, final String no, final String delegate, final String type, final String cancelButtonTitle,
                              final String otherButtonTitles, final String callbackId, final String tag) {
        if (activity != null) {
            activity.runOnUiThread(() -> showAlertViewInternal(title, message, yes, no, delegate, type, cancelButtonTitle, callbackId));
        }
    }

    void showAlertViewInternal(final String title, final String message, final String yes, final String no, final String delegate, final String type,
                               final String cancelButtonTitle, final String callBackId) {
        if (h5BridgeInterface != null) {
            h5BridgeInterface.showAlertView(title, message, yes, no, delegate, type, cancelButtonTitle, new AlertViewUiCallBack(this, callBackId));
        }
    }

    /* ================================================================================================= */
    /* ============================================= 联网相关方法 ============================================== */
    /* ================================================================================================= */

    public void sendNetworkStatusChange() {
        // Replies under onNetworkStatusChangeResponse to the ids stored by onNetworkStatusChange.
        String statusJson = buildNetworkStatusJson();
        if (!TextUtils.isEmpty(statusJson)) {
            dispatchCallback("onNetworkStatusChangeResponse", statusJson, networkSuccessCallbackId);
        } else {
            dispatchCallback("onNetworkStatusChangeResponse", null, networkErrorCallbackId);
        }
    }

    /**
     * Builds the status on the calling thread, then replies under getNetworkTypeResponse;
     * dispatchCallback posts the script to the UI thread.
     */
    @JavascriptInterface
    public void getNetworkType(final String successCallbackId, final String errorCallbackId) {
        String statusJson = buildNetworkStatusJson();
        if (!TextUtils.isEmpty(statusJson)) {
            dispatchCallback("getNetworkTypeResponse", statusJson, successCallbackId);
        } else {
            dispatchCallback("getNetworkTypeResponse", null, errorCallbackId);
        }
    }

    /**
     * Wraps the fields under a data key. A net type containing WIFI gives
     * {"data":{"isConnected":"1","networkType":"wifi"}}, any other non-empty type gives
     * networkType mobile, and an empty or null type gives {"data":{"isConnected":"0"}};
     * isConnected is the string "1" or "0", not a number.
     */
    public String buildNetworkStatusJson() {
        JSONObject json = new JSONObject();
        JSONObject data = new JSONObject();
        String netType = SystemInfoUtils.getNetType(activity);
        try {
            if (!TextUtils.isEmpty(netType)) {
                json.put("isConnected", "1");
                // The match is a case-sensitive substring test, so wifi written in lower case
                // counts as mobile.
                if (netType.contains("WIFI")) {
                    json.put("networkType", "wifi");
                } else {
                    json.put("networkType", "mobile");
                }
            } else {
                json.put("isConnected", "0");
            }
            data.put("data", json);
        } catch (JSONException e) {
            Logc.e(logTag, e.toString());
        }
        // Returns the outer object even after a JSONException, so the result is never empty and is
        // at least {}.
        return data.toString();
    }


    /* ================================================================================================= */
    /* ============================================= 蓝牙相关方法 ============================================== */
    /* ================================================================================================= */

    @JavascriptInterface
    public void getBLERealTimeData(final String successCallbackId, final String errorCallbackId) {
        // Logs before the null check, so a request is logged even when no Bluetooth interface is
        // set.
        Logc.e(logTag + "getBLERealTimeData", "test");
        // Without a Bluetooth interface the request ends with no reply to either id.
        if (bleDataInterface == null) {
            return;
        }
        // Both outcomes use the method name getBLERealTimeDataResponse; only the callback id tells
        // the page which one it got.
        bleDataInterface.getBLERealTimeData(new IH5BleCallBack() {
            @Override
            public void onSucess(String result) {
                Logc.e(logTag + "getBLERealTimeData", result);
                dispatchCallback("getBLERealTimeDataResponse", result, successCallbackId);
            }

            @Override
            public void onFailed(String failRes) {
                Logc.e(logTag + "getBLERealTimeData", failRes);
                dispatchCallback("getBLERealTimeDataResponse", failRes, errorCallbackId);
            }
        });
    }

    /**
     * History bytes are first uploaded to the server, and only the upload result reaches the page,
     * not the bytes; progress steps go to the third id.
     */
    @JavascriptInterface
    public void getBLEHistoryData(final String successCallbackId, final String errorCallbackId, final String progressCallbackId) {
        if (bleDataInterface == null) {
            return;
        }
        bleDataInterface.getBLEHistoryData(new IH5BleHistroyCallBack() {
            @Override
            public void onSucess(byte[] result) {
                // Non-null bytes start the upload, and its success reports null to the success id
                // and clears stored history; null bytes report success at once with a null
                // payload.
                if (result != null) {
                    uploadBleHistoryData(result, successCallbackId, errorCallbackId);
                } else {
                    dispatchCallback("getBLEHistoryDataResponse", null, successCallbackId);
                }
            }

            @Override
            public void onFailed(String erroJson) {
                // An empty error string sends nothing; otherwise it is wrapped, so timeout becomes
                // {"error":"timeout"}.
                if (!TextUtils.isEmpty(erroJson)) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("error", erroJson);
                    } catch (JSONException e) {
                        Logc.e(logTag, e.toString());
                    }
                    dispatchCallback("getBLEHistoryDataResponse", json.toString(), errorCallbackId);
                }
            }

            @Override
            public void onProgess(int progess) {
                // Limits progress to non-negative multiples of 10: 0, 30 and 100 are sent, for
                // example as {"progress":30}, while 35 and -10 are dropped.
                if (progess < 0 || progess % 10 != 0) {
                    return;
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("progress", progess);
                } catch (JSONException e) {
                    Logc.e(logTag, e.toString());
                }
                dispatchCallback("getBLEHistoryDataResponse", json.toString(), progressCallbackId);
            }
        });
    }


    /**
     * Same pattern as the real-time request, with getBLETimeDataResponse for both outcomes.
     */
    @JavascriptInterface
    public void getBLETimeData(final String successCallbackId, final String errorCallbackId) {
        if (bleDataInterface == null) {
            return;
        }
        bleDataInterface.getBLETimeData(new IH5BleCallBack() {
            @Override
            public void onSucess(String result) {
                dispatchCallback("getBLETimeDataResponse", result, successCallbackId);
            }

            @Override
            public void onFailed(String failRes) {
                dispatchCallback("getBLETimeDataResponse", failRes, errorCallbackId);
            }
        });
    }

    /**
     * No value comes from the page; only the two ids are used, and results return under
     * setBLETimeDataResponse.
     */
    @JavascriptInterface
    public void setBLETimeData(final String successCallbackId, final String errorCallbackId) {
        if (bleDataInterface == null) {
            return;
        }
        bleDataInterface.setBLETimeData(new IH5BleCallBack() {
            @Override
            public void onSucess(String result) {
                dispatchCallback("setBLETimeDataResponse", result, successCallbackId);
            }

            @Override
            public void onFailed(String failRes) {
                dispatchCallback("setBLETimeDataResponse", failRes, errorCallbackId);
            }
        });
    }

    /**
     * Registers a listener with RxManage under the key ble_available. Each event sends
     * String.valueOf(result) to both ids under the same method name, and parm is not read.
     */
    @JavascriptInterface
    public void onBluetoothAdapterStateChange(final String successCallbackId, final String parm, final String errorCallbackId) {
        RxManage.getInstance().register("ble_available", new Action1<Object>() {
            @Override
            public void call(final Object result) {
                dispatchCallback("onBluetoothAdapterStateChangeResponse", String.valueOf(result), successCallbackId);
                dispatchCallback("onBluetoothAdapterStateChangeResponse", String.valueOf(result), errorCallbackId);
            }
        });
    }

    /**
     * Removes the listener by the same ble_available key that onBluetoothAdapterStateChange
     * registers.
     */
    public void unregisterBleAvailableListener() {
        RxManage.getInstance().unregister("ble_available");
    }

    @JavascriptInterface
    public void getBluetoothAdapterState(final String successCallbackId, final String parm, final String errorCallbackId) {
        if (activity == null) {
            return;
        }
        // "1" when BleUtil reports Bluetooth enabled, otherwise "0"; the same value goes to both
        // ids, so a call to the error id here does not signal a failure.
        String result = "0";
        if (BleUtil.isBleEnable(activity)) {
            result = "1";
        }
        dispatchCallback("getBluetoothAdapterStateResponse", result, successCallbackId);
        dispatchCallback("getBluetoothAdapterStateResponse", result, errorCallbackId);
    }

    /* ================================================================================================= */
    /* =============================================== 其他方法 ============================================== */
    /* ================================================================================================= */

    @JavascriptInterface
    public void getDeviceInfo(final String successCallbackId, final String errorCallbackId) {
        // Requires setDeviceBean first, since the request uses the stored device id. Inside call,
        // the parameter deviceBean hides the field; in onError the name refers to the field again.
        H5ApiClient.getInstance().getDeviceInfo(deviceBean.getDeviceId()).subscribe(new Action1<DeviceBean>() {
            @Override
            public void call(DeviceBean deviceBean) {
                onSuccess(deviceBean);
            }

            public void onSuccess(DeviceBean data) {
                // A null reply sends a fixed message to the error id; non-null data is
                // Gson-encoded for the success id.
                if (data != null) {
                    String datas = GsonUtil.getInstance().toJson(data);
                    dispatchCallback("getDeviceInfoResponse", datas, successCallbackId);
                } else {
                    dispatchCallback("getDeviceInfoResponse", "no device info message", errorCallbackId);
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                onError(throwable);
            }

            public void onError(Throwable e) {
                Logc.e("h5 from http get message", e.getMessage());
                // On any failure, the locally stored DeviceBean is Gson-encoded and sent to the
                // success id, so the page still gets device info, though not fresh from the
                // server.
                String datas = GsonUtil.getInstance().toJson(deviceBean);
                dispatchCallback("getDeviceInfoResponse", datas, successCallbackId);
            }
        });
    }

    @JavascriptInterface
    public void getDeviceMcuUpgrade(final String successCallbackId, final String errorCallbackId) {
    }


    /* ================================================================================================= */
    /* =========================================== 界面交互相关方法 ========================================== */
    /* ================================================================================================= */

    @JavascriptInterface
    public void showShareActionSheet(final String title, final String sub_title, final boolean showFavorto, final String extra,
                                     final String favortoSuccessCallbackId, final String favortoErrorCallbackId, final String favortoCancelCallbackId) {
        // Only title, sub_title, showFavorto and extra reach the host; the three favorite callback
        // ids are accepted, but nothing is sent to them.
        if (activity != null) {
            activity.runOnUiThread(() -> showShareActionSheetNative(title, sub_title, showFavorto, extra));
        }
    }

    private void showShareActionSheetNative(final String title, final String sub_title, final boolean showFavorto, final String extra) {
        if (h5BridgeInterface != null) {
            h5BridgeInterface.showShareActionSheet(title, sub_title, showFavorto, extra, new ShareSheetUiCallBack(this));
        }
    }

    /**
     * items pass through as the page sent them; callbackId, cancelTitle and destructiveButtonTitle
     * are not forwarded.
     */
    @JavascriptInterface
    public void showActionSheet(final String title, final String sub_title, final String items, final String callbackId, final String cancelTitle, final String destructiveButtonTitle) {
        if (activity != null) {
            activity.runOnUiThread(() -> showActionSheetNative(title, sub_title, items));
        }
    }

    void showActionSheetNative(final String title, final String sub_title, final String items) {
        if (h5BridgeInterface != null) {
            h5BridgeInterface.showActionSheet(title, sub_title, items, new ActionSheetUiCallBack(this));
        }
    }

    /**
     * Only status and normalImgUrl reach the host; pressedImgUrl, callbackId and pointing are
     * dropped.
     */
    @JavascriptInterface
    public void setNavigationBarButton(final String status, final String normalImgUrl, final String pressedImgUrl, final String callbackId,
                                       final String pointing) {
        if (activity != null) {
            activity.runOnUiThread(() -> setNavigationBarButtonNative(status, normalImgUrl));
        }
    }

    void setNavigationBarButtonNative(final String status, final String normalImgUrl) {
        if (h5BridgeInterface != null) {
            h5BridgeInterface.setNavigationBarButton(status, normalImgUrl, new NavButtonUiCallBack(this));
        }
    }

    /**
     * backgroundColor, backGroundImage, titleColor and title are forwarded; leftBarButtonItems,
     * rightBarButtonItems and imgUrl are not.
     */
    @JavascriptInterface
    public void setNavigationBarTitle(final String backgroundColor, final String backGroundImage, final String titleColor, final String title,
                                      final String leftBarButtonItems, final String rightBarButtonItems, final String imgUrl) {
        if (activity != null) {
            activity.runOnUiThread(() -> setNavigationBarTitleNative(backgroundColor, backGroundImage, titleColor, title));
        }
    }

    private void setNavigationBarTitleNative(final String backgroundColor, final String backGroundImage, final String titleColor, final String title) {
        if (h5BridgeInterface != null) {
            h5BridgeInterface.setNavigationBarTitle(backgroundColor, backGroundImage, titleColor, title, new NavTitleUiCallBack(this));
        }
    }

    /**
     * Only items are forwarded; backgroundColor and callbackId are not passed to the host.
     */
    @JavascriptInterface
    public void setNavigationBarLeftBarButtonItems(final String items, final String backgroundColor, final String callbackId) {
        if (activity != null) {
            activity.runOnUiThread(() -> setNavigationBarLeftItemsNative(items));
        }
    }

    void setNavigationBarLeftItemsNative(final String items) {
        if (h5BridgeInterface != null) {
            h5BridgeInterface.setNavigationBarLeftBarButtonItems(items, new LeftItemsUiCallBack(this));
        }
    }

    /**
     * Only items are forwarded, as on the left side; backgroundColor and callbackId are not passed
     * to the host.
     */
    @JavascriptInterface
    public void setNavigationBarRightBarButtonItems(final String items, final String backgroundColor, final String callbackId) {
        if (activity != null) {
            activity.runOnUiThread(() -> setNavigationBarRightItemsNative(items));
        }
    }

    void setNavigationBarRightItemsNative(final String items) {
        if (h5BridgeInterface != null) {
            h5BridgeInterface.setNavigationBarRightBarButtonItems(items, new RightItemsUiCallBack(this));
        }
    }

    /**
     * title and callbackId go to the host, which receives the page's callback id directly; imgUrl,
     * titleColor and backgroudColor are not forwarded.
     */
    @JavascriptInterface
    public void setNavigationBarMenuItem(final String title, final String callbackId, final String imgUrl, final String titleColor, final String backgroudColor) {
        if (activity != null) {
            activity.runOnUiThread(() -> setNavigationBarMenuItemNative(title, callbackId));
        }
    }

    void setNavigationBarMenuItemNative(final String title, final String callbackId) {
        if (h5BridgeInterface != null) {
            h5BridgeInterface.setNavigationBarMenuItem(title, callbackId, new MenuItemUiCallBack(this));
        }
    }


    /* ================================================================================================= */
    /* ============================================== 内部方法 ============================================== */
    /* ================================================================================================= */


    /**
     * 蓝牙历史数据上报给服务器
     */
    public void uploadBleHistoryData(byte[] data, final String successCallbackId, final String errorCallbackId) {
        // Example: with an HTTP version of v1, the path is /v1/device/data/upload. deviceBean must
        // be set, because its id names the device.
        String url = "/" + AppDelegate.getHttpVersion() + "/device/data/upload";
        String deviceId = deviceBean.getDeviceId();
        Api.getInstance().uploadDeviceFiles(url, deviceId, data).subscribe(new Action1<ApiResult<String>>() {
            @Override
            public void call(ApiResult<String> stringApiResult) {
                onSuccess(stringApiResult);
            }

            public void onSuccess(ApiResult<String> result) {
                Logc.log(logTag, "upload success");
                // The success reply has a null payload, so the page sees 'null' under
                // getBLEHistoryDataResponse.
                dispatchCallback("getBLEHistoryDataResponse", null, successCallbackId);
                // History is cleared only after the server accepts the upload, so a failed upload
                // leaves it in place on the Bluetooth side.
                if (bleDataInterface != null) {
                    bleDataInterface.clearBleHistroyDate();
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                onError(throwable);
            }

            public void onError(Throwable e) {
                Logc.e(logTag, "upload failed");
                // Only ApiException failures reply. The code and message are joined with no
                // separator, so code 500 with message fail gives {"error":"500fail"}.
                if (e instanceof ApiException) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("error", ((ApiException) e).getCode() + e.getMessage());
                    } catch (JSONException e1) {
                        Logc.e(logTag, e1.toString());
                    }
                    dispatchCallback("getBLEHistoryDataResponse", json.toString(), errorCallbackId);
                }
            }
        });
    }


}
