/*
 * Wires the SDK bind logic to two lists. The scan callback appends each batch of found devices to
 * the found list and pushes the whole list into the RecyclerView adapter. The bind callback
 * converts the bound device into a DeviceModel and appends it to the bound ListView. Progress and
 * errors from both stages write into one status text, so only the latest message stays visible.
 * The click handlers use the logic that initData fetches, and onDestroy stops that logic and
 * clears both callbacks before the screen goes.
 */
package com.calsalio.sdk.demo.ui.activity.bind;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calsalio.basic.base.RxManage;
import com.calsalio.basic.model.DeviceBean;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.bind.logic.BindManager;
import com.calsalio.bind.logic.bean.SSidInfoBean;
import com.calsalio.bind.logic.bean.device.DeviceProductBean;
import com.calsalio.bind.logic.sdk.DeviceBindLogic;
import com.calsalio.bind.logic.sdk.callback.BindCallback;
import com.calsalio.bind.logic.sdk.callback.ScanCallback;
import com.calsalio.open.lib.model.DeviceModel;
import com.calsalio.sdk.demo.R;
import com.calsalio.sdk.demo.adapter.BindProductAdapter;
import com.calsalio.sdk.demo.adapter.DeviceScanAdapter;
import com.calsalio.sdk.demo.base.BaseHetActivity;
import com.calsalio.sdk.demo.base.BasePresenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adding a device, its last steps: scans for the devices of a product (extra "product", a
 * DeviceProductBean) with the router's name and password, lists the devices found, binds the one
 * picked and lists it with the devices bound here. Each bind is told as "device_bind".
 */
public class DeviceScanActivity extends BaseHetActivity<BasePresenter> {
    /**
     * Read once from the extra; both the title and every scan use it.
     */
    private DeviceProductBean product;
    private DeviceBindLogic logic;
    /**
     * Holds every device reported since the last scan click, and is cleared only when a new scan
     * starts, so batches from one scan add up.
     */
    private final List<DeviceProductBean> found = new ArrayList<>();
    /**
     * Shared by reference with boundAdapter, so adding to it and calling notifyDataSetChanged is
     * enough to refresh the ListView.
     */
    private final List<DeviceModel> bound = new ArrayList<>();
    private BindProductAdapter foundAdapter;
    private DeviceScanAdapter boundAdapter;
    /**
     * One line for scan progress, bind progress and errors; each callback overwrites what the last
     * one wrote.
     */
    private TextView state;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_scan;
    }

    @Override
    protected void initViews() {
        getTopBar().setLeftClick(v -> finish());
        state = (TextView) findViewById(R.id.bind_state);
        RecyclerView foundList = (RecyclerView) findViewById(R.id.bind_found_list);
        foundList.setLayoutManager(new LinearLayoutManager(this));
        foundAdapter = new BindProductAdapter(this, R.layout.adapter_bind_product_item);
        foundList.setAdapter(foundAdapter);
        boundAdapter = new DeviceScanAdapter(bound, this);
        ((ListView) findViewById(R.id.bind_bound_list)).setAdapter(boundAdapter);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        product = (DeviceProductBean) getIntent().getSerializableExtra("product");
        getTopBar().setTitle(product.getProductName());
        BindManager.getInstance().init();
        logic = BindManager.getInstance().getSdkAccount();
        logic.setScanCallback(new ScanCallback() {
            @Override
            public void onDevicesFound(DeviceProductBean... devices) {
                // The batch is appended and the whole list is handed over again, so the adapter
                // shows every device found since the scan began, not only this batch.
                found.addAll(Arrays.asList(devices));
                foundAdapter.setListAll(found);
            }

            @Override
            public void onFailure(String error) {
                state.setText(error);
            }

            @Override
            public void onProgress(int progress) {
                // The progress value is the format argument of demo_bind_scanning.
                state.setText(getString(R.string.demo_bind_scanning, progress));
            }
        });
        logic.setBindCallback(new BindCallback() {
            @Override
            public void onProgress(int progress) {
                state.setText(getString(R.string.demo_bind_binding, progress));
            }

            @Override
            public void onSuccess(DeviceBean device) {
                state.setText(R.string.demo_bind_success);
                // DeviceBean and DeviceModel are unrelated types, so Gson writes the bean to JSON
                // and reads it back as a DeviceModel; fields whose JSON names match carry over,
                // and the rest keep their defaults.
                bound.add(GsonUtil.getInstance().getGson().fromJson(GsonUtil.getInstance().getGson().toJson(device, DeviceBean.class), DeviceModel.class));
                boundAdapter.notifyDataSetChanged();
                // Posts the new device's id under the "device_bind" key to whoever subscribes to
                // it through RxManage.
                RxManage.getInstance().post("device_bind", device.getDeviceId());
            }

            @Override
            public void onFailure(String error) {
                state.setText(error);
            }
        });
    }

    @Override
    protected void initListeners() {
        findViewById(R.id.bind_scan).setOnClickListener(v -> {
            // Empties both the list and the adapter before the new scan, so results from an
            // earlier run don't mix with the new ones.
            found.clear();
            foundAdapter.setListAll(found);
            // The SSID and password are read from their fields at the moment of the click.
            logic.start(this, product, new SSidInfoBean(text(R.id.bind_ssid), text(R.id.bind_password)));
        });
        foundAdapter.setOnItemClickListener((itemView, item, position) -> {
            try {
                // Any exception from bindDevice is shown in the status line instead of ending the
                // screen.
                logic.bindDevice((DeviceProductBean) item);
            } catch (Exception e) {
                state.setText(e.getMessage());
            }
        });
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString();
    }

    @Override
    protected void onDestroy() {
        // The logic is stopped first, then both callbacks are cleared, so it keeps no reference to
        // this finished screen.
        logic.stop();
        logic.setScanCallback(null);
        logic.setBindCallback(null);
        super.onDestroy();
    }
}
