/*
 * Bundles the parameters of one authorization request. The app key, redirect URI and secret come
 * from the caller, while the package name and signing key hash are taken from the Context at
 * construction. toBundle flattens these under fixed string keys and fromBundle rebuilds an
 * instance from them, so the key names in both must stay in step.
 */
package com.calsalio.open.lib.auth.flow;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.calsalio.open.lib.utils.AppSignUtils;

public class AuthInfo2 {

    private String appKey = "";

    private String redirectUri = "";

    private String appSecret = "";

    private String packageName = "";

    private String keyHash = "";

    /**
     * Null when the three-argument constructor is used.
     */
    private String loginTitle;


    public AuthInfo2(Context context, String appKey, String redirectUri, String appSecret) {
        this.appKey = appKey;
        this.redirectUri = redirectUri;
        this.appSecret = appSecret;
        this.packageName = context.getPackageName();
        // The key hash is computed for this app's own package, so it reflects the running app
        // rather than any value the caller passes.
        this.keyHash = AppSignUtils.getKeyHash(context, this.packageName);
    }
    public AuthInfo2(Context context, String appKey, String redirectUri, String appSecret, int loginTitle) {
        this.appKey = appKey;
        this.redirectUri = redirectUri;
        this.appSecret = appSecret;
        this.packageName = context.getPackageName();
        this.keyHash = AppSignUtils.getKeyHash(context, this.packageName);
        // getString throws Resources.NotFoundException for an id that is not a string resource.
        this.loginTitle = context.getString(loginTitle);
    }

    public AuthInfo2(Context context, String appKey, String redirectUri, String appSecret, String title) {
        this.appKey = appKey;
        this.redirectUri = redirectUri;
        this.appSecret = appSecret;
        this.packageName = context.getPackageName();
        this.keyHash = AppSignUtils.getKeyHash(context, this.packageName);
        this.loginTitle = title;

    }

    public String getLoginTitle() {
        return loginTitle;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getKeyHash() {
        return keyHash;
    }



    public Bundle toBundle() {

        Bundle authBundle = new Bundle();

        authBundle.putString("appKey", appKey);
        authBundle.putString("redirectUri", redirectUri);
        authBundle.putString("appSecret", appSecret);
        authBundle.putString("packagename", packageName);
        authBundle.putString("key_hash", keyHash);
        // The title is written only when non-empty, so fromBundle then reads null for it.
        if (!TextUtils.isEmpty(loginTitle)) {
            authBundle.putString("loginTitle", loginTitle);
        }


        //是否用新版
        authBundle.putString("isNew", "1");

        return authBundle;

    }

    /**
     * Reads back appKey, redirectUri, appSecret and the title; package name and key hash are
     * recomputed from the given context.
     */
    public static AuthInfo2 fromBundle(Context context, Bundle bundle) {
        String appKey = bundle.getString("appKey");
        String redirectUri = bundle.getString("redirectUri");
        String appSecret = bundle.getString("appSecret");
        // A missing title reaches the String-title constructor as null. A missing appKey,
        // redirectUri or appSecret likewise arrives as null, replacing the empty-string field
        // defaults.
        AuthInfo2 authInfo = new AuthInfo2(context, appKey, redirectUri, appSecret, bundle.getString("loginTitle"));

        return authInfo;
    }

}
