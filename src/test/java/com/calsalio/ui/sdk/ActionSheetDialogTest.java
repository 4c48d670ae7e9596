/*
 * Shows ActionSheetDialog on a Robolectric activity and taps its views. sheet builds a dialog with
 * items, cancel text and a listener that writes item and cancel events into one shared list, then
 * shows it. The tests find the rows by id in the dialog's content view and check what is reported,
 * whether the sheet closed, and what is left out.
 */
package com.calsalio.ui.sdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The action sheet at the bottom of the screen reports the item or cancel tapped, and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionSheetDialogTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Shared by every sheet a test shows, so events from two dialogs end up in one order.
     */
    private final List<String> events = new ArrayList<>();

    private ActionSheetDialog sheet(String cancel, String... items) {
        ActionSheetDialog dialog = new ActionSheetDialog(activity);
        dialog.setItems(items);
        dialog.setCancelText(cancel);
        dialog.setListener(new ActionSheetDialog.OnSheetItemClickListener() {
            public void onItemClick(int position) {
                events.add("item " + position);
            }

            public void onCancel() {
                events.add("cancel");
            }
        });
        // Shown here so tests can find and click its views straight away.
        dialog.show();
        return dialog;
    }

    @Test
    public void tappedItemOrCancelIsReportedAndTheSheetCloses() {
        ActionSheetDialog dialog = sheet("Cancel", "Photo", "Album");
        ViewGroup items = (ViewGroup) dialog.findViewById(R.id.common_dialog_sheet_content);
        assertEquals("Album", ((TextView) items.getChildAt(1).findViewById(R.id.common_dialog_sheet_text)).getText());
        // Tapping the row at index 1 reports position 1 and dismisses the sheet.
        items.getChildAt(1).performClick();
        assertFalse(dialog.isShowing());
        // A second sheet's cancel view reports onCancel, which is recorded after item 1.
        sheet("Cancel", "Photo").findViewById(R.id.common_dialog_sheet_cancel).performClick();
        assertEquals("[item 1, cancel]", events.toString());
    }

    @Test
    public void moreThanEightItemsOrNoCancelTextLeaveThemOut() {
        // Nine items, one over eight, give no rows at all, and empty cancel text hides the cancel
        // view.
        ActionSheetDialog dialog = sheet("", "1", "2", "3", "4", "5", "6", "7", "8", "9");
        assertEquals(0, ((ViewGroup) dialog.findViewById(R.id.common_dialog_sheet_content)).getChildCount());
        assertEquals(View.GONE, dialog.findViewById(R.id.common_dialog_sheet_cancel).getVisibility());
    }
}
