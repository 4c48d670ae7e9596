/*
 * Sidebar menu adapter built on BaseListAdapter, binding each SidebarItemModel to an image
 * resource and a label in listview_item_layout.
 */
package com.calsalio.sdk.demo.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsalio.sdk.demo.R;
import com.calsalio.sdk.demo.model.SidebarItemModel;

public class SidebarAdapter extends BaseListAdapter<SidebarItemModel> {


    public SidebarAdapter(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.listview_item_layout;
    }

    @Override
    public void bindItem(int position, SidebarItemModel item, CommonViewHolder holder) {
        ImageView img = holder.findView(R.id.iv_item);
        // The model's image value is used as a drawable resource id and set as the view
        // background, not as its image content.
        img.setBackgroundResource(item.getImageView());
        TextView textView = holder.findView(R.id.tv_name);
        textView.setText(item.getText());
    }

}
