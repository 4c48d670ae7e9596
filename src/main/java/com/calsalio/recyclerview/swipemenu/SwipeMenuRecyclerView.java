package com.calsalio.recyclerview.swipemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.calsalio.recyclerview.XRecyclerView;

/**
 * An {@link XRecyclerView} whose {@link SwipeMenuLayout} rows open their menu when swiped
 * sideways. One menu is open at a time: a touch on another row closes it.
 */
public class SwipeMenuRecyclerView extends XRecyclerView {
    /** Swipe to the left; the menu stands on the right. */
    public static final int DIRECTION_LEFT = 1;
    /** Swipe to the right; the menu stands on the left. */
    public static final int DIRECTION_RIGHT = -1;

    private final int touchSlop;
    private int swipeDirection = DIRECTION_LEFT;
    private SwipeMenuLayout touchedRow;
    private SwipeMenuLayout openRow;
    private float downX;
    private float downY;
    private float lastX;
    private boolean swiping;
    private boolean swallowing;

    public SwipeMenuRecyclerView(Context context) {
        this(context, null);
    }

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * @param direction {@link #DIRECTION_LEFT} or {@link #DIRECTION_RIGHT}
     */
    public void setSwipeDirection(int direction) {
        swipeDirection = direction;
        for (int i = 0; i < getChildCount(); i++) {
            onChildAttachedToWindow(getChildAt(i));
        }
    }

    @Override
    public void onChildAttachedToWindow(View child) {
        super.onChildAttachedToWindow(child);
        if (child instanceof SwipeMenuLayout) {
            ((SwipeMenuLayout) child).setSwipeDirection(swipeDirection);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = e.getX();
            downY = e.getY();
            swiping = false;
            swallowing = false;
            View child = findChildViewUnder(downX, downY);
            touchedRow = child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
            if (openRow != null && openRow != touchedRow) {
                // The touch only closes the open menu.
                openRow.closeMenu();
                openRow = null;
                swallowing = true;
                return true;
            }
        } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && startsSwipe(e)) {
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        boolean ends = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        if (swallowing) {
            swallowing = !ends;
            return true;
        }
        if (swiping || (action == MotionEvent.ACTION_MOVE && startsSwipe(e))) {
            if (action == MotionEvent.ACTION_MOVE) {
                touchedRow.dragBy(e.getX() - lastX);
                lastX = e.getX();
            } else if (ends) {
                touchedRow.settle();
                openRow = touchedRow.isMenuOpen() ? touchedRow : null;
                swiping = false;
            }
            return true;
        }
        return super.onTouchEvent(e);
    }

    /** A sideways move past the touch slop on a row that can swipe starts a swipe. */
    private boolean startsSwipe(MotionEvent e) {
        if (swiping || touchedRow == null || !touchedRow.isSwipeEnable()) {
            return swiping;
        }
        float dx = e.getX() - downX;
        if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(e.getY() - downY)) {
            swiping = true;
            lastX = downX;
            if (openRow != null && openRow != touchedRow) {
                openRow.closeMenu();
            }
        }
        return swiping;
    }
}
