/*
 * Inflates one item layout, tags its root view with this holder so it can be recovered from the
 * view, and caches child lookups by id so findViewById runs only once per id that resolves.
 */
package com.calsalio.sdk.demo.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Description : CommonViewHolder
 */
public class CommonViewHolder {
    private View itemView;
    private SparseArray<View> views = new SparseArray<View>();

    public CommonViewHolder(Context context, ViewGroup parent, int layoutId) {
        itemView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        itemView.setTag(this);
        views = new SparseArray<View>();
    }

    public View getItemView() {
        return itemView;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int id) {
        // A cached hit returns at once; the cast to T is unchecked, so asking for the wrong view
        // type fails at the caller.
        View view = views.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return (T) view;
    }

}
