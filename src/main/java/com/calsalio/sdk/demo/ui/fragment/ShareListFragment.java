/*
 * Lists the devices the user has shared out, meaning those whose getShare() is 2, taken from
 * AppApplication's device list. The list is rebuilt on every onResume, after a successful removal
 * and on retry. Removal goes through the presenter; on success the device is updated in
 * AppApplication before the list is reloaded from it. Tapping a row opens UserMessShareActivity
 * for that device's id.
 */
package com.calsalio.sdk.demo.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.view.View;

import butterknife.Bind;

import com.calsalio.basic.utils.StringUtils;
import com.calsalio.open.lib.biz.social.ShareManager;
import com.calsalio.open.lib.callback.ResultListener;
import com.calsalio.open.lib.model.DeviceModel;
import com.calsalio.recyclerview.swipemenu.SwipeMenuRecyclerView;
import com.calsalio.sdk.demo.AppApplication;
import com.calsalio.sdk.demo.R;
import com.calsalio.sdk.demo.adapter.DeviceRecyclerAdapter;
import com.calsalio.sdk.demo.base.BaseFragment;
import com.calsalio.sdk.demo.ui.activity.share.SharePresenter;
import com.calsalio.sdk.demo.ui.activity.share.ShareView;
import com.calsalio.sdk.demo.ui.activity.share.UserMessShareActivity;
import com.calsalio.sdk.demo.widget.MultipleStatusView;
import com.calsalio.share.helper.CommonShareProxy;

import java.util.ArrayList;
import java.util.List;

public class ShareListFragment extends BaseFragment<SharePresenter> implements ShareView {

    private String mDeviceId;
    private ShareManager mBizHelper;
    private String mShareCode;
    private CommonShareProxy mShareHelper;
    /**
     * This holds the list object that AppApplication.getDeviceList() returns, and
     * loadSharedDevices filters that object in place.
     */
    private ArrayList<DeviceModel> mSharedDevices;
    private DeviceRecyclerAdapter mAdapter;

    @Bind(R.id.device_list)
    SwipeMenuRecyclerView mSwipeMenuRecyclerView;

    @Bind(R.id.main_multiplestatusview)
    MultipleStatusView mMultipleStatusView;

    private List<DeviceModel> mDeviceList = new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.fragment_share_list;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        this.initRecyclerView();
        mMultipleStatusView.setOnRetryClickListener(mRetryClickListener);
        mMultipleStatusView.setOnRetryClickErrListener(mRetryErrClickListener);
    }

    private void initRecyclerView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(OrientationHelper.VERTICAL);
        mSwipeMenuRecyclerView.setLayoutManager(linearLayoutManager);
        // Pull-to-refresh is off, so the list only changes through onResume, removal or retry.
        mSwipeMenuRecyclerView.setPullRefreshEnabled(false);
        mSwipeMenuRecyclerView.setLoadingMoreEnabled(false);
        mSwipeMenuRecyclerView.setSwipeDirection(1);
        mSwipeMenuRecyclerView.setRefreshProgressStyle(0);
        mSwipeMenuRecyclerView.setLoadingMoreProgressStyle(0);
        mSwipeMenuRecyclerView.setArrowImageView(R.mipmap.iconfont_downgrey);

        mAdapter = new DeviceRecyclerAdapter(context, R.layout.adapter_device_list_item);
        mSwipeMenuRecyclerView.setAdapter(mAdapter);
        // item 删除
        mAdapter.setRemoveListener((View view, final int position) -> {
            // The device is captured as final so the asynchronous callback acts on the row that
            // was swiped, even if mDeviceList changes meanwhile.
            final DeviceModel device = mDeviceList.get(position);
            presenter.removeSharedDevice(device, new ResultListener() {

                @Override
                public void onSuccess(int code, String msg) {
                    // The application's copy is updated first, so the reload on the next line
                    // reads the changed state.
                    AppApplication.updateDevice(device);
                    loadSharedDevices();

                }

                @Override
                public void onFailure(int code, String msg) {
                    showToast("删除失败");
                }
            });

        });

        // item 点击
        mAdapter.setOnItemClickListener((View itemView, Object item, final int position) -> {
            // The row is read from mDeviceList by position; the item argument is not used.
            DeviceModel mDeviceItem = mDeviceList.get(position);


            Intent mIntent = new Intent(context,
                    UserMessShareActivity.class);
            Bundle mBundle = new Bundle();

            // Under the "DeviceModel" key this sends the device id as a String, not a serialized
            // model, so the receiving activity must read it with getString.
            mBundle.putString("DeviceModel", mDeviceItem.getDeviceId());
            mIntent.putExtras(mBundle);
            startActivity(mIntent);
        });

    }


    /**
     * The share progress callbacks required by ShareView do nothing here.
     */
    @Override
    public void onShareStart(String deviceId) {

    }

    @Override
    public void onShareProgress(String msg, int progress) {

    }

    @Override
    public void showError(String code) {
        mMultipleStatusView.showError();
        mMultipleStatusView.setErrorText(code);
    }


    private final View.OnClickListener mRetryClickListener = (View v) -> {
        // Reloads share data when mDeviceId is non-empty; otherwise rebuilds the shared device list.
        if (!StringUtils.isNull(mDeviceId)) {
            presenter.loadShareData(mDeviceId);
        } else {
            loadSharedDevices();
        }
    };

    private final View.OnClickListener mRetryErrClickListener = (View v) -> {
        if (!StringUtils.isNull(mDeviceId)) {
            presenter.loadShareData(mDeviceId);
        } else {
            loadSharedDevices();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up removals made in UserMessShareActivity or elsewhere.
        loadSharedDevices();
    }

    private void loadSharedDevices() {
        mSharedDevices = AppApplication.getDeviceList();

        List<DeviceModel> nList = new ArrayList<DeviceModel>();
        nList.addAll(mSharedDevices);
        // Removal runs against mSharedDevices while the index walks the copy nList, so indices
        // stay valid. For example, share values [2,1,2] keep the two entries with share 2.
        for (int i = 0; i < nList.size(); i++) {
            if (2 != nList.get(i).getShare()) {
                mSharedDevices.remove(nList.get(i));
            }
        }
        nList.clear();
        // If nothing is shared, a message is shown in the error view in place of the list.
        if (null != mSharedDevices && mSharedDevices.size() > 0) {
            mDeviceList.clear();
            mDeviceList.addAll(mSharedDevices);
            mAdapter.setListAll(mDeviceList);

            if (mMultipleStatusView != null) {
                mMultipleStatusView.showContent();
            }
        } else {
            showError("您还未分享设备给好友!");
        }
    }
}
