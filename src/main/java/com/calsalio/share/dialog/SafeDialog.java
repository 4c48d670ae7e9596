/*
 * A Dialog whose show and dismiss are skipped when the host Activity is finishing, and which
 * prints any exception raised by them instead of throwing it; it can also carry an arbitrary tag
 * object.
 */
package com.calsalio.share.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class SafeDialog extends Dialog {
    /**
     * Kept so that show and dismiss can check whether the host is a finishing Activity.
     */
    private Context context;

    public SafeDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
    }

    public SafeDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    public SafeDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void dismiss() {
        try {
            //context为Activity
            if (context instanceof Activity) {
                if (!((Activity) context).isFinishing()) {
                    super.dismiss();
                }
            } else {
                if (this.isShowing())
                    super.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void show() {
        try {
            // The owner Activity is used unless the constructor context is itself an Activity,
            // which then takes precedence; with neither, show runs unchecked.
            Activity parent = getOwnerActivity();
            if (context instanceof Activity) {
                parent = (Activity) context;
            }
            if (parent != null) {
                if (!parent.isFinishing()) {
                    if (parent.getWindow() != null) {
                        super.show();
                    }
                }
            } else {
                super.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 设置tag 对象
     */
    private Object object;

    public void setTag(Object object) {
        this.object = object;
    }

    public Object getTag() {
        return this.object;
    }

}
