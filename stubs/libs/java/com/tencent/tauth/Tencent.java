package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.connect.common.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the QQ SDK's entry class (the QQ SDK is served by no registry; QQ sign-in and sharing
 * are not rebuilt). A share is handed to the QQ app as Android does it, an Intent started for a
 * result ({@link #ACTION_SHARE}, package {@link #QQ_PACKAGE}, the share Bundle as extras). The QQ
 * app's answer comes back through the Activity's onActivityResult to
 * {@link #onActivityResultData}: RESULT_OK is complete, RESULT_OK with {@link #EXTRA_ERROR} is an
 * error, anything else a cancel. It goes to the listener given with the share. A sign-in
 * ({@link #login}, {@link #ACTION_LOGIN}) is handed over the same way; its answer's extras
 * ("openid", "access_token", "expires_in", the user's "nickname" and "figureurl_qq_2") reach
 * onComplete as a JSONObject.
 */
public class Tencent {
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final String ACTION_SHARE = "com.tencent.mobileqq.action.SHARE";
    public static final String ACTION_LOGIN = "com.tencent.mobileqq.action.LOGIN";
    public static final String EXTRA_ERROR = "error_message";

    private static final Map<Integer, IUiListener> pending = new HashMap<>();

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /** True when the QQ app is installed. */
    public boolean isSupportSSOLogin(Activity activity) {
        try {
            activity.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener, "qq", Constants.REQUEST_QQ_SHARE);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener, "qzone", Constants.REQUEST_QZONE_SHARE);
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        Bundle params = new Bundle();
        params.putString("scope", scope);
        start(activity, new Intent(ACTION_LOGIN), params, listener, Constants.REQUEST_LOGIN);
        return 0;
    }

    private void share(Activity activity, Bundle params, IUiListener listener, String target, int requestCode) {
        start(activity, new Intent(ACTION_SHARE).putExtra("target", target), params, listener, requestCode);
    }

    private void start(Activity activity, Intent intent, Bundle params, IUiListener listener, int requestCode) {
        if (!isSupportSSOLogin(activity)) {
            listener.onError(new UiError(-1, "QQ is not installed"));
            return;
        }
        synchronized (pending) {
            pending.put(requestCode, listener);
        }
        activity.startActivityForResult(intent.setPackage(QQ_PACKAGE).putExtras(params).putExtra("appId", appId), requestCode);
    }

    public void releaseResource() {
        synchronized (pending) {
            pending.clear();
        }
    }

    /**
     * Delivers the QQ app's answer to the listener given with the share, or to the given listener
     * when none is waiting. Returns false when neither exists.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        IUiListener waiting;
        synchronized (pending) {
            waiting = pending.remove(requestCode);
        }
        IUiListener target = waiting != null ? waiting : listener;
        if (target == null) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK) {
            target.onCancel();
        } else if (data != null && data.hasExtra(EXTRA_ERROR)) {
            target.onError(new UiError(data.getIntExtra("error_code", -1), data.getStringExtra(EXTRA_ERROR)));
        } else if (requestCode == Constants.REQUEST_LOGIN && data != null) {
            org.json.JSONObject json = new org.json.JSONObject();
            for (String key : data.getExtras().keySet()) {
                try {
                    json.put(key, String.valueOf(data.getExtras().get(key)));
                } catch (org.json.JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            target.onComplete(json);
        } else {
            target.onComplete(data == null ? null : data.getExtras());
        }
        return true;
    }
}
