/*
 * Wraps a ThirdLoginHelper bound to an Activity so the provider can start its login and pass
 * activity results back to it. The context given must be an Activity, because the constructor
 * casts it.
 */
package com.calsalio.open.lib.biz.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.calsalio.thirdlogin.ThirdLoginHelper;
import com.calsalio.thirdlogin.callback.ThirdLoginListener;

public class ActivityLoginAction implements LoginAction {

    private Context context;
    private ThirdLoginListener loginInfo;
    private ThirdLoginHelper thirdLoginHelper;

    public ActivityLoginAction(Context context, ThirdLoginListener loginInfo) {
        this.context = context;
        this.loginInfo = loginInfo;
        if (thirdLoginHelper == null) {
            thirdLoginHelper = new ThirdLoginHelper((Activity) context);
        }
    }

    /**
     * DefaultLoginProvider.onActivityResult calls this so the helper sees results from screens it
     * launched.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (thirdLoginHelper != null) {
            thirdLoginHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void login() {
        thirdLoginHelper.login(loginInfo, false);
    }
}
