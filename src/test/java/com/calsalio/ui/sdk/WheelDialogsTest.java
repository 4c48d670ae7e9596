/*
 * Drives the date and time wheel dialogs the way a user would, with clicks and drags, and checks
 * what reaches their listeners. Each listener appends a string to the events list, so one list
 * comparison checks both the order of the callbacks and their values. The date test also checks
 * how the wheels clamp the month and day when the year changes, and which years and months are
 * refused.
 */
package com.calsalio.ui.sdk;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calsalio.ui.sdk.wheelview.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Date picker and time picker: wheels, confirm, toggles, and the date rules.
 */
@RunWith(RobolectricTestRunner.class)
public class WheelDialogsTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh activity and an empty
     * events list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> events = new ArrayList<>();

    private final DateWheelDialog.OnDateSelectListener dateListener = new DateWheelDialog.OnDateSelectListener() {
        public void onDateSelected(int year, int month, int day) {
            events.add(year + "-" + month + "-" + day);
        }

        public void onFirstToggled(boolean selected) {
            events.add("first " + selected);
        }

        public void onSecondToggled(boolean selected) {
            events.add("second " + selected);
        }
    };

    /** Drags a wheel upward by the given number of items, as a finger would. */
    private static void dragUp(WheelView wheel, int items) {
        // The wheel is measured at an exact width of 300 and an unspecified height, so its
        // measured height is its own natural size; a fifth of that height is then used as the
        // distance of one item.
        wheel.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        float step = wheel.getMeasuredHeight() / 5f;
        long t = SystemClock.uptimeMillis();
        // Every move lowers y by one step from 200. A falling y drags the wheel upward, so it
        // advances by the given number of items.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
        for (int i = 1; i <= items; i++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 200 - i * step, 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 200 - items * step, 0));
    }

    @Test
    public void datePickerReportsThePickedDate() {
        DateWheelDialog dialog = new DateWheelDialog(activity, 2020, 2, 29);
        dialog.setListener(dateListener);
        dialog.show();
        // The first toggle is clicked after the listener is set, so "first true" is recorded
        // before the date.
        dialog.findViewById(R.id.common_wheel_first_toggle).performClick();
        dialog.findViewById(R.id.common_wheel_confirm).performClick();
        // The month is 1-based both in the constructor and in the callback: 2 stands for February.
        assertEquals("[first true, 2020-2-29]", events.toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void dateWheelsKeepTheDayWithinTheMonthAndTheYearWithinToday() {
        DateWheelDialog dialog = new DateWheelDialog(activity, 2020, 1, 31);
        dialog.setListener(dateListener);
        // One item up on the month wheel: February 2020 has 29 days, then 2021's has 28.
        dragUp(dialog.secondWheel, 1);
        dialog.setYear(2021);
        dialog.findViewById(R.id.common_wheel_confirm).performClick();
        assertEquals("[2021-2-28]", events.toString());

        Calendar today = Calendar.getInstance();
        dialog.setYear(today.get(Calendar.YEAR));
        // For the current year the month wheel stops at today's month. Calendar.MONTH is 0-based,
        // so in May it is 4 and the wheel has 5 items, with the last one selected.
        assertEquals(today.get(Calendar.MONTH) + 1, dialog.secondWheel.getViewAdapter().getItemsCount());
        assertEquals(today.get(Calendar.MONTH), dialog.secondWheel.getCurrentItem());
        // Today's month is selected, so the day wheel ends at today's date. The assertion depends
        // on the test machine's clock.
        assertEquals(today.get(Calendar.DAY_OF_MONTH), dialog.thirdWheel.getViewAdapter().getItemsCount());

        try {
            dialog.setYear(1899);
            fail("a year before 1900 is refused");
        } catch (IllegalArgumentException expected) {
        }
        try {
            dialog.setMonth(0);
            fail("month 0 is refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void timePickerReportsHourAndMinuteOnTwoWheels() {
        TimeWheelDialog dialog = new TimeWheelDialog(activity);
        // The toggle is clicked before any listener is set. Its selected state changes, but
        // nothing is recorded.
        dialog.findViewById(R.id.common_wheel_second_toggle).performClick();
        assertTrue(dialog.findViewById(R.id.common_wheel_second_toggle).isSelected());
        dialog.setListener(new TimeWheelDialog.OnTimeSelectListener() {
            public void onTimeSelected(int hour, int minute) {
                events.add(hour + ":" + minute);
            }

            public void onFirstToggled(boolean selected) {
            }

            public void onSecondToggled(boolean selected) {
                events.add("second " + selected);
            }
        });
        dialog.setHour(7);
        dialog.setMinute(40);
        // The second wheel holds the minutes, one item per minute, so five items up turns 40 into
        // 45.
        dragUp(dialog.secondWheel, 5);
        // Hour 24 neither throws nor replaces 7, as the expected "7:45" shows.
        dialog.setHour(24);
        dialog.findViewById(R.id.common_wheel_second_toggle).performClick();
        dialog.findViewById(R.id.common_wheel_confirm).performClick();
        assertEquals("[second false, 7:45]", events.toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.common_wheel_third).getVisibility());
    }
}
