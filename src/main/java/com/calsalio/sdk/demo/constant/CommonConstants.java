/*
 * Groups string keys for login, login-error and dialog events into nested classes, so call sites
 * name each key by category.
 */
package com.calsalio.sdk.demo.constant;

/**
 * Description : CommonConstants
 */
public class CommonConstants {
    public static final class LoginEvents {
        public static final String LOGIN_SUCCESS = "loginSucess";
        public static final String LOGIN_OUT = "loginOut";
    }

    public static final class LoginErrorEvents {
        public static final String OTHERS_LOGIN = "othersLogin";
        public static final String REFRESH_TOKEN_ERROR = "RefreshTokenError";
        public static final String ACCESS_TOKEN_ERROR = "AccessTokenError";
        public static final String TIMESTAMP_ERROR = "timestampError";
        /**
         * Differs from LoginEvents.LOGIN_OUT only in letter case, so only case-sensitive
         * comparisons keep the two apart.
         */
        public static final String LOGOUT = "loginout";
        public static final String NO_NETWORK = "no_network";
    }
    
    public static final class DialogEvents{
        public static final String VERSION_DIALOG = "version_dialog";
    }
}
