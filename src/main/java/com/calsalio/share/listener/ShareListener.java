package com.calsalio.share.listener;

import com.calsalio.share.manager.CommonSharePlatform;

/**
 * Hears a share's start and outcome. The share panels, senders and result handlers call it under
 * the names below; each name maps to one of the four methods an implementation writes.
 */
public interface ShareListener {
    /** A platform was picked in a share panel (or signed in to, for Weibo): the share can start. */
    void onShareClick(CommonSharePlatform platform);

    void onShareSuccess(CommonSharePlatform platform, String msg);

    void onShareFail(CommonSharePlatform platform, String msg);

    void onShareCancel(CommonSharePlatform platform, String msg);

    default void onShareStart(CommonSharePlatform platform) {
        onShareClick(platform);
    }

    default void onStartShare(CommonSharePlatform platform) {
        onShareClick(platform);
    }

    default void onAuthSuccess(CommonSharePlatform platform) {
        onShareClick(platform);
    }

    default void onSuccess(CommonSharePlatform platform, String msg) {
        onShareSuccess(platform, msg);
    }

    default void onShareFailure(CommonSharePlatform platform, String msg) {
        onShareFail(platform, msg);
    }

    default void onShareFailed(CommonSharePlatform platform, String msg) {
        onShareFail(platform, msg);
    }

    default void onRefused(CommonSharePlatform platform, String msg) {
        onShareFail(platform, msg);
    }

    default void onCancel(CommonSharePlatform platform, String msg) {
        onShareCancel(platform, msg);
    }

    default void onShareCancelled(CommonSharePlatform platform, String msg) {
        onShareCancel(platform, msg);
    }
}
