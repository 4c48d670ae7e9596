/*
 * Hosts the device-control web page for the device passed in, and lets its owner share the device.
 * A title-bar button fetches a share code from CommandApi, handleShareCodeResult parses the JSON,
 * and then either opens ShareCodeActivity (face to face) or shows a WeChat/QQ sheet (remote). The
 * sheet calls shareListener, which builds a webpage from h5Url and hands it to ShareManager. h5Url
 * is shared state set in showShareSheet, and shareService must be set up in initData before any
 * share runs. onDestroy releases the presenter's page and unhooks the listener.
 */
package com.calsalio.sdk.demo.ui.activity.device;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import com.google.gson.reflect.TypeToken;
import com.calsalio.basic.utils.GsonUtil;
import com.calsalio.basic.utils.StringUtils;
import com.calsalio.ui.sdk.ToastUtils;
import com.calsalio.open.lib.api2.CommandApi;
import com.calsalio.open.lib.biz.social.ShareManager;
import com.calsalio.open.lib.callback.ResultListener;
import com.calsalio.open.lib.model.DeviceModel;
import com.calsalio.open.lib.model.share.ShareCodeModel;
import com.calsalio.sdk.demo.R;
import com.calsalio.sdk.demo.base.BaseHetH5Activity;
import com.calsalio.sdk.demo.ui.activity.share.ShareCodeActivity;
import com.calsalio.sdk.demo.widget.QMUIBottomSheet;
import com.calsalio.share.listener.ShareListener;
import com.calsalio.share.helper.CommonShareProxy;
import com.calsalio.share.manager.CommonSharePlatform;
import com.calsalio.share.manager.ShareDispatcher;
import com.calsalio.share.model.CommonShareWebpage;

import java.lang.reflect.Type;

public class H5ControlLedActivity extends BaseHetH5Activity {

    private ShareManager shareService; // 分享SDK的业务类
    private CommonShareProxy shareHelper;
    /**
     * Assigned only in showShareSheet from the remote share code, and read when a platform is
     * picked, so it is null until a remote share code arrives.
     */
    private String h5Url;
    private H5ControlLedPresenter h5ControlLedPresenter;

    /**
     * The device travels in the intent under the "DeviceModel" extra key.
     */
    public static void start(Context context, DeviceModel deviceModel) {
        Intent intent = new Intent(context, H5ControlLedActivity.class);
        intent.putExtra("DeviceModel", deviceModel);
        context.startActivity(intent);
    }


    @Override
    protected void initTopBar() {
        super.initTopBar();
        mTitleView.setTitle("设备控制");
        mTitleView.setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        // Sharing is offered only when getShare() returns 2; any other value shows a toast
        // refusing to share a device that was itself shared.
        mTitleView.setRightIcon(R.mipmap.add,
                (View.OnClickListener) v -> {

                    if (mDeviceModel.getShare() == 2) {//管理员权限
                        new QMUIBottomSheet.BottomListSheetBuilder(mContext)
                                .addItem("面对面分享")
                                .addItem("远程分享")
                                .setOnSheetItemClickListener((dialog, itemView, position, tag) -> {
                                    dialog.dismiss();

                                    // The tapped row's position doubles as the share type, so the
                                    // item order above must stay 0 face-to-face, 1 remote.
                                    requestShareCode(mDeviceModel.getDeviceId(), position);
                                })
                                .build()
                                .show();
                    } else {
                        ToastUtils.showToast(mContext, "该设备是分享的设备,不能分享给其他人");
                    }

                });

    }

    @Override
    protected void initData() {
        super.initData();
        shareService = ShareManager.getInstance();  // 获取分享SDK的业务类
        shareHelper = new CommonShareProxy(this);

        // The dispatcher and result listener are registered on the ShareManager instance, which
        // later handles shareWebpage in onShareClick.
        shareService.setShareDispatcher(new ShareDispatcher(mContext));
        shareService.setShareListener(shareListener); // 设置分享结果回调

    }

    @Override
    protected void initPresenter() {
        super.initPresenter();

        h5ControlLedPresenter = new H5ControlLedPresenter(this);
        h5ControlLedPresenter.init(mContext, mDeviceModel, mWebView);
    }

    /**
     * 请求分享码
     *
     * @param deviceId 设备id
     * @param type     0:面对面分享, 1:远程分享
     */

    public void requestShareCode(String deviceId, final int type) {
        // A type other than 0 or 1 leaves shareMode empty, and the request is still sent with it.
        String shareMode = "";
        if (type == 0) {
            shareMode = "5";//面对面
        } else if (type == 1) {
            shareMode = "6";//远程分享
        }

        CommandApi.getInstance().getShareCode(new ResultListener() {

            @Override
            public void onSuccess(int requestId, String shareCode) {

                // Only requestId 0 is handled; a success with any other id is silently dropped.
                if (requestId == 0)
                    handleShareCodeResult(shareCode, type);
            }

            @Override
            public void onFailure(int requestId, String msg) {
                showMessage(msg);

            }
        }, deviceId, shareMode);
    }

    @Override
    public void onDestroy() {
        h5ControlLedPresenter.page().release();
        // The listener is cleared only while ShareManager's current callback is still this
        // activity's listener, so a listener registered later by another screen is left in place.
        if (shareService != null && ShareManager.getShareCallback() == shareListener) {
            shareService.setShareListener(null);
            shareService.shareSender = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded so the share proxy can finish platform logins or shares that
        // return through an activity result.
        shareHelper.onActivityResult(requestCode, resultCode, data);
    }

    private ShareListener shareListener = new ShareListener() {
        @Override
        public void onShareClick(CommonSharePlatform platform) {
            CommonShareWebpage webpage = new CommonShareWebpage(platform);
            // The page reports its outcome back to this same listener's success, fail and cancel
            // methods.
            webpage.setUiListener(this);
            webpage.setTitle("设备分享");
            webpage.setDescription("设备分享，极速体验");
            webpage.setAppName(getString(R.string.app_name));
            // Both URLs come from the most recent remote share code.
            webpage.setTargetUrl(h5Url);
            webpage.setWebpageUrl(h5Url);
            webpage.setBm(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_share));
            webpage.setSharePlatform(platform);
            shareService.shareWebpage(webpage);
        }

        @Override
        public void onShareSuccess(CommonSharePlatform platform, String response) {

            // The callback may arrive off the main thread, so the toast is posted to the UI
            // thread.
            H5ControlLedActivity.this.runOnUiThread(() -> ToastUtils.showToast(mContext, "分享成功"));

        }

        @Override
        public void onShareFail(CommonSharePlatform platform, String error) {

            H5ControlLedActivity.this.runOnUiThread(() -> ToastUtils.showToast(mContext, "分享失败"));
        }

        @Override
        public void onShareCancel(CommonSharePlatform platform, String response) {

            H5ControlLedActivity.this.runOnUiThread(() -> ToastUtils.showToast(mContext, "分享取消"));
        }
    };

    /**
     * 处理分享码结果
     *
     * @param json      分享码json
     * @param shareType 分享方式
     */
    public void handleShareCodeResult(String json, int shareType) {

        // A reply arriving after the activity starts finishing is ignored, to avoid opening
        // screens or sheets from a closing page.
        if (!isFinishing()) {
            if (StringUtils.isNull(json)) {

                showMessage("获取分享码失败");
                return;
            }
            //解析ShareCode实体模型
            Type type1 = new TypeToken<ShareCodeModel>() {
            }.getType();

            // A null model or an empty share code falls through to the same failure message as
            // empty JSON.
            ShareCodeModel shareCodeModel = GsonUtil.getInstance().getGson().fromJson(json, (Type) type1);
            if (shareCodeModel != null && !StringUtils.isNull(shareCodeModel.getShareCode())) {

                // Type 0 passes the code under the "shareCode" key to ShareCodeActivity, and type
                // 1 shows the platform sheet; any other type does nothing.
                if (shareType == 0) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("shareCode", shareCodeModel.getShareCode());
                    jumpToTarget(ShareCodeActivity.class, bundle);
                } else if (shareType == 1) {
                    showShareSheet(shareCodeModel);
                }
            } else {
                showMessage("获取分享码失败");
            }
        }
    }

    private void showShareSheet(ShareCodeModel shareCodeModel) {
        // The field is overwritten before the check, so an empty URL replaces the previous value
        // even though the sheet is not shown.
        h5Url=shareCodeModel.getH5Url();//H5地址
        if(StringUtils.isNull(h5Url)) {
            ToastUtils.showToast(mContext,"分享的地址不能为空");
            return;
        }
        QMUIBottomSheet shareSheet = new QMUIBottomSheet.BottomGridSheetBuilder(this)
                .addItem(R.mipmap.common_share_logo_wechat, "分享到微信", Integer.valueOf(0), 0)
                .addItem(R.mipmap.common_share_logo_qq, "分享到QQ", Integer.valueOf(1), 0)
                .setOnSheetItemClickListener((dialog, itemView) -> {
                    dialog.dismiss();
                    // The tag read here is the Integer given as the third addItem argument: 0
                    // means WeChat friend, 1 means QQ friend.
                    switch (((Integer) itemView.getTag()).intValue()) {
                        case 0:// 分享到微信好友

                            if(shareListener!=null)
                                shareListener.onShareClick(CommonSharePlatform.WeixinFriend);

                            break;
                        case 1:// 分享到qq好友

                            if(shareListener!=null)
                                shareListener.onShareClick(CommonSharePlatform.QQ_Friend);
                            break;

                        default:
                            break;

                    }
                })
                .build();
        shareSheet.show();
    }
}
