package com.calsalio.share.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo access token between runs. readAccessToken never returns null: with nothing kept,
 * the token is empty and not valid.
 */
public class AccessTokenKeeper {
    private static final String PREF_NAME = "com_calsalio_share_weibo";

    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        prefs(context).edit().putString("access_token", token.getToken())
                .putLong("expires_time", token.getExpiresTime()).commit();
    }

    public static Oauth2AccessToken readAccessToken(Context context) {
        SharedPreferences prefs = prefs(context);
        return new Oauth2AccessToken(prefs.getString("access_token", null), prefs.getLong("expires_time", 0));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
