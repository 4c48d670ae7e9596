package com.calsalio.ui.sdk.wheelview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel items from a list of strings, for the wheel it is made for.
 */
public class ArrayWheelAdapter implements WheelAdapter {
    private final Context context;
    private final WheelView wheel;
    private final List<String> items;

    public ArrayWheelAdapter(Context context, WheelView wheel, List<String> items) {
        this.context = context;
        this.wheel = wheel;
        this.items = new ArrayList<>(items);
    }

    @Override
    public int getItemsCount() {
        return items.size();
    }

    @Override
    public CharSequence getItemText(int index) {
        return items.get(index);
    }
}
