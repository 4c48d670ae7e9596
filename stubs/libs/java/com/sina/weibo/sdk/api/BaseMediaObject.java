package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the Weibo SDK (served by no registry; Weibo sign-in and sharing are not rebuilt):
 * the content of a share. toBundle writes it into the request handed to the Weibo app.
 */
public abstract class BaseMediaObject {
    public String identify;
    public String title;
    public String description;
    public String actionUrl;
    public byte[] thumbData;

    public void setThumbImage(Bitmap bitmap) {
        thumbData = toBytes(bitmap);
    }

    static byte[] toBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        return out.toByteArray();
    }

    public void toBundle(Bundle bundle) {
        bundle.putString("type", getClass().getSimpleName());
        bundle.putString("identify", identify);
        bundle.putString("title", title);
        bundle.putString("description", description);
        bundle.putString("actionUrl", actionUrl);
        bundle.putByteArray("thumbData", thumbData);
    }
}
