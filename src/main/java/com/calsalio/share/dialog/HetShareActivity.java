/*
 * Shows a share panel as a dialog-styled activity and reports share progress to the listeners held
 * by the ShareCallbackManager singleton. onCreate binds the views, then init registers this
 * activity as the manager's finish listener, reads the ShareManager and the listener list, and
 * builds the panel items from per-platform settings loaded through HetShareDBHelper. Tapping an
 * item calls notifyShareStart, but Sina Weibo first goes through SSO authorization in
 * startSinaShare. Results come back through onResponse for Weibo and through onActivityResult,
 * which passes them to CommonShareProxy. Each success, failure or cancel path dismisses the
 * progress dialog, finishes the activity and notifies every listener.
 */
package com.calsalio.share.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;

import com.calsalio.share.R;
import com.calsalio.share.adapter.ShareItemAdapter;
import com.calsalio.share.db.HetShareDBHelper;
import com.calsalio.share.helper.AccessTokenKeeper;
import com.calsalio.share.helper.CommonShareProxy;
import com.calsalio.share.helper.ShareCallbackManager;
import com.calsalio.share.listener.ShareListener;
import com.calsalio.share.manager.CommonSharePlatform;
import com.calsalio.share.manager.ShareManager;
import com.calsalio.share.model.CommonShareItemModel;
import com.calsalio.share.model.config.QQShareModel;
import com.calsalio.share.model.config.SinaShareModel;
import com.calsalio.share.model.config.WXShareModel;
import com.calsalio.share.widget.CircleFlowIndicator;
import com.calsalio.share.widget.ViewFlow;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享面板，以dialog样式展示
 */
public class HetShareActivity extends Activity implements View.OnClickListener, ShareCallbackManager.ShareFinishListener, IWeiboHandler.Response {
    public static final String TAG = "HetShareActivity";
    private Button cancelButton;
    private ViewFlow shareViewPager;
    private CircleFlowIndicator flowIndicator;
    private ShareItemAdapter shareAdapter;
    private List<GridView> gridViews = new ArrayList<GridView>();
    /**
     * Receives every onActivityResult of this activity; it is created in init, so onActivityResult
     * relies on onCreate having run first.
     */
    private CommonShareProxy resultHandler;
    private int pendingResultCode;
    private int pendingRequestCode;
    /**
     * Process-wide ShareCallbackManager instance; it supplies the listener list, the ShareManager,
     * the optional progress dialog and the enabled flag checked before progress is shown.
     */
    private ShareCallbackManager shareSession;
    /**
     * Platform of the share in progress; written by startSinaShare and notifyShareStart and read
     * by the Weibo callbacks and onResponse to label results. It is null until an item is tapped.
     */
    private CommonSharePlatform selectedPlatform;
    /**
     * Reset to null by dismissProgress after a dismiss, so the next showProgress fetches or builds
     * a dialog again.
     */
    private Dialog progressDialog;
    private Context activityContext;
    /**
     * Taken from shareSession in init; it may be null, which every notify method checks before
     * looping.
     */
    private List<ShareListener> shareListeners;
    // SSO 授权认证实例
    private SsoHandler ssoHandler;
    //认证权限
    public static final String SCOPE =
            "email,direct_messages_read,direct_messages_write,"
                    + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                    + "follow_app_official_microblog," + "invitation_write";
    //微博配置
    private ShareManager platformConfig;
    /*认证授权对象*/
    private AuthInfo authInfo;
    /**
     * Token parsed from the SSO result bundle; it is saved through AccessTokenKeeper only when its
     * session is valid.
     */
    private Oauth2AccessToken accessToken;
    //分享项
    private List<CommonShareItemModel> shareItems = new ArrayList<>();

    /**
     * Launches the panel from the given activity with an intent that carries no extras.
     */
    public static void start(Activity context) {
        Intent i = new Intent(context, HetShareActivity.class);
        context.startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = HetShareActivity.this;
        setContentView(R.layout.common_share_dialog);
        initViews();
        // initViews must run before init, because init ends in setupViewFlow, which uses the view
        // pager and indicator found by initViews.
        init(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any progress dialog still showing so that it does not outlive this activity's
        // window.
        dismissProgress();
    }

    /**
     * Any touch that no view in the panel consumed closes the panel, and the event is reported as
     * handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return true;
    }

    /**
     * 回调
     * @param requestCode 请求码
     * @param resultCode 响应码
     * @param data 数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands every result, whatever its request code, to the CommonShareProxy built in init.
        resultHandler.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 收到微博的回调接口
     *
     * @param baseResponse 微博请求响应对象
     */
    @Override
    public void onResponse(BaseResponse baseResponse) {
        // errCode 0 maps to success, 1 to cancel and any other value to failure; all three label
        // the result with selectedPlatform, which startSinaShare set to SinaWeibo.
        switch (baseResponse.errCode) {
            case 0:
                //分享成功
                notifyShareSuccess(selectedPlatform, getString(R.string.share_result_success));
                break;
            case 1:
                //分享取消
                notifyShareCancel(selectedPlatform, getString(R.string.share_result_cancel));
                break;
            default:
                //分享失败
                notifyShareFailure(selectedPlatform, getString(R.string.share_result_failure));
                break;
        }
    }

    private void init(Bundle savedInstanceState) {
        shareSession = ShareCallbackManager.getInstance();
        //注册监听
        shareSession.setFinishListener(this);
        platformConfig = shareSession.getShareManager();
        shareListeners = shareSession.getListeners();

        resultHandler = new CommonShareProxy(HetShareActivity.this);
        gridViews.clear();

        setupShareItems();
    }

    private void initViews() {
        cancelButton = (Button) findViewById(R.id.cancel_share);
        cancelButton.setOnClickListener(this);
        shareViewPager = (ViewFlow) findViewById(R.id.share_viewpager);
        flowIndicator = (CircleFlowIndicator) findViewById(R.id.share_flow_indicator);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancel_share) {
            //取消分享
            finish();
        }
    }

    /**
     * 分享项
     */
    private void setupShareItems() {
        // Per-platform switches and order ids come from stored models; they are read without null
        // checks, so each query must return a model.
        WXShareModel wxShareModel = HetShareDBHelper.queryModel(activityContext, WXShareModel.class);
        QQShareModel qqShareModel = HetShareDBHelper.queryModel(activityContext, QQShareModel.class);
        SinaShareModel sinaShareModel = HetShareDBHelper.queryModel(activityContext, SinaShareModel.class);

        final CommonShareItemModel sinaItem = new CommonShareItemModel();
        final CommonShareItemModel wxShareItem = new CommonShareItemModel();
        final CommonShareItemModel wxMomentsShareItem = new CommonShareItemModel();
        final CommonShareItemModel qqShareItem = new CommonShareItemModel();
        final CommonShareItemModel qqZoneItem = new CommonShareItemModel();

        // Seeds shareItems with all five items in the default order, so each block below can
        // remove its item and put it back at a configured index.
        fillShareItems(wxShareItem, wxMomentsShareItem, qqShareItem, qqZoneItem, sinaItem);

        if (wxShareModel.isDoShare()) {
            wxShareItem.setmShareTitle(getString(R.string.share_plat_wechat));
            wxShareItem.setmShareDrawable(loadDrawable(R.drawable.common_share_logo_wechat));
            wxShareItem.setOnClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyShareStart(CommonSharePlatform.WeixinFriend);
                }
            });
            // Removing before inserting keeps the item in the list once, and Math.min clamps the
            // index to the list end. Example with all platforms enabled and a WeChat order of 0:
            // [Moments, WeChat, QZone, QQ, Sina] loses WeChat, leaving four items, and WeChat goes
            // back at min(0, 4) = 0. An order of 9 becomes min(9, 4) = 4, the end.
            shareItems.remove(wxShareItem);
            shareItems.add(Math.min(Integer.valueOf(wxShareModel.getWxOrderId()), shareItems.size()), wxShareItem);
        } else {
            // A disabled platform is dropped and never gets a title, icon or click handler.
            shareItems.remove(wxShareItem);
        }

        if (wxShareModel.isDoMomentsShare()) {
            wxMomentsShareItem.setmShareTitle(getString(R.string.share_plat_wechatmoments));
            wxMomentsShareItem.setmShareDrawable(loadDrawable(R.drawable.common_share_logo_wechatmoments));
            wxMomentsShareItem.setOnClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyShareStart(CommonSharePlatform.WeixinFriendCircle);
                }
            });
            shareItems.remove(wxMomentsShareItem);
            // The blocks run in a fixed sequence, so an item inserted later can shift one placed
            // earlier; the Sina block runs last and is the only one whose index is certain to stay
            // as set.
            shareItems.add(Math.min(Integer.valueOf(wxShareModel.getMomentsOrderId()), shareItems.size()), wxMomentsShareItem);
        } else {
            shareItems.remove(wxMomentsShareItem);
        }

        if (qqShareModel.isDoShare()) {
            qqShareItem.setmShareTitle(getString(R.string.share_plat_qq));
            qqShareItem.setmShareDrawable(loadDrawable(R.drawable.common_share_logo_qq));
            qqShareItem.setOnClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyShareStart(CommonSharePlatform.QQ_Friend);
                }
            });
            shareItems.remove(qqShareItem);
            shareItems.add(Math.min(Integer.valueOf(qqShareModel.getQqOrderId()), shareItems.size()), qqShareItem);
        } else {
            shareItems.remove(qqShareItem);
        }

        if (qqShareModel.isDoQQZoneShare()) {
            qqZoneItem.setmShareTitle(getString(R.string.share_plat_qqzone));
            qqZoneItem.setmShareDrawable(loadDrawable(R.drawable.common_share_logo_qzone));
            qqZoneItem.setOnClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyShareStart(CommonSharePlatform.QQ_Zone);
                }
            });
            shareItems.remove(qqZoneItem);
            shareItems.add(Math.min(Integer.valueOf(qqShareModel.getQqZoneOrderId()), shareItems.size()), qqZoneItem);
        } else {
            shareItems.remove(qqZoneItem);
        }

        if (sinaShareModel.isDoShare()) {
            sinaItem.setmShareTitle(getString(R.string.share_plat_sina));
            sinaItem.setmShareDrawable(loadDrawable(R.drawable.common_share_logo_sinaweibo));
            sinaItem.setOnClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sina goes through startSinaShare for authorization instead of notifying
                    // listeners directly.
                    startSinaShare();
                }
            });
            shareItems.remove(sinaItem);
            shareItems.add(Math.min(Integer.valueOf(sinaShareModel.getShareId()), shareItems.size()), sinaItem);
        } else {
            shareItems.remove(sinaItem);
        }
        // The pager is built only after the list holds its final contents and order.
        setupViewFlow();
    }

    private void startSinaShare() {
        selectedPlatform = CommonSharePlatform.SinaWeibo;
        // AuthInfo takes the app key and redirect URL from ShareManager, plus the comma-separated
        // SCOPE.
        authInfo = new AuthInfo(activityContext, platformConfig.getWeiboAppKey(), platformConfig.getWeiboRedirectUrl(), SCOPE);
        //通过SSO(单点登录)的方式授权
        ssoHandler = new SsoHandler((Activity) activityContext, authInfo);
        // The handler is also handed to ShareManager, which makes it reachable outside this
        // activity.
        platformConfig.setSsoHandler(ssoHandler);
        //判断是否登陆过
        if (!AccessTokenKeeper.readAccessToken(activityContext).isSessionValid()) {
            ssoHandler.authorize(new WeiboAuthListener() {
                @Override
                public void onComplete(Bundle bundle) {
                    //授权成功
                    accessToken = Oauth2AccessToken.parseAccessToken(bundle);
                    if (accessToken.isSessionValid()) {
                        //将授权后的accessToken保存到本地
                        AccessTokenKeeper.writeAccessToken(activityContext, accessToken);
                        notifyShareStart(CommonSharePlatform.SinaWeibo);  //开始分享
                    } else {
                        //授权无效时附带返回的 code
                        String code = bundle.getString("code");
                        // The code from the bundle is appended to the message; if the bundle has
                        // no code, string concatenation appends the text null.
                        notifyShareFailure(selectedPlatform, getString(R.string.share_result_sina_canel) + code);
                    }
                }

                @Override
                public void onWeiboException(WeiboException e) {
                    //授权认证过程出错
                    notifyShareFailure(selectedPlatform, e.getMessage());
                }

                @Override
                public void onCancel() {
                    //用户取消授权
                    Log.e("sinaShare", "ssoHandler,,onCancel");
                    notifyShareCancel(selectedPlatform, getString(R.string.share_result_sina_canel));
                }
            });
        } else {
            notifyShareStart(CommonSharePlatform.SinaWeibo);
        }
    }

    private void setupViewFlow() {
        shareAdapter = new ShareItemAdapter(activityContext, shareItems);
        shareViewPager.setAdapter(shareAdapter);
        // Four or fewer items get a fixed height of 200 pixels; the page indicator is shown only
        // when there are more than eight items.
        if (shareItems.size() <= 4) {
            ViewGroup.LayoutParams layoutParams = shareViewPager.getLayoutParams();
            layoutParams.height = 200;
            shareViewPager.setLayoutParams(layoutParams);
        }
        if (shareItems.size() <= 8) {
            flowIndicator.setVisibility(View.GONE);
        } else {
            flowIndicator.setVisibility(View.VISIBLE);
        }
    }

    private void fillShareItems(final CommonShareItemModel wxShareItem, final CommonShareItemModel wxMomentsShareItem, final CommonShareItemModel qqShareItem, final CommonShareItemModel qqZoneItem,
                                final CommonShareItemModel sinaItem) {
        // Clearing first stops repeated calls from doubling the list.
        shareItems.clear();

        //从左至右默认的顺序：朋友圈+微信好友+QQ空间+QQ好友+新浪
        shareItems.add(wxMomentsShareItem);
        shareItems.add(wxShareItem);
        shareItems.add(qqZoneItem);
        shareItems.add(qqShareItem);
        shareItems.add(sinaItem);
    }


    private void notifyShareStart(CommonSharePlatform platform) {
        // Progress is shown only when the manager is enabled; selectedPlatform is recorded and the
        // listeners are notified either way.
        if (shareSession.isEnabled()) {
            showProgress("startShare……");
        }
        this.selectedPlatform = platform;
        if (shareListeners != null && shareListeners.size() > 0) {
            for (ShareListener l : shareListeners) {
                l.onShareStart(platform);
            }
        }
    }

    private void notifyShareSuccess(CommonSharePlatform platform, String data) {
        dismissProgress();
        // finish only schedules the close, so the listener loop below still runs in this call.
        finish();
        if (shareListeners != null && shareListeners.size() > 0) {
            for (ShareListener l : shareListeners) {
                l.onShareSuccess(platform, data);
            }
        }
    }

    private void notifyShareFailure(CommonSharePlatform platform, String data) {
        dismissProgress();
        finish();
        if (shareListeners != null && shareListeners.size() > 0) {
            for (ShareListener l : shareListeners) {
                l.onShareFailure(platform, data);
            }
        }
    }

    private void notifyShareCancel(CommonSharePlatform platform, String data) {
        dismissProgress();
        finish();
        if (shareListeners != null && shareListeners.size() > 0) {
            for (ShareListener l : shareListeners) {
                l.onShareCancel(platform, data);
            }
        }
    }

    private Drawable loadDrawable(@DrawableRes int drawableRes) {
        Drawable drawable = activityContext.getResources().getDrawable(drawableRes);
        return drawable;
    }

    private void showProgress(String message) {
        // A dialog supplied by the manager takes precedence, with a ProgressDialog on this
        // activity as the fallback; the isShowing check prevents a second show when a start is
        // notified twice.
        progressDialog = shareSession.getDialog();
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(HetShareActivity.this);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void dismissProgress() {
        // Does nothing when no dialog is showing, so it can run from both the notify methods and
        // onDestroy.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


    @Override
    public void onFinished() {
        // Skips finish when the panel is already closing, for example after a notify method has
        // finished it.
        if (!isFinishing())
            finish();
    }
}
