/*
 * Holds one child per adapter item, laid out side by side at the view's full width, and shows a
 * page by scrolling to current times width. Children are rebuilt from the adapter on setAdapter
 * and on every data change through the observer. setSelection is where current changes, the view
 * scrolls and the indicator is told. Touch handling takes over a gesture once it moves past the
 * touch slop and decides the page when the finger lifts.
 */
package com.calsalio.share.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * A horizontal pager: one full-width page per adapter item, side by side; a swipe moves to the next
 * or previous page, and the flow indicator shows where it stands.
 */
public class ViewFlow extends AdapterView<Adapter> {
    private final int touchSlop;
    /**
     * Registered with the adapter so any data change rebuilds every page.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillPages();
        }
    };
    private Adapter adapter;
    private CircleFlowIndicator indicator;
    private int current;
    private float downX;

    public ViewFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Unregisters from the old adapter so its changes stop rebuilding this view; the new
        // adapter must not be null.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        // Reset before filling so a new adapter starts at its first page.
        current = 0;
        fillPages();
    }

    public void setFlowIndicator(CircleFlowIndicator indicator) {
        this.indicator = indicator;
        notifyIndicator();
    }

    private void fillPages() {
        removeAllViewsInLayout();
        for (int i = 0; i < adapter.getCount(); i++) {
            // No convertView is passed, so each rebuild creates fresh views for all items;
            // addViewInLayout avoids a layout request per child, with one requestLayout after the
            // loop.
            addViewInLayout(adapter.getView(i, null, this), i, generateDefaultLayoutParams(), true);
        }
        // Clamps current into range: if the pages shrink from 5 to 2 while on page 4, it moves to
        // page 1; with no pages it is 0.
        setSelection(Math.min(current, Math.max(0, adapter.getCount() - 1)));
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return getChildAt(current);
    }

    @Override
    public void setSelection(int position) {
        current = position;
        // getWidth is 0 before the first layout, so this scroll has no effect then; onLayout
        // scrolls again.
        scrollTo(current * getWidth(), 0);
        notifyIndicator();
    }

    private void notifyIndicator() {
        if (indicator != null) {
            // Passes the child count, which after fillPages equals the adapter's count.
            indicator.onSwitched(current, getChildCount());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each child gets exactly the flow's width and the flow's own height spec; the tallest
            // child sets the height.
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        for (int i = 0; i < getChildCount(); i++) {
            // Page i spans i * width to (i + 1) * width: with width 1080, page 2 starts at 2160.
            getChildAt(i).layout(i * width, 0, (i + 1) * width, bottom - top);
        }
        // Re-applies the current page's scroll now that the width is known.
        scrollTo(current * width, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        }
        // Intercepts a move only once horizontal travel exceeds the slop, so taps still reach the
        // page's children; onTouchEvent then receives the rest of the gesture.
        return event.getAction() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Only the lift decides: a leftward swipe past the slop goes forward, a rightward one
            // goes back, bounded at both ends; the pages do not follow the finger while it moves.
            float dx = event.getX() - downX;
            if (dx < -touchSlop && current < getChildCount() - 1) {
                setSelection(current + 1);
            } else if (dx > touchSlop && current > 0) {
                setSelection(current - 1);
            }
        }
        // Returns true to keep receiving the gesture's later events.
        return true;
    }
}
