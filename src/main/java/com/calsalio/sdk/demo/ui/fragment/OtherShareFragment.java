/*
 * Shows the device list that the presenter loads. initData builds the list, wires the retry
 * buttons, subscribes to three RxManage events and starts the first loadDevices. The presenter
 * answers through showDeviceList with JSON, or through showError. mDeviceList is the single
 * backing list: adapter callbacks index into it by position, and showDeviceList and the remove
 * handler rewrite it and push it back with setListAll. The event subscriptions last until
 * onDestroy unregisters them by the same names.
 */
package com.calsalio.sdk.demo.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.view.View;
import android.widget.Toast;

import butterknife.Bind;

import com.google.gson.reflect.TypeToken;
import com.calsalio.basic.base.RxManage;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.open.lib.callback.ResultListener;
import com.calsalio.open.lib.model.DeviceModel;
import com.calsalio.recyclerview.XRecyclerView;
import com.calsalio.recyclerview.swipemenu.SwipeMenuRecyclerView;
import com.calsalio.sdk.demo.R;
import com.calsalio.sdk.demo.adapter.DeviceRecyclerAdapter;
import com.calsalio.sdk.demo.base.BaseFragment;
import com.calsalio.sdk.demo.base.BaseHetActivity;
import com.calsalio.sdk.demo.ui.activity.MainActivity;
import com.calsalio.sdk.demo.ui.activity.device.BleCommonControlActivity;
import com.calsalio.sdk.demo.ui.activity.device.ControlLedActivity;
import com.calsalio.sdk.demo.ui.activity.device.H5ControlLedActivity;
import com.calsalio.sdk.demo.ui.activity.sidebarlayout.SidebarMainActivity;
import com.calsalio.sdk.demo.widget.MultipleStatusView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the device list minus entries whose getShare() is 2. It implements
 * XRecyclerView.LoadingListener: onRefresh() reloads the list and onLoadMore() does nothing.
 */
public class OtherShareFragment extends BaseFragment<OtherSharePresenter> implements XRecyclerView.LoadingListener, DeviceListView {

    private static final String TAG = "OtherShareFragment";
    @Bind(R.id.device_list)
    SwipeMenuRecyclerView mSwipeMenuRecyclerView;
    @Bind(R.id.main_multiplestatusview)
    MultipleStatusView mMultipleStatusView;

    private DeviceRecyclerAdapter mAdapter;
    /**
     * Positions given by the adapter's click and remove callbacks index this list, so it must hold
     * exactly what was last passed to setListAll.
     */
    private List<DeviceModel> mDeviceList = new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.fragment_other_share;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // This must run before presenter.loadDevices, because showDeviceList dereferences mAdapter
        // without a null check.
        this.initRecyclerView();

        mMultipleStatusView.setOnRetryClickListener(mRetryClickListener);
        mMultipleStatusView.setOnRetryClickErrListener(mRetryErrClickListener);

        this.registerRxEvents();

        presenter.loadDevices();
    }

    private void registerRxEvents() {
        // Each subscription reloads the list when its named event is posted. The names must match
        // those in unregisterRxEvents exactly, or the lambda stays registered after destroy.
        RxManage.getInstance().register("device_bind", event -> {
            presenter.loadDevices();
        });

        // The cast makes it a precondition that the host activity is a SidebarMainActivity; under
        // any other host this throws ClassCastException.
        RxManage.getInstance().register("het_event_main_share_succee", event -> {
            presenter.loadDevices();
            ((SidebarMainActivity) getActivity()).onShareSuccess();
        });

        // The app is sent back to MainActivity first, then the list is reloaded.
        RxManage.getInstance().register("not_exist_device", event -> {
            jumpToMain();
            presenter.loadDevices();
        });
    }

    private void initRecyclerView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(OrientationHelper.VERTICAL);
        mSwipeMenuRecyclerView.setLayoutManager(linearLayoutManager);
        mSwipeMenuRecyclerView.setPullRefreshEnabled(true);
        // Pull-to-refresh calls onRefresh. Load-more is switched off on the next line, and
        // onLoadMore is empty.
        mSwipeMenuRecyclerView.setLoadingListener(this);
        mSwipeMenuRecyclerView.setLoadingMoreEnabled(false);
        mSwipeMenuRecyclerView.setSwipeDirection(1);
        mSwipeMenuRecyclerView.setRefreshProgressStyle(0);
        mSwipeMenuRecyclerView.setLoadingMoreProgressStyle(0);
        mSwipeMenuRecyclerView.setArrowImageView(R.mipmap.iconfont_downgrey);

        mAdapter = new DeviceRecyclerAdapter(context, R.layout.adapter_device_list_item);
        mSwipeMenuRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener((View itemView, Object item, final int position) -> {
            DeviceModel mDeviceItem = (DeviceModel) item;

            // Items with online status 2 ignore taps. Otherwise the target is chosen in order:
            // module type 2 goes to the BLE screen; otherwise type 14 with subtype 3 goes to
            // ControlLedActivity; anything else, such as type 14 with subtype 1, goes to
            // H5ControlLedActivity.
            if (mDeviceItem.getOnlineStatus() != 2) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("DeviceModel", (DeviceModel) item);
                if (((DeviceModel) item).getModuleType() == 2) {
                    ((BaseHetActivity) getActivity()).jumpToTarget(BleCommonControlActivity.class, bundle);
                } else if (mDeviceItem.getDeviceTypeId() == 14 && mDeviceItem.getDeviceSubtypeId() == 3) {
                    ((BaseHetActivity) getActivity()).jumpToTarget(ControlLedActivity.class, bundle);
                } else {
                    ((BaseHetActivity) getActivity()).jumpToTarget(H5ControlLedActivity.class, bundle);
                }
            }
        });

        mAdapter.setRemoveListener((View view, final int position) -> {
            // The position looks up the model to delete. On success the same position is removed
            // locally and the list is re-pushed, so an item removed at index 0 of [A,B] leaves
            // [B]. If the list becomes empty, the error view is shown instead.
            presenter.removeDevice(mDeviceList.get(position), new ResultListener() {
                @Override
                public void onSuccess(int code, String msg) {
                    mDeviceList.remove(position);
                    mAdapter.setListAll(mDeviceList);
                    if (mDeviceList.size() == 0) {
                        showError("赶紧去添加设备吧!");
                    }
                }

                @Override
                public void onFailure(int code, String msg) {
                    Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    private final View.OnClickListener mRetryClickListener = (View v) -> {
        presenter.loadDevices();
    };

    private final View.OnClickListener mRetryErrClickListener = (View v) -> {
        presenter.loadDevices();
    };


    @Override
    public void showDeviceList(final String json) {
        // Both views are null-checked because this callback can arrive after ButterKnife's unbind
        // has cleared them.
        if (mSwipeMenuRecyclerView != null) {
            mSwipeMenuRecyclerView.refreshComplete();
        }
        // The TypeToken keeps the generic element type, so Gson builds DeviceModel objects rather
        // than maps.
        Type type = new TypeToken<List<DeviceModel>>() {
        }.getType();
        List<DeviceModel> list = (List<DeviceModel>) GsonUtil.getInstance().toObject(json, type);
        List<DeviceModel> nList = new ArrayList<DeviceModel>();
        if (null != list) {
            nList.addAll(list);
        }
        // The loop walks the copy nList and removes from list, which avoids a
        // ConcurrentModificationException. For example, share values [1,2,0] leave [1,0] in list.
        for (DeviceModel model : nList) {
            if (2 == model.getShare()) {
                list.remove(model);
            }
        }
        nList.clear();
        // A null or filtered-empty result shows the error state instead of leaving the old rows on
        // screen.
        if (null != list && list.size() > 0) {
            mDeviceList.clear();
            mDeviceList.addAll(list);
            mAdapter.setListAll(mDeviceList);

            if (mMultipleStatusView != null) {
                mMultipleStatusView.showContent();
            }
        } else {
            showError("赶紧去添加设备吧!");
        }
    }

    @Override
    public void showError(String code) {
        /**停止刷新*/
        if (mSwipeMenuRecyclerView != null) {
            mSwipeMenuRecyclerView.refreshComplete();
        }

        if (mMultipleStatusView != null) {
            mMultipleStatusView.showError();
            mMultipleStatusView.setErrorText(code);
        }
    }

    @Override
    public void onRefresh() {
        presenter.loadDevices();
    }

    @Override
    public void onLoadMore() {
    }

    private void jumpToMain() {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP finishes the activities above an existing
        // MainActivity and delivers the intent to that instance instead of creating a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops RxManage from calling lambdas that capture this destroyed fragment.
        unregisterRxEvents();
    }


    private void unregisterRxEvents() {
        RxManage.getInstance().unregister("device_bind");
        RxManage.getInstance().unregister("het_event_main_share_succee");
        RxManage.getInstance().unregister("not_exist_device");
    }
}
