package com.calsalio.open.lib.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.smtt.sdk.WebView;

/**
 * Frees what a closing screen holds: its web views stop, leave the screen and are destroyed, so that
 * none keeps the Activity alive.
 */
public class ActivityCleaner {

    public static void release(Activity activity) {
        release(activity.getWindow().getDecorView());
    }

    private static void release(View view) {
        if (view instanceof WebView) {
            WebView webView = (WebView) view;
            webView.stopLoading();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                release(group.getChildAt(i));
            }
        }
    }
}
