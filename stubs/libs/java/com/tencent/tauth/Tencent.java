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
 * error, anything else a cancel. It goes to the listener given with the share.
 */
public class Tencent {
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final String ACTION_SHARE = "com.tencent.mobileqq.action.SHARE";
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

    private void share(Activity activity, Bundle params, IUiListener listener, String target, int requestCode) {
        if (!isSupportSSOLogin(activity)) {
            listener.onError(new UiError(-1, "QQ is not installed"));
            return;
        }
        synchronized (pending) {
            pending.put(requestCode, listener);
        }
        Intent intent = new Intent(ACTION_SHARE).setPackage(QQ_PACKAGE).putExtras(params)
                .putExtra("appId", appId).putExtra("target", target);
        activity.startActivityForResult(intent, requestCode);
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
        } else {
            target.onComplete(data == null ? null : data.getExtras());
        }
        return true;
    }
}
