package com.calsalio.share.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.calsalio.share.model.CommonShareItemModel;

import java.util.List;

/**
 * The pages of a share panel for ViewFlow: each page is a grid of up to PAGE_SIZE entries, four to
 * a row, taken in the list's order.
 */
public class ShareItemAdapter extends BaseAdapter {
    public static final int PAGE_SIZE = 8;
    private static final int COLUMNS = 4;

    private final Context context;
    private final List<CommonShareItemModel> items;

    public ShareItemAdapter(Context context, List<CommonShareItemModel> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return (items.size() + PAGE_SIZE - 1) / PAGE_SIZE;
    }

    @Override
    public List<CommonShareItemModel> getItem(int page) {
        return items.subList(page * PAGE_SIZE, Math.min(items.size(), (page + 1) * PAGE_SIZE));
    }

    @Override
    public long getItemId(int page) {
        return page;
    }

    @Override
    public View getView(int page, View convertView, ViewGroup parent) {
        GridView grid = new GridView(context);
        grid.setNumColumns(COLUMNS);
        grid.setAdapter(new ShareGridAdapter(context, getItem(page)));
        return grid;
    }
}
