/*
 * Receives the result intent that comes back after a Weibo share. On creation, and on each later
 * intent when weiboApi is set, the intent goes to the shared ShareManager's weiboApi, which calls
 * onResponse on this activity; the response is passed to ShareManager's static handler.
 */
package com.calsalio.open.lib.biz.thirdshare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.calsalio.open.lib.biz.social.ShareManager;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;

public class WBEntryActivity extends Activity implements IWeiboHandler.Response {
    private ShareManager bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = ShareManager.getInstance();
        bridge.weiboApi.handleWeiboResponse(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e(WBEntryActivity.class.getSimpleName(), "onNewIntent");
        if (bridge.weiboApi != null) {
            bridge.weiboApi.handleWeiboResponse(intent, this);
        }
    }

    @Override
    public void onResponse(BaseResponse baseResp) {
        ShareManager.onWeiboResponse(baseResp);
        // The activity only relays the result, so it closes once the response has been handed off.
        finish();
    }

}
