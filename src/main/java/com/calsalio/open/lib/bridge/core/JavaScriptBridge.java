/*
 * Two-way bridge between page script and the native host. Methods annotated with
 * JavascriptInterface are called from the page; each moves its work onto the activity's UI thread
 * and hands it to the IAppJavaScriptsInterface, or sends an HTTP request through ProxyHttpApi.
 * Results return by loading javascript:webInterface.<name>('<data>') or
 * webInterface.<name>('<data>','<callbackId>') into the WebView, so the page must define a
 * webInterface object with those functions. Callback ids from the page come back unchanged so the
 * page can match each answer to its request.
 */
package com.calsalio.open.lib.bridge.core;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.calsalio.basic.data.http.retrofit2.exception.ApiException;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.h5.sdk.callback.IAppJavaScriptsInterface;
import com.calsalio.h5.sdk.callback.IH5CallBack;
import com.calsalio.h5.sdk.callback.IMethodCallBack;
import com.calsalio.log.Logc;
import com.calsalio.open.lib.api.HetApiTask;
import com.calsalio.open.lib.net.proxy.ProxyHttpApi;
import com.tencent.smtt.sdk.WebView;

public class JavaScriptBridge {
    private final String tag = JavaScriptBridge.class.getSimpleName();
    /**
     * Function names on webInterface that answer send requests; the callback id tells the page
     * which request is being answered.
     */
    static final String SUCCESS = "success";
    static final String ERROR = "error";

    private IAppJavaScriptsInterface jsInterface;
    private Activity activity;
    private WebView webView;


    /**
     * Target passed with h5SendDataToNative; it starts at 10000 and is overwritten on the UI
     * thread just before each send.
     */
    private int nativeTarget = 10000;//向哪一个界面调用

    public JavaScriptBridge(IAppJavaScriptsInterface appJavaScriptsInterface,
                            Activity activity, WebView webView) {
        jsInterface = appJavaScriptsInterface;
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * h5 调用http代理
     *
     * @param url              请求地址
     * @param params           请求参数
     * @param type             请求类型
     * @param sucessCallbackId
     * @param errorCallbackId
     * @param needSign         是否签名
     */
    @JavascriptInterface
    public void relProxyHttp(String url, String params, String type,
                             String sucessCallbackId, String errorCallbackId, String needSign) {
        // needSign is passed through as a string. HetApiTask logging is on while the request is
        // built and subscribed, and is switched off as soon as subscribe returns.
        Logc.log("AppJavaScriptsBridge", "relProxyHttp.url:" + url + " data" + params + " type:" + type
                + " sucessCallbackId:" + sucessCallbackId + " errorCallbackId:" + errorCallbackId + " needSign" + needSign);
        HetApiTask.getInstance().enableLogs();
        ProxyHttpApi.getInstance().relProxyRequest(url, params, type, needSign)
                .subscribe(result -> notifyRelSuccess(sucessCallbackId, result), error -> notifyRelError(errorCallbackId, error));
        HetApiTask.getInstance().disableLogs();
    }

    /**
     * The whole ApiResult is serialised with Gson and delivered to
     * webInterface.httpResponseSuccess together with the success callback id.
     */
    private void notifyRelSuccess(String sucessCallbackId, ApiResult result) {
        String res = GsonUtil.getInstance().toJson(result);
        dispatchCall("httpResponseSuccess", res, sucessCallbackId);
    }

    void notifyRelError(String errorCallbackId, Throwable t) {
        // Only an ApiException reaches the page, serialised and passed to httpResponseError; any
        // other Throwable produces no JS call, so the page's error callback does not run.
        if (t instanceof ApiException) {
            ApiException results = (ApiException) t;
            String res = GsonUtil.getInstance().toJson(results);
            Logc.e("h5 from http get message", t.getMessage());
            dispatchCall("httpResponseError", res, errorCallbackId);
        }
    }

    /**
     * h5 调用http代理
     *
     * @param url              请求地址
     * @param params           请求参数
     * @param type             请求类型
     * @param sucessCallbackId
     * @param errorCallbackId
     */
    @JavascriptInterface
    public void absProxyHttp(String url, String params, String type, String sucessCallbackId, String errorCallbackId) {
        // Same flow as relProxyHttp, but it goes through absProxyRequest, takes no signing flag
        // and logs with Logc.record.
        Logc.record("AppJavaScriptsBridge", "absProxyHttp.url:" + url + " data" + params + " type:" + type
                + " sucessCallbackId:" + sucessCallbackId + " errorCallbackId:" + errorCallbackId);
        HetApiTask.getInstance().enableLogs();
        ProxyHttpApi.getInstance().absProxyRequest(url, params, type)
                .subscribe(result -> notifyAbsSuccess(sucessCallbackId, result), error -> notifyAbsError(errorCallbackId, error));
        HetApiTask.getInstance().disableLogs();
    }


    void notifyAbsSuccess(String sucessCallbackId, ApiResult result) {
        String res = GsonUtil.getInstance().toJson(result);
        dispatchCall("httpResponseSuccess", res, sucessCallbackId);
    }

    /**
     * As in notifyRelError, a failure that is not an ApiException produces no callback.
     */
    void notifyAbsError(String errorCallbackId, Throwable t) {
        if (t instanceof ApiException) {
            ApiException results = (ApiException) t;
            String res = GsonUtil.getInstance().toJson(results);
            Logc.e("h5 from http get message", t.getMessage());
            dispatchCall("httpResponseError", res, errorCallbackId);
        }
    }

    /**
     * 设置title 路由给app
     *
     * @param title
     */
    @JavascriptInterface
    public void setTitle(String title) {
        // Calls from the page do not arrive on the UI thread, so the title change is posted to the
        // activity; with no activity the call is dropped.
        if (activity != null) {
            activity.runOnUiThread(() -> applyTitle(title));
        }
    }


    final void applyTitle(String title) {
        // Null titles are ignored here; WebViewManager.setTitle also rejects empty ones before
        // they reach this point.
        if (null != title && null != jsInterface) {
            jsInterface.setTitle(title);
        }
    }

    /**
     * 页面加载失败
     *
     * @param errorCode
     * @param errorDes
     */
    @JavascriptInterface
    public void onLoadH5Failed(int errorCode, String errorDes) {
        if (activity != null) {
            activity.runOnUiThread(() -> applyLoadFailed(errorCode, errorDes));
        }
    }


    void applyLoadFailed(int errorCode, String errorDes) {
        if (null != jsInterface) {
            jsInterface.onLoadH5Failed(errorCode, errorDes);
        }
    }

    /**
     * 提示
     *
     * @param content
     */
    @JavascriptInterface
    public void tips(final String content) {
        if (activity != null) {
            activity.runOnUiThread(() -> applyTips(content));
        }
    }

    final void applyTips(String content) {
        // Null content is ignored. Besides page calls, dispatchEvent and dispatchCall use tips to
        // report an empty method name.
        if (content != null && null != jsInterface) {
            jsInterface.tips(content);
        }
    }

    /**
     * 发送ready事件, 并通知webview已创建
     *
     * @param data
     */
    @JavascriptInterface
    public void config(final String data) {
        // The ready event carries the mode JSON read from jsInterface on the calling thread; only
        // the onWebViewCreate notification is posted to the UI thread.
        notifyReady(jsInterface.getModeJson());
        if (activity != null) {
            activity.runOnUiThread(() -> notifyWebViewCreated());
        }

    }

    final void notifyWebViewCreated() {
        jsInterface.onWebViewCreate();
    }

    /**
     * js 向native 发送数据
     */
    @JavascriptInterface
    public void send(final String data, final String sucessCallbackId, final String errorCallBAckId) {
        if (activity != null) {
            activity.runOnUiThread(() -> forwardSend(data, sucessCallbackId,
                    errorCallBAckId));
        }
    }

    final void forwardSend(final String data, final String sucessCallbackId, final String errorCallBAckId) {
        // The id picks the reply: onSucess with id 0 answers webInterface.success with the success
        // id, and any other id answers webInterface.error with the error id. A String
        // controlResult is sent as the payload, otherwise the id as text; for example onSucess(3,
        // null) loads webInterface.error('3','<errorId>').
        jsInterface.send(data, new IMethodCallBack() {
            @Override
            public void onSucess(int id, Object controlResult) {
                if (id == 0) {//成功
                    if (controlResult != null && controlResult instanceof String) {
                        String ControlModeRepaintBean = (String) controlResult;
                        dispatchCall(SUCCESS, ControlModeRepaintBean, sucessCallbackId);
                    } else {
                        dispatchCall(SUCCESS, String.valueOf(id), sucessCallbackId);
                    }
                } else {
                    if (controlResult != null && controlResult instanceof String) {
                        String ControlModeRepaintBean = (String) controlResult;
                        dispatchCall(ERROR, ControlModeRepaintBean, errorCallBAckId);
                    } else {
                        dispatchCall(ERROR, String.valueOf(id), errorCallBAckId);
                    }
                }
            }

            @Override
            public void onFailed(int id, Object controlResult) {
                if (controlResult != null && controlResult instanceof String) {
                    String controlModeRepaintBean = (String) controlResult;
                    dispatchCall(ERROR, controlModeRepaintBean, errorCallBAckId);
                } else {
                    dispatchCall(ERROR, String.valueOf(id), errorCallBAckId);
                }
            }
        });
    }


    /**
     * Event names called on webInterface; their spellings must match the functions the page
     * defines.
     */
    private final static String READY_EVENT = "ready";
    private final static String REPAINT_EVENT = "repaint";
    private final static String RUN_DATA_UPDATE = "updataRunData";
    private final static String OFF_ON_STATE_UPDATE = "updataOnOffState";
    private final static String CONTROL_DATA_UPDATE = "updataControlData";
    private final static String CONFIG_DATA_UPDATE = "updataConfigData";
    private final static String ERROR_DATA_UPDATE = "updataErrorData";
    private static final String NATIVE_RESPONSE = "nativeResponse";

    /**
     * invoke events
     *
     * @param methodName
     * @param json
     */
    public void invokeMethod(String methodName, String json) {
        // methodName is used directly as the webInterface function name, with json as its single
        // argument.
        dispatchEvent(methodName, json);
    }

    public void notifyReady(String data) {
        dispatchEvent(READY_EVENT, data);
    }

    public void notifyRepaint(String data) {
        dispatchEvent(REPAINT_EVENT, data);
    }

    public void notifyRunDataUpdate(String data) {
        dispatchEvent(RUN_DATA_UPDATE, data);
    }

    public void notifyControlDataUpdate(String data) {
        dispatchEvent(CONTROL_DATA_UPDATE, data);
    }

    public void notifyErrorDataUpdate(String data) {
        dispatchEvent(ERROR_DATA_UPDATE, data);
    }

    public void notifyConfigDataUpdate(String data) {
        dispatchEvent(CONFIG_DATA_UPDATE, data);
    }

    public void notifyOnOffStateUpdate(String data) {
        dispatchEvent(OFF_ON_STATE_UPDATE, data);
    }

    private void dispatchEvent(String methodName, String json) {
        // An empty name shows a tip through jsInterface instead of calling the page.
        if (TextUtils.isEmpty(methodName)) {
            tips("methodName is null");
        } else {
            if (activity != null) {
                activity.runOnUiThread(() -> callJsFunction(methodName, json));
            }
        }


    }

    /**
     * 转义js单引号字符串中的特殊字符
     */
    private static String escapeJs(String value) {
        // Prepares a value for a single-quoted JS literal. Backslashes are doubled first so the
        // backslashes added for quotes and line breaks are not doubled again; for example it's
        // becomes it\'s. A null value stays null, and string concatenation then writes the text
        // null inside the quotes.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    final void callJsFunction(String methodName, String json) {
        if (webView != null) {
            // The JSON is embedded as a quoted string, so the page receives text and must parse it
            // itself.
            webView.loadUrl("javascript:webInterface." + methodName
                    + "('" + escapeJs(json) + "')");
        }
    }

    final void dispatchCall(String methodName, String data, String callbackId) {
        if (TextUtils.isEmpty(methodName)) {
            tips("methodName is null");
        } else {
            if (activity != null) {
                activity.runOnUiThread(() -> callJsFunctionWithArgs(methodName, data, callbackId));
            }
        }
    }

    final void callJsFunctionWithArgs(String methodName, String json, String callbackId) {
        if (webView != null) {
            // Same as callJsFunction with the callback id as a second quoted argument, for example
            // success('{}','cb1').
            webView.loadUrl("javascript:webInterface." + methodName
                    + "('" + escapeJs(json) + "'" + "," + "'" + escapeJs(callbackId) + "'" + ")");
        }
    }


    /**
     * h5 向任意native界面发送数据
     *
     * @param methodName
     * @param json
     * @param sucessCallbackId
     * @param errorCallBAckId
     */
    @JavascriptInterface
    public void h5SendDataToNative(final String methodName, final String json,
                                   final String sucessCallbackId, final String errorCallBAckId) {
        if (TextUtils.isEmpty(methodName)) {
            return;
        }

        final int target;
        // The first matching substring wins, checked in this order, so a name containing both
        // common/title and common/left maps to 10001; a name matching none maps to 10000.
        if (methodName.contains("common/title")) {
            target = 10001;
        } else if (methodName.contains("common/right")) {
            target = 10002;
        } else if (methodName.contains("common/left")) {
            target = 10003;
        } else if (methodName.contains("common/dialog")) {
            target = 10004;
        } else {
            target = 10000;
        }

        if (activity != null) {
            // nativeTarget is written inside the same UI-thread task that reads it in
            // sendDataToNative, so each send uses its own target even when several calls are
            // queued.
            activity.runOnUiThread(() -> {
                nativeTarget = target;
                sendDataToNative(methodName, json, sucessCallbackId, errorCallBAckId);
            });
        }
    }

    final void sendDataToNative(final String methodName, final String json,
                                final String sucessCallbackId, final String errorCallBAckId) {
        if (jsInterface != null) {
            // Both outcomes answer webInterface.nativeResponse and only the callback id differs,
            // so the page tells success from failure by the id.
            jsInterface.h5SendDataToNative(nativeTarget, methodName, json, new IH5CallBack() {
                @Override
                public void onSucess(String result) {
                    dispatchCall(NATIVE_RESPONSE, result, sucessCallbackId);
                }

                @Override
                public void onFailed(String errorResult) {
                    dispatchCall(NATIVE_RESPONSE, errorResult, errorCallBAckId);
                }
            });
        }
    }


    @JavascriptInterface
    public void h5GetDataFromNative(String methodName, String sucessCallbackId, String errorCallBAckId) {
        // An empty method name is ignored without any reply to the page.
        if (TextUtils.isEmpty(methodName)) {
            return;
        }

        Logc.log(tag, methodName + sucessCallbackId);

        if (activity != null) {
            activity.runOnUiThread(() -> fetchDataFromNative(methodName, sucessCallbackId, errorCallBAckId));
        }

    }

    final void fetchDataFromNative(final String methodName, final String sucessCallbackId, final String errorCallBAckId) {
        if (jsInterface != null) {
            // Reads always pass target 0, unlike h5SendDataToNative, which passes nativeTarget.
            int target = 0;
            jsInterface.h5GetDataFromNative(target, methodName, new IH5CallBack() {
                @Override
                public void onSucess(String result) {
                    dispatchCall(NATIVE_RESPONSE, result, sucessCallbackId);
                }

                @Override
                public void onFailed(String errorResult) {
                    dispatchCall(NATIVE_RESPONSE, errorResult, errorCallBAckId);
                }
            });
        }
    }


}
