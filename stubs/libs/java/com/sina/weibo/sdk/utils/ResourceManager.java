package com.sina.weibo.sdk.utils;

import android.content.Context;

/**
 * Stand-in for the Weibo SDK (served by no registry; Weibo sign-in and sharing are not rebuilt):
 * density-independent pixels to pixels.
 */
public class ResourceManager {
    public static int dp2px(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
