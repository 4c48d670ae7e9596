package com.calsalio.ui.sdk.wheelview;

/**
 * The items a {@link WheelView} shows.
 */
public interface WheelAdapter {

    /**
     * @return the number of items
     */
    int getItemsCount();

    /**
     * @param index 0 to {@link #j()} - 1
     * @return the text shown for the item
     */
    CharSequence getItemText(int index);
}
