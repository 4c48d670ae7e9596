/*
 * Shows a non-cancelable loading dialog with a frame animation and a message. The
 * AnimationDrawable is read from the image view and held in a field. show starts it, dismiss stops
 * it, and showMessageWithImage swaps the image and reloads the field.
 */
package com.calsalio.ui.sdk;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ProgressLoadingDialog extends BaseDialog {
    private AnimationDrawable animation;
    private Context context;
    private View contentView;
    private TextView messageView;
    private ImageView loadingImage;

    public ProgressLoadingDialog(Context context) {
        this(context, R.style.HetUi_DialogFadeIn);
    }

    public ProgressLoadingDialog(Context context, int theme) {
        super(context, theme);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        View layout = LayoutInflater.from(this.context).inflate(R.layout.commonprogress_loading_view, null);
        contentView = layout.findViewById(R.id.contentView);
        loadingImage = (ImageView) layout.findViewById(R.id.loading_animation);
        // Requires the layout's image to be an AnimationDrawable, or the cast throws during
        // construction.
        animation = (AnimationDrawable) loadingImage.getDrawable();
        messageView = (TextView) layout.findViewById(R.id.process_loading_view_text);
        setContentView(layout);
        setCancelable(false);
    }

    @Override
    public void show() {
        startAnimation();
        super.show();
    }

    public void showMessage(String msg) {
        // Null or empty text falls back to the cb_loading string resource.
        messageView.setText(TextUtils.isEmpty(msg) ? this.context.getResources().getString(R.string.cb_loading) : msg);
        show();
    }

    public void showMessageWithImage(String msg, int resId) {
        messageView.setText(TextUtils.isEmpty(msg) ? this.context.getResources().getString(R.string.cb_loading) : msg);
        loadingImage.setImageResource(resId);
        try {
            // If the new drawable is not an AnimationDrawable, the cast fails and the exception is
            // printed. The field then keeps its previous drawable, and show() still runs.
            animation = (AnimationDrawable) loadingImage.getDrawable();
        } catch (Exception e) {
            e.printStackTrace();
        }
        show();
    }

    @Override
    public void dismiss() {
        stopAnimation();
        super.dismiss();
    }

    public void setContentBackground(int resId) {
        contentView.setBackgroundResource(resId);
    }

    public void setMessageColor(int color) {
        messageView.setTextColor(color);
    }

    /**
     * @function 开始动画
     */
    private void startAnimation() {
        // Both helpers check isRunning, so repeated show or dismiss calls do not restart or stop
        // twice.
        if (animation != null) {
            if (!animation.isRunning()) {
                animation.start();
            }
        }
    }

    /**
     * @function 停止动画
     */
    private void stopAnimation() {
        if (animation != null) {
            if (animation.isRunning()) {
                animation.stop();
            }
        }
    }
}
