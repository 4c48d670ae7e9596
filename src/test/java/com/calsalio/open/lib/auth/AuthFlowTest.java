/*
 * Tests sign-in through the cloud's web page, started by AuthStarter and shown in
 * HetWebViewActivity. The WebViewClient is fed the redirect that the page would load. The listener
 * gets code 0 with the login JSON, 102 when the user cancels with Back or cancels a password
 * change, and 103 on a refusal or an invalid code. On success the token must match in
 * TokenManager, in the cloud's sessions and in AuthLoginStore. The file also tests the
 * password-change adapter's results and that the stored login model survives a new AuthLoginStore
 * instance.
 */
package com.calsalio.open.lib.auth;

import static com.calsalio.basic.ViewTrees.find;
import static com.calsalio.basic.ViewTrees.hasText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import com.calsalio.basic.Await;
import com.calsalio.basic.CloudTestBase;
import com.calsalio.basic.base.RxManage;
import com.calsalio.basic.data.api.token.TokenManager;
import com.calsalio.open.lib.auth.flow.AuthManager;
import com.calsalio.open.lib.auth.flow.AuthPlugin;
import com.calsalio.open.lib.auth.flow.AuthStarter;
import com.calsalio.open.lib.auth.flow.PasswordChangeListener;
import com.calsalio.open.lib.callback.ConnectListener;
import com.calsalio.open.lib.model.AuthLoginModel;
import com.calsalio.open.lib.ui.HetWebViewActivity;
import com.google.gson.JsonParser;
import com.tencent.smtt.sdk.WebView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;


/**
 * The login by web page (AuthStarter -> HetWebViewActivity -> the cloud's page -> redirect with a
 * code -> session), its cancel, the password-change adapter and the stored login model.
 */
public class AuthFlowTest extends CloudTestBase {

    /**
     * Each listener event is stored as "code text", so a whole sequence can be compared as one
     * string.
     */
    private final List<String> heard = new ArrayList<>();
    private final ConnectListener listener = new ConnectListener() {
        public void onConnected(int code, String value) { heard.add(code + " " + value); }
        public void onDisconnected(int code, String msg) { heard.add(code + " " + msg); }
    };
    private HetWebViewActivity page;
    private WebView webView;

    /**
     * Besides running before each test, this is called again inside a test to open a fresh page;
     * that replaces page and webView with the new activity's views.
     */
    @Before
    public void openLoginPage() {
        AuthConfig.getInstance().setAppId("app-1");
        AuthConfig.getInstance().setAppKey("secret-1");
        new AuthStarter().startWithTitle("Sign in", listener);
        // The activity is built from the intent that startWithTitle launched, so it carries the
        // listener key and the title.
        ActivityController<HetWebViewActivity> controller = Robolectric.buildActivity(HetWebViewActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        page = controller.setup().get();
        webView = find(page.getWindow().getDecorView());
    }

    @Test
    public void signsInOnTheCloudsPageAndKeepsTheSession() throws Exception {
        List<Object> events = new ArrayList<>();
        RxManage.getInstance().register("login_success", events::add);
        String url = shadowOf((android.webkit.WebView) webView.getView()).getLastLoadedUrl();
        // The first page loaded is the cloud's authorize URL, carrying the configured app id.
        assertTrue(url, url.startsWith(host + "v1/oauth2/authorize?appId=app-1&redirectUri="));
        assertTrue(hasText(page.getWindow().getDecorView(), "Sign in"));

        // submitLoginPage returns the redirect URL that the page would navigate to. Passing it to
        // onPageStarted mimics the WebView starting to load that URL.
        webView.getWebViewClient().onPageStarted(webView, submitLoginPage(url, ACCOUNT, PASSWORD), null);
        Await.until(2000, () -> !heard.isEmpty());
        assertTrue(page.isFinishing());
        assertTrue(heard.get(0), heard.get(0).startsWith("0 {"));
        // For example, with "0 {…}" substring(2) drops the "0 " and leaves the JSON, from which
        // the token is read.
        String token = JsonParser.parseString(heard.get(0).substring(2)).getAsJsonObject().get("accessToken").getAsString();
        assertEquals(token, TokenManager.getInstance().getAuthModel().getAccessToken());
        assertEquals(ACCOUNT, cloud.state.sessions.get(token).account);
        assertEquals(token, AuthLoginStore.getInstance().getLoginModel().getAccessToken());
        assertEquals(1, events.size());
        // The bus registration is removed so that it does not carry over into other tests.
        RxManage.getInstance().unregister("login_success");
    }

    @Test
    public void aRefusedOrBrokenRedirectFails() throws Exception {
        String url = shadowOf((android.webkit.WebView) webView.getView()).getLastLoadedUrl();
        webView.getWebViewClient().onPageStarted(webView, submitLoginPage(url, ACCOUNT, "wrong"), null);
        // A wrong password is reported synchronously, since no wait precedes this check.
        assertEquals("[103 account or password wrong]", heard.toString());
        assertTrue(page.isFinishing());
        openLoginPage();
        // A code the cloud never issued is reported asynchronously, so this step waits for a
        // second entry.
        webView.getWebViewClient().onPageStarted(webView, AuthStarter.baseUrl + "?code=forged", null);
        Await.until(2000, () -> heard.size() >= 2);
        assertEquals("103 code invalid", heard.get(1));
        assertTrue(!TokenManager.getInstance().isLogin());
    }

    @Test
    public void backCancelsTheLogin() {
        String id = page.getIntent().getStringExtra(AuthPlugin.listenerKey);
        // Back is sent as a key-up event; it reports 102, finishes the page and drops the listener
        // that was registered under the intent's key.
        page.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, heard.size());
        assertTrue(heard.get(0).startsWith("102 "));
        assertTrue(page.isFinishing());
        assertNull(AuthManager.getInstance(page).getListener(id));
    }

    @Test
    public void passwordChangeResultsReachTheListener() {
        PasswordChangeListener change = new PasswordChangeListener(page, listener);
        // Four calls leave three entries; login state is changed between the two cancels so that a
        // cancel is tried both logged in and logged out.
        change.onSuccess("{}");
        loggedIn();
        change.onCancel();
        TokenManager.getInstance().clearAuth();
        change.onCancel();
        change.onError(null);
        assertEquals("[0 {}, 102 修改密码返回, 103 修改密码失败]", heard.toString());
    }

    @Test
    public void theLoginModelOutlivesTheApp() {
        AuthLoginModel model = new AuthLoginModel();
        model.setAccessToken("t-1");
        AuthLoginStore.getInstance().saveLoginModel(model);
        // A new instance still reads the saved token, so the model is kept outside the singleton.
        assertEquals("t-1", new AuthLoginStore().getLoginModel().getAccessToken());
        AuthLoginStore.getInstance().clearLoginModel();
        // After clearing, the store still returns a model, whose token is an empty string, not
        // null.
        assertEquals("", new AuthLoginStore().getLoginModel().getAccessToken());
    }
}
