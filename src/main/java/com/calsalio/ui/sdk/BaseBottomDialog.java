package com.calsalio.ui.sdk;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * A dialog that stands at the bottom of the screen across its whole width; a touch outside it
 * closes it.
 */
public class BaseBottomDialog extends Dialog {

    public BaseBottomDialog(Context context) {
        super(context, R.style.HetUi_BottomDialog);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Shows the view as the dialog's content, anchored to the bottom.
     */
    public void setContentLayout(View view) {
        setContentView(view);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
