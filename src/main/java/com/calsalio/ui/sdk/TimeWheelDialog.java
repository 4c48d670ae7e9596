/*
 * Provides an hour and minute picker on two wheels of the base wheel dialog. The wheels list
 * numbers from zero, so each wheel index equals the value it shows. The wheels open on the current
 * time, and confirming passes the two indexes straight to the listener. The toggle buttons flip
 * their own selected state and report it to the listener.
 */
package com.calsalio.ui.sdk;

import android.content.Context;

import com.calsalio.ui.sdk.wheelview.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TimeWheelDialog extends BaseWheelViewDialog {

    private OnTimeSelectListener listener;

    /**
     * Instantiates a new pick time dialog.
     *
     * @param context context
     */
    public TimeWheelDialog(Context context) {
        super(context);
    }

    @Override
    protected void initWheels() {
        // Switches the base dialog to its two-wheel type before the adapters and labels are set.
        setWheelViewType(BaseWheelViewDialog.WheelViewType.TWO);
        // The hour wheel has 24 items (0 to 23), and the minute wheel below has 60 items (0 to
        // 59).
        firstWheel.setViewAdapter(new ArrayWheelAdapter(getContext(), firstWheel, buildNumberList(24)));
        secondWheel.setViewAdapter(new ArrayWheelAdapter(getContext(), secondWheel, buildNumberList(60)));

        firstLabel.setText(getContext().getText(R.string.common_time_hour));
        secondLabel.setText(getContext().getText(R.string.common_time_min));
        titleText.setText("");

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        setHour(calendar.get(Calendar.HOUR_OF_DAY));
        setMinute(calendar.get(Calendar.MINUTE));
    }

    @Override
    protected void onCancel() {
        dismiss();
    }

    @Override
    protected void onConfirm() {
        if (listener != null) {
            // No conversion is needed, because index 7 on the hour wheel shows "7".
            listener.onTimeSelected(firstWheel.getCurrentItem(), secondWheel.getCurrentItem());
        }
        dismiss();
    }

    @Override
    protected void onToggleFirst() {
        // Unlike the date dialog, the state flips even when no listener is set.
        firstToggle.setSelected(!firstToggle.isSelected());
        if (listener != null) {
            listener.onFirstToggled(firstToggle.isSelected());
        }
    }

    @Override
    protected void onToggleSecond() {
        secondToggle.setSelected(!secondToggle.isSelected());
        if (listener != null) {
            listener.onSecondToggled(secondToggle.isSelected());
        }
    }

    public void setListener(OnTimeSelectListener li) {
        listener = li;
    }

    /**
     * Takes the value directly as the index. The range is 0 to 23 for hours and 0 to 59 for
     * minutes.
     */
    public void setHour(int hour) {
        firstWheel.setCurrentItem(hour);
    }

    public void setMinute(int minute) {
        secondWheel.setCurrentItem(minute);
    }

    private List<String> buildNumberList(int size) {
        List<String> sources = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            // Values start at 0, unlike the date dialog's list, which starts at 1.
            sources.add(String.valueOf(i));
        }
        return sources;
    }

    /**
     * Receives the selected time and the toggle button states.
     */
    public interface OnTimeSelectListener {

        /**
         * On time selected.
         *
         * @param hour   the hour
         * @param minute the minute
         */
        void onTimeSelected(int hour, int minute);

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
