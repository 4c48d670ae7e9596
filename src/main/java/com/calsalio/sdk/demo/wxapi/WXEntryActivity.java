package com.calsalio.sdk.demo.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calsalio.share.dialog.ShareDialog;
import com.calsalio.share.helper.ShareCallbackManager;
import com.calsalio.share.manager.ShareManager;
import com.calsalio.thirdlogin.WeixinLoginHelper;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The Activity the WeChat app starts with its answer (the WeChat SDK looks for it at
 * {@code <package>.wxapi.WXEntryActivity}). A share answer goes to the share panel's and the share
 * dialog's listeners and to the open SDK's share manager; then it closes. A sign-in answer goes to
 * the WeChat login helper, which closes it when the login ends.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, ShareManager.getInstance().getWxAppId(), false);
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            ShareCallbackManager.getInstance().onWxResponse(resp);
            ShareDialog.onWeixinResponse(resp);
            com.calsalio.open.lib.biz.social.ShareManager.getInstance().onWeixinResponse(resp);
        } else if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            WeixinLoginHelper.getInstance().handleAuthResponse(this, (SendAuth.Resp) resp);
            return;
        }
        finish();
    }
}
