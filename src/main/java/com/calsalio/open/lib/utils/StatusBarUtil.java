/*
 * Makes the status bar translucent on API 19 and later and keeps content from sliding under it. It
 * does this either by pushing a given view down by the status bar height or by laying a
 * status-bar-sized view over the top of the window. On older versions, the methods other than the
 * two version checks change nothing. The margin helpers choose which LayoutParams class to cast to
 * from an integer type code.
 */
package com.calsalio.open.lib.utils;

import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calsalio.basic.utils.ScreenUtils;
import com.calsalio.open.lib.R;

/**
 * 状态栏工具类
 *
 */
public class StatusBarUtil {

    /**
     * 是否支持状态栏颜色改变 Build.VERSION_CODES.KITKAT 4.4及以上
     */
    public static boolean isKitKatOrLater() {
        // KITKAT is API level 19, the level that introduced FLAG_TRANSLUCENT_STATUS.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * 是否支持沉浸式状态栏Build.VERSION_CODES.JELLY_BEAN_MR2 4.3及以上
     */
    public static boolean isJellyBeanMr2OrLater() {
        // JELLY_BEAN_MR2 is API level 18.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }


    /**
     * 给布局添加状态栏高度的上边距
     *
     * @param activity
     * @param type     1为LinearLayout，2为RelativeLayout
     * @param view
     */
    public static void setStatusBarPadding(Activity activity, int type, View view) {
        //19及以上支持状态栏染色
        if (isKitKatOrLater()) {
            //半透明状态栏，并留出状态栏高度的上边距
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Type codes other than 1 and 2 still make the bar translucent but leave the view's
            // margins alone.
            switch (type) {
                case 1:
                    // The cast throws ClassCastException if the view's LayoutParams are not of the
                    // class the type code names.
                    LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                    // Replaces all four margins: top becomes the status bar height, while left,
                    // right and bottom are forced to 0.
                    linearLayoutParams.setMargins(0, ScreenUtils.getStatusBarHeight(activity), 0, 0);
                    break;
                case 2:
                    RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    relativeLayoutParams.setMargins(0, ScreenUtils.getStatusBarHeight(activity), 0, 0);
                    break;
            }
        }
    }


    /**
     * 设置状态栏背景色及布局上边距
     *
     * @param activity
     * @param type           布局类型
     * @param view           整体布局view
     * @param statusBarView  状态栏背景view
     * @param statusBarColor 状态栏颜色，为0时使用透明色
     */
    public static void setStatusBarPaddingWithColor(Activity activity, int type, View view, View statusBarView, int statusBarColor) {
        if (isKitKatOrLater()) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //更改状态栏颜色
            if (null != statusBarView) {
                // A color of 0 falls back to the R.color.translate resource; with a null
                // statusBarView, only the flag and margin steps run.
                if (statusBarColor != 0) {
                    statusBarView.setBackgroundColor(statusBarColor);
                } else {
                    statusBarView.setBackgroundColor(activity.getBaseContext().getResources().getColor(R.color.translate));
                }
            }
            //更改状态栏显示间距
            switch (type) {
                case 1:
                    LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                    linearLayoutParams.setMargins(0, ScreenUtils.getStatusBarHeight(activity), 0, 0);
                    break;
                case 2:
                    RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    relativeLayoutParams.setMargins(0, ScreenUtils.getStatusBarHeight(activity), 0, 0);
                    break;
            }
        }
    }

    /**
     * 设置全透明状态栏，在DecorView顶部添加一个状态栏高度的View
     *
     * @param activity
     */
    public static void setTranslucentStatusBar(Activity activity) {
        if (isKitKatOrLater()) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // The cover view is added straight to the window's decor view, so it sits above the
            // activity content.
            ViewGroup decorView = (ViewGroup) window.getDecorView();
            View statusBarView = new View(window.getContext());
            int statusBarHeight = ScreenUtils.getStatusBarHeight(window.getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, statusBarHeight);
            params.gravity = Gravity.TOP;
            statusBarView.setLayoutParams(params);
            statusBarView.setBackgroundColor(activity.getBaseContext().getResources().getColor(R.color.translate));
            // Each call adds another view, so calling this twice stacks two covers.
            decorView.addView(statusBarView);
        }
    }

}
