/*
 * Provides a year/month/day picker on three wheels whose item indexes map to dates. The year index
 * counts from 1900, and the month and day indexes count from zero. When a wheel turns,
 * onWheelChanged rebuilds the month and day adapters. In the current year the months stop at this
 * month, in this month the days stop at today, and otherwise the day count matches the chosen
 * month. One Calendar field is shared by these steps, and each step resets it to now before
 * reading it. Confirming turns the indexes back into a date for the listener.
 */
package com.calsalio.ui.sdk;

import android.content.Context;

import com.calsalio.ui.sdk.wheelview.ArrayWheelAdapter;
import com.calsalio.ui.sdk.wheelview.OnWheelChangedListener;
import com.calsalio.ui.sdk.wheelview.WheelAdapter;
import com.calsalio.ui.sdk.wheelview.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 日期（年/月/日）滚轮选择对话框
 */
public class DateWheelDialog extends BaseWheelViewDialog implements OnWheelChangedListener {

    /**
     * 1900
     */
    private final int baseYear = 1900;

    /**
     * These are replaced, not edited, whenever the range of months or days changes.
     */
    private WheelAdapter monthAdapter;
    private ArrayWheelAdapter dayAdapter;
    /**
     * This field is shared and is overwritten by daysInSelectedMonth, so each reader sets it to
     * now again before use.
     */
    private Calendar calendar;

    private OnDateSelectListener listener;

    /**
     * 默认选中当前时间
     */
    private int selectedYear = -1;
    /**
     * These selected fields change only through the setters, not when the user scrolls a wheel.
     */
    private int selectedMonth = -1;
    private int selectedDay = -1;

    /**
     * Instantiates a new date dialog.
     *
     * @param context the context
     */
    public DateWheelDialog(Context context) {
        super(context);
    }

    /**
     * @param context
     * @param selectedYear  选中年，如当前是2018年 则应该传2018，内部做1900的转换
     * @param selectedMonth 选中月，1-12
     * @param selectedDay   1-31
     */
    public DateWheelDialog(Context context, int selectedYear, int selectedMonth, int selectedDay) {
        super(context);
        setDate(selectedYear, selectedMonth, selectedDay);
    }

    public DateWheelDialog(Context context, boolean isCanceledOnTouchOutside) {
        super(context, isCanceledOnTouchOutside);
    }

    public DateWheelDialog setDate(int selectedYear, int selectedMonth, int selectedDay) {
        setYear(selectedYear);
        setMonth(selectedMonth);
        setDay(selectedDay);
        return this;
    }

    @Override
    protected void initWheels() {
        calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        // The year wheel runs from 1900 to the current year. Index i shows 1900 + i.
        firstWheel.setViewAdapter(new ArrayWheelAdapter(getContext(), firstWheel, buildYearList()));
        // The wheels open on today, so months and days are cut off at today's month and day.
        monthAdapter = new ArrayWheelAdapter(getContext(), secondWheel, buildNumberList(calendar.get(Calendar.MONTH) + 1));
        dayAdapter = new ArrayWheelAdapter(getContext(), thirdWheel, buildNumberList(calendar.get(Calendar.DAY_OF_MONTH)));
        secondWheel.setViewAdapter(monthAdapter);
        thirdWheel.setViewAdapter(dayAdapter);

        firstLabel.setText(R.string.common_time_year);
        secondLabel.setText(R.string.common_time_month);
        thirdLabel.setText(R.string.common_time_day);
        titleText.setText("");

        // Today's date is set after the adapters exist, so each wheel index falls inside its list.
        setYear(calendar.get(Calendar.YEAR));
        setMonth(calendar.get(Calendar.MONTH) + 1);
        setDay(calendar.get(Calendar.DAY_OF_MONTH));

        firstWheel.addChangingListener(this);
        secondWheel.addChangingListener(this);
        thirdWheel.addChangingListener(this);
    }

    @Override
    protected void onCancel() {
        dismiss();
    }

    @Override
    protected void onConfirm() {
        if (listener != null) {
            // Indexes are turned back into calendar values. For example, year index 118, month
            // index 0 and day index 4 give 2018, 1 and 5.
            listener.onDateSelected(baseYear + firstWheel.getCurrentItem(), secondWheel.getCurrentItem() + 1, thirdWheel.getCurrentItem() + 1);
        }
        dismiss();
    }

    @Override
    protected void onToggleSecond() {
        if (listener != null) {
            // The toggle changes state only when a listener is set. Without a listener, a tap does
            // nothing.
            secondToggle.setSelected(!secondToggle.isSelected());
            listener.onSecondToggled(secondToggle.isSelected());
        }
    }

    @Override
    protected void onToggleFirst() {
        if (listener != null) {
            firstToggle.setSelected(!firstToggle.isSelected());
            listener.onFirstToggled(firstToggle.isSelected());
        }
    }

    @Override
    public void onWheelChanged(WheelView wheel, int oldValue, int newValue) {
        // Read before any adapter is replaced. It is needed by the month branch below as well as
        // the year branch.
        int year = baseYear + firstWheel.getCurrentItem();
        if (wheel == firstWheel) {
            // Resets the shared calendar to now, because daysInSelectedMonth may have left it on
            // another date.
            calendar.setTime(new Date());
            if (year == calendar.get(Calendar.YEAR)) {
                monthAdapter = new ArrayWheelAdapter(getContext(), secondWheel, buildNumberList(calendar.get(Calendar.MONTH) + 1));
                secondWheel.setViewAdapter(monthAdapter);
                secondWheel.setCurrentItem(calendar.get(Calendar.MONTH));

                if (secondWheel.getCurrentItem() == calendar.get(Calendar.MONTH)) {
                    dayAdapter = new ArrayWheelAdapter(getContext(), thirdWheel, buildNumberList(calendar.get(Calendar.DAY_OF_MONTH)));
                    thirdWheel.setViewAdapter(dayAdapter);
                    thirdWheel.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);
                }
                // The month and day are already pinned to today, so the general day rebuild below
                // is skipped.
                return;
            } else {
                // Any past year offers all twelve months. Control then falls to the final branch,
                // which resizes the days.
                monthAdapter = new ArrayWheelAdapter(getContext(), secondWheel, buildNumberList(12));
                secondWheel.setViewAdapter(monthAdapter);
            }
        }
        if (wheel == secondWheel) {
            calendar.setTime(new Date());
            // newValue is a zero-based index, so it compares directly with Calendar.MONTH.
            if (newValue == calendar.get(Calendar.MONTH) && year == calendar.get(Calendar.YEAR)) {
                dayAdapter = new ArrayWheelAdapter(getContext(), thirdWheel, buildNumberList(calendar.get(Calendar.DAY_OF_MONTH)));
                thirdWheel.setViewAdapter(dayAdapter);
                thirdWheel.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);
            } else {
                dayAdapter = new ArrayWheelAdapter(getContext(), thirdWheel, buildNumberList(daysInSelectedMonth()));
                thirdWheel.setViewAdapter(dayAdapter);
                // Clamps the day to the new month's length. For example, index 30 (the 31st)
                // becomes index 29 when moving to a 30-day month.
                int dayCurrentItem = thirdWheel.getCurrentItem() > daysInSelectedMonth() - 1 ? daysInSelectedMonth() - 1 : thirdWheel.getCurrentItem();
                thirdWheel.setCurrentItem(dayCurrentItem);
            }
        } else if (wheel == firstWheel || wheel == secondWheel) {
            // Reached only from the year wheel in a past year. The previous day index is kept when
            // the new month still has that day, and otherwise the last day is used.
            int day = thirdWheel.getCurrentItem();
            dayAdapter = new ArrayWheelAdapter(getContext(), thirdWheel, buildNumberList(daysInSelectedMonth()));
            thirdWheel.setViewAdapter(dayAdapter);
            if (day < dayAdapter.getItemsCount()) {
                thirdWheel.setCurrentItem(day);
            } else {
                thirdWheel.setCurrentItem(dayAdapter.getItemsCount() - 1);
            }
        }
    }

    public void setListener(OnDateSelectListener li) {
        listener = li;
    }

    public void setYear(int selectedYear) {
        int year = selectedYear - baseYear;
        // Rejects years before 1900 only. The stored value is the wheel index, so 2018 is kept as
        // 118.
        if (year < 0) throw new IllegalArgumentException("illeagal year");
        firstWheel.setCurrentItem(year);
        this.selectedYear = year;
    }

    public void setMonth(int selectedMonth) {
        // Month and day accept 1 or more. They are stored as given, unlike the year, and set on
        // the wheel as value minus one.
        if (selectedMonth - 1 < 0) throw new IllegalArgumentException("illeagal mouth");
        secondWheel.setCurrentItem(selectedMonth - 1);
        this.selectedMonth = selectedMonth;
    }

    public void setDay(int selectedDay) {
        if (selectedDay - 1 < 0) throw new IllegalArgumentException("illeagal day");
        thirdWheel.setCurrentItem(selectedDay - 1);
        this.selectedDay = selectedDay;
    }

    /**
     * 构建年的数据源 用于初始化滚轮
     *
     * @return
     */
    private List<String> buildYearList() {
        calendar.setTime(new Date());
        int maxYearIndex = calendar.get(Calendar.YEAR) - baseYear;
        List<String> sources = new ArrayList<>();
        // Gives one entry per year from 1900 up to the current year inclusive.
        for (int i = 0; i <= maxYearIndex; i++) {
            sources.add(String.valueOf(i + baseYear));
        }
        return sources;
    }

    /**
     * 构建数字的数据源 用于初始化滚轮
     *
     * @param size
     * @return
     */
    private List<String> buildNumberList(int size) {
        List<String> sources = new ArrayList<>();
        // Size n gives the strings "1" to "n". Size 0 gives an empty list.
        for (int i = 0; i < size; i++) {
            sources.add(String.valueOf(i + 1));
        }
        return sources;
    }

    /**
     * 选中月份的天数
     *
     * @return
     */
    private int daysInSelectedMonth() {
        calendar.setTime(new Date());
        // Computes the month length by moving to the first day of the next month and stepping back
        // one day. For February of a leap year, MONTH is set to 2 (March) with day 1, and minus
        // one day gives 29. December's index 12 rolls over into January of the next year.
        calendar.set(Calendar.YEAR, baseYear + firstWheel.getCurrentItem());
        calendar.set(Calendar.MONTH, secondWheel.getCurrentItem() + 1);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.DATE, -1);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public int getSelectedYear() {
        // Returns the year offset from 1900, not the calendar year.
        return selectedYear;
    }

    public int getSelectedMonth() {
        return selectedMonth;
    }

    public int getSelectedDay() {
        return selectedDay;
    }

    /**
     * Receives the selected date and the toggle button states.
     */
    public interface OnDateSelectListener {

        /**
         * On date selected.
         *
         * @param year   the year
         * @param month  the month
         * @param day the day
         */
        void onDateSelected(int year, int month, int day);

        /**
         * On first button toggled.
         *
         * @param selected the selected
         */
        void onFirstToggled(boolean selected);

        /**
         * On second button toggled.
         *
         * @param selected the selected
         */
        void onSecondToggled(boolean selected);
    }
}
