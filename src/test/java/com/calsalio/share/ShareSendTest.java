/*
 * Sends each content kind through ShareManager and reads the request each platform would receive.
 * WeChat requests are rebuilt from the started intent's extras, while QQ and Weibo are read as
 * intent extras. The listener must stay empty while sending goes through, because results come
 * only from platform answers. The failure cases covered are an app not installed, a WeChat too
 * old, and a QQ webpage without a thumbnail, along with the square crop used for thumbnails.
 */
package com.calsalio.share;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;

import com.calsalio.share.manager.CommonSharePlatform;
import com.calsalio.share.manager.ShareDispatcher;
import com.calsalio.share.manager.ShareManager;
import com.calsalio.share.model.CommonShareBaseBean;
import com.calsalio.share.model.CommonShareImage;
import com.calsalio.share.model.CommonShareMusic;
import com.calsalio.share.model.CommonShareTextOnly;
import com.calsalio.share.model.CommonShareVideo;
import com.calsalio.share.model.CommonShareWebpage;
import com.calsalio.stubs.social.SocialApps;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Sharing each kind of content to WeChat, QQ and Weibo, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class ShareSendTest {
    private Application app;
    private Activity host;
    private ShareManager manager;
    private final ShareTestSupport.Recorder listener = new ShareTestSupport.Recorder();

    @Before
    public void setUp() throws Exception {
        ShareTestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        manager = ShareTestSupport.configure(app);
        // The dispatcher is bound to a plain host Activity; nothing here answers the shares.
        manager.setShareOperate(new ShareDispatcher(host));
        // Activities started while building the host are cleared, so each getNextStartedActivity
        // below returns a share request.
        shadowOf(app).clearNextStartedActivities();
        // Mounted storage lets the QQ thumbnail be written to share_local.jpg.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Fills the common fields of the given bean and returns it, so callers can set kind-specific
     * fields afterwards; every bean carries a 300x200 bitmap and the recorder as its listener.
     */
    private <T extends CommonShareBaseBean> T bean(T bean, CommonSharePlatform platform) {
        bean.setSharePlatform(platform);
        bean.setTitle("Lamp");
        bean.setDescription("Shared lamp");
        bean.setTargetUrl("https://127.0.0.1/lamp");
        bean.setBm(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
        bean.setUiListener(listener);
        return bean;
    }

    /**
     * Takes the next started intent, checks that it targets the WeChat package, and rebuilds the
     * request from its extras; if nothing was started, reading the component throws.
     */
    private SendMessageToWX.Req nextWeChatRequest() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SocialApps.WECHAT, intent.getComponent().getPackageName());
        return new SendMessageToWX.Req(intent.getExtras());
    }

    @Test
    public void sharesEachKindToEachPlatform() {
        SocialApps.install(app, SocialApps.WECHAT);
        SocialApps.install(app, SocialApps.QQ);
        SocialApps.install(app, SocialApps.WEIBO);

        CommonShareTextOnly text = bean(new CommonShareTextOnly(), CommonSharePlatform.WeixinFriend);
        text.setContent("hello");
        manager.shareText(text);
        SendMessageToWX.Req req = nextWeChatRequest();
        // WeixinFriend goes to the chat session scene; Moments below goes to the timeline.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals(WXMediaMessage.IMediaObject.TYPE_TEXT, req.message.getType());

        // a webpage handed to the all-kinds entry share() goes out as a webpage
        CommonShareWebpage page = bean(new CommonShareWebpage(), CommonSharePlatform.WeixinFriendCircle);
        page.setWebpageUrl("https://127.0.0.1/h5/lamp");
        manager.share(page);
        req = nextWeChatRequest();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("https://127.0.0.1/h5/lamp", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        // The bean's bitmap must yield thumbnail data.
        assertNotNull(req.message.thumbData);

        // share() picks the send by the bean's kind, so an image bean goes out as an image.
        manager.share(bean(new CommonShareImage(), CommonSharePlatform.WeixinFriend));
        assertEquals(WXMediaMessage.IMediaObject.TYPE_IMAGE, nextWeChatRequest().message.getType());
        CommonShareMusic music = bean(new CommonShareMusic(), CommonSharePlatform.WeixinFriend);
        music.setMusicUrl("https://127.0.0.1/song");
        manager.shareMusic(music);
        assertEquals(WXMediaMessage.IMediaObject.TYPE_MUSIC, nextWeChatRequest().message.getType());
        CommonShareVideo video = bean(new CommonShareVideo(), CommonSharePlatform.WeixinFriend);
        video.setVideoUrl("https://127.0.0.1/clip");
        manager.shareVideo(video);
        assertEquals(WXMediaMessage.IMediaObject.TYPE_VIDEO, nextWeChatRequest().message.getType());

        page = bean(new CommonShareWebpage(), CommonSharePlatform.QQ_Friend);
        page.setWebpageUrl("https://127.0.0.1/h5/lamp");
        manager.shareWebpage(page);
        // The QQ send completes only after the main looper runs, unlike the WeChat and Weibo
        // sends, which are read straight away.
        ShadowLooper.idleMainLooper();
        Intent qq = shadowOf(app).getNextStartedActivity();
        assertEquals(SocialApps.QQ, qq.getPackage());
        // The QQ intent names the friend target, the page URL and the local thumbnail file.
        assertEquals("qq", qq.getStringExtra("target"));
        assertEquals("https://127.0.0.1/h5/lamp", qq.getStringExtra("targetUrl"));
        assertTrue(qq.getStringExtra("imageLocalUrl").endsWith("/share_local.jpg"));

        manager.shareText(bean(new CommonShareTextOnly(), CommonSharePlatform.SinaWeibo));
        Intent weibo = shadowOf(app).getNextStartedActivity();
        assertEquals(SocialApps.WEIBO, weibo.getPackage());
        assertEquals("TextObject", weibo.getStringExtra("type"));
        // A Weibo text share sends the bean's description as its text.
        assertEquals("Shared lamp", weibo.getStringExtra("text"));
        manager.share(bean(new CommonShareImage(), CommonSharePlatform.SinaWeibo));
        weibo = shadowOf(app).getNextStartedActivity();
        assertEquals("ImageObject", weibo.getStringExtra("type"));
        // A Weibo image share carries the image as bytes.
        assertNotNull(weibo.getByteArrayExtra("imageData"));
        assertEquals("[]", listener.events.toString());
    }

    @Test
    public void platformsThatAreMissingReportAFailure() {
        // None of the apps is installed here.
        manager.shareWebpage(bean(new CommonShareWebpage(), CommonSharePlatform.WeixinFriend));
        manager.shareWebpage(bean(new CommonShareWebpage(), CommonSharePlatform.QQ_Zone));
        manager.shareText(bean(new CommonShareTextOnly(), CommonSharePlatform.SinaWeibo));
        // The QQ failure is reported only after the looper runs, so it comes last in the events
        // even though QQ was called second.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());
        // A WeChat that is not installed yields the not-supported text; Weibo's message is plain;
        // QQ's joins the failure text and the reason with no separator.
        assertEquals("[fail WeixinFriend " + app.getString(R.string.share_not_supported)
                + ", fail SinaWeibo Weibo is not installed"
                + ", fail QQ_Zone " + app.getString(R.string.share_result_failure) + "QQ is not installed]",
                listener.events.toString());
    }

    @Test
    public void anOlderWeChatOrAWebpageWithoutImageIsRefused() {
        // WeChat one version below the SDK's Build.SDK_INT is refused with the same not-supported
        // text as an uninstalled WeChat.
        SocialApps.install(app, SocialApps.WECHAT, Build.SDK_INT - 1);
        manager.shareWebpage(bean(new CommonShareWebpage(), CommonSharePlatform.WeixinFriend));
        assertEquals("[fail WeixinFriend " + app.getString(R.string.share_not_supported) + "]", listener.events.toString());
        SocialApps.install(app, SocialApps.QQ);
        CommonShareWebpage page = bean(new CommonShareWebpage(), CommonSharePlatform.QQ_Friend);
        // A QQ webpage with no bitmap throws IllegalArgumentException straight away.
        page.setBm(null);
        try {
            manager.shareWebpage(page);
            fail();
        } catch (IllegalArgumentException expected) {
            // QQ needs a thumbnail
        }
        // Cropping a 100x80 bitmap to 120 gives 80x80: the square side is taken from the shorter
        // edge, and the image is not scaled up to 120.
        Bitmap thumb = ShareDispatcher.cropCenter(Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888), 120);
        assertEquals("80x80", thumb.getWidth() + "x" + thumb.getHeight());
    }
}
