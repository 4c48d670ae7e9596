/*
 * Shows a bottom-anchored share sheet and reports the outcome of a share through a ShareListener.
 * The sheet's items come from stored WeChat, QQ and Sina configs, can be overridden by an optional
 * ShareSwitchConfig, are ordered by sorting their order-id keys, and are paged in a ViewFlow.
 * Clicking a built-in item stores the chosen platform in the static sPlatform and calls
 * onStartShare; the Sina item first runs Weibo OAuth. The static onWeixinResponse and
 * onWeiboResponse methods turn SDK result codes into listener calls using that sPlatform, the
 * static listener and the messages that init loads. Until a dialog has been built, those messages
 * are empty strings.
 */
package com.calsalio.share.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.calsalio.share.R;
import com.calsalio.share.adapter.ShareGridAdapter;
import com.calsalio.share.adapter.ShareItemAdapter;
import com.calsalio.share.db.HetShareDBHelper;
import com.calsalio.share.helper.ShareCallback;
import com.calsalio.share.listener.ShareListener;
import com.calsalio.share.manager.CommonSharePlatform;
import com.calsalio.share.manager.ShareManager;
import com.calsalio.share.model.CommonShareItemModel;
import com.calsalio.share.model.config.QQShareModel;
import com.calsalio.share.model.config.ShareSwitchConfig;
import com.calsalio.share.model.config.SinaShareModel;
import com.calsalio.share.model.config.WXShareModel;
import com.calsalio.share.widget.CircleFlowIndicator;
import com.calsalio.share.widget.ViewFlow;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Implements View.OnClickListener only for the cancel button of the built-in layout; each share
 * item carries its own click listener.
 */
public class ShareDialog extends SafeDialog implements View.OnClickListener {
    public static final String TAG = "SelectPhotoDialog";
    /**
     * Comma-separated Weibo permission scope passed to AuthInfo each time the Sina item is
     * clicked.
     */
    public static final String WEIBO_SCOPE = "email,direct_messages_read,direct_messages_write,"
            + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
            + "follow_app_official_microblog," + "invitation_write";
    private static final int PAGE_SIZE = 8;
    /**
     * Points at the dialog most recently constructed or shown; dismiss clears it only while it
     * still points to that dialog.
     */
    public static ShareDialog instance;

    private Context context3;
    private ViewFlow viewFlow;
    private CircleFlowIndicator flowIndicator;
    private ShareItemAdapter shareAdapter;

    private ShareManager shareConfig;

    /**
     * Static, so every ShareDialog shares one listener: each constructor and setCallback
     * overwrites it, and the static response methods read whichever was set last.
     */
    private static ShareListener sCallback;

    /**
     * These result texts are reloaded from string resources in every init and read by the static
     * response methods.
     */
    private static String successMsg = "";
    private static String cancelMsg = "";
    private static String refusedMsg = "";
    private static String failureMsg = "";
    /**
     * The platform of the last clicked share item; the static response methods report results
     * against this value whatever platform actually answered.
     */
    private static CommonSharePlatform sPlatform;

    private AuthInfo authInfo;
    private SsoHandler ssoHandler;
    private Oauth2AccessToken accessToken;

    private ShareGridAdapter itemAdapter;

    private int currentPage = 1;
    private int pageCount = 5;

    //分享的item
    private List<CommonShareItemModel> shareItems = new ArrayList<>();
    /**
     * Maps each platform's order-id string to its item; if two platforms share an order id, the
     * later put replaces the earlier item, so only one is shown.
     */
    private HashMap<String, CommonShareItemModel> shareItemMap = new HashMap<>();
    /**
     * Set only by the ShareSwitchConfig constructor; when non-null, its per-platform flags
     * override the stored ones in buildShareItems.
     */
    private ShareSwitchConfig switchConfig;

    public static ShareListener getCallback() {
        return sCallback;
    }

    public ShareManager getShareConfig() {
        return shareConfig;
    }

    public void setShareConfig(ShareManager shareConfig) {
        this.shareConfig = shareConfig;
    }

    /**
     * Although written through this, the field is static, so this changes the listener for all
     * dialogs and for the static response methods.
     */
    public void setCallback(ShareListener sCallback) {
        this.sCallback = sCallback;
    }

    /**
     * A non-null contentView replaces the built-in share grid, so viewFlow stays null and no share
     * items are built.
     */
    public ShareDialog(Context context, int theme, View contentView, ShareListener sCallback2) {
        super(context, theme);
        this.sCallback = sCallback2;
        init(context, contentView);
    }

    public ShareDialog(Context context, int theme, ShareListener sCallback2) {
        super(context, theme);
        this.sCallback = sCallback2;
        init(context, null);
    }

    public ShareDialog(Context context, View contentView, ShareListener sCallback2) {
        super(context, R.style.CommonShareDialogStyleBottom);

        this.sCallback = sCallback2;
        init(context, contentView);
    }

    public ShareDialog(Context context, ShareListener sCallback2) {
        super(context, R.style.CommonShareDialogStyleBottom);

        this.sCallback = sCallback2;
        init(context, null);
    }

    public ShareDialog(Context context, ShareSwitchConfig startConfig, ShareListener sCallback2) {
        super(context, R.style.CommonShareDialogStyleBottom);
        this.switchConfig = startConfig;
        this.sCallback = sCallback2;
        init(context, null);
    }

    /**
     * setContentView runs before the window is configured, and the window is then set to full
     * width, wrap-content height, bottom gravity and slide animation.
     */
    private void init(Context context, View contentView) {
        this.context3 = context;
        instance = this;

        View view = LayoutInflater.from(context3)
                .inflate(R.layout.common_vertical_dialog_layout, null);
        LinearLayout content = (LinearLayout) view.findViewById(R.id.common_dialog_content_container);
        setContentView(view);
        setCanceledOnTouchOutside(true);

        Window window = getWindow();
        window.setWindowAnimations(R.style.CommonShareAnimBottom);
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // Only the built-in layout builds the share items; for a custom view, updateViewFlow
        // returns early and addShareItem only grows the list.
        if (contentView == null) {
            contentView = LayoutInflater.from(context3)
                    .inflate(R.layout.common_share_dialog, null);

            Button btnCancel = (Button) contentView.findViewById(R.id.cancel_share);
            btnCancel.setOnClickListener(this);

            viewFlow = (ViewFlow) contentView.findViewById(R.id.share_viewpager);
            flowIndicator = (CircleFlowIndicator) contentView.findViewById(R.id.share_flow_indicator);
            viewFlow.setFlowIndicator(flowIndicator);

            setupShareItems();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                    .MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            content.addView(contentView, params);
        } else {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                    .MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            content.addView(contentView, params);
        }

        // Loaded last, after the content view is in place; these overwrite the static texts for
        // all dialogs.
        successMsg = context3.getString(R.string.share_result_success);
        cancelMsg = context3.getString(R.string.share_result_cancel);
        refusedMsg = context3.getString(R.string.share_result_refused);
        failureMsg = context3.getString(R.string.share_result_failure);
    }

    private void setupShareItems() {
        buildShareItems();
    }

    /**
     * Builds five items, puts them all in the map, then settles each platform in two steps: the
     * stored flag keeps or removes it, and a non-null switchConfig then decides again. Example: if
     * the stored WeChat isDoShare is false but switchConfig.isWxFriendEnabled is true, the item is
     * removed and then put back, so it is shown.
     */
    private void buildShareItems() {
        WXShareModel wxShare = HetShareDBHelper.getShareModel(context3, WXShareModel.class);
        QQShareModel qqShare = HetShareDBHelper.getShareModel(context3, QQShareModel.class);
        SinaShareModel sinaShare = HetShareDBHelper.getShareModel(context3, SinaShareModel.class);

        CommonShareItemModel wxItem = new CommonShareItemModel();
        CommonShareItemModel wxMomentItem = new CommonShareItemModel();

        CommonShareItemModel qqItem = new CommonShareItemModel();
        CommonShareItemModel qqZoneItem = new CommonShareItemModel();

        CommonShareItemModel sinaItem = new CommonShareItemModel();

        // Every item is keyed first; the flag checks below can only keep or remove these entries.
        shareItemMap.put(wxShare.getWxOrderId(), wxItem);
        shareItemMap.put(wxShare.getMomentsOrderId(), wxMomentItem);
        shareItemMap.put(qqShare.getQqOrderId(), qqItem);
        shareItemMap.put(qqShare.getQqZoneOrderId(), qqZoneItem);
        shareItemMap.put(sinaShare.getShareId(), sinaItem);

        wxItem.setmShareTitle(context3.getString(R.string.share_plat_wechat));
        wxItem.setmShareDrawable(loadDrawable(R.drawable.common_share_logo_wechat));
        wxItem.setOnClick(new View.OnClickListener() {
            // The assignment stores the platform in sPlatform before passing it, so a later
            // onWeixinResponse reports against WeixinFriend.
            @Override
            public void onClick(View v) {
                //微信分享
                sCallback.onStartShare(sPlatform = CommonSharePlatform.WeixinFriend);
            }
        });

        wxMomentItem.setmShareTitle(context3.getString(R.string.share_plat_wechatmoments));
        wxMomentItem.setmShareDrawable(loadDrawable(R.drawable.common_share_logo_wechatmoments));
        wxMomentItem.setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //朋友圈
                sCallback.onStartShare(sPlatform = CommonSharePlatform.WeixinFriendCircle);
            }
        });

        qqItem.setmShareTitle(context3.getString(R.string.share_plat_qq));
        qqItem.setmShareDrawable(loadDrawable(R.drawable.common_share_logo_qq));
        qqItem.setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //qq分享
                sCallback.onStartShare(sPlatform = CommonSharePlatform.QQ_Friend);
            }
        });

        qqZoneItem.setmShareTitle(context3.getString(R.string.share_plat_qqzone));
        qqZoneItem.setmShareDrawable(loadDrawable(R.drawable.common_share_logo_qzone));

        qqZoneItem.setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //qq空间分享
                sCallback.onStartShare(sPlatform = CommonSharePlatform.QQ_Zone);
            }
        });

        sinaItem.setmShareTitle(context3.getString(R.string.share_plat_sina));
        sinaItem.setmShareDrawable(loadDrawable(R.drawable.common_share_logo_sinaweibo));
        sinaItem.setOnClick(new View.OnClickListener() {
            // Sina skips the direct onStartShare; startSinaAuth sets sPlatform and calls
            // onStartShare only once a valid token exists.
            @Override
            public void onClick(View v) {
                //新浪分享
                startSinaAuth();
            }
        });

        //是否开启微信分享
        if (wxShare.isDoShare()) {
            shareItemMap.remove(wxShare.getWxOrderId());
            shareItemMap.put(wxShare.getWxOrderId(), wxItem);
        } else {
            shareItemMap.remove(wxShare.getWxOrderId());
        }

        //使用传递进来的
        if (switchConfig != null && switchConfig.isWxFriendEnabled()) {
            // Runs after the stored-flag check, so whenever switchConfig is present its value wins
            // for this platform; with a null switchConfig the stored flag stands.
            shareItemMap.remove(wxShare.getWxOrderId());
            shareItemMap.put(wxShare.getWxOrderId(), wxItem);
        } else if (switchConfig != null && !switchConfig.isWxFriendEnabled()) {
            shareItemMap.remove(wxShare.getWxOrderId());

        }

        //是否开启微信朋友圈分享
        if (wxShare.isDoMomentsShare()) {
            shareItemMap.remove(wxShare.getMomentsOrderId());
            shareItemMap.put(wxShare.getMomentsOrderId(), wxMomentItem);
        } else {
            shareItemMap.remove(wxShare.getMomentsOrderId());
        }

        //使用传递进来的
        if (switchConfig != null && switchConfig.isWxMomentsEnabled()) {
            shareItemMap.remove(wxShare.getMomentsOrderId());
            shareItemMap.put(wxShare.getMomentsOrderId(), wxMomentItem);
        } else if (switchConfig != null && !switchConfig.isWxMomentsEnabled()) {
            shareItemMap.remove(wxShare.getMomentsOrderId());
        }

        //是否开启QQ分享
        if (qqShare.isDoShare()) {
            shareItemMap.remove(qqShare.getQqOrderId());
            shareItemMap.put(qqShare.getQqOrderId(), qqItem);
        } else {
            shareItemMap.remove(qqShare.getQqOrderId());
        }

        //使用传递进来的
        if (switchConfig != null && switchConfig.isQqFriendEnabled()) {
            shareItemMap.remove(qqShare.getQqOrderId());
            shareItemMap.put(qqShare.getQqOrderId(), qqItem);
        } else if (switchConfig != null && !switchConfig.isQqFriendEnabled()) {
            shareItemMap.remove(qqShare.getQqOrderId());
        }


        //是否开启QQ空间分享
        if (qqShare.isDoQQZoneShare()) {
            shareItemMap.remove(qqShare.getQqZoneOrderId());
            shareItemMap.put(qqShare.getQqZoneOrderId(), qqZoneItem);
        } else {
            shareItemMap.remove(qqShare.getQqZoneOrderId());
        }

        //使用传递进来的
        if (switchConfig != null && switchConfig.isQqZoneEnabled()) {
            shareItemMap.remove(qqShare.getQqZoneOrderId());
            shareItemMap.put(qqShare.getQqZoneOrderId(), qqZoneItem);
        } else if (switchConfig != null && !switchConfig.isQqZoneEnabled()) {
            shareItemMap.remove(qqShare.getQqZoneOrderId());
        }


        //是否开启新浪分享
        if (sinaShare.isDoShare()) {
            shareItemMap.remove(sinaShare.getShareId());
            shareItemMap.put(sinaShare.getShareId(), sinaItem);
        } else {
            shareItemMap.remove(sinaShare.getShareId());
        }

        //使用传递进来的
        if (switchConfig != null && switchConfig.isSinaEnabled()) {
            shareItemMap.remove(sinaShare.getShareId());
            shareItemMap.put(sinaShare.getShareId(), sinaItem);
        } else if (switchConfig != null && !switchConfig.isSinaEnabled()) {
            shareItemMap.remove(sinaShare.getShareId());
        }


        //添加到队列
        shareItems.clear();

        // Keys are sorted by String order, not numeric order. For example, ids "2", "10" and "1"
        // give the order "1", "10", "2".
        Object[] objs = shareItemMap.keySet().toArray();

        Arrays.sort(objs);

        for (Object o : objs) {
            if (o != null) {
                shareItems.add(shareItemMap.get(o));
            }
        }

        // Rebuilds the adapter from the freshly sorted list.
        updateViewFlow();
    }


    /**
     * Preconditions: the dialog's context must be an Activity because of the cast below, and
     * setShareConfig must have been called, because the app key, redirect URL and SsoHandler all
     * go through shareConfig.
     */
    private void startSinaAuth() {
        sPlatform = CommonSharePlatform.SinaWeibo;
        authInfo = new AuthInfo(context3, shareConfig.getWeiboAppKey(), shareConfig
                .getWeiboRedirectUrl(), WEIBO_SCOPE);
        ssoHandler = new SsoHandler(((Activity) context3), authInfo);
        // The new SsoHandler is stored on shareConfig on every click, replacing any earlier one.
        shareConfig.setSsoHandler(ssoHandler);

        // When the stored token is still valid, authorization is skipped and the share starts at
        // once.
        if (!ShareCallback.readAccessToken(context3).isSessionValid()) {
            ssoHandler.authorize(new WeiboAuthListener() {

                @Override
                public void onWeiboException(WeiboException arg0) {
                    // An SDK exception is reported as a failure carrying the exception's message.
                    sCallback.onShareFailure(sPlatform, arg0.getMessage());
                }

                @Override
                public void onComplete(Bundle arg0) {
                    // Parses the token from the authorization result Bundle; only a valid token is
                    // saved for later clicks.
                    accessToken = Oauth2AccessToken.parseAccessToken(arg0);

                    if (accessToken.isSessionValid()) {
                        // 保存 Token
                        ShareCallback.writeAccessToken(context3, accessToken);
                        sCallback.onStartShare(CommonSharePlatform.SinaWeibo);
                    } else {
                        // For an invalid token, the failure text is the Sina cancel string with
                        // the Bundle's "code" value appended.
                        String code = arg0.getString("code");
                        String message = context3.getString(R.string.share_result_sina_canel);
                        sCallback.onShareFailure(sPlatform, message + code);
                    }

                }

                @Override
                public void onCancel() {
                    // A user cancel during authorization goes to onShareCancel, not
                    // onShareFailure.
                    sCallback.onShareCancel(sPlatform, context3.getString(R.string.share_result_sina_canel));
                }
            });
        } else {
            sCallback.onStartShare(CommonSharePlatform.SinaWeibo);
        }
    }

    /**
     * Re-registering here makes an older dialog the current instance again when it is re-shown.
     */
    @Override
    public void show() {
        instance = this;
        super.show();
    }

    @Override
    public void dismiss() {
        // Guarded, so dismissing an older dialog does not clear a newer dialog's registration.
        if (instance == this) {
            instance = null;
        }
        super.dismiss();
    }

    /**
     * Creates a new adapter on every call. Four or fewer items fix the pager height at 400 pixels,
     * and eight or fewer hide the page indicator. Example: 5 items keep the layout height with no
     * indicator, and 9 items show it.
     */
    private void updateViewFlow() {
        if (viewFlow == null) {
            return;
        }
        shareAdapter = new ShareItemAdapter(context3, shareItems);
        viewFlow.setAdapter(shareAdapter);
        if (shareItems.size() <= 4) {
            ViewGroup.LayoutParams layoutParams = viewFlow.getLayoutParams();
            layoutParams.height = 400;
            viewFlow.setLayoutParams(layoutParams);
        }

        if (shareItems.size() <= 8) {
            flowIndicator.setVisibility(View.GONE);
        } else {
            flowIndicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Appends after the sorted built-in items, without an order id, so added items always come
     * last in insertion order.
     */
    public void addShareItem(@NonNull Drawable drawable, @NonNull String shareTitle, @Nullable
            View.OnClickListener onClickListener) {
        CommonShareItemModel shareItemModel = new CommonShareItemModel();
        shareItemModel.setmShareDrawable(drawable);
        shareItemModel.setmShareTitle(shareTitle);
        shareItemModel.setOnClick(onClickListener);

        shareItems.add(shareItemModel);

        // The old adapter is notified here, but updateViewFlow then replaces it with a new one
        // built from the same list.
        if (shareAdapter != null) {
            shareAdapter.notifyDataSetChanged();
        }

        updateViewFlow();
    }

    /**
     * Any ACTION_DOWN that reaches the dialog's own onTouchEvent dismisses it; the event still
     * goes to the superclass afterwards.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dismiss();
                break;

            default:
                break;
        }
        return super.onTouchEvent(event);
    }


    @Override
    public void onClick(View v) {
        // Only the cancel button of the built-in layout is registered with this listener.
        if (v.getId() == R.id.cancel_share) {
            dismiss();
        }
    }

    /**
     * 微信回调
     *
     * @param resp
     */
    public static void onWeixinResponse(BaseResp resp) {
        // Does nothing when no listener has been set. Otherwise the WeChat errCode is mapped as
        // follows: 0 means success, -2 means user cancel, -4 means refused and is reported as a
        // failure with the refused text, and any other code is a failure.
        ShareListener shareListener = ShareDialog.getCallback();
        if (shareListener != null) {
            int code = resp.errCode;
            Log.e("*********", "微信回调：" + code);
            if (code == 0) {
                shareListener.onShareSuccess(sPlatform, successMsg);
            } else if (code == -2) {
                shareListener.onShareCancel(sPlatform, cancelMsg);
            } else if (code == -4) {
                shareListener.onShareFailure(sPlatform, refusedMsg);
            } else {
                shareListener.onShareFailure(sPlatform, failureMsg);
            }
        }
    }

    /**
     * 新浪微博回调
     *
     * @param response
     */
    public static void onWeiboResponse(BaseResponse response) {
        // Like the WeChat handler, but with Weibo codes: 0 means success, 1 means cancel, and any
        // other value is a failure; nothing happens without a listener.
        Log.e("share", "新浪回调");
        ShareListener shareListener = ShareDialog.getCallback();
        if (shareListener != null) {
            int code = response.errCode;
            if (code == 0) {
                shareListener.onShareSuccess(sPlatform, successMsg);
            } else if (code == 1) {
                shareListener.onShareCancel(sPlatform, cancelMsg);
            } else {
                shareListener.onShareFailure(sPlatform, failureMsg);
            }
        }
    }


    /**
     * Resolves a drawable through the dialog's context resources; used for the five built-in
     * platform icons.
     */
    private Drawable loadDrawable(@DrawableRes int drawableRes) {
        return context3.getResources().getDrawable(drawableRes);
    }
}
