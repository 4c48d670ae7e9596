/*
 * Starts MainActivity under the demo application, then checks the home screen's top-bar title and
 * hidden first top-bar child, the four sidebar items, reuse of a single loading dialog, and the
 * toast shown for null text.
 */
package com.calsalio.sdk.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calsalio.sdk.demo.model.SidebarItemModel;
import com.calsalio.sdk.demo.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app starts and shows its home; the screens' top bar, loading dialog and toasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsTheApplicationAndShowsTheHomeScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppApplication);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        TextView title = (TextView) home.getTopBar().getChildAt(1);
        assertEquals(home.getString(R.string.app_name), title.getText().toString());
        assertEquals(View.INVISIBLE, home.getTopBar().getChildAt(0).getVisibility());
        ListView menu = (ListView) home.findViewById(R.id.sidebar_menu);
        assertEquals(4, menu.getAdapter().getCount());
        assertEquals(home.getString(R.string.menu_shared_with_me),
                ((SidebarItemModel) menu.getAdapter().getItem(0)).getText());

        // One loading dialog at a time, with the first text; a toast without text says so.
        home.showLoading("Loading");
        Dialog loading = ShadowDialog.getLatestDialog();
        // A second showLoading keeps the same dialog and its first text.
        home.showLoading("Again");
        assertSame(loading, ShadowDialog.getLatestDialog());
        assertTrue(DemoTestBase.texts(loading.getWindow().getDecorView()).contains("Loading"));
        home.dismissLoading();
        assertFalse(loading.isShowing());
        // A null toast still shows one toast, carrying a fixed message in place of the missing
        // text.
        home.showToast(null);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("提示语不能为空", DemoTestBase.toast());
    }
}
