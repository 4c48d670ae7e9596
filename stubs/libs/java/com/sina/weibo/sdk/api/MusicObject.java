package com.sina.weibo.sdk.api;

import android.os.Bundle;

/**
 * Stand-in for the Weibo SDK (served by no registry; Weibo sign-in and sharing are not rebuilt):
 * a music share.
 */
public class MusicObject extends BaseMediaObject {
    public String dataUrl;
    public String dataHdUrl;
    public int duration;
    public String defaultText;

    @Override
    public void toBundle(Bundle bundle) {
        super.toBundle(bundle);
        bundle.putString("dataUrl", dataUrl);
        bundle.putString("dataHdUrl", dataHdUrl);
        bundle.putInt("duration", duration);
        bundle.putString("defaultText", defaultText);
    }
}
