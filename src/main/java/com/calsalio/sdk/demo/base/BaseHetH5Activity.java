package com.calsalio.sdk.demo.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.widget.LinearLayout;

import com.calsalio.basic.base.HetBaseActivity;
import com.calsalio.open.lib.model.DeviceModel;
import com.calsalio.sdk.demo.R;
import com.calsalio.ui.sdk.CommonTopBar;
import com.calsalio.ui.sdk.ToastUtils;
import com.tencent.smtt.sdk.WebView;

/**
 * A device's H5 page in the demo: a title bar over the page's web view, for the device handed in
 * the extra "DeviceModel". A subclass sets up its title bar, its data and the presenter that loads
 * the page, in that order. A title set on the screen shows in the title bar.
 */
public abstract class BaseHetH5Activity extends HetBaseActivity {
    protected Context mContext;
    protected CommonTopBar mTitleView;
    protected WebView mWebView;
    protected DeviceModel mDeviceModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mDeviceModel = (DeviceModel) getIntent().getSerializableExtra("DeviceModel");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mTitleView = new CommonTopBar(this);
        mTitleView.setBackgroundColor(ContextCompat.getColor(this, R.color.tab_text_color_press));
        root.addView(mTitleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mWebView = new WebView(this);
        root.addView(mWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        initTopBar();
        initData();
        initPresenter();
    }

    protected void initTopBar() {
    }

    protected void initData() {
    }

    protected void initPresenter() {
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        mTitleView.setTitle(String.valueOf(title));
    }

    /**
     * Back within the page, or out of the screen from its first page.
     */
    protected void goBack() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    public void showMessage(String msg) {
        ToastUtils.showToast(mContext, msg);
    }

    @Override
    protected void onDestroy() {
        mWebView.destroy();
        super.onDestroy();
    }
}
