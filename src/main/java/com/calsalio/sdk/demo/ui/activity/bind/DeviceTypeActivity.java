/*
 * One activity class serves two levels. With no "deviceTypeId" extra it lists the catalog's device
 * types; picking one starts this same activity again with that id, and the new screen lists that
 * type's products. Both levels load through DeviceFetchFacade into a Loaded listener, which parses
 * the JSON with the matching TypeToken and only then attaches the adapter. Picking a product
 * fetches its full bind data by product code and hands that data to DeviceScanActivity as the
 * "product" extra.
 */
package com.calsalio.sdk.demo.ui.activity.bind;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.bind.logic.api.BindApi;
import com.calsalio.open.lib.api2.DeviceFetchFacade;
import com.calsalio.open.lib.callback.ResultListener;
import com.calsalio.open.lib.model.DeviceSubModel;
import com.calsalio.open.lib.model.DeviceTypeModel;
import com.calsalio.recyclerview.recycler.HelperRecyclerViewAdapter;
import com.calsalio.sdk.demo.R;
import com.calsalio.sdk.demo.adapter.DeviceTypeAdapter;
import com.calsalio.sdk.demo.adapter.SubDeviceAdapter;
import com.calsalio.sdk.demo.base.BaseHetActivity;
import com.calsalio.sdk.demo.base.BasePresenter;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * Adding a device, its first steps: the device types of the catalog, then (extra "deviceTypeId")
 * the products of a type. The product picked opens the scan for its devices.
 */
public class DeviceTypeActivity extends BaseHetActivity<BasePresenter> {
    private RecyclerView list;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_type;
    }

    @Override
    protected void initViews() {
        getTopBar().setTitle(getString(R.string.menu_add_device));
        getTopBar().setLeftClick(v -> finish());
        list = (RecyclerView) findViewById(R.id.device_type_list);
        list.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The extra picks the level: null means the top level of device types.
        String typeId = getIntent().getStringExtra("deviceTypeId");
        if (typeId == null) {
            DeviceTypeAdapter types = new DeviceTypeAdapter(this, R.layout.adapter_ble_scan_list_item);
            types.setOnItemClickListener((itemView, item, position) -> {
                Bundle bundle = new Bundle();
                // Passed as a string because the second level reads the extra with getStringExtra.
                bundle.putString("deviceTypeId", String.valueOf(((DeviceTypeModel) item).getDeviceTypeId()));
                jumpToTarget(DeviceTypeActivity.class, bundle);
            });
            // The anonymous TypeToken subclass keeps the generic element type, which erasure would
            // otherwise drop, so Gson builds DeviceTypeModel items rather than maps.
            DeviceFetchFacade.getInstance().fetchDeviceStatus(new Loaded(types, new TypeToken<java.util.List<DeviceTypeModel>>() {
            }.getType()));
        } else {
            SubDeviceAdapter products = new SubDeviceAdapter(this, R.layout.adapter_ble_scan_list_item);
            products.setOnItemClickListener((itemView, item, position) -> openScan((DeviceSubModel) item));
            // The id narrows the products to those of the type picked on the previous level.
            DeviceFetchFacade.getInstance().fetchDeviceStatusBy(new Loaded(products, new TypeToken<java.util.List<DeviceSubModel>>() {
            }.getType()), typeId);
        }
    }

    @Override
    protected void initListeners() {
    }

    /**
     * The product's bind data (its module, bind type, ...) from the catalog, then the scan.
     */
    private void openScan(DeviceSubModel product) {
        showLoading(getString(R.string.demo_loading));
        BindApi.getInstance().queryProductByCode(null, product.getProductCode()).subscribe(result -> {
            dismissLoading();
            // Success needs both code 0 and non-null data; any other code, or missing data, shows
            // the server's message instead.
            if (result.getCode() == 0 && result.getData() != null) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("product", result.getData());
                jumpToTarget(DeviceScanActivity.class, bundle);
            } else {
                showToast(result.getMsg());
            }
        }, e -> {
            // Errors also dismiss the loading dialog, so it is closed on both paths.
            dismissLoading();
            showToast(e.getMessage());
        });
    }

    /** Shows the loaded items in the list with the given adapter. */
    private class Loaded implements ResultListener {
        /**
         * The adapter and the type go together: the type must describe a list of the adapter's
         * item class.
         */
        private final HelperRecyclerViewAdapter adapter;
        private final Type type;

        Loaded(HelperRecyclerViewAdapter adapter, Type type) {
            this.adapter = adapter;
            this.type = type;
        }

        @Override
        public void onSuccess(int code, String json) {
            // The adapter is attached only after its data is set, so the list stays empty until a
            // load succeeds; on failure no adapter is attached at all.
            adapter.setListAll(GsonUtil.getInstance().getGson().fromJson(json, type));
            list.setAdapter(adapter);
        }

        @Override
        public void onFailure(int code, String msg) {
            showToast(msg);
        }
    }
}
