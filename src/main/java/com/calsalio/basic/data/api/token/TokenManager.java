package com.calsalio.basic.data.api.token;

import com.calsalio.basic.AppDelegate;
import com.calsalio.basic.data.api.token.model.AuthModel;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.basic.utils.SharePreferencesUtil;

/**
 * Holds the login session (kept in the preferences under "auth_model") and the clock offset to the
 * cloud, which the cloud hands out when it refuses a request's timestamp.
 */
public class TokenManager {

    private static final String AUTH_KEY = "auth_model";
    private static TokenManager instance;

    private AuthModel authModel;
    private boolean loaded;
    private long timeOffset;

    public static synchronized TokenManager getInstance() {
        if (instance == null) {
            instance = new TokenManager();
        }
        return instance;
    }

    public synchronized AuthModel getAuthModel() {
        if (!loaded && AppDelegate.getAppContext() != null) {
            loaded = true;
            String json = SharePreferencesUtil.getString(AppDelegate.getAppContext(), AUTH_KEY);
            if (json != null && json.length() > 0) {
                authModel = GsonUtil.getInstance().toObject(json, AuthModel.class);
            }
        }
        return authModel;
    }

    public synchronized void setAuthModel(AuthModel authModel) {
        this.authModel = authModel;
        loaded = true;
        if (AppDelegate.getAppContext() != null) {
            SharePreferencesUtil.putString(AppDelegate.getAppContext(), AUTH_KEY, GsonUtil.getInstance().toJson(authModel));
        }
    }

    public synchronized void clearAuth() {
        authModel = null;
        loaded = true;
        if (AppDelegate.getAppContext() != null) {
            SharePreferencesUtil.removeKey(AppDelegate.getAppContext(), AUTH_KEY);
        }
    }

    public boolean isLogin() {
        AuthModel model = getAuthModel();
        return model != null && model.getAccessToken() != null && model.getAccessToken().length() > 0;
    }

    /**
     * The cloud's time as far as it is known (the local clock plus the last offset), to the second,
     * in milliseconds: the reads made while one request is signed and rebuilt agree.
     */
    public long getTimestamp() {
        return (System.currentTimeMillis() + timeOffset) / 1000 * 1000;
    }

    public void setTimestamp(Long serverTime) {
        if (serverTime != null) {
            timeOffset = serverTime - System.currentTimeMillis();
        }
    }
}
