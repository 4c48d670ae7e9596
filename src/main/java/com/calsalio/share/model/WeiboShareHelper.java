package com.calsalio.share.model;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.calsalio.share.R;
import com.calsalio.share.callback.ImageCallback;
import com.calsalio.share.listener.ShareListener;
import com.calsalio.share.helper.ImageUtils;
import com.calsalio.share.helper.ShareCallback;
import com.calsalio.share.manager.CommonSharePlatform;
import com.calsalio.share.manager.ShareManager;
import com.sina.weibo.sdk.api.BaseMediaObject;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.MusicObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.VideoObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.LogUtil;
import com.sina.weibo.sdk.utils.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Turns share beans into Weibo media objects and attaches an image or thumbnail from a bitmap, a
 * local file path or a remote URL. It then sends them with the saved access token. The
 * IWeiboShareAPI argument is passed along, but the send always goes through ShareManager's
 * weiboApi.
 */
public class WeiboShareHelper {
    /**
     * Gives the SDK call its context and supplies the resources for the fallback launcher icons.
     */
    private Activity activity;

    public WeiboShareHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Sends at once, with no image step. The bean's title and description become the text object's
     * fields.
     */
    public void shareText(CommonShareBaseBean shareBaseBean, IWeiboShareAPI api) {
        TextObject textObject = new TextObject();
        textObject.title = shareBaseBean.getTitle();
        textObject.text = shareBaseBean.getDescription();
        sendMultiMessage(textObject, shareBaseBean, api);
    }

    /**
     * Sends once the image is ready. With no image url, the bean's bitmap is used. With a url, the
     * file or download is used, and a failed load falls back to the launcher icon.
     */
    public void shareImage(CommonShareImage image, IWeiboShareAPI api) {
        ImageObject imageObject = new ImageObject();
        String url = image.getImgUrl();
        Bitmap bitmap = image.getBm();
        // Neither source is present, so the method throws before anything is built or sent.
        if (TextUtils.isEmpty(url) && bitmap == null) {
            throw new NullPointerException("the imgUrl  and bitmap  cannot be null");
        }
        // The bitmap is used only when the url is empty. If both are set, the url wins and the
        // bitmap is ignored.
        if (bitmap != null && TextUtils.isEmpty(url)) {
            // Scales to a fixed 120×120 whatever the source size, so a 1080×720 bitmap is also
            // squashed to 120×120. The source bitmap is then recycled, so the caller must not use
            // it again.
            Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 120, 120, true);
            imageObject.setImageObject(newBitmap);
            bitmap.recycle();
            sendMultiMessage(imageObject, image, api);
        } else if (!TextUtils.isEmpty(url)) {
            if (!url.contains("http://") && !url.contains("https://")) {
                decodeLocalImage(url, imageObject, new ImageCallback() {
                    @Override
                    public void onImageLoaded(Bitmap bitmap, BaseMediaObject data) {
                        imageObject.setImageObject(bitmap);
                        sendMultiMessage(imageObject, image, api);
                    }
                    @Override
                    public void onImageLoadFailed() {
                         // A local file that cannot be decoded still shares, using the bundled
                         // launcher icon in its place.
                         Bitmap temp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.common_share_ic_launcher);
                         imageObject.setImageObject(temp);
                         sendMultiMessage(imageObject, image, api);
                    }
                });
            } else {
                // The result arrives through the callback, and the send happens only from inside
                // it.
                ImageUtils imageUtils = ImageUtils.getInstance(activity);
                imageUtils.loadImage(url, new ImageCallback() {
                    @Override
                    public void onImageLoaded(Bitmap bitmap, BaseMediaObject data) {
                        Log.e("SinaWeibo", "加载图片成功===" + bitmap.getWidth() * bitmap.getHeight());
                        imageObject.setImageObject(bitmap);
                        sendMultiMessage(imageObject, image, api);
                    }
                    @Override
                    public void onImageLoadFailed() {
                        Log.e("SinaWeibo", "加载图片失败===");
                        // 构造一个默认的图片
                        Bitmap defaultIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.common_share_ic_launcher);
                        imageObject.setImageObject(defaultIcon);
                        sendMultiMessage(imageObject, image, api);
                    }
                });
            }
        }
    }

    /**
     * Same flow as `shareImage`, except the bean's bitmap is passed as it is, without scaling to
     * 120×120.
     */
    public void shareImageDirect(CommonShareImage image, IWeiboShareAPI api) {
        ImageObject imageObject = new ImageObject();
        String url = image.getImgUrl();
        Bitmap bitmap = image.getBm();
        if (TextUtils.isEmpty(url) && bitmap == null) {
            throw new NullPointerException("the imgUrl  and bitmap  cannot be null");
        }
        // As in `shareImage`, the bitmap is used only when the url is empty.
        if (bitmap != null && TextUtils.isEmpty(url)) {
            imageObject.setImageObject(bitmap);
            bitmap.recycle();
            sendMultiMessage(imageObject, image, api);
        } else if (!TextUtils.isEmpty(url)) {
            if (!url.contains("http://") && !url.contains("https://")) {
                decodeLocalImage(url, imageObject, new ImageCallback() {
                    @Override
                    public void onImageLoaded(Bitmap bitmap, BaseMediaObject data) {
                        imageObject.setImageObject(bitmap);
                        sendMultiMessage(imageObject, image, api);
                    }

                    @Override
                    public void onImageLoadFailed() {
                        Bitmap temp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.common_share_ic_launcher);
                        imageObject.setImageObject(temp);
                        sendMultiMessage(imageObject, image, api);
                    }
                });
            } else {
                ImageUtils imageUtils = ImageUtils.getInstance(activity);
                imageUtils.loadImage(url, new ImageCallback() {
                    @Override
                    public void onImageLoaded(Bitmap bitmap, BaseMediaObject data) {
                        Log.e("SinaWeibo", "加载图片成功===" + bitmap.getWidth() * bitmap.getHeight());
                        imageObject.setImageObject(bitmap);
                        sendMultiMessage(imageObject, image, api);
                    }

                    @Override
                    public void onImageLoadFailed() {
                        Log.e("SinaWeibo", "加载图片失败===");
                        // 构造一个默认的图片
                        Bitmap defaultIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.common_share_ic_launcher);
                        imageObject.setImageObject(defaultIcon);
                        sendMultiMessage(imageObject, image, api);
                    }
                });
            }
        }
    }

    /**
     * Sends only after `buildWebpageObject` reports a thumbnail. Unlike `shareImage`, a failed
     * load is reported to the UI listener and does not fall back to an icon.
     */
    public void shareWebpage(final CommonShareWebpage webpage, final IWeiboShareAPI api) {
        buildWebpageObject(webpage, new ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap, BaseMediaObject data) {
                sendMultiMessage(data, webpage, api);
            }
            @Override
            public void onImageLoadFailed() {//if load image failure
                // The message is fixed text, and nothing is sent to Weibo on this path.
                webpage.getUiListener().onShareFailed(webpage.getSharePlatform(), "loadImageFailure , please check imgUrl !");
            }
        });
    }

    /**
     * Uses the same flow as `shareWebpage`, but with a music object whose thumbnail, links and
     * duration are set in `buildMusicObject`.
     */
    public void shareMusic(final CommonShareMusic music, final IWeiboShareAPI api) {
        buildMusicObject(music, new ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap, BaseMediaObject data) {
                // `buildMusicObject` hands over its own object here, so `data` is the music object
                // that gets sent.
                if (data != null) {
                    Log.e("shareMusic", "获取图片成功，准备唤起微博分享界面");
                    sendMultiMessage(data, music, api);
                }
            }

            @Override
            public void onImageLoadFailed() {
                music.getUiListener().onShareFailed(music.getSharePlatform(), "loadImageFailure , please check imgUrl !");
            }
        });
    }

    /**
     * Uses the bundled `share_launcher` drawable as the thumbnail and ignores the bean's image url
     * and bitmap. The send happens at once, with no callback step.
     */
    public void shareVideo(final CommonShareVideo video, final IWeiboShareAPI api) {
        VideoObject videoObject = new VideoObject();
        videoObject.identify = Utility.generateGUID();
        videoObject.title = video.getTitle();
        videoObject.description = video.getDescription();
        // Decodes the drawable again on each call, so each call gets a fresh bitmap.
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.share_launcher);
        ByteArrayOutputStream os = null;
        // Compresses the bitmap to JPEG at quality 85 and prints the byte count. The stream is
        // closed in finally and its bytes are not stored, so the thumbnail set below is the
        // decoded bitmap.
        try {
            os = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, os);
            System.out.println("kkkkkkk    size  " + os.toByteArray().length);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("Weibo.BaseMediaObject", "put thumb failed");
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        videoObject.setThumbImage(bitmap);
        videoObject.actionUrl = video.getTargetUrl();
        videoObject.dataUrl = video.getVideoUrl();
        videoObject.dataHdUrl = video.getVideoUrl();
        // Fixed at 10, whatever the actual video length is.
        videoObject.duration = 10;
        videoObject.defaultText = video.getDescription();
        sendMultiMessage(videoObject, video, api);

    }

    /**
     * Loads the thumbnail from the bean's bitmap, file or url, then fills in the video links.
     */
    public void shareVideoWithImage(final CommonShareVideo video, final IWeiboShareAPI api) {
        VideoObject videoObject = new VideoObject();
        videoObject.identify = Utility.generateGUID();
        videoObject.title = video.getTitle();
        videoObject.description = video.getDescription();
        // A local file passes through `decodeLocalImage`, which sets nothing on a `VideoObject`.
        // So the thumbnail is set only in `onImageLoaded` below.
        loadThumbnail(video, videoObject, new ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap, BaseMediaObject data) {
                // 设置 Bitmap 类型的图片到视频对象里
                videoObject.setThumbImage(bitmap);
                videoObject.actionUrl = video.getTargetUrl();
                videoObject.dataUrl = video.getVideoUrl();
                videoObject.dataHdUrl = video.getVideoUrl();
                videoObject.duration = 10;
                videoObject.defaultText = video.getDescription();
                // Sends videoObject directly, whatever object the loader hands back.
                sendMultiMessage(videoObject, video, api);
            }

            @Override
            public void onImageLoadFailed() {//if load image failure
                video.getUiListener().onShareFailed(video.getSharePlatform(), "loadImageFailure , please check imgUrl !");
            }
        });
    }

    /**
     * The `weiboApi` parameter is not passed on, because `sendRequest` uses `ShareManager`'s own
     * api.
     */
    private void sendWithAuth(CommonSharePlatform sharePlatform, IWeiboShareAPI weiboApi,
                              SendMultiMessageToWeiboRequest request,
                              final ShareListener listener) {
        ShareManager sharedManager = ShareManager.getInstance();
        // AuthInfo is rebuilt from ShareManager's app key and redirect URL on every send.
        AuthInfo authInfo = new AuthInfo(activity, sharedManager.getWeiboAppKey(),
                sharedManager.getWeiboRedirectUrl(), sharedManager.defaultWeiboScope);
        Oauth2AccessToken accessToken = ShareCallback.readAccessToken(activity);
        // With no saved token, an empty string is sent. The SDK then goes through `authInfo` to
        // sign in.
        String token = "";
        if (accessToken != null) {
            token = accessToken.getToken();
        }
        sendRequest(sharedManager, request, authInfo, token, listener, sharePlatform);
    }

    /**
     * Maps the SDK's three outcomes onto the listener. An exception becomes `onShareFailed` with
     * the exception message. A cancel becomes `onShareCancelled` with the localized cancel text.
     * Completion only stores the returned token.
     */
    private void sendRequest(ShareManager sharedManager, SendMultiMessageToWeiboRequest request,
                             AuthInfo authInfo, String token,
                             final ShareListener listener,
                             final CommonSharePlatform sharePlatform) {
        sharedManager.weiboApi.sendRequest(activity, request, authInfo, token, new WeiboAuthListener() {
            @Override
            public void onWeiboException(WeiboException e) {
                listener.onShareFailed(sharePlatform, e.getMessage());
            }

            // Parses the token returned in the bundle and saves it, so the next `sendWithAuth`
            // reads it back. The listener is not called on this path.
            @Override
            public void onComplete(Bundle bundle) {
                // save the access token
                Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
                ShareCallback.writeAccessToken(activity, newToken);
            }

            @Override
            public void onCancel() {
                listener.onShareCancelled(sharePlatform, activity.getResources().getString(com.calsalio.share.R.string.share_result_cancel));
            }
        });
    }

    /**
     * Shared end point for every share type. The platform and listener come from the bean, so the
     * bean must carry both.
     */
    public void sendMultiMessage(BaseMediaObject data, CommonShareBaseBean shareBaseBean, IWeiboShareAPI api) {
        // 初始化微博的分享消息
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        weiboMessage.mediaObject = data;
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // 用transaction唯一标识一个请求
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;
        sendWithAuth(shareBaseBean.getSharePlatform(), api, request, shareBaseBean.getUiListener());
    }


    /**
     * 加载图片
     */
    private void attachImage(String url, final BaseMediaObject object) {
        // Fills `object` in the background and reports nothing back. An empty url leaves the
        // object as it is.
        if (!TextUtils.isEmpty(url)) {
            if (!url.contains("http://") && !url.contains("https://")) {
                // Both callbacks are empty because `decodeLocalImage` already sets the bitmap on
                // music, image and webpage objects. A failed decode leaves the object without an
                // image.
                decodeLocalImage(url, object, new ImageCallback() {
                    @Override
                    public void onImageLoaded(Bitmap bitmap, BaseMediaObject data) {

                    }

                    @Override
                    public void onImageLoadFailed() {

                    }
                });
            } else {
                ImageUtils imageUtils = ImageUtils.getInstance(activity);
                imageUtils.loadImage(url, new ImageCallback() {
                    @Override
                    public void onImageLoaded(Bitmap bitmap, BaseMediaObject data) {
                        Log.e("SinaWeibo", "加载图片成功===" + bitmap.getWidth() * bitmap.getHeight());
                        // 设置 Bitmap 类型的图片到媒体对象里
                        if (object instanceof MusicObject) {
                            // Music and webpage objects take the bitmap as a thumbnail, while
                            // image objects take it as the main image. Any other type gets
                            // nothing.
                            object.setThumbImage(bitmap);
                        } else if (object instanceof ImageObject) {
                            ((ImageObject) object).setImageObject(bitmap);
                        } else if (object instanceof WebpageObject) {
                            object.setThumbImage(bitmap);
                        }

                    }

                    @Override
                    public void onImageLoadFailed() {
                        Log.e("SinaWeibo", "加载图片失败===");
                        // 构造一个默认的图片
                        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.common_share_ic_launcher);
                        // 设置 Bitmap 类型的图片到媒体对象里
                        if (object instanceof MusicObject) {
                            object.setThumbImage(bitmap);
                        } else if (object instanceof ImageObject) {
                            ((ImageObject) object).setImageObject(bitmap);
                        } else if (object instanceof WebpageObject) {
                            object.setThumbImage(bitmap);
                        }
                    }
                });
            }
        }
    }

    /**
     * 加载图片
     *
     * @param url      图片url
     * @param callback 图片加载完成后的回调
     */
    private void loadImage(String url, final BaseMediaObject data, final ImageCallback callback) {
        // Chooses the source by url. An empty url returns without calling the callback, but
        // `loadThumbnail` reaches this point only with a non-empty url.
        if (!TextUtils.isEmpty(url)) {
            if (!url.contains("http://") && !url.contains("https://")) {
                decodeLocalImage(url, data, callback);
            } else {
                ImageUtils.getInstance(activity).loadImage(url, callback);
            }
        }
    }


    /**
     * Runs synchronously on the caller's thread. The callback fires before this method returns.
     */
    private void decodeLocalImage(String imgPath, BaseMediaObject data, ImageCallback callback) {
        // Returns null when the file is missing or not a decodable image, which leads to
        // `onImageLoadFailed`.
        Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
        if (bitmap != null) {
            // Music and webpage objects get a thumbnail and image objects get the main image.
            // Other types, such as `VideoObject`, are left for the callback to fill.
            if (data instanceof MusicObject) {
                data.setThumbImage(bitmap);
            } else if (data instanceof ImageObject) {
                ((ImageObject) data).setImageObject(bitmap);
            } else if (data instanceof WebpageObject) {
                data.setThumbImage(bitmap);
            }
            callback.onImageLoaded(bitmap, data);
        } else {
            callback.onImageLoadFailed();
        }
    }

    /**
     * The returned object may still lack its thumbnail and links when a remote load is pending.
     * Callers should use the object handed to the callback.
     */
    private MusicObject buildMusicObject(final CommonShareMusic music, final ImageCallback callback) {
        final MusicObject mediaObject = new MusicObject();
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = music.getTitle();
        mediaObject.description = music.getDescription();

        loadThumbnail(music, mediaObject, new ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap, BaseMediaObject data) {
                // A null bitmap leaves both callbacks uncalled, so nothing is shared and the
                // listener hears nothing.
                if (bitmap != null) {
                    // 设置 Bitmap 类型的图片到音乐对象里
                    mediaObject.setThumbImage(bitmap);
                    mediaObject.actionUrl = music.getTargetUrl();
                    mediaObject.dataUrl = music.getMusicDataUrl();
                    mediaObject.dataHdUrl = music.getMusicDataUrl();
                    mediaObject.duration = 10;
                    mediaObject.defaultText = "";

                    if (callback != null) {
                        callback.onImageLoaded(bitmap, mediaObject);
                    }
                }
            }

            @Override
            public void onImageLoadFailed() {
                if (callback != null) {
                    callback.onImageLoadFailed();
                }
            }
        });
        // The caller in this file ignores this return value.
        return mediaObject;
    }

    /**
     * Like `buildMusicObject`, but it sets the webpage url and description as `actionUrl` and
     * `defaultText`.
     */
    private WebpageObject buildWebpageObject(final CommonShareWebpage webpage, final ImageCallback callback) {
        final WebpageObject mediaObject = new WebpageObject();
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = webpage.getTitle();
        mediaObject.description = webpage.getDescription();
        loadThumbnail(webpage, mediaObject, new ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap, BaseMediaObject data) {
                // It skips any bitmap that is null or already recycled. In that case neither
                // callback runs and nothing is sent.
                if (bitmap != null && !bitmap.isRecycled()) {
                    // 设置 Bitmap 类型的图片到网页对象里
                    mediaObject.setThumbImage(bitmap);
                    mediaObject.actionUrl = webpage.getWebpageUrl();
                    mediaObject.defaultText = webpage.getDescription();

                    if (callback != null) {
                        callback.onImageLoaded(bitmap, mediaObject);
                    }
                }
            }

            @Override
            public void onImageLoadFailed() {
                if (callback != null) {
                    callback.onImageLoadFailed();
                }
            }
        });
        // Its fields are complete only after the callback has fired.
        return mediaObject;
    }

    /**
     * Picks the thumbnail source in the same order as `shareImage`. With only a bitmap, it scales
     * it, recycles the original and calls back at once. Otherwise it defers to `loadImage`.
     */
    private void loadThumbnail(final CommonShareBaseBean baseBean, final BaseMediaObject mediaObject, final ImageCallback callback) {
        String url = baseBean.getImgUrl();
        Bitmap bitmap = baseBean.getBm();
        // Both sources are missing, so it throws before any callback runs.
        if (TextUtils.isEmpty(url) && bitmap == null) {
            throw new NullPointerException("the imgUrl  and bitmap  cannot be null");
        }
        if (bitmap != null && TextUtils.isEmpty(url)) {
            Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 120, 120, true);
            mediaObject.setThumbImage(newBitmap);
            bitmap.recycle();
            if (callback != null) {
                callback.onImageLoaded(newBitmap, mediaObject);
            }
        } else {
            // The url is not empty here, because it is empty only when the bitmap is null too,
            // which was rejected above.
            loadImage(url, mediaObject, callback);
        }
    }

}
