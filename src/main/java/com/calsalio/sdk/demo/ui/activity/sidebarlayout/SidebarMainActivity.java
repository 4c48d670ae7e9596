package com.calsalio.sdk.demo.ui.activity.sidebarlayout;

import android.os.Bundle;
import android.widget.ListView;

import com.calsalio.sdk.demo.R;
import com.calsalio.sdk.demo.adapter.SidebarAdapter;
import com.calsalio.sdk.demo.base.BaseHetActivity;
import com.calsalio.sdk.demo.base.BasePresenter;
import com.calsalio.sdk.demo.model.SidebarItemModel;

import java.util.Arrays;

/**
 * The demo's home: a side menu of the device lists beside the list it shows.
 */
public class SidebarMainActivity extends BaseHetActivity<BasePresenter> {
    protected ListView menuList;
    protected SidebarAdapter menuAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sidebar_main;
    }

    @Override
    protected void initViews() {
        menuList = (ListView) findViewById(R.id.sidebar_menu);
        menuAdapter = new SidebarAdapter(this);
        menuList.setAdapter(menuAdapter);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        menuAdapter.replaceItems(Arrays.asList(
                new SidebarItemModel(R.drawable.ic_menu_shared, getString(R.string.menu_shared_with_me)),
                new SidebarItemModel(R.drawable.ic_menu_share, getString(R.string.menu_my_shareable))));
    }

    @Override
    protected void initListeners() {
    }
}
