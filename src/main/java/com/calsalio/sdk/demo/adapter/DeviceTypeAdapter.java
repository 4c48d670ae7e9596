/*
 * RecyclerView adapter for a list of device categories, binding each DeviceTypeModel to an icon
 * and a name. It reuses the scan-row layout ids, so the MAC text view exists in the row but stays
 * hidden for every category.
 */
package com.calsalio.sdk.demo.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calsalio.open.lib.model.DeviceTypeModel;
import com.calsalio.recyclerview.recycler.HelperRecyclerViewAdapter;
import com.calsalio.recyclerview.recycler.HelperRecyclerViewHolder;
import com.calsalio.sdk.demo.R;

public class DeviceTypeAdapter extends HelperRecyclerViewAdapter {

    protected void bindDeviceType(HelperRecyclerViewHolder helper, final int position, DeviceTypeModel deviceType) {
        TextView mMacView = (TextView) helper.getView(R.id.tvw_mac);
        TextView mNameView = (TextView) helper.getView(R.id.tvw_device_name);

        SimpleDraweeView mIconView = (SimpleDraweeView) helper.getView(R.id.iv_product_face);


        String iconUrl =  deviceType.getDeviceTypeIcon();
        // An empty or missing icon URL shows the bundled defsb image, so recycled rows do not keep
        // the old icon.
        if (!TextUtils.isEmpty(iconUrl)) {
            Uri uri = Uri.parse(iconUrl);
            mIconView.setImageURI(uri);
        } else {
            //显示一张默认的图片
            Drawable imageDrawable = ResourcesCompat.getDrawable(mContext.getResources(), R.mipmap.defsb, null);
            mIconView.setImageDrawable(imageDrawable);
        }

        String productName = deviceType.getDeviceTypeName();
        // An empty string replaces a missing name so a recycled row is cleared.
        if (!TextUtils.isEmpty(productName)) {
            mNameView.setText(productName);
        } else {
            mNameView.setText("");
        }

        // Categories have no address, so the shared row layout's MAC field is hidden each time a
        // row is bound.
        mMacView.setVisibility(View.GONE);


    }

    @Override
    protected void HelperBindData(HelperRecyclerViewHolder helper, int viewtype, Object item) {
        // The viewtype value is passed in the position slot; items must be DeviceTypeModel, or the
        // cast throws.
        bindDeviceType(helper,viewtype, (DeviceTypeModel) item);
    }

    /**
     * Layout ids pass straight through to the helper superclass, which handles any mapping of view
     * types to layouts.
     */
    public DeviceTypeAdapter(Context context, int... layoutId) {
        super(context, layoutId);
    }

}
