/*
 * Takes a share bean plus a platform SDK object and drives the matching Weixin, QQ or Weibo
 * helper. Each routing path reads the bean's platform and calls ShareHelper.isPlatformAvailable,
 * which throws on a null SDK object. Only the Weixin branches act on that result: when it is false
 * they report share_not_supported to the bean's listener instead of sharing. The SDK object is
 * then cast to IWXAPI, Tencent or IWeiboShareAPI, and a failed cast inside the try is rethrown as
 * IllegalArgumentException. A platform outside the three groups matches no branch, and nothing is
 * sent.
 */
package com.calsalio.share.manager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.calsalio.share.R;
import com.calsalio.share.listener.ShareListener;
import com.calsalio.share.callback.ShareOperate;
import com.calsalio.share.helper.ImageUtils;
import com.calsalio.share.model.CommonShareBaseBean;
import com.calsalio.share.model.CommonShareImage;
import com.calsalio.share.model.CommonShareMusic;
import com.calsalio.share.model.CommonSharePicText;
import com.calsalio.share.model.CommonShareTextOnly;
import com.calsalio.share.model.CommonShareVideo;
import com.calsalio.share.model.CommonShareWebpage;
import com.calsalio.share.model.QQShareSender;
import com.calsalio.share.model.WeiboShareHelper;
import com.calsalio.share.model.WeixinShareHelper;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.Tencent;

/**
 * Routes each share to the Weixin, QQ or Weibo helper by the bean's platform. share sends text,
 * webpage, music and video beans on to their own methods. shareText and share of other beans hand
 * off to a ShareOperate delegate when one was given; shareWebpage, shareMusic and shareVideo always
 * route here and ignore the delegate.
 */
public class ShareDispatcher implements ShareOperate {

    /**
     * Public, and passed to all three helpers in init; it is also read for string resources and
     * for the availability checks.
     */
    public Context context;
    /**
     * Null when the one-argument constructor is used. When it is set, shareText and shareBean
     * forward to it unchanged and skip all routing here.
     */
    private ShareOperate shareOperate;
    private WeixinShareHelper weixinShare;
    private QQShareSender qqShare;
    private WeiboShareHelper weiboShare;

    public ShareDispatcher(Context context, ShareOperate operate) {
        this.shareOperate = operate;
        this.context = context;
        init();
    }

    /**
     * Leaves shareOperate null, so text beans and other beans are routed by this class itself.
     */
    public ShareDispatcher(Context context) {
        this.context = context;
        init();
    }

    /**
     * Runs from both constructors. The Weibo helper takes the context cast to Activity, so
     * constructing with a non-Activity context throws ClassCastException.
     */
    private void init() {
        weixinShare = new WeixinShareHelper(context);
        qqShare = new QQShareSender(context);
        weiboShare = new WeiboShareHelper((Activity) context);
    }

    @Override
    public void shareText(final CommonShareTextOnly textOnly, Object object) {
        if (shareOperate != null) {
            shareOperate.shareText(textOnly, object);
        } else {
            CommonSharePlatform sharePlatform = textOnly.getSharePlatform();
            // Only the Weixin branch consults this result; QQ and Weibo are called whatever it is.
            boolean platformAvailable = ShareHelper.isPlatformAvailable(context, sharePlatform, object);
            try {
                if (sharePlatform == CommonSharePlatform.WeixinFriend ||
                        sharePlatform == CommonSharePlatform.WeixinFriendCircle) {
                    if (!platformAvailable) {
                        textOnly.getUiListener().onShareFailed(sharePlatform, context.getResources().getString(R.string.share_not_supported));
                    } else {
                        weixinShare.shareText(textOnly.getContent(), sharePlatform, (IWXAPI) object);
                    }
                } else if (sharePlatform == CommonSharePlatform.QQ_Friend ||
                        sharePlatform == CommonSharePlatform.QQ_Weibo ||
                        sharePlatform == CommonSharePlatform.QQ_Zone) {
                    // QQ has no plain-text path here. The text bean goes out as a QQ image share
                    // with its title, description, image URL and target URL.
                    shareTextOnlyToQQ(textOnly, (Tencent) object, textOnly.getUiListener());
                } else if (sharePlatform == CommonSharePlatform.SinaWeibo) {
                    weiboShare.shareText(textOnly, (IWeiboShareAPI) object);
                }
            } catch (ClassCastException e) {
                // Catches only casts made inside the try. The message says object must be the
                // share target: IWXAPI for Weixin, Tencent for QQ, IWeiboShareAPI for Weibo.
                throw new IllegalArgumentException("object必须传分享目标对象，eg:微信(IWXAPI),QQ(Tencent),微博(IWeiboShareAPI)");
            }
        }
    }

    @Override
    public void share(CommonShareBaseBean base, Object object) {
        // The first matching instanceof wins, so the order of these tests decides the route for
        // any bean that is an instance of more than one listed type. Webpage, music and video
        // beans never reach the delegate, while text beans do, through shareText.
        if (base instanceof CommonShareTextOnly) {
            shareText((CommonShareTextOnly) base, object);
        } else if (base instanceof CommonShareWebpage) {
            shareWebpage((CommonShareWebpage) base, object);
        } else if (base instanceof CommonShareMusic) {
            shareMusic((CommonShareMusic) base, object);
        } else if (base instanceof CommonShareVideo) {
            shareVideo((CommonShareVideo) base, object);
        } else {
            // Every bean not matched above comes here.
            shareBean(base, object);
        }
    }

    /**
     * Weixin and Weibo require the bean to be a CommonShareImage. Any other type fails the cast
     * and surfaces as IllegalArgumentException with the target-object message. QQ accepts any base
     * bean.
     */
    public void shareBean(CommonShareBaseBean base, Object object) {
        if (shareOperate != null) {
            shareOperate.share(base, object);
        } else {
            CommonSharePlatform sharePlatform = base.getSharePlatform();
            boolean platformAvailable = ShareHelper.isPlatformAvailable(context, sharePlatform, object);
            try {
                if (sharePlatform == CommonSharePlatform.WeixinFriend ||
                        sharePlatform == CommonSharePlatform.WeixinFriendCircle) {
                    if (!platformAvailable) {
                        base.getUiListener().onShareFailed(sharePlatform, context.getResources().getString(R.string.share_not_supported));
                    } else {
                        weixinShare.shareImage((CommonShareImage) base, sharePlatform, (IWXAPI) object);
                    }
                } else if (sharePlatform == CommonSharePlatform.QQ_Weibo ||
                        sharePlatform == CommonSharePlatform.QQ_Zone ||
                        sharePlatform == CommonSharePlatform.QQ_Friend) {
                    qqShare.shareBean(base, (Tencent) object, base.getUiListener());
                } else if (sharePlatform == CommonSharePlatform.SinaWeibo) {
                    // useLocalImage is a process-wide static on ShareHelper, so one setting
                    // affects every Weibo image share; true selects shareImageDirect.
                    if (ShareHelper.useLocalImage) {
                        weiboShare.shareImageDirect((CommonShareImage) base, (IWeiboShareAPI) object);
                    } else {
                        weiboShare.shareImage((CommonShareImage) base, (IWeiboShareAPI) object);
                    }
                }
            } catch (ClassCastException e) {
                throw new IllegalArgumentException("object必须传分享目标对象，eg:微信(IWXAPI),QQ(Tencent),微博(IWeiboShareAPI)");
            }
        }
    }


    /**
     * Edge length in pixels of the square thumbnail built for QQ webpage shares. cropCenter
     * shrinks it to the shorter side of a smaller bitmap.
     */
    private static final int THUMB_SIZE = 120;

    /**
     * Ignores shareOperate, so a delegate never sees webpage shares sent through this class.
     */
    @Override
    public void shareWebpage(final CommonShareWebpage webpage, Object object) {

        CommonSharePlatform sharePlatform = webpage.getSharePlatform();
        boolean platformAvailable = ShareHelper.isPlatformAvailable(context, sharePlatform, object);
        try {
            if (sharePlatform == CommonSharePlatform.WeixinFriend ||
                    sharePlatform == CommonSharePlatform.WeixinFriendCircle) {
                if (!platformAvailable) {
                    webpage.getUiListener().onShareFailed(sharePlatform, context.getResources().getString(R.string.share_not_supported));
                } else {
                    weixinShare.shareWebpage(webpage, (IWXAPI) object);
                }
            } else if (sharePlatform == CommonSharePlatform.QQ_Friend ||
                    sharePlatform == CommonSharePlatform.QQ_Zone ||
                    sharePlatform == CommonSharePlatform.QQ_Weibo) {

                // 判断bm或者文件地址是否为空，然后最终得到一个地址
                Bitmap bm = webpage.getBm();
                Bitmap thumb = null;

                if (bm != null) {
                    thumb = cropCenter(bm, THUMB_SIZE);
                    // createBitmap may hand back the source itself
                    if (thumb != bm) {
                        // After cropping, the bean's own bitmap is recycled and cannot be drawn or
                        // shared again. It is spared only when the thumbnail is that same object.
                        bm.recycle();
                    }
                }
                String imgUrl = webpage.getImgUrl();
                String[] imgUrls = new String[1];
                // A thumbnail takes precedence over imgUrl: when both are set, the saved file path
                // of the bitmap is used and imgUrl is ignored.
                if (thumb == null && !TextUtils.isEmpty(imgUrl)) {
                    imgUrls[0] = imgUrl;
                } else if (thumb != null) {
                    // The thumbnail is written under the external storage root, in a directory
                    // named after the package. The returned path becomes the single image entry.
                    String bitmapToFile = ImageUtils.saveBitmapToFile(Environment.getExternalStorageDirectory() + "/" +
                            context.getApplicationContext().getPackageName(), thumb);
                    imgUrls[0] = bitmapToFile;
                } else if (thumb == null && TextUtils.isEmpty(imgUrl)) {
                    // This is not a ClassCastException, so it passes the catch below and reaches
                    // the caller unchanged.
                    throw new IllegalArgumentException("you must invoke one of method between setBm() and setImgUrl()!");
                }

                // QQ webpage shares go through shareImage, with the webpage URL as the link target
                // and a one-element image array.
                qqShare.shareImage(webpage.getTitle(), webpage.getDescription(), webpage.getAppName(),
                        imgUrls, webpage.getWebpageUrl(), sharePlatform, (Tencent) object, webpage.getUiListener());
            } else if (sharePlatform == CommonSharePlatform.SinaWeibo) {
                weiboShare.shareWebpage(webpage, (IWeiboShareAPI) object);
            }
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("object必须传分享目标对象，eg:微信(IWXAPI),QQ(Tencent),微博(IWeiboShareAPI)");
        }
    }

    /**
     * Crops a centred square without scaling. Example: a 300x200 bitmap with retWidth 120 keeps
     * 120 and starts at ((300-120)/2, (200-120)/2) = (90, 40). A 100x80 bitmap with 120 drops to
     * 80, starts at (10, 0) and returns 80x80.
     */
    public static Bitmap cropCenter(Bitmap src, int retWidth) {
        int startx, starty;
        int w = src.getWidth();
        int h = src.getHeight();

        if (w < retWidth || h < retWidth) {
            // If either side is too short, the square shrinks to the shorter side so the crop
            // stays inside the bitmap.
            retWidth = w > h ? h : w;
        }

        startx = (w - retWidth) / 2;
        starty = (h - retWidth) / 2;
        // A null matrix with filtering off copies pixels one-to-one; the source is neither changed
        // nor recycled here.
        Bitmap src2 = Bitmap.createBitmap(src,
                startx, starty, retWidth, retWidth, null, false);
        return src2;
    }

    @Override
    public void shareMusic(final CommonShareMusic music, Object object) {
        CommonSharePlatform sharePlatform = music.getSharePlatform();
        boolean platformAvailable = ShareHelper.isPlatformAvailable(context, sharePlatform, object);
        try {
            if (sharePlatform == CommonSharePlatform.WeixinFriend ||
                    sharePlatform == CommonSharePlatform.WeixinFriendCircle) {
                if (!platformAvailable) {
                    music.getUiListener().onShareFailed(sharePlatform, context.getResources().getString(R.string.share_not_supported));
                } else {
                    // Weixin receives the bean's bitmap directly, while the QQ branch below
                    // receives its image URL instead.
                    weixinShare.shareMusic(music.getMusicUrl(), music.getMusicDataUrl(),
                            music.getTitle(), music.getDescription(), music.getBm(),
                            sharePlatform, (IWXAPI) object);
                }
            } else if (sharePlatform == CommonSharePlatform.QQ_Friend ||
                    sharePlatform == CommonSharePlatform.QQ_Weibo ||
                    sharePlatform == CommonSharePlatform.QQ_Zone) {
                // QQ gets both music URLs plus the image URL; the availability result is not
                // checked for QQ.
                qqShare.shareAudio(music.getTitle(), music.getDescription(),
                        music.getAppName(), music.getImgUrl(),
                        music.getMusicUrl(), music.getMusicDataUrl(),
                        sharePlatform, (Tencent) object, music.getUiListener());
            } else if (sharePlatform == CommonSharePlatform.SinaWeibo) {
                weiboShare.shareMusic(music, (IWeiboShareAPI) object);
            }
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("object必须传分享目标对象，eg:微信(IWXAPI),QQ(Tencent),微博(IWeiboShareAPI)");
        }
    }

    @Override
    public void shareVideo(final CommonShareVideo video, Object object) {
        // There is no QQ branch here. A QQ video bean passes the availability check, and then
        // nothing is sent and no listener is called.
        CommonSharePlatform sharePlatform = video.getSharePlatform();
        boolean platformAvailable = ShareHelper.isPlatformAvailable(context, sharePlatform, object);
        try {
            if (sharePlatform == CommonSharePlatform.WeixinFriend ||
                    sharePlatform == CommonSharePlatform.WeixinFriendCircle) {
                if (!platformAvailable) {
                    video.getUiListener().onShareFailed(sharePlatform, context.getResources().getString(R.string.share_not_supported));
                } else {
                    weixinShare.shareVideo(video.getVideoUrl(), video.getBm()
                            , video.getTitle(), video.getDescription(), sharePlatform, (IWXAPI) object);
                }
            } else if (sharePlatform == CommonSharePlatform.SinaWeibo) {
                weiboShare.shareVideo(video, (IWeiboShareAPI) object);
            }
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("object必须传分享目标对象，eg:微信(IWXAPI),QQ(Tencent),微博(IWeiboShareAPI)");
        }
    }


    /**
     * Behaves exactly like shareWebpage; it only forwards.
     */
    public void shareWebpageLegacy(final CommonShareWebpage webpage, Object object) {
        shareWebpage(webpage, object);
    }

    /**
     * Used by shareText for QQ. The single image URL is wrapped in a one-element array, which
     * holds whatever getImgUrl returns, null included.
     */
    public void shareTextOnlyToQQ(CommonShareTextOnly textOnly, Tencent tencent, ShareListener uiListener) {

        qqShare.shareImage(textOnly.getTitle(), textOnly.getDescription(), textOnly.getAppName(),
                new String[]{textOnly.getImgUrl()}, textOnly.getTargetUrl(),
                textOnly.getSharePlatform(), tencent, uiListener);
    }

    /**
     * Passes the pic-text bean's whole image URL array, unlike the text path, which sends a single
     * image.
     */
    private void sharePicTextToQQ(CommonSharePicText common, Tencent tencent, ShareListener uiListener) {
        qqShare.shareImage(common.getTitle(), common.getDescription(), common.getAppName(),
                common.getImgUrls(), common.getTargetUrl(), common.getSharePlatform(),
                tencent, uiListener);
    }

    /**
     * Sends the bean through shareNews with its one image URL and its target URL.
     */
    private void shareBaseToQQ(CommonShareBaseBean common, Tencent tencent, ShareListener uiListener) {
        qqShare.shareNews(common.getTitle(), common.getDescription(), common.getAppName(),
                common.getImgUrl(), common.getTargetUrl(), common.getSharePlatform(),
                tencent, uiListener);
    }

    private void shareMusicToQQ(CommonShareMusic common, Tencent tencent, ShareListener uiListener) {
        qqShare.shareAudio(common.getTitle(), common.getDescription(), common.getAppName(),
                common.getImgUrl(), common.getTargetUrl(), common.getMusicUrl(),
                common.getSharePlatform(), tencent, uiListener);
    }


}
