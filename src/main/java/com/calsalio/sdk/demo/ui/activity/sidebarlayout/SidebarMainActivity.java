package com.calsalio.sdk.demo.ui.activity.sidebarlayout;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.ListView;

import com.calsalio.open.lib.auth.flow.AuthStarter;
import com.calsalio.open.lib.callback.ConnectListener;
import com.calsalio.open.lib.init.OpenSdkManager;
import com.calsalio.sdk.demo.R;
import com.calsalio.sdk.demo.adapter.SidebarAdapter;
import com.calsalio.sdk.demo.base.BaseHetActivity;
import com.calsalio.sdk.demo.base.BasePresenter;
import com.calsalio.sdk.demo.model.SidebarItemModel;
import com.calsalio.sdk.demo.ui.activity.bind.DeviceTypeActivity;
import com.calsalio.sdk.demo.ui.activity.message.MessageListActivity;
import com.calsalio.sdk.demo.ui.fragment.OtherShareFragment;
import com.calsalio.sdk.demo.ui.fragment.ShareListFragment;

import java.util.Arrays;

/**
 * The demo's home: a side menu beside the list it shows. The devices shared with the user stay
 * loaded (their list keeps the app's device list up to date); the user's shareable devices are
 * read again each time they are shown. The menu also opens adding a device and the messages. With
 * no user signed in, the home opens the SDK's web login and loads its list once the user is in.
 */
public class SidebarMainActivity extends BaseHetActivity<BasePresenter> {
    protected ListView menuList;
    protected SidebarAdapter menuAdapter;
    private OtherShareFragment sharedWithMe;
    private ShareListFragment shareable;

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
                new SidebarItemModel(R.drawable.ic_menu_share, getString(R.string.menu_my_shareable)),
                new SidebarItemModel(R.drawable.ic_menu_bind, getString(R.string.menu_add_device)),
                new SidebarItemModel(R.drawable.ic_menu_message, getString(R.string.menu_messages))));
        sharedWithMe = new OtherShareFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.sidebar_content, sharedWithMe).commit();
        if (!OpenSdkManager.getInstance().isLoggedIn()) {
            new AuthStarter().start(new ConnectListener() {
                @Override
                public void onConnected(int code, String value) {
                    sharedWithMe.onRefresh();
                }

                @Override
                public void onDisconnected(int code, String msg) {
                }
            });
        }
    }

    @Override
    protected void initListeners() {
        menuList.setOnItemClickListener((parent, view, position, id) -> {
            if (position < 2) {
                showShareable(position == 1);
            } else {
                jumpToTarget(position == 2 ? DeviceTypeActivity.class : MessageListActivity.class, null);
            }
        });
    }

    private void showShareable(boolean show) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (show && shareable == null) {
            shareable = new ShareListFragment();
            transaction.hide(sharedWithMe).add(R.id.sidebar_content, shareable);
        } else if (!show && shareable != null) {
            transaction.remove(shareable).show(sharedWithMe);
            shareable = null;
        }
        transaction.commit();
    }

    /**
     * A device was shared: told by the list of devices shared with the user once it reloads.
     */
    public void onShareSuccess() {
        showToast(getString(R.string.demo_share_success));
    }
}
