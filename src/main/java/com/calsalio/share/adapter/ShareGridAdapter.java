/*
 * Binds a list of share entries, in ShareItemAdapter one page's sublist, to grid cells: each cell
 * shows the entry's drawable and title and runs the entry's click listener.
 */
package com.calsalio.share.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsalio.share.R;
import com.calsalio.share.model.CommonShareItemModel;

import java.util.List;

/**
 * The entries of one page of a share panel: icon and title; a tap runs the entry's action.
 */
public class ShareGridAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Kept by reference; changes to the list show only after the grid asks for its views again.
     */
    private final List<CommonShareItemModel> items;

    public ShareGridAdapter(Context context, List<CommonShareItemModel> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CommonShareItemModel getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused; a new one is inflated with attachToRoot false because the
        // grid adds it itself.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.common_share_item, parent, false);
        CommonShareItemModel item = items.get(position);
        ((ImageView) view.findViewById(R.id.share_item_icon)).setImageDrawable(item.getmShareDrawable());
        ((TextView) view.findViewById(R.id.share_item_title)).setText(item.getmShareTitle());
        // Set again on every bind, since a recycled cell would otherwise keep the previous entry's
        // action.
        view.setOnClickListener(item.getOnClick());
        return view;
    }
}
