package com.calsalio.sdk.demo.widget;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.calsalio.ui.sdk.ProgressLoadingDialog;
import com.calsalio.ui.sdk.R;

/**
 * The demo's loading dialog: the SDK's ProgressLoadingDialog with a text set before it is shown.
 */
public class CommonLoadingDialog extends ProgressLoadingDialog {

    public CommonLoadingDialog(Context context) {
        super(context);
    }

    public void setText(String text) {
        if (!TextUtils.isEmpty(text)) {
            ((TextView) findViewById(R.id.process_loading_view_text)).setText(text);
        }
    }
}
