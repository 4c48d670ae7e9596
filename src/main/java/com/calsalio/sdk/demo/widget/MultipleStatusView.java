/*
 * Switches a frame between its content and an error panel. The constructor builds the panel (a
 * text and a retry button), hides it and adds it as the frame's first child. Views declared inside
 * the frame in a layout become its other children. showContent and showError walk every child:
 * error mode shows only the panel, content mode shows every other child and hides the panel. The
 * two taps have separate listeners, and each one does nothing until its listener is set.
 */
package com.calsalio.sdk.demo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsalio.sdk.demo.R;

/**
 * A list's frame: shows its content (the views it holds) or, when a load found nothing or failed,
 * an error text with a retry button. A tap on the text calls the retry listener, a tap on the
 * button the error-retry listener.
 */
public class MultipleStatusView extends FrameLayout {
    private final LinearLayout errorLayout;
    private final TextView errorView;
    private OnClickListener onRetryClickListener;
    private OnClickListener onRetryClickErrListener;

    public MultipleStatusView(Context context) {
        this(context, null);
    }

    public MultipleStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        errorLayout = new LinearLayout(context);
        errorLayout.setOrientation(LinearLayout.VERTICAL);
        errorLayout.setGravity(Gravity.CENTER);
        // Hidden from the start, so the content shows until showError is called.
        errorLayout.setVisibility(GONE);
        errorView = new TextView(context);
        // The listener is read at tap time, so a listener set after construction still takes
        // effect.
        errorView.setOnClickListener(v -> {
            if (onRetryClickListener != null) {
                onRetryClickListener.onClick(v);
            }
        });
        Button retry = new Button(context);
        retry.setText(R.string.demo_retry);
        retry.setOnClickListener(v -> {
            if (onRetryClickErrListener != null) {
                onRetryClickErrListener.onClick(v);
            }
        });
        errorLayout.addView(errorView);
        errorLayout.addView(retry);
        // Added in the constructor, so it sits before any children a layout adds afterwards;
        // show() tells it apart by identity, not by its index.
        addView(errorLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnRetryClickListener(OnClickListener listener) {
        onRetryClickListener = listener;
    }

    public void setOnRetryClickErrListener(OnClickListener listener) {
        onRetryClickErrListener = listener;
    }

    public void setErrorText(String text) {
        errorView.setText(text);
    }

    public void showContent() {
        show(false);
    }

    public void showError() {
        show(true);
    }

    private void show(boolean error) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // With error true, the panel gets (true == true), VISIBLE, and every other child gets
            // (false == true), GONE; with error false it is the other way round.
            child.setVisibility((child == errorLayout) == error ? VISIBLE : GONE);
        }
    }
}
