/*
 * Opens the LED's H5 screen with a device model parsed from JSON, waits until its web view has
 * loaded the product's page from the test cloud's host, and then drives the page's "+" and its
 * JavaScript bridge. openPage must run first in each test, because it sets the page and web fields
 * that plus, share and the assertions read. Each sharing check compares against the last entry of
 * the cloud's shares list. The share value in the JSON decides what "+" does: with 2 (Ada's own
 * lamp) it shows a sheet, and with 1 (Bob's fan) it shows only a toast.
 */
package com.calsalio.sdk.demo;

import static com.calsalio.basic.ViewTrees.find;
import static com.calsalio.basic.ViewTrees.hasText;
import static com.calsalio.basic.ViewTrees.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.h5.sdk.biz.H5JavascriptBridge;
import com.calsalio.open.lib.model.DeviceModel;
import com.calsalio.sdk.demo.ui.activity.device.H5ControlLedActivity;
import com.calsalio.sdk.demo.ui.activity.share.ShareCodeActivity;
import com.calsalio.stubs.social.SocialApps;
import com.calsalio.ui.sdk.ActionSheetDialog;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

/**
 * A device's H5 page with the JavaScript bridge, its title, alerts and action sheets, and sharing
 * the device from its "+": face to face with a share code, or remotely on WeChat or QQ.
 */
public class H5ControlTest extends DemoTestBase {
    /**
     * Set by openPage and read by every helper, so none of them works before openPage has run.
     */
    private H5ControlLedActivity page;
    private ShadowWebView web;

    /**
     * Only the fields named in the JSON are set on the model. Every JSON passed in uses productId
     * 3001, which is why the expected page is host + "h5/3001/index.html".
     */
    private void openPage(String json) throws Exception {
        DeviceModel device = GsonUtil.getInstance().getGson().fromJson(json, DeviceModel.class);
        page = open(H5ControlLedActivity.class, new Intent(RuntimeEnvironment.getApplication(), H5ControlLedActivity.class)
                .putExtra("DeviceModel", device));
        web = shadowOf((android.webkit.WebView) find(page.getWindow().getDecorView()).getView());
        waitFor(() -> (host + "h5/3001/index.html").equals(web.getLastLoadedUrl()));
        // Checked here so that tests can later cast the "bindJavaScript" interface to
        // H5JavascriptBridge without a null check.
        assertNotNull(web.getJavascriptInterface("bindJavaScript"));
    }

    private void plus() {
        // Taps the ImageView that has a click listener in the screen's view tree, taken to be the
        // bar's "+".
        find(page.getWindow().getDecorView(), v -> v instanceof android.widget.ImageView && v.hasOnClickListeners()).performClick();
    }

    /** Taps "+" and then the item of the sheet it shows. */
    private void share(String item) {
        plus();
        // Looks up the item in the latest dialog. If "+" shows no sheet, as for a device shared
        // with the user, that dialog is not the sheet.
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item).performClick();
    }

    /** The share code the cloud gave last. */
    private Map<String, Object> lastCode() {
        // Both sharing flows add to this list, so the last entry is the code issued by the tap
        // just made.
        return cloud.state.shares.get(cloud.state.shares.size() - 1);
    }

    @Test
    public void faceToFaceSharingShowsTheDevicesShareCode() throws Exception {
        // LAMP is Ada's own device, so share 2 lets "+" offer sharing.
        openPage("{\"deviceId\":\"" + LAMP + "\",\"productId\":3001,\"share\":2}");
        share("面对面分享");
        // The share code screen starts only once the cloud has answered, so the test polls until
        // an activity has been started.
        waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(ShareCodeActivity.class.getName(), intent.getComponent().getClassName());
        // A face-to-face code is stored with shareType "5". The remote link checked below carries
        // type=6 instead.
        assertEquals("5", lastCode().get("shareType"));
        assertEquals(lastCode().get("shareCode"), intent.getStringExtra("shareCode"));

        // Opening the intent that was just started shows the code that the intent carried.
        Activity code = open(ShareCodeActivity.class, intent);
        assertEquals(lastCode().get("shareCode"), ((TextView) code.findViewById(R.id.share_code)).getText().toString());
        // The bar's texts come first in view order: the back label, then the title.
        assertTrue(texts(code.getWindow().getDecorView()).startsWith("返回|分享码|"));
    }

    @Test
    public void remoteSharingSendsThePagesLinkToWeChatOrQQ() throws Exception {
        SocialApps.install(RuntimeEnvironment.getApplication(), SocialApps.WECHAT);
        SocialApps.install(RuntimeEnvironment.getApplication(), SocialApps.QQ);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openPage("{\"deviceId\":\"" + LAMP + "\",\"productId\":3001,\"share\":2}");
        share("远程分享");
        // The app sheet appears once the cloud has issued a code. Both conditions are needed,
        // because the latest dialog could still be the first sheet.
        waitFor(() -> lastCode().get("shareCode") != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The sheet's entries are told apart by tag: 0 opens WeChat and 1 opens QQ, as the intents
        // asserted below show.
        find(sheet.getWindow().getDecorView(), v -> Integer.valueOf(0).equals(v.getTag())).performClick();
        Intent weChat = shadowOf(page).getNextStartedActivity();
        assertEquals(SocialApps.WECHAT, weChat.getComponent().getPackageName());
        // For a code "abc", the link is host + "share?code=abc&type=6".
        String link = host + "share?code=" + lastCode().get("shareCode") + "&type=6";
        // The SDK request is rebuilt from the intent's extras so that the shared web page URL can
        // be read.
        assertEquals(link, ((WXWebpageObject) new SendMessageToWX.Req(weChat.getExtras()).message.mediaObject).webpageUrl);

        find(sheet.getWindow().getDecorView(), v -> Integer.valueOf(1).equals(v.getTag())).performClick();
        // The looper is idled so that QQ's start-for-result is recorded before the test peeks at
        // it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent qq = shadowOf(page).peekNextStartedActivityForResult().intent;
        assertEquals(link, qq.getStringExtra("targetUrl"));
        // Answering QQ's request with RESULT_OK makes the page show the success toast.
        SocialApps.answerForResult(page, Activity.RESULT_OK, new Intent());
        assertEquals("分享成功", toast());
    }

    @Test
    public void aDeviceSharedWithTheUserIsNotSharedOn() throws Exception {
        // FAN is Bob's device shared with Ada, so share 1 blocks sharing it on.
        openPage("{\"deviceId\":\"" + FAN + "\",\"productId\":3001,\"share\":1}");
        plus();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("该设备是分享的设备,不能分享给其他人", toast());
    }

    /** The screen's title stays until the page sets one; the page's alerts and action sheets show. */
    @Test
    public void thePageSetsTheTitleAndShowsAlertsAndActionSheets() throws Exception {
        openPage("{\"deviceId\":\"" + LAMP + "\",\"productId\":3001,\"share\":2}");
        assertTrue(hasText(page.getWindow().getDecorView(), "设备控制"));
        H5JavascriptBridge js = (H5JavascriptBridge) web.getJavascriptInterface("bindJavaScript");
        js.setTitle("Lamp");
        assertTrue(hasText(page.getWindow().getDecorView(), "Lamp"));
        // "a1" is the callback id. The negative button answers through showAlertViewResponse with
        // '0' and that id.
        js.showAlertView("t", "m", "Yes", "No", null, null, null, null, "a1", null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> "javascript:webInterface.showAlertViewResponse('0','a1')".equals(web.getLastLoadedUrl()));
        // The items are passed as a JSON array string, and a sheet dialog must show.
        js.showActionSheet("t", "s", "[\"a\",\"b\"]", "c1", null, null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ActionSheetDialog);
    }
}
