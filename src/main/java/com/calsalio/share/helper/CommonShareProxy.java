/*
 * Forwards an activity's result callback to the share SDKs that report back through
 * onActivityResult. QQ and QZone share results go to Tencent.onActivityResultData with a listener
 * whose callbacks do nothing. Every result also goes to the Weibo SSO handler held by the
 * ShareManager singleton whenever that handler is set. The hosting activity must call
 * onActivityResult from its own override, or neither SDK sees its result.
 */
package com.calsalio.share.helper;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.calsalio.share.manager.ShareManager;
import com.tencent.connect.common.Constants;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

/**
 * 分享代理类
 * 需要转发：QQ、新浪
 */
public class CommonShareProxy {

    private Activity activity;
    private ShareManager shareManager;

    public CommonShareProxy(Activity activity){
        this.activity = activity;
        shareManager = ShareManager.getInstance();
    }

    /**
     * 处理分享回调  在activity中调用
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("CommonShareProxy", "onActivityResult");
        // Only the two Tencent share request codes are handed to the Tencent SDK; every other code
        // skips this block.
        if (requestCode == Constants.REQUEST_QQ_SHARE
                || requestCode == Constants.REQUEST_QZONE_SHARE) {
            Tencent.onActivityResultData(requestCode, resultCode, data,
                    new IUiListener() {
                        @Override
                        public void onComplete(Object o) {
                        }

                        @Override
                        public void onError(UiError e) {
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        }
        // This check does not look at the request code, so any result, QQ ones included, reaches
        // authorizeCallBack while ssoHandler is non-null.
        if(shareManager.ssoHandler != null){
            Log.e("CommonShareProxy", "sina回调：authorizeCallBack()");
            shareManager.ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }


}
