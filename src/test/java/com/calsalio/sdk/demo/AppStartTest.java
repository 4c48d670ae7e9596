package com.calsalio.sdk.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.calsalio.sdk.demo.model.SidebarItemModel;
import com.calsalio.sdk.demo.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsTheApplicationAndShowsTheHomeScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppApplication);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        TextView title = (TextView) home.getTopBar().getChildAt(1);
        assertEquals(home.getString(R.string.app_name), title.getText().toString());
        ListView menu = (ListView) home.findViewById(R.id.sidebar_menu);
        assertEquals(4, menu.getAdapter().getCount());
        assertEquals(home.getString(R.string.menu_shared_with_me),
                ((SidebarItemModel) menu.getAdapter().getItem(0)).getText());
    }
}
