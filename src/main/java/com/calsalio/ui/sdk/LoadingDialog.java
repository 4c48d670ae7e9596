/*
 * Shows a non-cancelable dialog holding a loading indicator view. The indicator's animation is
 * started by show and stopped by dismiss, in each case before the dialog's own call.
 */
package com.calsalio.ui.sdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.calsalio.ui.sdk.avloading.AVLoadingIndicatorView;

public class LoadingDialog extends BaseDialog {
    private Context context;
    private View contentView;
    private AVLoadingIndicatorView loadingIndicator;

    public LoadingDialog(Context context) {
        this(context, R.style.HetUi_DialogFadeIn);
    }

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        View layout = LayoutInflater.from(this.context).inflate(R.layout.common_loading_irrevocable_view, null);
        contentView = layout.findViewById(R.id.contentView);
        loadingIndicator = (AVLoadingIndicatorView) layout.findViewById(R.id.loading_animation);
        setContentView(layout);
        // Back presses do not close this dialog, so it must be closed through dismiss().
        setCancelable(false);
    }

    @Override
    public void show() {
        // Starts the indicator before the dialog appears, so it is already running when shown.
        loadingIndicator.show();
        super.show();
    }

    @Override
    public void dismiss() {
        loadingIndicator.hide();
        super.dismiss();
    }

    public void setContentBackground(int resId) {
        contentView.setBackgroundResource(resId);
    }
}
