package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Stand-in for the Weibo SDK (served by no registry; Weibo sign-in and sharing are not rebuilt):
 * makes the share API. A share is handed to the Weibo app as Android does it: an Intent
 * ({@link #ACTION_SHARE}, package {@link #WEIBO_PACKAGE}) with the request as extras. The Weibo app
 * answers by starting the caller's package with {@link #ACTION_RESPONSE} and the extras
 * {@link #EXTRA_ERR_CODE} and {@link #EXTRA_TRANSACTION}; handleWeiboResponse reads that answer.
 */
public class WeiboShareSDK {
    public static final String WEIBO_PACKAGE = "com.sina.weibo";
    public static final String ACTION_SHARE = "com.sina.weibo.sdk.action.SHARE";
    public static final String ACTION_RESPONSE = "com.sina.weibo.sdk.action.RESPONSE";
    public static final String EXTRA_ERR_CODE = "errCode";
    public static final String EXTRA_TRANSACTION = "transaction";

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new ShareApi(context.getApplicationContext(), appKey);
    }

    static boolean installed(Context context) {
        try {
            context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static class ShareApi implements IWeiboShareAPI {
        private final Context context;
        private final String appKey;

        ShareApi(Context context, String appKey) {
            this.context = context;
            this.appKey = appKey;
        }

        @Override
        public boolean isWeiboAppInstalled() {
            return installed(context);
        }

        @Override
        public boolean isWeiboAppSupportAPI() {
            return installed(context);
        }

        @Override
        public boolean registerApp() {
            return installed(context);
        }

        @Override
        public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
            if (intent == null || !ACTION_RESPONSE.equals(intent.getAction())) {
                return false;
            }
            BaseResponse response = new BaseResponse();
            response.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 2);
            handler.onResponse(response);
            return true;
        }

        @Override
        public boolean sendRequest(Activity activity, BaseRequest request, AuthInfo authInfo, String token, WeiboAuthListener listener) {
            if (!installed(activity)) {
                listener.onWeiboException(new WeiboException("Weibo is not installed"));
                return false;
            }
            Intent intent = new Intent(ACTION_SHARE).setPackage(WEIBO_PACKAGE)
                    .putExtra("appKey", appKey).putExtra("token", token)
                    .putExtra("callerPackage", activity.getPackageName());
            android.os.Bundle extras = new android.os.Bundle();
            request.toBundle(extras);
            activity.startActivity(intent.putExtras(extras));
            return true;
        }
    }
}
