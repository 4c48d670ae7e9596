package com.calsalio.basic.data.http.okhttp.listener;

import android.app.Activity;

/**
 * Shows a loading dialog while a tagged request runs (HeTNetworkLoadingInterceptor); T is the
 * dialog handed back to hideLoading. Both run on the main thread.
 */
public interface NetworkLoadingListener<T> {

    T showLoading(Activity activity, String msg);

    void hideLoading(T dialog);
}
