package com.calsalio.sdk.demo.ui.activity.share;

import com.calsalio.sdk.demo.base.BaseView;

/**
 * A screen that shows a device's share data.
 */
public interface ShareView extends BaseView {
    void onShareStart(String deviceId);

    /**
     * @param msg      the data loaded (the device's authorised users, JSON)
     * @param progress 100 when loaded
     */
    void onShareProgress(String msg, int progress);

    void showError(String msg);
}
