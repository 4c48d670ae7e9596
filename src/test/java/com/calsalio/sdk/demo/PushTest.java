/*
 * Uses the app's own Application, whose startup has already started push. The test then reads the
 * log output and sends broadcasts that reach BaiduPushReceiver. Each broadcast is limited to the
 * app's package and followed by idling the main looper, so the receiver has run before the log is
 * read. channelId is static, so it keeps the value set by the startup bind.
 */
package com.calsalio.sdk.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.calsalio.sdk.demo.push.BaiduPushReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app starts push (PushHelper, BaiduPushClient) with its manifest's API key; the push
 * service's bind result, messages and notifications reach the declared BaiduPushReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void push(String action, String... extras) {
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        // Extras come as key/value pairs. An odd count would index past the end of the array.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String log() {
        // Every log message is joined one per line, so the contains checks look across all tags.
        StringBuilder all = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            all.append(item.msg).append('\n');
        }
        return all.toString();
    }

    @Test
    public void theAppBindsToPushAndItsReceiverTakesMessagesAndNotifications() {
        // Idles first so that the startup bind has run and set channelId before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        String channel = BaiduPushReceiver.channelId;
        assertNotNull(channel);
        assertTrue(log().contains("appid=demo-push-api-key"));
        assertTrue(log().contains("Baidu_ChannelId = " + channel));

        // A failed bind keeps the channel.
        Intent failed = new Intent(PushMessageReceiver.ACTION_RECEIVE).setPackage(app.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, 10001);
        app.sendBroadcast(failed);
        shadowOf(Looper.getMainLooper()).idle();
        // A bind that fails with an error code leaves the channel from the earlier bind.
        assertEquals(channel, BaiduPushReceiver.channelId);

        push(PushMessageReceiver.ACTION_MESSAGE, PushMessageReceiver.EXTRA_MESSAGE, "hello",
                PushMessageReceiver.EXTRA_CUSTOM_CONTENT, "{\"mykey\":\"v\"}");
        push(PushMessageReceiver.ACTION_NOTIFICATION_ARRIVED, PushMessageReceiver.EXTRA_TITLE, "Lamp",
                PushMessageReceiver.EXTRA_DESCRIPTION, "Filter low");
        push(PushMessageReceiver.ACTION_NOTIFICATION_CLICK, PushMessageReceiver.EXTRA_TITLE, "Lamp",
                PushMessageReceiver.EXTRA_CUSTOM_CONTENT, "not json");
        assertTrue(log().contains("透传消息 onMessage=\"hello\" customContentString={\"mykey\":\"v\"}"));
        assertTrue(log().contains("通知到达 onNotificationArrived  title=\"Lamp\" description=\"Filter low\""));
        // A click whose custom content is not JSON is still logged with its title.
        assertTrue(log().contains("通知点击 onNotificationClicked title=\"Lamp\""));
    }
}
