/*
 * RecyclerView adapter for sub-device rows, binding each DeviceSubModel to a product icon, a
 * product name and a product code. The code is shown in the view named for the MAC address. Each
 * field is reset on every bind, so recycled rows never keep text or images from an earlier item.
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
import com.calsalio.open.lib.model.DeviceSubModel;
import com.calsalio.recyclerview.recycler.HelperRecyclerViewAdapter;
import com.calsalio.recyclerview.recycler.HelperRecyclerViewHolder;
import com.calsalio.sdk.demo.R;

public class SubDeviceAdapter extends HelperRecyclerViewAdapter {

    protected void bindSubDevice(HelperRecyclerViewHolder helper, final int position, DeviceSubModel deviceType) {
        TextView mMacView = (TextView) helper.getView(R.id.tvw_mac);
        TextView mNameView = (TextView) helper.getView(R.id.tvw_device_name);

        SimpleDraweeView mIconView = (SimpleDraweeView) helper.getView(R.id.iv_product_face);

        String imgUrl = deviceType.getProductIcon();
        // An empty icon URL falls back to the bundled defsb drawable rather than leaving the
        // previous image.
        if (!TextUtils.isEmpty(imgUrl)) {
            Uri uri = Uri.parse(imgUrl);
            mIconView.setImageURI(uri);
        } else {
            //显示一张默认的图片
            Drawable imageDrawable = ResourcesCompat.getDrawable(mContext.getResources(), R.mipmap.defsb, null);
            mIconView.setImageDrawable(imageDrawable);
        }

        String name = deviceType.getDeviceSubtypeName();

        // The row title comes from the product name, not from the subtype name read just above.
        String productName = deviceType.getProductName();
        if (!TextUtils.isEmpty(productName)) {
            mNameView.setText(productName);
        } else {
            mNameView.setText("");
        }

        // Forced visible on each bind because the shared row layout's MAC view may arrive hidden.
        mMacView.setVisibility(View.VISIBLE);
        String mac = deviceType.getProductCode();
        // The product code takes the MAC slot, and an empty code leaves the view visible but
        // blank.
        if (!TextUtils.isEmpty(mac)) {
            mMacView.setText(mac);
            mMacView.invalidate();
        } else {
            mMacView.setText("");
        }


    }

    @Override
    protected void HelperBindData(HelperRecyclerViewHolder helper, int viewtype, Object item) {
        // Items must be DeviceSubModel, or this cast throws ClassCastException; viewtype goes in
        // the position slot.
        bindSubDevice(helper,viewtype, (DeviceSubModel) item);
    }

    public SubDeviceAdapter(Context context, int... layoutId) {
        super(context, layoutId);
    }

}
