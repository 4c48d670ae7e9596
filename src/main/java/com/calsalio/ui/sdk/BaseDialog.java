package com.calsalio.ui.sdk;

import android.app.Dialog;
import android.content.Context;

/**
 * Base of the SDK's dialogs, shown in the theme each subclass gives.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context, int theme) {
        super(context, theme);
    }
}
