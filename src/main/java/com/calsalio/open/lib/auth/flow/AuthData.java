package com.calsalio.open.lib.auth.flow;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * A request shown in HetWebViewActivity: the page's URL and title, and what the request itself
 * keeps in the bundle (readBundle / writeBundle). The screen reports its result code back through
 * notifyResult.
 */
public abstract class AuthData {

    public enum RequestType {
        AUTH
    }

    public static final String KEY_URL = "key_url";
    public static final String KEY_TITLE = "key_title";

    protected Context context;
    protected RequestType requestType;
    private String url;
    private String title;

    public AuthData(Context context) {
        this.context = context;
    }

    public void readFromBundle(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        url = bundle.getString(KEY_URL);
        title = bundle.getString(KEY_TITLE);
        readBundle(bundle);
    }

    protected abstract void readBundle(Bundle bundle);

    public abstract void writeBundle(Bundle bundle);

    public abstract void handleResult(Activity activity, int resultCode);

    public void notifyResult(Activity activity, int resultCode) {
        handleResult(activity, resultCode);
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }
}
