/*
 * Shared strings for third-party login: request parameter keys, the WeChat and Weibo API hosts,
 * endpoint paths grouped by server in nested classes, and login type values. Most fields are
 * compile-time constants, which Java copies into the classes that read them, so changing one needs
 * those classes rebuilt. The non-final fields are read at run time instead.
 */
package com.calsalio.thirdlogin.config;

import com.calsalio.basic.AppDelegate;

/**
 * Holds shared string constants. ThirdApiPath and the two third-party hosts are not final.
 */
public final class ApiConstant
{
    //api参数的key
    public static final String THIRD_ID = "thirdId";
    public static final String ERROR_CODE = "errorCode";
    public static final String ERROR_MSG = "errorMsg";
    public static final String AUTH_MODEL = "authmodel";
    public static final String APP_ID = "appid";
    public static final String GRANT_TYPE = "grant_type";
    public static final String REFRESH_TOKEN = "refresh_token";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String OPEN_ID = "openid";
    /**
     * Its text is the standard OAuth 2.0 grant_type value for trading an authorization code for a
     * token, not a parameter key like its neighbours.
     */
    public static final String AUTHORIZATION_CODE = "authorization_code";
    public static final String SECRET = "secret";
    public static final String CODE = "code";
    public static final String CITY = "city";
    public static final String PASSWORD = "password";
    public static final String NICKNAME = "nickname";
    public static final String ACCOUNT = "account";
    public static final String TYPE = "type";
    public static final String SYNC = "sync";
    public static final String USER_NAME = "userName";
    public static final String HEIGHT = "height";
    public static final String WEIGHT = "weight";
    public static final String BIRTHDAY = "birthday";
    public static final String UID = "uid";
    public static final String SEX = "sex";
    /**
     * This is the same host as WEIXIN_HOST in HttpClientFactory, so keep both in step. The WeChat
     * and Weibo hosts are settings: a run may point them at another server.
     */
    public static String WEIXIN_HOST = "https://api.weixin.qq.com";
    /**
     * RetrofitFactory reads both hosts each time it creates a WeChat or Weibo service, so a new
     * value reaches services created after the change.
     */
    public static String WEIBO_HOST = "https://api.weibo.com";
    public static final String AVATAR = "avatar";

    /**
     * 业务逻辑接口底层路径Path
     */
    public static class ThirdApiPath
    {
        /**
         * These strings are built once, when ThirdApiPath is first loaded, so
         * AppDelegate.getHttpVersion() must already return the right value then; a version set
         * later does not reach them unless the fields are reassigned.
         */
        public static String QUERY_PATH = "/" + AppDelegate.getHttpVersion() + "/user/third/query";
        public static String BIND_PATH = "/" + AppDelegate.getHttpVersion() + "/user/third/bind";
        public static String RELATE_PATH = "/" + AppDelegate.getHttpVersion() + "/user/third/relate";
        public static String UNBIND_PATH = "/" + AppDelegate.getHttpVersion() + "/user/third/unbind";
    }

    /**
     * 微信授权接口底层路径Path
     */
    public static class OAuthPath
    {
        /**
         * Leading slashes make these paths absolute, so resolving one against a base URL drops any
         * path the base URL has.
         */
        public static final String ACCESS_TOKEN_PATH = "/sns/oauth2/access_token";
        public static final String REFRESH_TOKEN_PATH = "/sns/oauth2/refresh_token";
        public static final String AUTH_PATH = "/sns/auth";
        public static final String USERINFO_PATH = "/sns/userinfo";
    }

    /**
     * 微博授权接口底层路径Path
     */
    public static class WeiboApiPath
    {
        public static final String USERS_SHOW_PATH = "/2/users/show.json";
    }

    /**
     * 登录方式
     */
    public static class LoginType
    {
        //登陆方式key
        public static final String LOGIN_TYPE_KEY = "loginType";
        public static final String LOGIN_TYPE_1 = "1";
        public static final String LOGIN_TYPE_2 = "2";
        public static final String LOGIN_TYPE_3 = "3";
    }
}
