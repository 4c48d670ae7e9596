/*
 * RecyclerView adapter for a user's device list. HelperBindData casts each item to DeviceModel and
 * bindDevice fills one row: a remote product image or a bundled default, the device and module
 * names, a colored online or offline label, and a remove button. Remove clicks go to an optional
 * OnRemoveClickListener set from outside, so the host, not the adapter, decides whether to drop
 * the row.
 */
package com.calsalio.sdk.demo.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calsalio.open.lib.model.DeviceModel;
import com.calsalio.recyclerview.recycler.HelperRecyclerViewAdapter;
import com.calsalio.recyclerview.recycler.HelperRecyclerViewHolder;
import com.calsalio.sdk.demo.R;

public class DeviceRecyclerAdapter extends HelperRecyclerViewAdapter {

    protected void bindDevice (HelperRecyclerViewHolder helper, final int position, DeviceModel device) {
        //draweeview 产品图片
        String imgUrl = device.getProductIcon();
        SimpleDraweeView sv = (SimpleDraweeView) helper.getView(R.id.iv_product_face);
        // An empty or null URL falls back to the bundled defsb drawable, so a recycled row never
        // keeps the previous device's image.
        if (!TextUtils.isEmpty(imgUrl)) {
            sv.setImageURI(Uri.parse(imgUrl));
        } else {
            //显示一张默认的图片
            Drawable imageDrawable = ResourcesCompat.getDrawable(mContext.getResources(), R.mipmap.defsb, null);
            sv.setImageDrawable(imageDrawable);
        }

        String deviceName = device.getDeviceName();
        // Null names become an empty string, so recycled rows are cleared instead of keeping stale
        // text.
        helper.setText(R.id.tvw_device_name, TextUtils.isEmpty(deviceName) ? "" : deviceName);

        String productName = device.getModuleName();
        helper.setText(R.id.tvw_model, TextUtils.isEmpty(productName) ? "" : productName);

        // Only status 1 counts as online; 0 and every other value show the offline text in the
        // lighter color.
        if(device.getOnlineStatus()==1){
            helper.setText(R.id.device_statue,  mContext.getString(R.string.device_statue_online));
            ((TextView)helper.getView(R.id.device_statue)).setTextColor(ContextCompat.getColor(mContext,R.color.color_68));
        }else{
            helper.setText(R.id.device_statue,  mContext.getString(R.string.device_statue_offline));
            ((TextView)helper.getView(R.id.device_statue)).setTextColor(ContextCompat.getColor(mContext,R.color.color_c8));
        }

        // The listener field is read when the click happens, not at bind time, so setting it after
        // binding still works, and a click while it is null is ignored.
        helper.setOnClickListener(R.id.btRemove, v -> {
            if (removeListener != null){
                // The position reported is the value bindDevice received, which HelperBindData
                // fills from its viewtype argument.
                removeListener.onRemoveClick(v, position);
            }
        });
    }

    @Override
    protected void HelperBindData(HelperRecyclerViewHolder helper, int viewtype, Object item) {
        // Items must be DeviceModel instances, or the cast throws ClassCastException.
        bindDevice(helper,viewtype, (DeviceModel) item);
    }

    public DeviceRecyclerAdapter(Context context, int  layoutId) {
        super(context, layoutId);
    }

    public interface OnRemoveClickListener {
        void onRemoveClick(View view, int position);
    }

    private OnRemoveClickListener removeListener;

    public void setRemoveListener(OnRemoveClickListener removeListener) {
        this.removeListener = removeListener;
    }
}
