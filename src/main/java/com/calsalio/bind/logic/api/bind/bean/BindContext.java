/*
 * Holds an Android Activity together with a payload of type T; both can be set through the
 * constructor or the setters. Nothing is checked, so either field may be null.
 */
package com.calsalio.bind.logic.api.bind.bean;

import android.app.Activity;

public class BindContext<T> {
    private Activity activity;
    private T data;

    public BindContext() {
    }

    public BindContext(Activity activity, T data) {
        this.activity = activity;
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
