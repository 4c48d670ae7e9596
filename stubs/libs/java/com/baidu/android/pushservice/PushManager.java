package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Stand-in for Baidu push's entry point (the vendor's push jar is served by no registry; the push
 * service is not rebuilt). {@link #startWork} binds the app to the push service: the app's
 * {@link PushMessageReceiver} gets the bind result as a broadcast, with a new channel id when the
 * app gave an API key, or error {@link #ERROR_NO_API_KEY} without one.
 */
public class PushManager {
    /** The bind result when the app's API key is missing. */
    public static final int ERROR_NO_API_KEY = 10001;

    public static void startWork(Context context, int loginType, String apiKey) {
        Intent bind = new Intent(PushMessageReceiver.ACTION_RECEIVE).setPackage(context.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_REQUEST_ID, UUID.randomUUID().toString());
        if (TextUtils.isEmpty(apiKey)) {
            bind.putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, ERROR_NO_API_KEY);
        } else {
            bind.putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, 0)
                    .putExtra(PushMessageReceiver.EXTRA_APP_ID, apiKey)
                    .putExtra(PushMessageReceiver.EXTRA_USER_ID, context.getPackageName())
                    .putExtra(PushMessageReceiver.EXTRA_CHANNEL_ID, Long.toString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE));
        }
        context.sendBroadcast(bind);
    }
}
