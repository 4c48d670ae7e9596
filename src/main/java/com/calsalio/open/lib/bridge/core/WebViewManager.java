/*
 * Configures a WebView for an H5 page and pushes data into it. The constructor checks its three
 * arguments, then sets up the clients, JavaScript, caching and a JavaScriptBridge that the page
 * sees as bindJavaScript. After that, updateRunData, updateConfigData and updateErrorData wrap
 * their value in a DataBean, turn it into JSON and send it as the page's repaint event, while
 * setTitle and setExtensionMethods go through the same bridge.
 */
package com.calsalio.open.lib.bridge.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.calsalio.h5.sdk.bean.DataBean;
import com.calsalio.h5.sdk.biz.H5CacheManager;
import com.calsalio.h5.sdk.callback.IAppJavaScriptsInterface;
import com.calsalio.log.Logc;
import com.calsalio.open.lib.utils.PathUtils;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewManager {

    private final String tag = WebViewManager.class.getSimpleName();
    protected JavaScriptBridge jsBridge;
    private IAppJavaScriptsInterface jsInterface;
    private WebView webView;
    private Activity activity;
    private WebSettings settings;
    private Gson gson;

    public WebViewManager(Activity activity, WebView webView, IAppJavaScriptsInterface appJavaScriptsInterface) {
        // Each null argument fails at once with IllegalArgumentException, checked in the order
        // activity, web view, interface; initWebView runs only once all three are set.
        if (activity == null) {
            throw new IllegalArgumentException("activity is null...");
        }
        this.activity = activity;
        if (webView == null) {
            throw new IllegalArgumentException("webview instance is null...");
        }
        this.webView = webView;
        if(appJavaScriptsInterface == null){
            throw new IllegalArgumentException("appJavaScriptsInterface is null...");
        }
        this.jsInterface = appJavaScriptsInterface;
        initWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        settings = webView.getSettings();
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(webViewClient);

        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setSavePassword(false);
        //add javascript interface
        jsBridge = new JavaScriptBridge(jsInterface, activity, webView);
        // The page reaches the annotated methods of JavaScriptBridge through the global object
        // bindJavaScript.
        webView.addJavascriptInterface(jsBridge, "bindJavaScript");
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
        // 禁止长按事件
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                // Returning true consumes the long press, so the WebView's own long-press handling
                // does not run.
                return true;
            }
        });

        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        applyCacheSettings(settings);

    }

    private void applyCacheSettings(WebSettings settings) {
        // Cache, DOM storage, database and file access are turned on only when H5CacheManager
        // reports caching as enabled; otherwise the WebView defaults stay as they are.
        if (H5CacheManager.getInstance().isCacheEnabled()) {
            // 启用数据库
            settings.setCacheMode(-1);
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setAppCachePath(PathUtils
                    .getAppCachePath(activity));
            settings.setAppCacheEnabled(true);
            settings.setAllowFileAccess(true);
        }
    }

    /**
     * use through js
     *
     * @param json
     */
    public void setExtensionMethods(String methodName, String json) {
        // Both arguments must be non-empty; the call becomes webInterface.<methodName>('<json>')
        // on the page.
        if (TextUtils.isEmpty(methodName) || TextUtils.isEmpty(json)) {
            throw new IllegalArgumentException("args is null");
        }
        if (jsBridge != null) {
            jsBridge.invokeMethod(methodName, json);
        } else {
            throw new IllegalArgumentException("please call repaint after init webview...");
        }

    }

    /***
     * Control the title by html
     *
     * @param title
     */
    public void setTitle(String title) {
        // An empty title is rejected here, before JavaScriptBridge posts it to the UI thread.
        if (TextUtils.isEmpty(title)) {
            throw new IllegalArgumentException("title is null");
        }
        if (jsBridge != null) {
            jsBridge.setTitle(title);
        } else {
            throw new IllegalArgumentException("please call repaint after init webview...");
        }
    }


    /**
     * load url
     *
     * @param path
     */
    public synchronized void loadUrl(String path) {
        // An empty path throws; any other path is loaded as given.
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("path is null");
        }
        if (webView != null) {
            Logc.log(tag, "webview load it=" + path);
            webView.loadUrl(path);
        }
    }


    /**
     * change run data ,it will run repaint
     *
     * @param run
     */
    public synchronized <T> void updateRunData(T run) {
        // The update methods are synchronized on this manager, so concurrent updates build and
        // send their JSON one at a time.
        if (run == null) {
            throw new IllegalArgumentException("run is null");
        }
        DataBean<T> dataBean = new DataBean<>();
        dataBean.setData(run);
        dataBean.setType(1);
        dispatchData(dataBean);
    }


    /**
     * change config data ,it will run repaint
     *
     * @param config
     */
    public synchronized <T> void updateConfigData(T config) {
        if (config == null) {
            throw new IllegalArgumentException("config is null");
        }
        // No type is set here, so config data keeps DataBean's default type.
        DataBean<T> d = new DataBean<>();
        d.setData(config);
        dispatchData(d);

    }


    /**
     * change update error data ,it will run repaint
     *
     * @param error
     */
    public synchronized <T> void updateErrorData(T error) {
        if (error == null) {
            throw new IllegalArgumentException("error is null");
        }
        DataBean<T> dataBean = new DataBean<>();
        dataBean.setData(error);
        // config data has type 0 and run data 1
        dataBean.setType(2);
        dispatchData(dataBean);
    }


    private void dispatchData(DataBean bean) {
        String json;
        // A String payload is parsed as a JSON object and packed with org.json, so the page gets
        // it nested rather than as a quoted string; for example updateRunData("{\"t\":1}") sends
        // {"data":{"t":1},"type":1}. A String that is not a JSON object stays a string. Any other
        // payload is serialised by a lazily built Gson that keeps field names as declared.
        if (bean.getData() != null && (bean.getData() instanceof String)) {
            Object obj = bean.getData();
            obj = parseJsonIfString(obj);
            bean.setData(obj);
            json = buildJson(bean);
        } else {
            if (gson == null) {
                gson = new GsonBuilder()
                        .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                        .create();
            }
            json = gson.toJson(bean);
        }
        if (jsBridge != null) {
            jsBridge.notifyRepaint(json);
        } else {
            // jsBridge is created in initWebView, which the constructor always runs.
            throw new IllegalStateException("please call repaint after init webview...");
        }
    }

    private Object parseJsonIfString(Object value){
        if(value instanceof String){
            String jsonStr = (String) value;
            try {
                value = new JSONObject(jsonStr);
            } catch (JSONException e) {
                Logc.e(tag,e.toString());
            }
        }
        return value;
    }

    private String buildJson(DataBean bean) {
        String json = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("data", bean.getData());
            jsonObject.put("type", bean.getType());
            json = jsonObject.toString();
        } catch (JSONException e) {
            Logc.e(tag, e.toString());
        }
        return json;
    }

    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logc.e(tag, Integer.toString(errorCode) + failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    };

    WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public void onCloseWindow(WebView paramWebView) {
            Logc.log(tag, "webview is close");
        }

    };
}
