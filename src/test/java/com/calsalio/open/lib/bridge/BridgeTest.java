/*
 * Tests the WebView bridge: a WebViewBridge registered under id 2132 is attached to a WebView and
 * a Screen. Calls the page makes on the "bindJavaScript" object are answered by Screen. Each
 * answer comes back as a "javascript:webInterface…" URL that the test reads from the shadow
 * WebView. Native pushes and proxied HTTP calls come back the same way, with string arguments
 * escaped for single-quoted JS literals. Unregistered ids fall back to one cached HtmlFiveBridge.
 */
package com.calsalio.open.lib.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.calsalio.basic.Await;
import com.calsalio.basic.CloudTestBase;
import com.calsalio.basic.data.api.token.TokenManager;
import com.calsalio.h5.sdk.callback.IAppJavaScriptsInterface;
import com.calsalio.h5.sdk.callback.IH5CallBack;
import com.calsalio.h5.sdk.callback.IMethodCallBack;
import com.calsalio.open.lib.bridge.api.AppBridge;
import com.calsalio.open.lib.bridge.core.BridgeRegistry;
import com.calsalio.open.lib.bridge.core.JavaScriptBridge;
import com.calsalio.open.lib.bridge.impl.HtmlFiveBridge;
import com.calsalio.open.lib.bridge.impl.WebViewBridge;
import com.tencent.smtt.sdk.WebView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Bridge A (WebViewManager + JavaScriptBridge, window.bindJavaScript) taken from the bridge
 * registry as OpenSdkManager.init registers it, driven as the page would call it.
 */
public class BridgeTest extends CloudTestBase {

    /**
     * Records, in order, what the bridge asked of the native screen.
     */
    private final List<String> screen = new ArrayList<>();
    private AppBridge bridge;
    private ShadowWebView web;
    private JavaScriptBridge js;

    @Before
    public void attach() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        // The class is registered under id 2132, so looking up that id yields a WebViewBridge.
        BridgeRegistry.getInstance().registerBridgeClass(WebViewBridge.class, activity.getApplicationContext(), 2132);
        // attach installs the JavaScript interface on the WebView and calls onWebViewCreate on the
        // screen, which is why "created" is recorded first.
        bridge = BridgeRegistry.getInstance().getBridge(2132, activity).attach(activity, webView, new Screen());
        web = shadowOf((android.webkit.WebView) webView.getView());
        // This is the object the page calls directly; the tests invoke it as the page's JavaScript
        // would.
        js = (JavaScriptBridge) web.getJavascriptInterface("bindJavaScript");
    }

    @Test
    public void registryGivesTheRegisteredBridgeOrAnHtmlFiveBridge() {
        assertTrue(BridgeRegistry.getInstance().getBridge(2132, null) instanceof WebViewBridge);
        AppBridge fallback = BridgeRegistry.getInstance().getBridge(77, RuntimeEnvironment.getApplication());
        assertTrue(fallback instanceof HtmlFiveBridge);
        // A second lookup of the same unknown id, even with no context, returns the same fallback
        // instance.
        assertTrue(BridgeRegistry.getInstance().getBridge(77, null) == fallback);
    }

    @Test
    public void answersThePagesCalls() {
        js.config("{}");
        // The apostrophe in the mode JSON is escaped: it's becomes it\'s, so the single-quoted JS
        // argument stays closed.
        assertEquals("javascript:webInterface.ready('{\"mode\":\"it\\'s\"}')", web.getLastLoadedUrl());
        js.send("cmd", "s1", "e1");
        // A success answer carries the success id s1, and a failure carries the error id e1 with
        // the failure code.
        assertEquals("javascript:webInterface.success('ok:cmd','s1')", web.getLastLoadedUrl());
        js.send("bad", "s1", "e1");
        assertEquals("javascript:webInterface.error('7','e1')", web.getLastLoadedUrl());
        js.h5SendDataToNative("x/common/title", "{}", "s2", "e2");
        // The path "x/common/title" reaches the screen as target 10001, which the screen echoes
        // back.
        assertEquals("javascript:webInterface.nativeResponse('10001 x/common/title','s2')", web.getLastLoadedUrl());
        js.h5GetDataFromNative("y", "s3", "e3");
        // A native failure is still sent through nativeResponse, but with the error id e3.
        assertEquals("javascript:webInterface.nativeResponse('nothing for y','e3')", web.getLastLoadedUrl());
        js.setTitle("T");
        js.tips("hello");
        js.onLoadH5Failed(404, "gone");
        assertEquals("[created, title T, tips hello, failed 404 gone]", screen.toString());
    }

    @Test
    public void pushesNativeDataToThePage() {
        bridge.updateRunData(Collections.singletonMap("a", 1));
        // Run data is sent as type 1 and error data as type 2, with the map under "data".
        assertEquals("javascript:webInterface.repaint('{\"data\":{\"a\":1},\"type\":1}')", web.getLastLoadedUrl());
        bridge.updateRunData(Collections.singletonMap("a", "x\"y"));
        // x"y becomes x\"y in JSON, and the backslash is then doubled for the JS literal, giving
        // x\\"y.
        assertEquals("javascript:webInterface.repaint('{\"data\":{\"a\":\"x\\\\\"y\"},\"type\":1}')", web.getLastLoadedUrl());
        bridge.updateErrorData(Collections.singletonMap("fault", 2));
        assertEquals("javascript:webInterface.repaint('{\"data\":{\"fault\":2},\"type\":2}')", web.getLastLoadedUrl());
        // The method name is used as the webInterface function to call, with the JSON as its
        // argument.
        bridge.setExtensionMethods("onPower", "{\"on\":true}");
        assertEquals("javascript:webInterface.onPower('{\"on\":true}')", web.getLastLoadedUrl());
    }

    @Test
    public void proxiesHttpToTheCloud() throws Exception {
        loggedIn();
        js.relProxyHttp("/v1/user/get", "{}", "GET", "s1", "e1", "1");
        // The proxied request completes asynchronously, so the test waits until the answer with
        // success id s1 is loaded.
        waitFor(() -> web.getLastLoadedUrl() != null && web.getLastLoadedUrl().endsWith("'s1')"));
        // With a session, a relative path is sent to the cloud and the user record comes back with
        // code 0.
        assertTrue(web.getLastLoadedUrl().startsWith("javascript:webInterface.httpResponseSuccess('{\"code\":0") && web.getLastLoadedUrl().contains("Ada"));
        // An absolute URL is called as given, and the cloud echoes back the parameters sent.
        js.absProxyHttp(host + "v1/app/getStrategy", "{\"channel\":\"demo\"}", "GET", "s2", "e2");
        waitFor(() -> web.getLastLoadedUrl().endsWith("'s2')"));
        assertTrue(web.getLastLoadedUrl().contains("\"channel\":\"demo\""));
        TokenManager.getInstance().clearAuth();
        js.relProxyHttp("/v1/user/get", "{}", "GET", "s3", "e3", "1");
        waitFor(() -> web.getLastLoadedUrl().endsWith("'e3')"));
        // Without a session the same request fails, and the cloud's error body goes to error id
        // e3.
        assertTrue(web.getLastLoadedUrl().startsWith("javascript:webInterface.httpResponseError('{\"code\":100010100"));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        assertTrue(Await.until(2000, done));
    }

    /** The native screen behind the page: it records what the page asked of it. */
    private class Screen implements IAppJavaScriptsInterface {
        public void setTitle(String title) { screen.add("title " + title); }
        public void onLoadH5Failed(int code, String msg) { screen.add("failed " + code + " " + msg); }
        public void tips(String content) { screen.add("tips " + content); }
        /**
         * Contains an apostrophe so that the escaping of page arguments is tested.
         */
        public String getModeJson() { return "{\"mode\":\"it's\"}"; }
        public void onWebViewCreate() { screen.add("created"); }

        public void send(String data, IMethodCallBack cb) {
            if ("cmd".equals(data)) {
                cb.onSucess(0, "ok:" + data);
            } else {
                // The failure code 7 reaches the page as its first argument, and the null message
                // is not shown in the answer.
                cb.onFailed(7, null);
            }
        }

        public void h5SendDataToNative(int target, String method, String json, IH5CallBack cb) { cb.onSucess(target + " " + method); }
        public void h5GetDataFromNative(int target, String method, IH5CallBack cb) { cb.onFailed("nothing for " + method); }
    }
}
