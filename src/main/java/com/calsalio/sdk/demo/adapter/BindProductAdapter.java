/*
 * RecyclerView adapter that shows product binding rows, turning each DeviceProductBean into a
 * name, a "mac:"-prefixed address and a remote icon.
 */
package com.calsalio.sdk.demo.adapter;

import android.content.Context;

import com.calsalio.bind.logic.bean.device.DeviceProductBean;
import com.calsalio.recyclerview.recycler.HelperRecyclerViewAdapter;
import com.calsalio.recyclerview.recycler.HelperRecyclerViewHolder;
import com.calsalio.sdk.demo.R;

public class BindProductAdapter extends HelperRecyclerViewAdapter {

    /**
     * Fills the three views from the bean; the position parameter is not read.
     */
    protected void bindProduct(HelperRecyclerViewHolder helper, final int position, DeviceProductBean productBean) {
        helper.setText(R.id.bind_bindding_text_name, productBean.getProductName());
        helper.setText(R.id.bind_bindding_text_mode, "mac:" + productBean.getDeviceMacAddr());
        helper.setImageUrl(R.id.bind_bindding_img_icon, productBean.getProductIcon());
    }

    @Override
    protected void HelperBindData(HelperRecyclerViewHolder helper, int viewtype, Object item) {
        // Every item must be a DeviceProductBean, or this cast throws ClassCastException; the
        // viewtype value is passed in the position slot.
        bindProduct(helper,viewtype, (DeviceProductBean) item);
    }

    public BindProductAdapter(Context context, int  layoutId) {
        super(context, layoutId);
    }
}
