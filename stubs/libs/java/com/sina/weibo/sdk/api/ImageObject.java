package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * Stand-in for the Weibo SDK (served by no registry; Weibo sign-in and sharing are not rebuilt):
 * an image share.
 */
public class ImageObject extends BaseMediaObject {
    public byte[] imageData;

    public void setImageObject(Bitmap bitmap) {
        imageData = toBytes(bitmap);
    }

    @Override
    public void toBundle(Bundle bundle) {
        super.toBundle(bundle);
        bundle.putByteArray("imageData", imageData);
    }
}
