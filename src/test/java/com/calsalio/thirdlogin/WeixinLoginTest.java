/*
 * Runs WeChat logins end to end. DefaultLoginProvider starts the login, the test reads the
 * SendAuth request it launched, and WXEntryActivity is started with WeChat's answer built by
 * SocialApps. The answer is matched against the request's state. A good code is exchanged for a
 * token and user info, and the listener gets bind or failure events, which Recorder turns into
 * strings. WxAuthStore is read after each run to see which token was kept.
 */
package com.calsalio.thirdlogin;

import android.content.Intent;

import com.calsalio.open.lib.biz.social.DefaultLoginProvider;
import com.calsalio.sdk.demo.wxapi.WXEntryActivity;
import com.calsalio.stubs.social.SocialApps;
import com.calsalio.thirdlogin.http.WxAuthStore;
import com.calsalio.thirdlogin.model.WXAuthModel;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** WeChat OAuth login through the app's WXEntryActivity, its answer rules, and the token store. */
public class WeixinLoginTest extends SocialTestBase {

    /** Starts a WeChat login as the open SDK's provider does; returns the state WeChat was sent. */
    private String startLogin(Recorder listener) {
        // With WeChat installed, login starts an activity whose extras hold the SendAuth request;
        // it is read back to get the state the answer must echo.
        new DefaultLoginProvider().createThirdLogin(activity, listener).login();
        SendAuth.Req req = new SendAuth.Req(shadowOf(activity).getNextStartedActivity().getExtras());
        assertEquals("snsapi_userinfo", req.scope);
        return req.state;
    }

    private WXEntryActivity answer(int errCode, String code, String state) {
        // SocialApps builds the intent WeChat would send back for this app id, and starting
        // WXEntryActivity with it delivers the answer.
        Intent answer = SocialApps.weChatAuthAnswer(app, wxAppId, errCode, code, state);
        return Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
    }

    @Test
    public void weChatLoginRunsFromCodeToTokenToUserInfoToThePlatform() throws Exception {
        Recorder listener = new Recorder();
        new DefaultLoginProvider().createThirdLogin(activity, listener).login();
        // Without WeChat installed, the login fails at once with code 0, before any call.
        assertEquals("[failure 0 系统检测到您未安装微信]", listener.events.toString());

        listener.events.clear();
        SocialApps.install(app, SocialApps.WECHAT);
        Map<String, Object> user = new HashMap<>();
        user.put("openid", "o-1");
        user.put("unionid", "u-1");
        user.put("nickname", "Lin");
        user.put("headimgurl", "http://127.0.0.1/lin.png");
        api.weChatUsers.put("o-1", user);
        String state = startLogin(listener);

        // A consent, errCode 0, with a code from authorize and the matching state.
        WXEntryActivity entry = answer(0, api.authorize(wxAppId, "o-1"), state);
        // The exchange and the user info run off the main thread; waitFor turns the main looper
        // until the first event arrives.
        waitFor(listener);
        // o-1 has no platform account, so after the query the listener gets bind rather than
        // login, type 1 for WeChat; the query is the only call that reached the cloud.
        assertEquals("[bind o-1 1]", listener.events.toString());
        assertEquals("Lin", listener.info.getNickname());
        assertEquals("[/sns/oauth2/access_token 0, /sns/userinfo 0]", api.calls.toString());
        assertEquals("[/v1/user/third/query 0]", cloud.calls.toString());
        // The unionid from the user info is saved together with the token.
        assertEquals("u-1", WxAuthStore.getInstance().getAuthModel().getUnionid());
        // The entry activity finishes itself once it has handed the answer on.
        assertTrue(entry.isFinishing());
        // Binding afterwards, as the app does, yields the account "1:o-1" with the WeChat avatar.
        assertEquals("1:o-1", platformSession(listener.info));
        assertEquals("http://127.0.0.1/lin.png", cloud.state.users.get("1:o-1").avatar);
    }

    @Test
    public void answersOtherThanAConsentForThisRequestEndTheLogin() throws Exception {
        SocialApps.install(app, SocialApps.WECHAT);
        Recorder listener = new Recorder();
        String state = startLogin(listener);
        // -2 and -4 each end the login with their own message and close the entry activity.
        assertTrue(answer(-2, null, state).isFinishing());
        assertTrue(answer(-4, null, state).isFinishing());
        // Any other error code gives the general failure message with the errCode appended.
        answer(-5, null, state);
        // A state that doesn't match ends the login with a failure before any code exchange.
        answer(0, api.authorize(wxAppId, "o-1"), state + "x");
        // the state was used up by the answer above: the same request can't be answered twice
        answer(0, api.authorize(wxAppId, "o-1"), state);
        assertEquals("[failure 0 登录已取消, failure 0 授权被拒绝, failure 0 登录失败 errCode = -5, failure 0 登录失败,"
                + " failure 0 登录失败]", listener.events.toString());
        // None of the five answers led to a code exchange with WeChat's API.
        assertTrue(api.calls.isEmpty());
    }

    @Test
    public void unknownCodeReportsWeChatsErrorAndKeepsTheToken() throws Exception {
        SocialApps.install(app, SocialApps.WECHAT);
        // A token saved before the login; a failed exchange must leave it in place.
        WXAuthModel kept = new WXAuthModel();
        kept.setAccess_token("t-1");
        WxAuthStore.getInstance().saveAuthModel(kept);
        Recorder listener = new Recorder();
        // An unknown code makes WeChat answer 40029, and that code reaches the listener with
        // WeChat's own message.
        answer(0, "no-such-code", startLogin(listener));
        waitFor(listener);
        assertEquals("[failure 40029 invalid code]", listener.events.toString());
        assertEquals("t-1", WxAuthStore.getInstance().getAuthModel().getAccess_token());
    }

    @Test
    public void tokenStoreKeepsTheTokenAcrossRuns() throws Exception {
        WXAuthModel token = new WXAuthModel();
        token.setAccess_token("t-1");
        WxAuthStore.getInstance().saveAuthModel(token);
        // Saving null is ignored, so t-1 stays in the store.
        WxAuthStore.getInstance().saveAuthModel(null);
        // A new store instance reads the persisted token, not the singleton's memory.
        assertEquals("t-1", new WxAuthStore().getAuthModel().getAccess_token());

        WxAuthStore.getInstance().clearAuthModel();
        // After clearing, a new store gives a model whose access token is "" rather than null.
        assertEquals("", new WxAuthStore().getAuthModel().getAccess_token());
    }
}
