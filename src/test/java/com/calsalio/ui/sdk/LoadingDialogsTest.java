/*
 * Checks two loading dialogs on a Robolectric activity: LoadingDialog with its spinner view, and
 * ProgressLoadingDialog with a message and an AnimationDrawable. For both, onBackPressed leaves
 * the dialog showing, so only dismiss closes it. Dismissing also stops the loading view, either
 * hiding the spinner or halting the frames.
 */
package com.calsalio.ui.sdk;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Loading dialogs that the back key can't close, with a spinner or a frame animation and a
 * message.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingDialogsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void spinnerDialogStaysUntilDismissed() {
        LoadingDialog dialog = new LoadingDialog(activity);
        dialog.show();
        View spinner = dialog.findViewById(R.id.loading_animation);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // Back does not close the dialog.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        assertFalse(dialog.isShowing());
        // dismiss hides the spinner view as well.
        assertEquals(View.GONE, spinner.getVisibility());
    }

    @Test
    public void progressDialogShowsItsMessageOrTheDefaultAndAnimatesWhileShown() {
        ProgressLoadingDialog dialog = new ProgressLoadingDialog(activity);
        TextView message = (TextView) dialog.findViewById(R.id.process_loading_view_text);
        AnimationDrawable frames = (AnimationDrawable) ((ImageView) dialog.findViewById(R.id.loading_animation)).getDrawable();
        // An empty message falls back to the cb_loading string, and showing the dialog starts the
        // frame animation.
        dialog.showMessage("");
        assertEquals(activity.getString(R.string.cb_loading), message.getText().toString());
        assertTrue(frames.isRunning());
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        // Calling showMessage again while the dialog is shown replaces the text.
        dialog.showMessage("Uploading");
        assertEquals("Uploading", message.getText().toString());
        dialog.dismiss();
        // dismiss stops the frames.
        assertFalse(frames.isRunning());
    }
}
