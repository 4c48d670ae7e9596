package com.calsalio.open.lib.utils;

/**
 * Request paths only, each starting with a slash followed by a version segment.
 */
public class ApiPaths {

    /**
     * API接口路径
     */
    public static class Endpoints {
        /**
         * Fields are public and not final, so any code can reassign a path at runtime and every
         * later reader sees the change.
         */
        public static String deviceBindPath = "/v1/device/getBind";
        public static String protocolListPath = "/v1/protoManage/getProtocolListByProductId";
        public static String configSetPath = "/v1/device/config/set";
        public static String configGetPath = "/v1/device/config/get";
        public static String deviceInfoPath = "/v1/device/getDeviceInfo";
        public static String dataGetPath = "/v1/device/data/get";
        public static String errorDataGetPath = "/v1/device/data/getErrorData";
        public static String dataUploadPath = "/v1/device/data/upload";
        public static String deviceAuthUsersPath = "/v1/device/auth/getDeviceAuthUser";
        public static String userByAccountPath = "/v1/user/getUserByAccount";
        public static String authInvitePath = "/v1/device/auth/invite";
        public static String authDeletePath = "/v1/device/auth/del";
        public static String paramValuePath = "/v1/device/getParamValue";
    }
}
