/*
 * Binds DeviceAuthUserModel items into recycler rows. The library's HelperBindData callback casts
 * each item and passes it to bindItem, which fills in the avatar, the user name and a remove
 * button. Taps on remove go to whatever listener was set with setOnRemoveClickListener, along with
 * the row position.
 */
package com.calsalio.sdk.demo.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calsalio.open.lib.model.share.DeviceAuthUserModel;
import com.calsalio.recyclerview.recycler.HelperRecyclerViewAdapter;
import com.calsalio.recyclerview.recycler.HelperRecyclerViewHolder;
import com.calsalio.sdk.demo.R;

public class ShareUserDevicesAdapter extends HelperRecyclerViewAdapter {
   
    private static final String TAG = "ShareUserDevicesAdapter";
    private OnRemoveClickListener listener;

    @Override
    protected void HelperBindData(HelperRecyclerViewHolder viewHolder, int position, Object item) {
        // Every item given to this adapter must be a DeviceAuthUserModel, or this cast throws
        // ClassCastException.
        bindItem(viewHolder, position, (DeviceAuthUserModel) item);
    }

    public ShareUserDevicesAdapter(Context c, int defItemLayoutId) {
        super(c, defItemLayoutId);
    }

    protected void bindItem(final HelperRecyclerViewHolder helper, final int position, DeviceAuthUserModel item) {

        String imgFaceUrl = item.getAvatar();
        SimpleDraweeView simpleDraweeView = helper.getView(R.id.iv_product_face);
        // Both branches set an image, so a recycled row never keeps the previous user's avatar; an
        // empty or null URL shows the bundled default.
        if (!TextUtils.isEmpty(imgFaceUrl)) {
            simpleDraweeView.setImageURI(Uri.parse(imgFaceUrl));
        } else {
            simpleDraweeView.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.mipmap.defsb, null));
        }

        // The position is captured when the row is bound, and the listener field is read only at
        // click time, so a listener set after binding still receives taps.
        helper.getView(R.id.btRemove).setOnClickListener(v -> {
            if (listener != null) {
                listener.onRemoveClick(v, position);
            }
        });
        String name = item.getUserName();
        Log.i(TAG, "HelperBindData: name=" + name);
        helper.setText(R.id.tvw_user_name, TextUtils.isEmpty(name) ? "" : name);
    }

    public void setOnRemoveClickListener(OnRemoveClickListener listener) {
        this.listener = listener;
    }

    public interface OnRemoveClickListener {
        void onRemoveClick(View view, int pos);
    }
}
