/*
 * Lifecycle callbacks a push provider implements so PushHelper can start, stop, destroy and notify
 * it.
 */
package com.calsalio.sdk.demo.push;

public interface PushListener {

    void start();

    void onChannelId(String channelId);

    void stop();

    void destroy();
}
