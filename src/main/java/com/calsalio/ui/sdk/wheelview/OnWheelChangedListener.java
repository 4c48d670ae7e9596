package com.calsalio.ui.sdk.wheelview;

/**
 * Told each time a wheel's current item changes.
 */
public interface OnWheelChangedListener {

    /**
     * @param wheel    the wheel whose item changed
     * @param oldValue the previous current item
     * @param newValue the new current item
     */
    void onWheelChanged(WheelView wheel, int oldValue, int newValue);
}
