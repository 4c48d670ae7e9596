/*
 * Builds a SwipeMenuRecyclerView with three device rows in a Robolectric activity and drives it
 * with synthetic touch gestures. gesture turns a list of points into one touch sequence, and the
 * main looper is idled afterwards so that layout and callbacks settle. events records refresh and
 * load-more calls, and item clicks as "name@position"; the remove button in the swipe menu edits
 * the devices list directly.
 */
package com.calsalio.recyclerview;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calsalio.recyclerview.recycler.HelperRecyclerViewAdapter;
import com.calsalio.recyclerview.recycler.HelperRecyclerViewHolder;
import com.calsalio.recyclerview.swipemenu.SwipeMenuRecyclerView;
import com.calsalio.sdk.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recycler-view library as the device lists use it: pull to refresh, and a row swiped open to
 * its remove button.
 */
@RunWith(RobolectricTestRunner.class)
public class RecyclerLibraryTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
    /**
     * A mutable copy, because the remove button deletes rows from it and hands the list back to
     * the adapter.
     */
    private final List<String> devices = new ArrayList<>(Arrays.asList("Lamp", "Fan", "Heater"));
    private final List<String> events = new ArrayList<>();
    private SwipeMenuRecyclerView list;

    /** A device list like the demo's: a name per row and a remove button in the swipe menu. */
    private class DeviceRows extends HelperRecyclerViewAdapter<String> {
        DeviceRows() {
            super(activity, R.layout.adapter_device_list_item);
        }

        @Override
        protected void HelperBindData(HelperRecyclerViewHolder holder, int position, String item) {
            holder.setText(R.id.tvw_device_name, item).setOnClickListener(R.id.btRemove, v -> {
                // The removal uses the position the row was bound at, then resets the adapter's
                // list so that the rows rebind.
                devices.remove(position);
                setListAll(devices);
            });
        }
    }

    private void showList() {
        list = new SwipeMenuRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setSwipeDirection(1);
        list.setLoadingListener(new XRecyclerView.LoadingListener() {
            public void onRefresh() {
                events.add("refresh");
            }

            public void onLoadMore() {
                events.add("more");
            }
        });
        DeviceRows rows = new DeviceRows();
        rows.setListAll(devices);
        rows.setOnItemClickListener((itemView, item, position) -> events.add(item + "@" + position));
        list.setAdapter(rows);
        activity.setContentView(list);
        // Idling runs layout, so the list has child views before any gesture.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's gesture on the list through the given points. */
    private void gesture(float... xy) {
        // Every event shares down time t, and each event time is t + i, so events are spaced by
        // their index.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // The first pair becomes DOWN, the last pair UP and the rest MOVE; four points give
            // DOWN, MOVE, MOVE, UP, and two points give a tap.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, xy[i], xy[i + 1], 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pullingTheListDownAsksForARefreshUntilItIsComplete() {
        showList();
        gesture(100, 20, 100, 120, 100, 260, 100, 260);
        // A second full pull while a refresh is still running does not ask again, so only one
        // refresh is recorded.
        gesture(100, 20, 100, 260, 100, 260);
        assertEquals("[refresh]", events.toString());
        list.refreshComplete();
        // A short pull springs back; a tap is an item click.
        gesture(100, 20, 100, 80, 100, 80);
        gesture(100, 100, 100, 100);
        list.setPullRefreshEnabled(false);
        gesture(100, 20, 100, 260, 100, 260);
        assertEquals("[refresh, Fan@1]", events.toString());
    }

    @Test
    public void swipedRowOpensItsRemoveButtonAndTheRemovedDeviceLeaves() {
        showList();
        View row = list.getChildAt(1);
        // Gestures on the second row use its vertical center.
        int y = (int) (row.getTop() + row.getHeight() / 2f);
        int width = row.getWidth();
        // Dragging left from near the right edge to x 20 opens the menu, leaving the row scrolled
        // by exactly the button's width.
        gesture(width - 20, y, width - 90, y, 20, y, 20, y);
        int menu = row.findViewById(R.id.btRemove).getWidth();
        assertTrue(menu > 0);
        assertEquals(menu, row.getScrollX());
        // A tap on the button where the swipe brought it.
        gesture(width - menu / 2f, y, width - menu / 2f, y);
        // Fan is removed and Heater moves up to the second row; the reused row is scrolled back to
        // 0, and the button tap records no item click.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Heater", ((TextView) list.getChildAt(1).findViewById(R.id.tvw_device_name)).getText().toString());
        assertEquals(0, list.getChildAt(1).getScrollX());
        assertEquals("[]", events.toString());
    }
}
