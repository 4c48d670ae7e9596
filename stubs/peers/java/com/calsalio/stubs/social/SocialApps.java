package com.calsalio.stubs.social;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the WeChat, QQ and Weibo apps on the device, under Robolectric: installs them in the
 * package manager, and makes each one's answer to a share or sign-in the way that app hands it back.
 */
public final class SocialApps {
    public static final String WECHAT = "com.tencent.mm";
    public static final String QQ = "com.tencent.mobileqq";
    public static final String WEIBO = WeiboShareSDK.WEIBO_PACKAGE;

    private SocialApps() {
    }

    /**
     * Installs an app; WeChat announces the open SDK version it supports and is signed with WeChat's
     * certificate (the one the WeChat SDK checks, taken from the SDK), as the real app is.
     */
    public static void install(Context context, String packageName) {
        install(context, packageName, Build.SDK_INT);
    }

    public static void install(Context context, String packageName, int weChatSdkVersion) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", weChatSdkVersion);
        if (WECHAT.equals(packageName)) {
            try {
                java.lang.reflect.Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                        .getDeclaredField("WX_APP_SIGNATURE");
                certificate.setAccessible(true);
                info.signatures = new Signature[]{new Signature((String) certificate.get(null))};
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * WeChat's answer to a share: the Intent that starts the app's wxapi.WXEntryActivity, made with
     * the WeChat SDK's own message channel.
     */
    public static Intent weChatShareAnswer(Context context, String appId, int errCode) {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        return weChatAnswer(context, appId, resp);
    }

    /** WeChat's answer to a sign-in request: its state, and the code when the user consented. */
    public static Intent weChatAuthAnswer(Context context, String appId, int errCode, String code, String state) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = state;
        return weChatAnswer(context, appId, resp);
    }

    private static Intent weChatAnswer(Context context, String appId, BaseResp resp) {
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = context.getPackageName();
        args.targetClassName = context.getPackageName() + ".wxapi.WXEntryActivity";
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.content = "weixin://sendresp?appid=" + appId;
        args.token = ConstantsAPI.Token.WX_TOKEN_VALUE_MSG;
        MMessageActV2.send(context, args);
        return shadowOf((Application) context.getApplicationContext()).getNextStartedActivity().putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
    }

    /** Weibo's answer to a share: the Intent that brings the result back to the caller's package. */
    public static Intent weiboShareAnswer(Context context, int errCode) {
        return new Intent(WeiboShareSDK.ACTION_RESPONSE).setPackage(context.getPackageName())
                .putExtra(WeiboShareSDK.EXTRA_ERR_CODE, errCode);
    }

    /**
     * The app that the Activity last started for a result (QQ share, Weibo sign-in) finishes with
     * the given result; the Activity's onActivityResult receives it.
     */
    public static void answerForResult(Activity activity, int resultCode, Intent data) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(request.intent, resultCode, data);
    }
}
