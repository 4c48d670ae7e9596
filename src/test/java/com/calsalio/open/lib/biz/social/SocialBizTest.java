/*
 * Tests the QQ and Weibo sign-in routes of DefaultLoginProvider. Each route launches the
 * platform's app for a result, and the test feeds that result back through onActivityResult with
 * the same request code. A third-party id already linked to an account signs in ("login"); an
 * unknown one creates a platform user ("bind"), keyed as type:id. Shares go through ShareManager:
 * a WeChat webpage share is read back from the started intent and answered through
 * WXEntryActivity. Weibo answers are answered through WBEntryActivity, and every result lands in
 * one recorder.
 */
package com.calsalio.open.lib.biz.social;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.calsalio.basic.utils.SharePreferencesUtil;
import com.calsalio.open.lib.biz.thirdshare.WBEntryActivity;
import com.calsalio.sdk.demo.R;
import com.calsalio.sdk.demo.wxapi.WXEntryActivity;
import com.calsalio.share.ShareTestSupport;
import com.calsalio.share.manager.CommonSharePlatform;
import com.calsalio.share.manager.ShareDispatcher;
import com.calsalio.share.model.CommonShareWebpage;
import com.calsalio.stubs.social.SocialApps;
import com.calsalio.thirdlogin.SocialTestBase;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The QQ and Weibo login routes of DefaultLoginProvider (the WeChat route is in
 * WeixinLoginTest), a share through ShareBuilder's ShareManager as the demo's H5 page makes it,
 * Weibo's share answer through WBEntryActivity. AppApplication ran both share set-ups at start.
 */
public class SocialBizTest extends SocialTestBase {

    private final ShareTestSupport.Recorder shareListener = new ShareTestSupport.Recorder();
    /**
     * An alias for the recorder's own event list, so that share results can be checked as one
     * string.
     */
    private final List<String> shares = shareListener.events;

    @Test
    public void qqAndWeiboRoutesSignInThroughTheirAppsAndThePlatform() throws Exception {
        DefaultLoginProvider provider = new DefaultLoginProvider();
        Recorder qq = new Recorder();
        LoginAction qqLogin = provider.createActivityLogin(activity, qq);
        qqLogin.login();
        // With no QQ app installed, login fails at once with code -1 and starts no activity.
        assertEquals("[failure -1 QQ is not installed]", qq.events.toString());

        qq.events.clear();
        SocialApps.install(app, SocialApps.QQ);
        // Links QQ id qq-1 to the existing account; the key uses the type 2 that the login event
        // reports.
        cloud.state.thirdAccounts.put("2:qq-1", ACCOUNT);
        qqLogin.login();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Tencent.ACTION_LOGIN, request.intent.getAction());
        // The request code from the started activity is passed back so the provider can route the
        // result to the pending login.
        provider.onActivityResult(request.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("openid", "qq-1").putExtra("access_token", "qq-token").putExtra("nickname", "Qin"));
        waitFor(qq);
        assertEquals("[login qq-1 2]", qq.events.toString());
        assertEquals("Qin", qq.info.getNickname());
        // The platform session belongs to the linked account, not to a new user.
        assertEquals(ACCOUNT, platformSession(qq.info));

        Recorder weibo = new Recorder();
        SocialApps.install(app, SocialApps.WEIBO);
        Map<String, Object> user = new HashMap<>();
        user.put("screen_name", "Wei");
        user.put("gender", "f");
        user.put("profile_image_url", "http://127.0.0.1/wei.png");
        // The stub Weibo API answers user lookups for wb-1 with this profile, which becomes the
        // new user's nickname.
        api.weiboUsers.put("wb-1", user);
        provider.createWeiboLogin(activity, weibo).login();
        request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(app.getString(R.string.social_weibo_app_key), request.intent.getStringExtra("appKey"));
        assertEquals(app.getString(R.string.social_weibo_redirect_url), request.intent.getStringExtra("redirectUri"));
        provider.onActivityResult(request.requestCode, Activity.RESULT_OK, new Intent()
                .putExtra("access_token", api.weiboSignIn("wb-1")).putExtra("uid", "wb-1").putExtra("expires_in", "3600"));
        waitFor(weibo);
        // No account is linked to wb-1, so the route binds and creates user "3:wb-1" named after
        // the profile's screen_name.
        assertEquals("[bind wb-1 3]", weibo.events.toString());
        assertEquals("Wei", weibo.info.getNickname());
        assertEquals("3:wb-1", platformSession(weibo.info));
        assertEquals("Wei", cloud.state.users.get("3:wb-1").userName);
        // The login type of the last sign-in is stored in shared preferences as "3".
        assertEquals("3", SharePreferencesUtil.getString(app, "loginType"));
    }

    @Test
    public void weiboTokenTheApiRefusesEndsInAFailure() throws Exception {
        SocialApps.install(app, SocialApps.WEIBO);
        Recorder weibo = new Recorder();
        DefaultLoginProvider provider = new DefaultLoginProvider();
        provider.createWeiboLogin(activity, weibo).login();
        provider.onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode, Activity.RESULT_OK, new Intent()
                .putExtra("access_token", "wb-token").putExtra("uid", "wb-1").putExtra("expires_in", "3600"));
        waitFor(weibo);
        // The stub's error code and message reach the login callback unchanged.
        assertEquals("[failure 40001 invalid access_token]", weibo.events.toString());
    }

    @Test
    public void webpageSharedAsTheH5PageDoesReportsWeChatsAnswer() {
        SocialApps.install(app, SocialApps.WECHAT);
        ShareManager manager = ShareManager.getInstance();
        manager.setShareDispatcher(new ShareDispatcher(activity));
        manager.setShareListener(shareListener);
        CommonShareWebpage page = new CommonShareWebpage(CommonSharePlatform.WeixinFriend);
        page.setUiListener(shareListener);
        page.setTitle("设备分享");
        page.setWebpageUrl("https://127.0.0.1/h5/share?code=1");
        page.setBm(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        manager.shareWebpage(page);
        // The share is posted to the main looper, so the looper is run before the WeChat request
        // is read.
        ShadowLooper.idleMainLooper();

        // The request WeChat would receive is rebuilt from the extras of the started activity.
        SendMessageToWX.Req req = new SendMessageToWX.Req(shadowOf(app).getNextStartedActivity().getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("https://127.0.0.1/h5/share?code=1", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class,
                SocialApps.weChatShareAnswer(app, wxAppId, 0)).setup().get();
        assertEquals("[success WeixinFriend 分享成功]", shares.toString());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void weiboAnswerReachesTheListenerThroughWBEntryActivity() {
        Intent answer = SocialApps.weiboShareAnswer(app, 1);
        // The answer intent must resolve through the manifest to WBEntryActivity, or Weibo could
        // not deliver it.
        assertEquals(WBEntryActivity.class.getName(),
                app.getPackageManager().resolveActivity(answer, 0).activityInfo.name);
        ShareManager manager = ShareManager.getInstance();
        manager.setShareListener(shareListener);
        // The Weibo platform target is obtained before any entry activity is built.
        manager.getPlatformTarget(CommonSharePlatform.SinaWeibo);
        WBEntryActivity entry = Robolectric.buildActivity(WBEntryActivity.class, answer).setup().get();
        Robolectric.buildActivity(WBEntryActivity.class, SocialApps.weiboShareAnswer(app, 2)).setup();
        // Answer 1 is reported as cancel and answer 2 as fail, in the order the activities ran.
        assertEquals("[cancel SinaWeibo 分享取消, fail SinaWeibo 分享失败]", shares.toString());
        assertTrue(entry.isFinishing());
    }
}
