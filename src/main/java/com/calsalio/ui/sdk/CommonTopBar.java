/*
 * Builds the bar in code as one horizontal row: a wrap-content back label, a title that takes all
 * the spare width, and a right icon that stays hidden until setRightIcon gives it an image and a
 * click handler.
 */
package com.calsalio.ui.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The screens' title bar: a back button on the left, the title, and an optional icon on the right.
 */
public class CommonTopBar extends LinearLayout {
    private final TextView leftView;
    private final TextView titleView;
    private final ImageView rightView;

    public CommonTopBar(Context context) {
        this(context, null);
    }

    public CommonTopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 12 dp turned into pixels with the screen density; at density 2 that is 24 px of padding
        // on every side.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        leftView = new TextView(context);
        leftView.setText(R.string.common_back);
        leftView.setTextColor(0xFFFFFFFF);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setTextSize(18);
        rightView = new ImageView(context);
        rightView.setVisibility(INVISIBLE);
        addView(leftView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Width 0 with weight 1 gives the title whatever width the side views leave, so its
        // centred text sits between them.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(rightView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Hides the back button, for a screen that has nothing to go back to.
     */
    public void hideBackButton() {
        // INVISIBLE rather than GONE keeps the label's width in the row, so hiding it does not
        // shift the title.
        leftView.setVisibility(INVISIBLE);
    }

    public void setLeftClick(View.OnClickListener listener) {
        // Shows the label again, undoing hideBackButton.
        leftView.setVisibility(VISIBLE);
        leftView.setOnClickListener(listener);
    }

    public void setRightIcon(int resId, View.OnClickListener listener) {
        rightView.setImageResource(resId);
        rightView.setVisibility(VISIBLE);
        rightView.setOnClickListener(listener);
    }
}
