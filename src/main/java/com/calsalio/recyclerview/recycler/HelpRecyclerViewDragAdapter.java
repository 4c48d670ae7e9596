package com.calsalio.recyclerview.recycler;

import android.content.Context;

/**
 * The adapter of lists whose rows are dragged sideways: their rows are
 * {@link com.calsalio.recyclerview.swipemenu.SwipeMenuLayout}s, which open their menu when swiped.
 */
public abstract class HelpRecyclerViewDragAdapter<T> extends HelperRecyclerViewAdapter<T> {

    public HelpRecyclerViewDragAdapter(Context context, int... layoutIds) {
        super(context, layoutIds);
    }
}
