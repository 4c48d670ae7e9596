/*
 * Base for ListView adapters over a mutable list of T. Subclasses supply a layout id and a
 * bindItem method, and getView builds or reuses a CommonViewHolder, then hands it the item to
 * bind. Every mutator changes the shared items list and then calls notifyDataSetChanged so the
 * attached list redraws.
 */
package com.calsalio.sdk.demo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {
    protected Context context;
    protected List<T> items;

    public BaseListAdapter(Context context) {
        this.context = context;
        // Always true while the constructor runs, because fields start as null, so each adapter
        // begins with its own empty ArrayList.
        if(items == null){
            items = new ArrayList<T>();
        }
    }

    /**
     * Hands out the live list, so edits made through it skip notifyDataSetChanged and the caller
     * has to notify on its own.
     */
    public List<T> getItems() {
        return items;
    }

    public T removeItem(int position) {
        T t = null;
        // An index at or past the end returns null and does not notify; a negative index reaches
        // List.remove and throws IndexOutOfBoundsException.
        if (position < items.size()) {
            t = items.remove(position);
            notifyDataSetChanged();
        }
        return t;
    }

    /**
     * 添加集合到尾部
     * @param ite
     */
    public void addItems(List<T> ite) {
        if (ite != null) {
            items.addAll(ite);
            notifyDataSetChanged();
        }
    }

    /**
     * 添加集合到头部
     * @param ite
     */
    public void addItemsToHead(List<T> ite) {
        if (ite != null) {
            items.addAll(0, ite);
            notifyDataSetChanged();
        }
    }

    /**
     * 替换全部数据
     * @param items
     */
    public void replaceItems(List<T> items) {
        // Clears first, so a null argument leaves the adapter empty and still notifies. For
        // example, three items plus null gives zero rows.
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Reports 0 when the list is null, but getItem has no such check.
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an item's id changes when rows are added or removed above it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommonViewHolder holder = null;
        if (convertView == null) {
            holder = new CommonViewHolder(context, parent, getLayoutId());
            convertView = holder.getItemView();
        } else {
            // A recycled row must carry its CommonViewHolder as its view tag, or this cast fails.
            holder = (CommonViewHolder) convertView.getTag();
        }
        bindItem(position, getItem(position), holder);
        return convertView;
    }

    public abstract int getLayoutId();

    public abstract void bindItem(int position, T t, CommonViewHolder holder);
}
