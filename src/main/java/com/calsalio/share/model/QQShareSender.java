/*
 * Fills a Bundle with Tencent share parameters and hands it to the Tencent SDK, reporting the
 * outcome through a ShareListener. Each share method puts keys such as title, summary, targetUrl
 * and image keys into the bundle, along with a numeric req_type. It then calls shareToQQ or
 * shareToQzone, which post the SDK call onto the handler from ThreadManager.getMainHandler. The
 * stored context is cast to Activity at that point, so it must be an Activity. The listener is
 * given the fixed platform constant of whichever dispatch method ran, not the platform the caller
 * passed in.
 */
package com.calsalio.share.model;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.calsalio.share.R;
import com.calsalio.share.listener.ShareListener;
import com.calsalio.share.manager.CommonSharePlatform;
import com.tencent.open.utils.ThreadManager;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

public class QQShareSender {
    /**
     * Serves both as the Activity for the SDK call and as the source of the localized result
     * strings.
     */
    private Context context;

    public QQShareSender(Context context) {
        this.context = context;
    }


    /**
     * QQ分享文字
     *
     * @param title
     * @param text
     * @param appName
     * @param imgUrl    缩略图url
     * @param titleUrl  标题url
     * @param platform
     */
    public void shareNews(String title, String text, String appName, String imgUrl, String titleUrl, CommonSharePlatform platform,Tencent tencent,final ShareListener listener) {
        Bundle bundle = new Bundle();
        bundle.putInt("req_type", 6);
        bundle.putString("title", title);
        bundle.putString("summary", text);
        bundle.putString("appName", appName);
        bundle.putString("targetUrl", titleUrl);
        bundle.putString("imageUrl", imgUrl);
        // For any platform other than these two, including null, the bundle is built but nothing
        // is sent and the listener is never called.
        if (platform == CommonSharePlatform.QQ_Friend) {//QQ好友
            shareToQQ(bundle,tencent,listener);
        } else if (platform == CommonSharePlatform.QQ_Zone) {//Q Q 空间
            shareToQzone(bundle,tencent,listener);
        }
    }

    /**
     * QQ分享图片
     *
     * @param title
     * @param text
     * @param appName
     * @param imgUrls
     * @param platform
     */
    public void shareImage(String title, String text, String appName, String[] imgUrls, String titleUrl, CommonSharePlatform platform,Tencent tencent,final ShareListener listener) {

        Bundle bundle = new Bundle();
        bundle.putInt("req_type", 1);
        bundle.putString("title", title);
        bundle.putString("summary", text);
        bundle.putString("appName", appName);
        bundle.putString("targetUrl", titleUrl);
        if (platform == CommonSharePlatform.QQ_Friend) {//QQ好友
            if (imgUrls != null && imgUrls.length != 0) {
                // The URL's scheme picks the key: http and https go under imageUrl, and any other
                // string is treated as a local path under imageLocalUrl.
                if ( imgUrls[0].startsWith("http://")||imgUrls[0].startsWith("https://")) {
                    bundle.putString("imageUrl", imgUrls[0]);
                } else {
                    bundle.putString("imageLocalUrl", (imgUrls)[0]);
                }
                shareToQQ(bundle,tencent,listener);
            }
        } else if (platform == CommonSharePlatform.QQ_Zone) {//Q Q 空间
            // Qzone receives the whole array as a list. A null array yields an empty list, but the
            // share is still sent.
            ArrayList<String> imageUrl = new ArrayList<>();
            if (imgUrls != null) {
                for (String imgUrl : imgUrls) {
                    imageUrl.add(imgUrl);
                }
            }
            bundle.putStringArrayList("imageUrl", imageUrl);
            shareToQzone(bundle,tencent,listener);
        } else if (platform == CommonSharePlatform.QQ_Weibo) {//QQ微博
        }
    }


    /**
     * 分享音乐
     *
     * @param title
     * @param text
     * @param appName
     * @param imgUrl
     * @param titleUrl
     * @param musicUrl
     * @param platform
     */
    public void shareAudio(String title, String text, String appName, String imgUrl, String titleUrl, String musicUrl, CommonSharePlatform platform,Tencent tencent, ShareListener listener) {
        Bundle bundle = new Bundle();
        bundle.putInt("req_type", 2);
        bundle.putString("title", title);
        bundle.putString("summary", text);
        bundle.putString("appName", appName);
        bundle.putString("targetUrl", titleUrl);
        bundle.putString("imageUrl", imgUrl);
        bundle.putString("audio_url", musicUrl);
        // For platforms other than these two, no cflag is put in the bundle.
        if (platform == CommonSharePlatform.QQ_Friend) {
            bundle.putInt("cflag", 2);
        } else if (platform == CommonSharePlatform.QQ_Zone) {
            bundle.putInt("cflag", 1);
        }
        // Every platform goes through shareToQQ, including QQ_Zone, so the listener always reports
        // QQ_Friend for audio.
        shareToQQ(bundle,tencent,listener);
    }

    /**
     * 分享时的javabean
     * @param bean
     */
    public void shareBean(CommonShareBaseBean bean,Tencent tencent,final  ShareListener listener){
        Bundle bundle = new Bundle();
        bundle.putString("appName", bean.getAppName());
        String imgUrl = bean.getImgUrl();
        // A null or empty imgUrl fails this test and ends up under imageLocalUrl.
        if (!TextUtils.isEmpty(imgUrl) && (imgUrl.startsWith("http://")||imgUrl.startsWith("https://"))) {
            bundle.putString("imageUrl", imgUrl);
        } else {
            bundle.putString("imageLocalUrl", imgUrl);
        }
        bundle.putInt("req_type", 5);
        // Every platform other than QQ_Zone, including null, gets cflag 2.
        if(bean.getSharePlatform()==CommonSharePlatform.QQ_Zone){
            bundle.putInt("cflag", 1);
        }else{
            bundle.putInt("cflag", 2);
        }
        shareToQQ(bundle,tencent,listener);
    }

    public void shareBundle(Bundle bundle,Tencent tencent, final ShareListener listener) {
    }

    public void shareToQzone(final Bundle bundle,final Tencent tencent, final ShareListener listener) {
        // The SDK call is deferred to the main handler, so it runs after this method has returned
        // and the caller gets no immediate result.
        ThreadManager.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                tencent.shareToQzone((Activity) context, bundle, new IUiListener() {
                    @Override
                    public void onComplete(Object o) {
                        listener.onShareSuccess(CommonSharePlatform.QQ_Zone,context.getResources().getString(R.string.share_result_success));
                    }

                    @Override
                    public void onError(UiError uiError) {
                        // The localized failure string and the SDK's errorMessage are concatenated
                        // directly, with no separator.
                        listener.onShareFailure(CommonSharePlatform.QQ_Zone,context.getResources().getString(R.string.share_result_failure) + uiError.errorMessage);

                    }

                    @Override
                    public void onCancel() {
                        listener.onShareCancel(CommonSharePlatform.QQ_Zone,context.getResources().getString(R.string.share_result_cancel));
                    }
                });
            }
        });
    }

    public void shareToQQ(final Bundle bundle,final Tencent tencent, final ShareListener listener) {
        ThreadManager.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // listener is dereferenced in every callback, so it must not be null.
                tencent.shareToQQ((Activity) context, bundle, new IUiListener() {

                    @Override
                    public void onError(UiError uiError) {
                        listener.onShareFailure(CommonSharePlatform.QQ_Friend,context.getResources().getString(R.string.share_result_failure) + uiError.errorMessage);
                    }

                    @Override
                    public void onComplete(Object o) {
                        listener.onShareSuccess(CommonSharePlatform.QQ_Friend,context.getResources().getString(R.string.share_result_success));
                    }

                    @Override
                    public void onCancel() {
                        listener.onShareCancel(CommonSharePlatform.QQ_Friend,context.getResources().getString(R.string.share_result_cancel));
                    }
                });
            }
        });

    }
}
