/*
 * Opens the share panel Activity the way the app does and checks its entries. By default it shows
 * five entries in configured order; stored order ids change that order, and disabled entries are
 * dropped. It also checks what a tap does: a WeChat tap reports a click at once, while a Weibo tap
 * first signs in through the Weibo app and reports its click only after that answers.
 */
package com.calsalio.share;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.calsalio.share.db.HetShareDBHelper;
import com.calsalio.share.dialog.HetShareActivity;
import com.calsalio.share.helper.ShareCallbackManager;
import com.calsalio.share.model.config.QQShareModel;
import com.calsalio.share.model.config.SinaShareModel;
import com.calsalio.share.model.config.WXShareModel;
import com.calsalio.share.widget.ViewFlow;
import com.calsalio.stubs.social.SocialApps;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The share panel Activity, its entries from the configuration and what a tap starts. */
@RunWith(RobolectricTestRunner.class)
public class SharePanelTest {
    private Application app;
    private final ShareTestSupport.Recorder listener = new ShareTestSupport.Recorder();

    @Before
    public void setUp() throws Exception {
        ShareTestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        ShareTestSupport.configure(app);
        // The recorder is added to the shared callback manager, which is where the panel reports
        // its taps.
        ShareCallbackManager.getInstance().addListener(listener);
    }

    private HetShareActivity openPanel() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // start() only asks the host to start the panel; the intent it used is taken from the host
        // and replayed, so the panel is built with the same extras.
        HetShareActivity.start(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(HetShareActivity.class, intent).setup().get();
    }

    static GridView firstPage(Activity panel) {
        return (GridView) ((ViewFlow) panel.findViewById(R.id.share_viewpager)).getChildAt(0);
    }

    /**
     * Each cell is built through the adapter and its title view read, so the list shows what the
     * grid would draw, in adapter order.
     */
    static List<String> titles(GridView page) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = page.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((TextView) adapter.getView(i, null, page).findViewById(R.id.share_item_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void panelListsTheConfiguredPlatformsAndATapStartsTheShare() {
        HetShareActivity panel = openPanel();
        GridView page = firstPage(panel);
        assertEquals("[朋友圈, 微信好友, QQ空间, QQ好友, 新浪微博]", titles(page).toString());

        page.getAdapter().getView(1, null, page).performClick();
        assertEquals("[click WeixinFriend]", listener.events.toString());
        panel.findViewById(R.id.cancel_share).performClick();
        assertTrue(panel.isFinishing());
    }

    @Test
    public void entriesFollowTheirOrderIdsAndDisabledOnesAreLeftOut() {
        // Order ids are stored per platform model: WeChat friend 3, QQ friend 1 and Weibo 2,
        // written through setShareId, while Moments keeps 0 and QQ Zone is switched off. Sorted,
        // that gives Moments, QQ friend, Weibo, WeChat friend.
        WXShareModel wx = HetShareDBHelper.queryModel(app, WXShareModel.class);
        wx.setWxOrderId("3");
        QQShareModel qq = HetShareDBHelper.queryModel(app, QQShareModel.class);
        qq.setQqOrderId("1");
        qq.setDoQQZoneShare(false);
        SinaShareModel sina = HetShareDBHelper.queryModel(app, SinaShareModel.class);
        sina.setShareId("2");
        // The models are saved before the panel opens, since the panel builds its entries from the
        // store.
        HetShareDBHelper.saveModel(app, wx);
        HetShareDBHelper.saveModel(app, qq);
        HetShareDBHelper.saveModel(app, sina);

        assertEquals("[朋友圈, QQ好友, 新浪微博, 微信好友]", titles(firstPage(openPanel())).toString());
    }

    @Test
    public void turningTheFirstEntryOffKeepsTheLaterOnesInOrder() {
        WXShareModel wx = HetShareDBHelper.queryModel(app, WXShareModel.class);
        // With Moments, the first entry, switched off, the other four must keep their relative
        // order.
        wx.setDoMomentsShare(false);
        HetShareDBHelper.saveModel(app, wx);

        assertEquals("[微信好友, QQ空间, QQ好友, 新浪微博]", titles(firstPage(openPanel())).toString());
    }

    @Test
    public void aWeiboTapSignsInThroughTheWeiboAppFirst() {
        SocialApps.install(app, SocialApps.WEIBO);
        HetShareActivity panel = openPanel();
        GridView page = firstPage(panel);
        // Position 4 is Weibo; with the Weibo app installed, the tap starts its SSO sign-in for a
        // result instead of reporting the click.
        page.getAdapter().getView(4, null, page).performClick();

        Intent signIn = shadowOf(panel).peekNextStartedActivityForResult().intent;
        assertEquals(SsoHandler.ACTION_SSO, signIn.getAction());
        assertEquals(ShareTestSupport.WEIBO_REDIRECT, signIn.getStringExtra("redirectUri"));
        // No click is reported until sign-in answers; a RESULT_OK carrying a token and expiry lets
        // the click through.
        assertEquals("[]", listener.events.toString());
        SocialApps.answerForResult(panel, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "token-1").putExtra("expires_in", "3600"));
        assertEquals("[click SinaWeibo]", listener.events.toString());
    }
}
