package com.calsalio.ui.sdk;

import android.app.Activity;

/**
 * load returns a T, which is the same type consume accepts.
 */
public interface ValueLoader<T> {
    /**
     * 拉取数据
     *
     * @param activity
     * @param url
     * @return
     */
    T load(Activity activity, String url);

    /**
     * 消耗拉取到的数据
     *
     * @param value
     */
    void consume(T value);
}
