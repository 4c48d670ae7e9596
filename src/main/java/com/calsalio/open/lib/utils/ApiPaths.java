/*
 * Holds the server-relative REST paths the library calls, as static strings grouped under
 * Endpoints. Every path sits under the /v1 prefix and names a resource followed by an action, for
 * example /v1/device/config/set. The fields are public and not final, so any code can reassign a
 * path at runtime, and every later reader sees the new value.
 */
package com.calsalio.open.lib.utils;

public class ApiPaths {

    /**
     * API接口路径
     */
    public static class Endpoints {
        /**
         * Device binding, protocol lists by product, configuration get and set, device info, and
         * data get, error data and upload.
         */
        public static String deviceBindPath = "/v1/device/getBind";
        public static String protocolListPath = "/v1/protoManage/getProtocolListByProductId";
        public static String configSetPath = "/v1/device/config/set";
        public static String configGetPath = "/v1/device/config/get";
        public static String deviceInfoPath = "/v1/device/getDeviceInfo";
        public static String dataGetPath = "/v1/device/data/get";
        public static String errorDataGetPath = "/v1/device/data/getErrorData";
        public static String dataUploadPath = "/v1/device/data/upload";
        /**
         * Device authorization: listing authorized users, finding a user by account, inviting and
         * removing.
         */
        public static String deviceAuthUsersPath = "/v1/device/auth/getDeviceAuthUser";
        public static String userByAccountPath = "/v1/user/getUserByAccount";
        public static String authInvitePath = "/v1/device/auth/invite";
        public static String authDeletePath = "/v1/device/auth/del";
        public static String paramValuePath = "/v1/device/getParamValue";
        /**
         * Catalog lookups for device types and products, followed by device update, unbind,
         * bind-user and config parameter queries.
         */
        public static String deviceTypeListPath = "/v1/device/type/list";
        public static String productListPath = "/v1/device/product/list";
        public static String deviceUpdatePath = "/v1/device/update";
        public static String deviceUnbindPath = "/v1/device/unbind";
        public static String deviceBindUserPath = "/v1/device/bindUser";
        public static String configParamPath = "/v1/device/config/getParam";
        /**
         * Record queries, from summary and detail to history and time range.
         */
        public static String recordSummaryPath = "/v1/device/record/summary";
        public static String recordDetailPath = "/v1/device/record/detail";
        public static String recordHistoryPath = "/v1/device/record/history";
        public static String recordRangePath = "/v1/device/record/range";
        /**
         * Device control by command or by value.
         */
        public static String controlCommandPath = "/v1/device/control/command";
        public static String controlValuePath = "/v1/device/control/value";
        /**
         * Sharing: authorize, cancel, permissions, details, shared devices, share codes and
         * refresh, share URL and buy link.
         */
        public static String shareAuthorizePath = "/v1/device/share/authorize";
        public static String shareCancelPath = "/v1/device/share/cancel";
        public static String sharePermissionPath = "/v1/device/share/permission";
        public static String shareDetailPath = "/v1/device/share/detail";
        public static String shareDevicesPath = "/v1/device/share/devices";
        public static String authAllUsersPath = "/v1/device/auth/allUsers";
        public static String shareCodePath = "/v1/device/share/code";
        public static String shareCodeRefreshPath = "/v1/device/share/refreshCode";
        public static String shareUrlPath = "/v1/device/share/url";
        public static String shareBuyLinkPath = "/v1/device/share/buyLink";
        /**
         * Messages: list, delete, read, mark read and per-device detail, followed by QR code
         * decoding and user profile get and update.
         */
        public static String messageListPath = "/v1/message/list";
        public static String messageDeletePath = "/v1/message/delete";
        public static String messageReadPath = "/v1/message/read";
        public static String messageMarkReadPath = "/v1/message/markRead";
        public static String messageDevicePath = "/v1/message/deviceDetail";
        public static String qrCodeDecodePath = "/v1/qrcode/decode";
        public static String userGetPath = "/v1/user/get";
        public static String userUpdatePath = "/v1/user/update";
    }
}
