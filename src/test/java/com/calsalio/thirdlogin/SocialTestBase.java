package com.calsalio.thirdlogin;

import android.app.Activity;
import android.app.Application;

import com.calsalio.basic.Await;
import com.calsalio.basic.CloudTestBase;
import com.calsalio.basic.data.api.token.model.AuthModel;
import com.calsalio.sdk.demo.R;
import com.calsalio.stubs.social.SocialApiServer;
import com.calsalio.thirdlogin.callback.ThirdLoginListener;
import com.calsalio.thirdlogin.config.ApiConstant;
import com.calsalio.thirdlogin.http.WxAuthStore;
import com.calsalio.thirdlogin.model.HetThirdLoginInfo;
import com.calsalio.thirdlogin.network.ThirdLoginApi;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in cloud and the stand-in WeChat/Weibo APIs, the hosts pointed at them; the app's keys
 * are those AppApplication configured at start (res/values/social.xml), known to the stand-ins.
 */
public abstract class SocialTestBase extends CloudTestBase {
    protected SocialApiServer api;
    protected Application app;
    protected String wxAppId;
    protected Activity activity;

    @Before
    public void startSocial() throws Exception {
        app = RuntimeEnvironment.getApplication();
        api = SocialApiServer.start();
        ApiConstant.WEIXIN_HOST = api.url();
        ApiConstant.WEIBO_HOST = api.url();
        wxAppId = app.getString(R.string.social_wechat_app_id);
        api.weChatApps.put(wxAppId, app.getString(R.string.social_wechat_app_secret));
        // the token store is kept per process; each test is a fresh install
        java.lang.reflect.Field store = WxAuthStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopSocial() throws IOException {
        api.shutdown();
    }

    /** Runs the main looper until the recorder has an event (or 10 s pass). */
    protected static void waitFor(Recorder recorder) throws InterruptedException {
        Await.until(2000, () -> !recorder.events.isEmpty());
    }

    /** Binds the login's account on the platform as the app does: the account of the session made. */
    protected String platformSession(HetThirdLoginInfo info) throws InterruptedException {
        AuthModel auth = await(ThirdLoginApi.getInstance().bindThirdLogin(ApiConstant.ThirdApiPath.BIND_PATH, info, "", activity)).getData();
        return cloud.state.sessions.get(auth.getAccessToken()).account;
    }

    /** Writes each call as "what detail". */
    public static class Recorder implements ThirdLoginListener {
        public final List<String> events = new ArrayList<>();
        public HetThirdLoginInfo info;

        @Override
        public void onLoginSuccess(HetThirdLoginInfo loginInfo) {
            info = loginInfo;
            events.add("login " + loginInfo.getOpenid() + " " + loginInfo.getType());
        }

        @Override
        public void onLoginResult(String userName, String id) {
            events.add("result " + userName + " " + id);
        }

        @Override
        public void onBindSuccess(HetThirdLoginInfo loginInfo) {
            info = loginInfo;
            events.add("bind " + loginInfo.getOpenid() + " " + loginInfo.getType());
        }

        @Override
        public void onBindResult(String userName, String id) {
            events.add("bindResult " + userName + " " + id);
        }

        @Override
        public void onFailure(int code, String msg) {
            events.add("failure " + code + " " + msg);
        }
    }
}
