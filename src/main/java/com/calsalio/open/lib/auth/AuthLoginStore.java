/*
 * Keeps the current login model in memory and persists it to shared preferences as a Base64 string
 * under one key. Reads fall back to storage whenever the cached model lacks an access token.
 */
package com.calsalio.open.lib.auth;

import android.text.TextUtils;

import com.calsalio.basic.AppDelegate;
import com.calsalio.basic.utils.Base64;
import com.calsalio.basic.utils.SharePreferencesUtil;
import com.calsalio.open.lib.model.AuthLoginModel;

public class AuthLoginStore {

    private static volatile AuthLoginStore instance = null;
    private static final String loginModelKey = "login_model_new";


    private AuthLoginModel loginModel = null;

    public AuthLoginStore() {
        loginModel = new AuthLoginModel();
        loginModel.setAccessToken("");
    }

    public static AuthLoginStore getInstance() {
        if (instance == null) {
            synchronized (AuthLoginStore.class) {
                if (instance == null) {
                    instance = new AuthLoginStore();
                }
            }
        }
        return instance;
    }

    public AuthLoginModel getLoginModel() {
        // The cache counts as valid only with a non-empty token. If storage yields nothing, the
        // empty-token model is returned, so the result is never null.
        if (!(loginModel != null && !TextUtils.isEmpty(loginModel.getAccessToken()))) {
            AuthLoginModel model = (AuthLoginModel) Base64.strBase64Obj(SharePreferencesUtil.getString(AppDelegate.getAppContext(), loginModelKey));
            if (model != null) {
                loginModel = model;
            }
        }
        return loginModel;
    }

    public void saveLoginModel(AuthLoginModel model) {
        if (model != null) {
            loginModel = model;
        }
        // A null model leaves the cached one in place, yet the stored value is still overwritten.
        SharePreferencesUtil.putString(AppDelegate.getAppContext(), loginModelKey, Base64.objBase64Str(model));
    }

    public void clearLoginModel() {
        if (loginModel != null) {
            // Blanking the token instead of dropping the object forces the next read back to
            // storage, which the following line empties.
            loginModel.setAccessToken("");
        }
        SharePreferencesUtil.removeKey(AppDelegate.getAppContext(), loginModelKey);
    }

}
