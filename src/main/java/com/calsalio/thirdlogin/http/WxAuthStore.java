/*
 * Keeps a WeChat auth model in memory and in an ACache disk store, shared through getInstance.
 * getAuthModel falls back to the stored copy while the in-memory access token is null or empty.
 * saveAuthModel and clearAuthModel write to both places. createTime is separate and changes only
 * in the constructor and setCreateTime.
 */
package com.calsalio.thirdlogin.http;

import com.calsalio.basic.AppDelegate;
import com.calsalio.basic.utils.ACache;
import com.calsalio.thirdlogin.config.ApiConstant;
import com.calsalio.thirdlogin.model.WXAuthModel;

/**
 * 描述：简单的存储数据工具类
 */

public class WxAuthStore {
    private static volatile WxAuthStore instance = null;
    private static final String CACHE_KEY = "wx_auth_model";

    private Long createTime;
    private WXAuthModel authModel;
    private ACache cache;

    /**
     * The empty token makes the first getAuthModel call read the stored copy.
     */
    public WxAuthStore() {
        createTime = System.currentTimeMillis();
        cache = ACache.get(AppDelegate.getAppContext(), CACHE_KEY);
        authModel = new WXAuthModel();
        authModel.setAccess_token("");
    }

    public static WxAuthStore getInstance() {
        if (instance == null) {
            synchronized (WxAuthStore.class) {
                if (instance == null) {
                    instance = new WxAuthStore();
                }
            }
        }
        return instance;
    }

    /**
     * 记录AuthModel对象
     *
     * @param model
     */
    public void saveAuthModel(WXAuthModel model) {
        // A null model is ignored; the previous one stays in memory and on disk.
        if (model != null) {
            this.authModel = model;

            cache.put(ApiConstant.AUTH_MODEL, authModel);
        }
    }

    /**
     * 设置记录model的时间
     *
     * @param time
     */
    public void setCreateTime(Long time) {
        this.createTime = time;
    }

    /**
     * 获取记录时间
     *
     * @return
     */
    public Long getCreateTime() {
        return createTime;
    }

    /**
     * 获取
     *
     * @return
     */
    public WXAuthModel getAuthModel() {
        // Never returns null: with nothing stored, the empty-token model from memory is returned.
        if (authModel == null || authModel.getAccess_token() == null || authModel.getAccess_token().equals("")) {
            Object obj = cache.getAsObject(ApiConstant.AUTH_MODEL);
            if (obj != null) {
                authModel = (WXAuthModel) obj;
            }
        }
        return authModel;
    }

    /**
     * 清除,重置AuthModel对象
     */
    public void clearAuthModel() {
        // Stores an empty-token model rather than removing the entry, so a later read finds no
        // older token.
        authModel = new WXAuthModel();
        authModel.setAccess_token("");

        cache.put(ApiConstant.AUTH_MODEL, authModel);
    }
}
