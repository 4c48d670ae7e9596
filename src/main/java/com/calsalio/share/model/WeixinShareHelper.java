/*
 * Builds one WXMediaMessage per kind of share, text, image, webpage, music or video, adds a scaled
 * thumbnail where a bitmap is at hand, and passes it to send, which wraps it in a
 * SendMessageToWX.Req and picks the scene from the platform. Image shares choose among three
 * sources, and the remote one loads asynchronously through ImageUtils, so its message is sent
 * later from a callback. The context is kept only for that loader.
 */
package com.calsalio.share.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.calsalio.share.callback.ImageCallback;
import com.calsalio.share.helper.ImageUtils;
import com.calsalio.share.manager.CommonSharePlatform;
import com.sina.weibo.sdk.api.BaseMediaObject;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

/**
 * Turns shares into WeChat messages and hands them to the WeChat app through the IWXAPI: friends for
 * WeixinFriend, Moments for WeixinFriendCircle. WeChat's answer comes back through the app's
 * wxapi.WXEntryActivity.
 */
public class WeixinShareHelper {
    /** Edge length in pixels of the thumbnail sent with a message. */
    private static final int THUMB_SIZE = 120;

    private Context context;

    public WeixinShareHelper(Context context) {
        this.context = context;
    }

    public void shareText(String content, CommonSharePlatform platform, IWXAPI api) {
        WXMediaMessage msg = new WXMediaMessage(new WXTextObject(content));
        // The text goes into the description as well as into the text object.
        msg.description = content;
        send("text", msg, platform, api);
    }

    /**
     * The image is the bean's bitmap, else its image URL: a local file is sent by path, a remote one
     * is loaded first.
     */
    public void shareImage(final CommonShareImage image, final CommonSharePlatform platform, final IWXAPI api) {
        String url = image.getImgUrl();
        // A bitmap takes precedence over the URL and serves as both the image and the thumbnail
        // source.
        if (image.getBm() != null) {
            sendImage(new WXImageObject(image.getBm()), image.getBm(), platform, api);
        } else if (!TextUtils.isEmpty(url) && !url.startsWith("http://") && !url.startsWith("https://")) {
            WXImageObject imageObject = new WXImageObject();
            imageObject.setImagePath(url);
            // decodeFile supplies only the thumbnail; if it yields null, setThumb skips it and the
            // image still goes by path.
            sendImage(imageObject, BitmapFactory.decodeFile(url), platform, api);
        } else {
            // Reached with an http or https URL, and also with a null or empty one, which is left
            // to ImageUtils.
            ImageUtils.getInstance(context).loadImage(url, new ImageCallback() {
                @Override
                public void onImageLoaded(Bitmap bitmap, BaseMediaObject data) {
                    // Runs when the loader answers, after shareImage has already returned.
                    sendImage(new WXImageObject(bitmap), bitmap, platform, api);
                }

                @Override
                public void onImageLoadFailed() {
                    // The only failure this class reports; send gets no result back.
                    image.getUiListener().onShareFail(platform, "loadImageFailure , please check imgUrl !");
                }
            });
        }
    }

    private void sendImage(WXImageObject imageObject, Bitmap bitmap, CommonSharePlatform platform, IWXAPI api) {
        WXMediaMessage msg = new WXMediaMessage(imageObject);
        setThumb(msg, bitmap);
        send("img", msg, platform, api);
    }

    public void shareWebpage(CommonShareWebpage webpage, IWXAPI api) {
        WXMediaMessage msg = new WXMediaMessage(new WXWebpageObject(webpage.getWebpageUrl()));
        msg.title = webpage.getTitle();
        msg.description = webpage.getDescription();
        setThumb(msg, webpage.getBm());
        // The scene comes from the bean's own platform, whereas the other methods take it as an
        // argument.
        send("webpage", msg, webpage.getSharePlatform(), api);
    }

    public void shareMusic(String musicUrl, String musicDataUrl, String title, String description, Bitmap thumb,
                           CommonSharePlatform platform, IWXAPI api) {
        WXMusicObject music = new WXMusicObject();
        music.musicUrl = musicUrl;
        music.musicDataUrl = musicDataUrl;
        WXMediaMessage msg = new WXMediaMessage(music);
        msg.title = title;
        msg.description = description;
        setThumb(msg, thumb);
        send("music", msg, platform, api);
    }

    public void shareVideo(String videoUrl, Bitmap thumb, String title, String description,
                           CommonSharePlatform platform, IWXAPI api) {
        WXVideoObject video = new WXVideoObject();
        video.videoUrl = videoUrl;
        WXMediaMessage msg = new WXMediaMessage(video);
        msg.title = title;
        msg.description = description;
        setThumb(msg, thumb);
        send("video", msg, platform, api);
    }

    private static void setThumb(WXMediaMessage msg, Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            // Scaled to a 120 by 120 square with filtering whatever the aspect ratio, so a 480 by
            // 240 bitmap is squeezed to a square.
            msg.setThumbImage(Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true));
        }
    }

    private static void send(String type, WXMediaMessage msg, CommonSharePlatform platform, IWXAPI api) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The type name followed by the millisecond clock, e.g. img plus the current millis; the
        // WeChat SDK echoes the transaction in its response.
        req.transaction = type + System.currentTimeMillis();
        req.message = msg;
        // Only WeixinFriendCircle goes to Moments; every other value, including non-WeChat
        // platforms, goes to a chat.
        req.scene = platform == CommonSharePlatform.WeixinFriendCircle
                ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        // The boolean sendReq returns is not checked.
        api.sendReq(req);
    }
}
