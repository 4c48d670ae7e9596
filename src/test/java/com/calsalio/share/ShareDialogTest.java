/*
 * Exercises the bottom share dialog. It checks which entries a switch configuration leaves, that a
 * custom entry is appended after them, and that a tap reports a click for the tapped platform. It
 * also checks how WeChat and Weibo answer codes, fed to the dialog's static handlers, turn into
 * success, cancel or fail on the listener.
 */
package com.calsalio.share;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.widget.GridView;

import com.calsalio.share.dialog.ShareDialog;
import com.calsalio.share.manager.ShareManager;
import com.calsalio.share.model.config.ShareSwitchConfig;
import com.calsalio.share.widget.ViewFlow;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The bottom share dialog, its entries and the answers it reports. */
@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {
    private Activity host;
    private ShareManager manager;
    private final ShareTestSupport.Recorder listener = new ShareTestSupport.Recorder();

    @Before
    public void setUp() throws Exception {
        ShareTestSupport.resetSingletons();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        manager = ShareTestSupport.configure(host.getApplication());
    }

    /**
     * The dialog's ViewFlow holds its pages as children; the first is the GridView of entries.
     */
    private GridView firstPage(ShareDialog dialog) {
        return (GridView) ((ViewFlow) dialog.findViewById(R.id.share_viewpager)).getChildAt(0);
    }

    @Test
    public void dialogListsTheSwitchedOnPlatformsAndATapStartsTheShare() {
        ShareDialog dialog = new ShareDialog(host, new ShareSwitchConfig(true, false, true, true, false), listener);
        dialog.show();
        // A custom entry with a null third argument is appended after the platform entries.
        dialog.addShareItem(new ColorDrawable(), "复制链接", null);
        GridView page = firstPage(dialog);
        assertEquals("[微信好友, QQ空间, QQ好友, 复制链接]", SharePanelTest.titles(page).toString());

        // Position 2 is the QQ friend entry, so the click is reported as QQ_Friend.
        page.getAdapter().getView(2, null, page).performClick();
        assertEquals("[click QQ_Friend]", listener.events.toString());
    }

    @Test
    public void weChatAndWeiboAnswerCodesMapToTheOutcome() {
        ShareDialog dialog = new ShareDialog(host, listener);
        dialog.setShareConfig(manager);
        GridView page = firstPage(dialog);
        // Position 1 of the configured list is the WeChat friend entry; this tap sets the platform
        // that the answers below are reported under.
        page.getAdapter().getView(1, null, page).performClick();
        // WeChat codes 0, -2, -4 and -1 map to success, cancel, refused and failure.
        for (int code : new int[]{0, -2, -4, -1}) {
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            resp.errCode = code;
            ShareDialog.onWeixinResponse(resp);
        }
        // Weibo codes 0, 1 and 2 map to success, cancel and failure, still reported under
        // WeixinFriend, the last tapped platform.
        for (int code : new int[]{0, 1, 2}) {
            BaseResponse response = new BaseResponse();
            response.errCode = code;
            ShareDialog.onWeiboResponse(response);
        }
        assertEquals("[click WeixinFriend, success WeixinFriend 分享成功, cancel WeixinFriend 分享取消,"
                + " fail WeixinFriend 分享被拒绝, fail WeixinFriend 分享失败,"
                + " success WeixinFriend 分享成功, cancel WeixinFriend 分享取消, fail WeixinFriend 分享失败]",
                listener.events.toString());
    }
}
