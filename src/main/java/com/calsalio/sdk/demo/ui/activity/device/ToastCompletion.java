package com.calsalio.sdk.demo.ui.activity.device;

import com.calsalio.open.lib.callback.CompletionListener;
import com.calsalio.sdk.demo.base.BaseHetActivity;

/**
 * The end of a command sent from a control screen: a failure or a warning shows its message as a
 * toast; a success shows the given text, or nothing when it is null.
 */
class ToastCompletion implements CompletionListener {
    private final BaseHetActivity<?> screen;
    private final String doneText;

    ToastCompletion(BaseHetActivity<?> screen, String doneText) {
        this.screen = screen;
        this.doneText = doneText;
    }

    @Override
    public void onComplete() {
        if (doneText != null) {
            screen.showToast(doneText);
        }
    }

    @Override
    public void onFailure(Throwable error) {
        screen.showToast(error.getMessage());
    }

    @Override
    public void onWarning(Throwable error) {
        screen.showToast(error.getMessage());
    }
}
