package com.sina.weibo.sdk.api;

import android.os.Bundle;

/**
 * Stand-in for the Weibo SDK (served by no registry; Weibo sign-in and sharing are not rebuilt):
 * a webpage share.
 */
public class WebpageObject extends BaseMediaObject {
    public String defaultText;

    @Override
    public void toBundle(Bundle bundle) {
        super.toBundle(bundle);
        bundle.putString("defaultText", defaultText);
    }
}
