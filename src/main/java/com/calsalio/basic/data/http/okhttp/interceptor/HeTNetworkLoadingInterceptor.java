/*
 * Shows a loading dialog on the main thread while a request runs and hides it when the call
 * returns or throws. Callers register OkHttpTag objects keyed by path through setOkHttpTag.
 * intercept looks up the tag by the request URL's first path segment and, if that tag allows a
 * dialog, posts showLoading to the main looper and stores the returned dialog against the request.
 * Its finally block removes the tag from the map and posts a runnable that takes the dialog back
 * out and passes it to hideLoading. Both runnables go through one main-looper Handler, so a
 * request's show runs before its hide.
 */
package com.calsalio.basic.data.http.okhttp.interceptor;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.calsalio.basic.data.http.okhttp.listener.NetworkLoadingListener;
import com.calsalio.basic.data.http.okhttp.util.OkHttpTag;
import com.calsalio.log.Logc;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * collect netWorks and show the progress bar
 */
public class HeTNetworkLoadingInterceptor implements Interceptor {

    /**
     * Tags keyed by first URL path segment. Entries are read and removed on OkHttp's call threads,
     * hence the concurrent map.
     */
    private ConcurrentHashMap<String, OkHttpTag> okHttpMap = new ConcurrentHashMap<>();

    /**
     * Dialogs returned by showLoading, keyed by the same Request instance that intercept holds;
     * entries are written and removed only inside runnables on the main thread.
     */
    @SuppressWarnings("rawtypes")
    private ConcurrentHashMap<Object, Object> dialogs = new ConcurrentHashMap<>();

    /**
     * Show and hide runnables both run here in the order they were posted.
     */
    private Handler mDelivery = new Handler(Looper.getMainLooper());

    private NetworkLoadingListener loadingListener;

    public HeTNetworkLoadingInterceptor() {

    }

    public HeTNetworkLoadingInterceptor(
            NetworkLoadingListener loadingListener) {
        this();
        this.loadingListener = loadingListener;
    }

    /**
     * A null tag is ignored; a second tag with the same path replaces the first.
     */
    public void setOkHttpTag(OkHttpTag tag) {
        if (tag != null)
            okHttpMap.put(TextUtils.isEmpty(tag.getPath()) ? "" : tag.getPath(), tag);
    }

    public void setLoadingListener(NetworkLoadingListener loadingListener) {
        this.loadingListener = loadingListener;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {

        final Request request = chain.request();
        // Records that a show was posted, so the finally block posts a hide even if the map entry
        // has since been replaced or removed.
        boolean loadingShown = false;

        try {

            if (request != null) {
                String path = getPath(request);
                if (!TextUtils.isEmpty(path)) {
                    final OkHttpTag okHttpTag = okHttpMap.get(path);
                    // canShowDialog requires needProgressBar and a non-null activity.
                    if (loadingListener != null && okHttpTag != null && okHttpTag.canShowDialog()) {
                        loadingShown = true;
                        mDelivery.post(new Runnable() {
                            @SuppressWarnings({"rawtypes", "unchecked"})
                            @Override
                            public void run() {
                                final Object dialog = loadingListener.showLoading(okHttpTag.getActivity(), okHttpTag.getShowMsg());
                                if (dialog != null) {
                                    // A null dialog is not stored, so the later hide finds nothing
                                    // and skips hideLoading.
                                    dialogs.put(request, dialog);
                                }
                            }
                        });
                    }
                }
            }
            Response response = chain.proceed(request);
            return response;
        } catch (Exception e) {
            // The finally block still runs after this rethrow, so a failed call also hides its
            // dialog.
            throw e;
        } finally {
            if (null != request && null != loadingListener) {
                String path = getPath(request);
                if (!TextUtils.isEmpty(path)) {
                    // Removing the entry means a registration ends when the first matching request
                    // finishes, once a listener is set.
                    final OkHttpTag okHttpTag = okHttpMap.remove(path);

                    // A hide is also posted for a tag that has an activity but needProgressBar
                    // false; dialogs then holds nothing for this request and hideLoading is not
                    // called.
                    if (loadingShown || (okHttpTag != null && okHttpTag.getActivity() != null)) {
                        mDelivery.post(new Runnable() {
                            @SuppressWarnings("unchecked")
                            @Override
                            public void run() {
                                if (request != null && null != dialogs) {
                                    Object dialog = dialogs.remove(request);
                                    if (dialog != null) {
                                        loadingListener.hideLoading(dialog);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Returns element 0 of paths.pathSegments() when paths.pathSize() is positive, otherwise null. A null result
     * makes intercept skip both show and hide.
     */
    private String getPath(Request request) {
        String path = null;
        HttpUrl paths = request.url();
        if (paths.pathSize() > 0) {
            path = paths.pathSegments().get(0);
            Logc.debug(path);
        }
        return path;
    }
}
