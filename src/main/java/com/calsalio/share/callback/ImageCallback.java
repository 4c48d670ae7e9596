package com.calsalio.share.callback;

import android.graphics.Bitmap;

import com.sina.weibo.sdk.api.BaseMediaObject;

/**
 * Receives an image that was loaded for a share, with the media object it was set on (null when the
 * loader has none), or the failure.
 */
public interface ImageCallback {
    void onImageLoaded(Bitmap bitmap, BaseMediaObject data);

    void onImageLoadFailed();
}
