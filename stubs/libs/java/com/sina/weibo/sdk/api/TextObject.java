package com.sina.weibo.sdk.api;

import android.os.Bundle;

/**
 * Stand-in for the Weibo SDK (served by no registry; Weibo sign-in and sharing are not rebuilt):
 * a text share.
 */
public class TextObject extends BaseMediaObject {
    public String text;

    @Override
    public void toBundle(Bundle bundle) {
        super.toBundle(bundle);
        bundle.putString("text", text);
    }
}
