package com.sina.weibo.sdk.api.share;

import android.os.Bundle;

/**
 * Stand-in for the Weibo SDK (served by no registry; Weibo sign-in and sharing are not rebuilt):
 * a request to the Weibo app, written into the Intent that carries it.
 */
public abstract class BaseRequest {
    public String transaction;

    public void toBundle(Bundle bundle) {
        bundle.putString(WeiboShareSDK.EXTRA_TRANSACTION, transaction);
    }
}
