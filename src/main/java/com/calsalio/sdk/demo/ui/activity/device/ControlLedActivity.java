package com.calsalio.sdk.demo.ui.activity.device;

import android.os.Bundle;

import com.calsalio.open.lib.model.DeviceModel;
import com.calsalio.sdk.demo.R;
import com.calsalio.sdk.demo.base.BaseHetActivity;
import com.calsalio.sdk.demo.base.BasePresenter;

/**
 * The LED device (type 14, subtype 3; extra "DeviceModel").
 */
public class ControlLedActivity extends BaseHetActivity<BasePresenter> {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_control_led;
    }

    @Override
    protected void initViews() {
        getTopBar().setLeftClick(v -> finish());
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        getTopBar().setTitle(((DeviceModel) getIntent().getSerializableExtra("DeviceModel")).getDeviceName());
    }

    @Override
    protected void initListeners() {
    }
}
