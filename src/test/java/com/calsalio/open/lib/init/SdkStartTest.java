package com.calsalio.open.lib.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.calsalio.basic.Await;
import com.calsalio.basic.base.RxManage;
import com.calsalio.basic.constact.AppConstant;
import com.calsalio.basic.constact.AppGlobalHost;
import com.calsalio.basic.data.api.token.TokenManager;
import com.calsalio.basic.data.api.token.model.AuthModel;
import com.calsalio.basic.data.http.retrofit2.RetrofitManager;
import com.calsalio.basic.model.ApiResult;
import com.calsalio.bind.logic.BindManager;
import com.calsalio.open.lib.api2.SdkApi;
import com.calsalio.open.lib.auth.AuthConfig;
import com.calsalio.open.lib.auth.AuthLoginStore;
import com.calsalio.open.lib.bridge.core.BridgeRegistry;
import com.calsalio.open.lib.bridge.impl.WebViewBridge;
import com.calsalio.open.lib.model.AuthLoginModel;
import com.calsalio.open.lib.model.ConfigModel;
import com.calsalio.open.lib.net.proxy.ProxyHttpApi;
import com.calsalio.open.lib.sdk.config.EnvConfig;
import com.calsalio.sdk.demo.R;
import com.calsalio.stubs.cloud.CloudServer;
import com.calsalio.stubs.cloud.CloudState;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The SDK as the demo app starts it (AppApplication -> SdkApi.initSdk -> OpenSdkManager.init), with
 * the host setting pointed at the stand-in cloud, which knows the app's key and secret; and the
 * SdkApi life-cycle.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    private static CloudServer cloud;
    /**
     * Holds the value System.setProperty returned, that is, the property's previous value, so that
     * stopCloud can put it back.
     */
    private static String hostSetting;

    @BeforeClass
    public static void startCloud() throws IOException {
        cloud = CloudServer.start();
        hostSetting = System.setProperty(EnvConfig.HOST_SETTING, cloud.url());
    }

    @AfterClass
    public static void stopCloud() throws IOException {
        System.setProperty(EnvConfig.HOST_SETTING, hostSetting);
        cloud.shutdown();
    }

    @Test
    public void theAppStartsTheSdkOnTheCloudHost() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.sdk_app_key), AuthConfig.getInstance().getAppId());
        assertEquals(app.getString(R.string.sdk_app_key), AppConstant.APPID);
        assertEquals(cloud.url(), AppGlobalHost.getHost());
        // Startup asks the cloud for the strategy on its own; the call is recorded as
        // "/v1/app/getStrategy 0" and awaited for up to 2000.
        Await.until(2000, () -> cloud.calls.contains("/v1/app/getStrategy 0"));
        assertTrue(cloud.calls.toString(), cloud.calls.contains("/v1/app/getStrategy 0"));
        assertEquals(2, SdkApi.getInstance().getSdkState());
        assertFalse(SdkApi.getInstance().isSdkActive());
        assertEquals(app, SdkApi.getInstance().getContext());
        // The cloud learns the app's key and secret, and the stored auth is cleared before the
        // proxy request below.
        cloud.state.apps.put(app.getString(R.string.sdk_app_key), app.getString(R.string.sdk_app_secret));
        TokenManager.getInstance().clearAuth();
        List<Object> answer = new ArrayList<>();
        ProxyHttpApi.getInstance().relProxyRequest("/v1/app/getStrategy", "{\"channel\":\"c\"}", "GET", "1")
                .subscribe(answer::add, answer::add);
        Await.until(2000, () -> !answer.isEmpty());
        assertTrue(String.valueOf(answer), answer.get(0) instanceof ApiResult);
        assertTrue(BridgeRegistry.getInstance().getBridge(2132, app) instanceof WebViewBridge);
        SdkApi.getInstance().releaseSdk();
    }

    @Test
    public void choosesTheServerEnvironment() {
        // Clearing the property lets each environment code's own URL show through.
        System.clearProperty(EnvConfig.HOST_SETTING);
        OpenSdkManager sdk = OpenSdkManager.getInstance();
        // Each row holds an environment code, the expected host, and the expected bind state. Code
        // 9 yields the same host and state as code 5, and only codes 3 and 4 leave the SDK active.
        String[][] environments = {{"1", "https://open.api.sdk.example", "0"}, {"2", "https://pre.open.api.sdk.example", "1"},
                {"3", "https://203.0.113.50", "2"}, {"4", "https://dp.sdk.example", "2"}, {"5", "https://eu.open.sdk.example", "3"},
                {"9", "https://eu.open.sdk.example", "3"}};
        for (String[] env : environments) {
            sdk.setEnvironment(Integer.parseInt(env[0]));
            assertEquals(env[1], EnvConfig.baseUrl);
            assertEquals(env[1], AppGlobalHost.getHost());
            // Retrofit's base URL is the host with a trailing slash.
            assertEquals(env[1] + "/", RetrofitManager.getBuilder().build().baseUrl().toString());
            assertEquals(Integer.parseInt(env[2]), BindManager.getInstance().getState());
            assertEquals(env[0].equals("3") || env[0].equals("4"), SdkApi.getInstance().isSdkActive());
        }
        // With the property set again, it overrides environment 2's own host.
        System.setProperty(EnvConfig.HOST_SETTING, cloud.url());
        sdk.setEnvironment(2);
        assertEquals(cloud.url(), AppGlobalHost.getHost());
    }

    @Test
    public void logoutEndsTheSession() {
        CloudState.Session session = cloud.state.login(cloud.state.addUser("u@example.com", "pw", "U").account);
        AuthModel auth = new AuthModel();
        auth.setAccessToken(session.accessToken);
        TokenManager.getInstance().setAuthModel(auth);
        AuthLoginModel model = new AuthLoginModel();
        model.setAccessToken(session.accessToken);
        AuthLoginStore.getInstance().saveLoginModel(model);
        List<Object> events = new ArrayList<>();
        RxManage.getInstance().register("logout_success", events::add);
        assertTrue(SdkApi.getInstance().isSdkReady());

        SdkApi.getInstance().resetSdk();
        // The second reset must not send a second logout event, as the single event counted below
        // shows.
        SdkApi.getInstance().resetSdk();
        assertFalse(SdkApi.getInstance().isSdkReady());
        assertEquals("", AuthLoginStore.getInstance().getLoginModel().getAccessToken());
        assertEquals(1, events.size());
        // Unregistering keeps this listener from receiving events raised by later tests.
        RxManage.getInstance().unregister("logout_success");
    }

    @Test
    public void keepsTheConfigurationText() {
        ConfigModel config = new ConfigModel();
        config.setH5Config("{\"theme\":\"dark\"}");
        config.setSupportDevicePush(false);
        SdkApi.getInstance().initSdk(RuntimeEnvironment.getApplication(), "k", "s", config);
        // Right after initSdk, getSdkVersion returns the H5 config text; saveConfigurationFiles
        // then replaces that text with its argument.
        assertEquals("{\"theme\":\"dark\"}", SdkApi.getInstance().getSdkVersion());
        OpenSdkManager.getInstance().saveConfigurationFiles("v2");
        assertEquals("v2", SdkApi.getInstance().getSdkVersion());
    }
}
