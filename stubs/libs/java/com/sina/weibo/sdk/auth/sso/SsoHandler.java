package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Stand-in for the Weibo SDK (served by no registry; Weibo sign-in and sharing are not rebuilt):
 * single sign-on through the Weibo app. authorize hands the request to the Weibo app as Android
 * does it, an Intent ({@link #ACTION_SSO}, package com.sina.weibo) started for a result with
 * {@link #REQUEST_CODE_SSO}. The app's answer reaches authorizeCallBack from the Activity's
 * onActivityResult: RESULT_OK with "access_token" is complete, RESULT_OK with "error" an exception,
 * anything else a cancel.
 */
public class SsoHandler {
    public static final String ACTION_SSO = "com.sina.weibo.sdk.action.SSO";
    public static final int REQUEST_CODE_SSO = 32973;

    private final Activity activity;
    private final AuthInfo authInfo;
    private WeiboAuthListener listener;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.activity = activity;
        this.authInfo = authInfo;
    }

    public void authorize(WeiboAuthListener listener) {
        if (isInstalled()) {
            this.listener = listener;
            activity.startActivityForResult(new Intent(ACTION_SSO).setPackage(WeiboShareSDK.WEIBO_PACKAGE)
                    .putExtra("appKey", authInfo.getAppKey()).putExtra("redirectUri", authInfo.getRedirectUrl())
                    .putExtra("scope", authInfo.getScope()).putExtra("packageName", activity.getPackageName()),
                    REQUEST_CODE_SSO);
        } else {
            listener.onWeiboException(new WeiboException("Weibo is not installed"));
        }
    }

    private boolean isInstalled() {
        try {
            activity.getPackageManager().getPackageInfo(WeiboShareSDK.WEIBO_PACKAGE, 0);
            return true;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_SSO || listener == null) {
            return;
        }
        WeiboAuthListener l = listener;
        listener = null;
        if (resultCode != Activity.RESULT_OK) {
            l.onCancel();
        } else if (data != null && data.hasExtra("error")) {
            l.onWeiboException(new WeiboException(data.getStringExtra("error")));
        } else {
            l.onComplete(data == null ? new android.os.Bundle() : data.getExtras());
        }
    }
}
