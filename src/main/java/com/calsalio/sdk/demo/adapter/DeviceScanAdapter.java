/*
 * ListView adapter for scan results, showing an icon, a name and a MAC address for each
 * DeviceModel in a list the caller supplies. The adapter keeps a reference to that list rather
 * than a copy, so changes the caller makes appear after notifyDataSetChanged. getView inflates a
 * row once, caches its three views in a ScanViewHolder stored as the row's tag, and on reuse reads
 * the holder back. Each binding resets every view so a recycled row shows nothing from the device
 * it showed before.
 */
package com.calsalio.sdk.demo.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calsalio.open.lib.model.DeviceModel;
import com.calsalio.sdk.demo.R;

import java.util.List;

public class DeviceScanAdapter extends BaseAdapter {
    private List<DeviceModel> devices;
    private LayoutInflater inflater;
    private Context context;

    public DeviceScanAdapter(List<DeviceModel> list, Context context) {
        // A null list makes getCount throw NullPointerException, so callers pass an empty list
        // instead.
        this.devices = list;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Both branches give the same result as size(): 3 items gives 3, an empty list gives 0.
        return devices.size() > 0 ? devices.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ScanViewHolder holder = null;
        if (convertView == null) {
            // Inflated with a null parent, so the row root's layout parameters from XML are not
            // applied.
            convertView = inflater.inflate(R.layout.adapter_ble_scan_list_item, null);
            holder = new ScanViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.tvw_device_name);
            holder.macView = (TextView) convertView.findViewById(R.id.tvw_mac);
            holder.icon = (SimpleDraweeView) convertView.findViewById(R.id.iv_product_face);
            // The tag is what lets the else branch below skip the findViewById lookups on recycled
            // rows.
            convertView.setTag(holder);
        } else {
            holder = (ScanViewHolder) convertView.getTag();
        }

        DeviceModel deviceModel = devices.get(position);
        String imgUrl = deviceModel.getProductIcon();
        // When the layout contains the view, the icon is set if there is a URL and cleared if not.
        if (!TextUtils.isEmpty(imgUrl)&&holder.icon!=null) {
            Uri uri = Uri.parse(imgUrl);
            holder.icon.setImageURI(uri);
        } else if (holder.icon != null) {
            holder.icon.setImageURI((Uri) null);
        }

        String name = deviceModel.getDeviceName();
        if(!TextUtils.isEmpty(name))
        {
            holder.nameView.setText(name);
            holder.nameView.invalidate();
        } else {
            // Setting an empty string rather than skipping keeps a reused row from showing the
            // previous device's name.
            holder.nameView.setText("");
        }

        String mac = deviceModel.getMacAddress();
        if (!TextUtils.isEmpty(mac)) {
            holder.macView.setText(mac);
            // Visibility is set back to VISIBLE each time because a recycled row may have been
            // hidden for a device with no MAC.
            holder.macView.setVisibility(View.VISIBLE);
            holder.macView.invalidate();
        } else {
            holder.macView.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Caches view references per row; icon may be null when the layout lacks that view, which is
     * why getView checks it.
     */
    private class ScanViewHolder {


        TextView nameView, macView;
        SimpleDraweeView icon;


    }
}
