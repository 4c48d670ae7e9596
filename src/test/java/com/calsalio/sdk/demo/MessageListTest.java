/*
 * Seeds the test cloud with messages for Ada and checks that the message list shows them, deletes
 * one through a row's button, and recovers from an empty list through the status view's retry.
 */
package com.calsalio.sdk.demo;

import static com.calsalio.basic.ViewTrees.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.calsalio.recyclerview.XRecyclerView;
import com.calsalio.sdk.demo.ui.activity.message.MessageListActivity;

import org.junit.Test;

/**
 * The message list (the open API's messages): shown newest first, deleted from a row's swipe menu,
 * refreshed, and an empty list told so.
 */
public class MessageListTest extends DemoTestBase {

    private void message(int id, String text) {
        // createTime equals id, so a higher id is newer. Messages 1 and 2 show as 2 then 1.
        cloud.state.messages.add(map("messageId", id, "title", "Lamp", "description", text, "icon", "msg.png",
                "messageType", 1, "createTime", id, "status", 0, "userId", ada.userId));
    }

    @Test
    public void showsDeletesAndRefreshesTheMessages() throws Exception {
        message(1, "Filter low");
        message(2, "Lamp offline");
        MessageListActivity screen = open(MessageListActivity.class, null);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.message_list);
        waitFor(() -> list.getChildCount() == 2);
        // Each row gives its description and then the delete button's text.
        assertEquals("Lamp offline|删除|Filter low|删除|", texts(list));

        list.getChildAt(0).findViewById(R.id.btDelete).performClick();
        waitFor(() -> list.getChildCount() == 1);
        // The delete reaches the cloud, which leaves one message.
        assertEquals(1, cloud.state.messages.size());

        cloud.state.messages.clear();
        ((XRecyclerView.LoadingListener) screen).onRefresh();
        // A refresh over an empty cloud shows the "no messages" status.
        waitFor(() -> texts(screen.findViewById(R.id.message_status)).contains("暂无消息"));
        message(3, "Welcome");
        screen.findViewById(R.id.message_status).performClick();
        ((android.view.View) withText(screen.findViewById(R.id.message_status), "重试")).performClick();
        // Retry reloads the list, which shows the new message 3 and the list again.
        waitFor(() -> list.getVisibility() == android.view.View.VISIBLE && list.getChildCount() == 1);
        assertTrue(texts(list).contains("Welcome"));
    }
}
