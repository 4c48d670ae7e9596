/*
 * Stores the activity and view references a presenter needs; the base activity and fragment fill
 * them through attach and setBaseView during creation.
 */
package com.calsalio.sdk.demo.base;

import android.app.Activity;

public abstract class BasePresenter<T> {
    protected Activity activity;
    protected BaseView baseView;
    protected T view;

    public BasePresenter() {
    }

    public void attach(Activity activity, T view) {
        this.view = view;
        this.activity = activity;
    }

    public void setBaseView(BaseView baseView) {
        this.baseView = baseView;
    }

}
