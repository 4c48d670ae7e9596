/*
 * Follows each platform's answer back to the share listener, with the panel as the Activity that
 * sends the share. A tap in the panel makes the recorder build a device webpage share through a
 * dispatcher bound to that panel. Each answer then arrives by the platform's own route: a
 * WXEntryActivity built from a WeChat answer intent, the panel's activity result for QQ, or
 * handleWeiboResponse for Weibo.
 */
package com.calsalio.share;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.GridView;

import com.calsalio.sdk.demo.wxapi.WXEntryActivity;
import com.calsalio.share.dialog.HetShareActivity;
import com.calsalio.share.helper.AccessTokenKeeper;
import com.calsalio.share.helper.ShareCallbackManager;
import com.calsalio.share.manager.CommonSharePlatform;
import com.calsalio.share.manager.ShareDispatcher;
import com.calsalio.share.manager.ShareManager;
import com.calsalio.share.model.CommonShareWebpage;
import com.calsalio.stubs.social.SocialApps;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each platform's answer reaches the share listener, as the app starts a share from the panel. */
@RunWith(RobolectricTestRunner.class)
public class ShareResultTest {
    private Application app;
    private ShareManager manager;
    private HetShareActivity panel;
    /** The app's listener: a tap in the panel shares the device page to the picked platform. */
    private final ShareTestSupport.Recorder listener = new ShareTestSupport.Recorder() {
        // panel is read when a tap arrives; by then setUp has built it, so the dispatcher gets the
        // live panel.
        @Override
        public void onShareClick(CommonSharePlatform platform) {
            super.onShareClick(platform);
            CommonShareWebpage page = new CommonShareWebpage(platform);
            page.setTitle("Lamp");
            page.setWebpageUrl("https://127.0.0.1/h5/lamp");
            page.setBm(Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888));
            // The page's UI listener is this recorder, so the answer reaches the same events list
            // as the click.
            page.setUiListener(this);
            manager.setShareOperate(new ShareDispatcher(panel));
            manager.shareWebpage(page);
            // Running the main looper lets work the share posted finish before the tap returns.
            ShadowLooper.idleMainLooper();
        }
    };

    @Before
    public void setUp() throws Exception {
        ShareTestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // Storage is reported mounted because the QQ share writes its thumbnail to a file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        manager = ShareTestSupport.configure(app);
        ShareCallbackManager.getInstance().addListener(listener);
        panel = Robolectric.buildActivity(HetShareActivity.class).setup().get();
    }

    private void tap(int entry) {
        GridView page = SharePanelTest.firstPage(panel);
        page.getAdapter().getView(entry, null, page).performClick();
    }

    @Test
    public void weChatAnswersReachTheListenerThroughTheEntryActivity() {
        SocialApps.install(app, SocialApps.WECHAT);
        tap(1);
        // The answer intent carries the WeChat app id and code 0; the entry Activity reports
        // success and finishes itself.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class,
                SocialApps.weChatShareAnswer(app, ShareTestSupport.WX_APP_ID, 0)).setup().get();
        assertTrue(entry.isFinishing());
        // A second answer with code -2 needs no new tap and is reported as a cancel for the same
        // platform.
        Robolectric.buildActivity(WXEntryActivity.class,
                SocialApps.weChatShareAnswer(app, ShareTestSupport.WX_APP_ID, -2)).setup();
        assertEquals("[click WeixinFriend, success WeixinFriend 分享成功, cancel WeixinFriend 分享取消]",
                listener.events.toString());
    }

    @Test
    public void qqAnswersReachTheListenerThroughOnActivityResult() {
        SocialApps.install(app, SocialApps.QQ);
        // Position 3 is the QQ friend entry; each answer below follows its own tap.
        tap(3);
        SocialApps.answerForResult(panel, Activity.RESULT_OK, new Intent());
        tap(3);
        // The error_message text is appended to the failure message as is, leading space included.
        SocialApps.answerForResult(panel, Activity.RESULT_OK, new Intent().putExtra("error_message", " busy"));
        tap(3);
        SocialApps.answerForResult(panel, Activity.RESULT_CANCELED, null);
        assertEquals("[click QQ_Friend, success QQ_Friend 分享成功, click QQ_Friend, fail QQ_Friend 分享失败 busy,"
                + " click QQ_Friend, cancel QQ_Friend 分享取消]", listener.events.toString());
    }

    @Test
    public void weiboAnswersReachTheListenerThroughThePanel() {
        SocialApps.install(app, SocialApps.WEIBO);
        // A stored, unexpired token lets the Weibo tap send at once instead of signing in first.
        AccessTokenKeeper.writeAccessToken(app, new Oauth2AccessToken("token-1", System.currentTimeMillis() + 3600000));
        tap(4);
        // The send request goes out from the application context and carries the content type and
        // the stored token.
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals("WebpageObject", request.getStringExtra("type"));
        assertEquals("token-1", request.getStringExtra("token"));
        assertTrue(manager.weiboApi.handleWeiboResponse(SocialApps.weiboShareAnswer(app, 0), panel));
        assertEquals("[click SinaWeibo, success SinaWeibo 分享成功]", listener.events.toString());
    }
}
