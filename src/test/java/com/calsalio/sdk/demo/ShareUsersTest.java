/*
 * Drives the device's share-user screen against the fake cloud state. One seeded share must load
 * and show, and its remove button must delete it from the cloud. A share by account must land as
 * an invited share and raise the share-success event, and an unknown account must end in a toast
 * naming it. Each step waits on the list or event it changed, since the screen updates only after
 * the cloud answers.
 */
package com.calsalio.sdk.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.calsalio.basic.base.RxManage;
import com.calsalio.sdk.demo.ui.activity.share.UserMessShareActivity;
import com.calsalio.sdk.demo.widget.CommonLoadingDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The users one of the user's devices is shared with: listed, removed, and a new share by account,
 * told to the app as a share success; loading shows while they load.
 */
public class ShareUsersTest extends DemoTestBase {

    @Test
    public void listsRemovesAndSharesTheDevicesUsers() throws Exception {
        cloud.state.users.get("bob@example.com").avatar = "bob.png";
        // The share id "lamp" marks this row, so the later check can find it in the state's text.
        cloud.state.shares.add(map("shareId", "lamp", "deviceId", LAMP, "ownerId", ada.userId, "userId", bob.userId,
                "permission", "1", "status", "accepted"));
        List<Object> shared = new ArrayList<>();
        RxManage.getInstance().register("het_event_main_share_succee", shared::add);
        UserMessShareActivity screen = open(UserMessShareActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserMessShareActivity.class).putExtra("DeviceModel", LAMP));
        // The loading dialog must be up right after opening, before the list arrives, and hidden
        // once the one row shows.
        assertTrue(ShadowDialog.getLatestDialog() instanceof CommonLoadingDialog);
        RecyclerView users = (RecyclerView) screen.findViewById(R.id.share_user_list);
        waitFor(() -> users.getChildCount() == 1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(texts(users).contains("Bob"));

        users.getChildAt(0).findViewById(R.id.btRemove).performClick();
        waitFor(() -> users.getChildCount() == 0);
        assertFalse(cloud.state.shares.toString().contains("lamp"));

        ((EditText) screen.findViewById(R.id.share_account)).setText(bob.account);
        screen.findViewById(R.id.share_button).performClick();
        waitFor(() -> !shared.isEmpty());
        // Index 3 holds the new share: the seeded one is gone, so three other shares sit ahead of
        // it in the cloud state.
        assertEquals("invited", cloud.state.shares.get(3).get("status"));
        assertEquals(bob.userId, cloud.state.shares.get(3).get("userId"));
        // The subscription lives in a process-wide singleton keyed by event name, so it is dropped
        // once the success has been seen.
        RxManage.getInstance().unregister("het_event_main_share_succee");

        ((EditText) screen.findViewById(R.id.share_account)).setText("nobody@example.com");
        screen.findViewById(R.id.share_button).performClick();
        waitFor(() -> toast() != null && toast().contains("nobody"));
    }
}
