/*
 * Builds the share set-up as the app does and checks the result. Each platform must map to its SDK
 * object, and ShareConfig must hold the builder values. The configuration file must switch all
 * five entries on, with order ids 0 to 4, and set two account preferences.
 */
package com.calsalio.share;

import android.app.Application;

import com.calsalio.share.db.HetShareDBHelper;
import com.calsalio.share.helper.PreferenceUtils;
import com.calsalio.share.manager.CommonSharePlatform;
import com.calsalio.share.manager.ShareManager;
import com.calsalio.share.model.ShareConfig;
import com.calsalio.share.model.config.QQShareModel;
import com.calsalio.share.model.config.SinaShareModel;
import com.calsalio.share.model.config.WXShareModel;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Configuring the share SDKs and loading the configuration file into the share store. */
@RunWith(RobolectricTestRunner.class)
public class ShareSetupTest {

    @Test
    public void builderConfiguresTheSdksAndLoadsTheConfigFile() throws Exception {
        ShareTestSupport.resetSingletons();
        Application app = RuntimeEnvironment.getApplication();
        ShareManager manager = ShareTestSupport.configure(app);

        assertTrue(manager.getShareTarget(CommonSharePlatform.WeixinFriendCircle) instanceof IWXAPI);
        assertTrue(manager.getShareTarget(CommonSharePlatform.QQ_Zone) instanceof Tencent);
        assertTrue(manager.getShareTarget(CommonSharePlatform.SinaWeibo) instanceof IWeiboShareAPI);
        ShareConfig config = ShareConfig.getInstance();
        // Go by the values, not the getter names: getAppKey returns the WeChat app id,
        // getRedirectUrl the WeChat secret and getScope the Weibo key.
        assertEquals(ShareTestSupport.WX_APP_ID, config.getAppKey());
        assertEquals("wx-secret", config.getRedirectUrl());
        assertEquals("weibo-key", config.getScope());
        // Weibo login reads its redirect URL from here
        assertEquals(ShareTestSupport.WEIBO_REDIRECT, config.getAccessToken());

        // The file load runs on the loader's executor, and configure waits for it, so the store is
        // filled by now.
        WXShareModel wx = HetShareDBHelper.queryModel(app, WXShareModel.class);
        QQShareModel qq = HetShareDBHelper.queryModel(app, QQShareModel.class);
        SinaShareModel sina = HetShareDBHelper.queryModel(app, SinaShareModel.class);
        assertTrue(wx.isDoShare() && wx.isDoMomentsShare() && qq.isDoShare() && qq.isDoQQZoneShare() && sina.isDoShare());
        // Order ids run 0 to 4 in the order Moments, WeChat friend, QQ Zone, QQ friend, Weibo,
        // which is the panel's default order.
        assertEquals("0 1 2 3 4", wx.getMomentsOrderId() + " " + wx.getWxOrderId() + " " + qq.getQqZoneOrderId()
                + " " + qq.getQqOrderId() + " " + sina.getShareId());
        // The same file load also sets preferences outside the share models.
        assertTrue(PreferenceUtils.getBoolean(app, "userAccountAndSmsCode"));
        assertFalse(PreferenceUtils.getBoolean(app, "userRegisterNotSetUserMessage"));
    }
}
