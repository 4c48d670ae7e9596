package com.calsalio.recyclerview.swipemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A list row with a menu behind it: the first child is the row's content, the second its menu (for
 * example a delete button). The menu stands beside the content, on the right for
 * {@link SwipeMenuRecyclerView#DIRECTION_LEFT}, on the left for
 * {@link SwipeMenuRecyclerView#DIRECTION_RIGHT}; swiping the row in the
 * {@link SwipeMenuRecyclerView} slides it into view.
 */
public class SwipeMenuLayout extends FrameLayout {
    private boolean swipeEnable = true;
    private int direction = SwipeMenuRecyclerView.DIRECTION_LEFT;

    public SwipeMenuLayout(Context context) {
        this(context, null);
    }

    public SwipeMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeEnable(boolean swipeEnable) {
        this.swipeEnable = swipeEnable;
        if (!swipeEnable) {
            closeMenu();
        }
    }

    public boolean isSwipeEnable() {
        return swipeEnable && getChildCount() > 1;
    }

    void setSwipeDirection(int direction) {
        if (this.direction != direction) {
            this.direction = direction;
            closeMenu();
            requestLayout();
        }
    }

    public boolean isMenuOpen() {
        return getScrollX() != 0;
    }

    public void openMenu() {
        scrollTo(direction == SwipeMenuRecyclerView.DIRECTION_LEFT ? menuWidth() : -menuWidth(), 0);
    }

    public void closeMenu() {
        scrollTo(0, 0);
    }

    /** Moves the content with a finger that moved dx pixels (to the right when positive). */
    void dragBy(float dx) {
        int x = (int) (getScrollX() - dx);
        if (direction == SwipeMenuRecyclerView.DIRECTION_LEFT) {
            x = Math.max(0, Math.min(menuWidth(), x));
        } else {
            x = Math.max(-menuWidth(), Math.min(0, x));
        }
        scrollTo(x, 0);
    }

    /** At the end of a swipe: opens the menu if more than half of it shows, else closes it. */
    void settle() {
        if (Math.abs(getScrollX()) * 2 > menuWidth()) {
            openMenu();
        } else {
            closeMenu();
        }
    }

    private int menuWidth() {
        return getChildCount() > 1 ? getChildAt(1).getMeasuredWidth() : 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        View content = getChildAt(0);
        if (content != null) {
            content.layout(0, 0, width, content.getMeasuredHeight());
        }
        if (getChildCount() > 1) {
            View menu = getChildAt(1);
            int menuLeft = direction == SwipeMenuRecyclerView.DIRECTION_LEFT ? width : -menu.getMeasuredWidth();
            menu.layout(menuLeft, 0, menuLeft + menu.getMeasuredWidth(), menu.getMeasuredHeight());
        }
    }
}
