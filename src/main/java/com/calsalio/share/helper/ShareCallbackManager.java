/*
 * Process-wide singleton that fans WeChat share results out to registered ShareListeners. Callers
 * record the platform with setSharePlatform before sharing. onWxResponse maps the response error
 * code to onSuccess, onCancel or onRefused with a localized message, then calls the optional
 * finish listener once. Message strings come from ShareManager's context. Removing a listener also
 * releases ShareManager.
 */
package com.calsalio.share.helper;

import android.app.Dialog;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.util.Log;

import com.calsalio.share.R;
import com.calsalio.share.listener.ShareListener;
import com.calsalio.share.manager.CommonSharePlatform;
import com.calsalio.share.manager.ShareManager;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享回调管理类
 */
public class ShareCallbackManager {

    /**
     * Starts true, and nothing in this class changes it.
     */
    private  boolean enabled = true;
    private  ShareManager shareManager;
    private CommonSharePlatform sharePlatform;



    private  List<ShareListener> listeners = new ArrayList<>();

    private static volatile ShareCallbackManager instance;

    private ShareCallbackManager(){

        // getString relies on this ShareManager having a context.
        if(shareManager == null)
            shareManager = ShareManager.getInstance();
        listeners.clear();
    }

    private Dialog dialog;

    private ShareFinishListener finishListener;

    public void setFinishListener(ShareFinishListener finishListener) {
        this.finishListener = finishListener;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setSharePlatform(CommonSharePlatform sharePlatform){
        this.sharePlatform = sharePlatform;

    }

    /**
     * Double-checked locking; the volatile field ensures other threads see a fully built instance.
     */
    public static ShareCallbackManager getInstance(){
        if(instance == null){
            synchronized (ShareCallbackManager.class){
                if (instance == null) {
                    instance = new ShareCallbackManager();
                }
            }
        }
        return  instance;
    }

    public ShareManager getShareManager() {
        return shareManager;
    }

    /**
     * Returns the live list, not a copy, so changes made through it affect dispatch.
     */
    public List<ShareListener> getListeners() {
        return listeners;
    }

    /**
     * 添加分享回调监听器
     * @param shareListener
     */
    public void addListener(@NonNull ShareListener shareListener){
        // Duplicates by equals are ignored, so a listener is notified at most once per response.
        if(!listeners.contains(shareListener)){
            listeners.add(shareListener);
        }
    }

    /**
     * 移除分享回调监听器
     * @param shareListener
     */
    public void removeListener(@NonNull ShareListener shareListener){
        // Removing a listener that was never added throws, so add and remove calls must be paired.
        if(!listeners.contains(shareListener)){
            throw new IllegalArgumentException("the shareListener not be registered,please register first!");
        }
        listeners.remove(shareListener);
        if(shareManager != null)
        {
            // Release runs on every successful removal, even when other listeners remain
            // registered.
            shareManager.release();
        }
    }

    /**
     * 微信分享回调
     * @param baseResp
     */
    public  void onWxResponse(BaseResp baseResp){
        Log.e("===============", "wxOnResp");
        int errCode = baseResp.errCode;
        // With no listeners registered, the finish listener is not called either.
        if(listeners != null && listeners.size()>0 ){

            for(ShareListener listener : listeners){
                // Every listener gets the platform set last. ERR_OK maps to success,
                // ERR_USER_CANCEL to cancel, and any other code to refused.
                switch (errCode){
                    case BaseResp.ErrCode.ERR_OK:
                        listener.onSuccess(sharePlatform, getString(R.string.share_result_success));
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        listener.onCancel(sharePlatform, getString(R.string.share_result_cancel));
                        break;
                    default:
                        listener.onRefused(sharePlatform, getString(R.string.share_result_refused));
                        break;
                }
            }
            // Runs once after all listeners have been notified, not once per listener.
            if(finishListener != null)
                finishListener.onFinished();

        }

    }

    private String getString(@StringRes int resId){
        return shareManager.getContext().getResources().getString(resId);
    }

    public interface ShareFinishListener{
        void onFinished();
    }


}
