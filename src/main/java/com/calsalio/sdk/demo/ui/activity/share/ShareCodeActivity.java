/*
 * Shows a share code that the starting screen passes in its intent, under a title bar whose back
 * arrow closes the screen.
 */
package com.calsalio.sdk.demo.ui.activity.share;

import android.os.Bundle;
import android.widget.TextView;

import com.calsalio.sdk.demo.R;
import com.calsalio.sdk.demo.base.BaseHetActivity;
import com.calsalio.sdk.demo.base.BasePresenter;

/**
 * Face-to-face sharing: shows the device's share code (extra "shareCode") for the other user to
 * enter.
 */
public class ShareCodeActivity extends BaseHetActivity<BasePresenter> {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_share_code;
    }

    @Override
    protected void initViews() {
        getTopBar().setTitle(getString(R.string.demo_share_code_title));
        getTopBar().setLeftClick(v -> finish());
    }

    /**
     * The code is read once, when the screen is created; with no "shareCode" extra, getStringExtra
     * gives null and the text stays empty.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        ((TextView) findViewById(R.id.share_code)).setText(getIntent().getStringExtra("shareCode"));
    }

    @Override
    protected void initListeners() {
    }
}
