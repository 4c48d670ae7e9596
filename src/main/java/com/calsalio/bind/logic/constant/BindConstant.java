package com.calsalio.bind.logic.constant;

import com.calsalio.basic.AppDelegate;

public class BindConstant {

    /**
     * Parameter key strings for bind requests; callers rely on the string values, not the constant
     * names.
     */
    public final class BindParams {
        public static final String DEVICE_TYPE_ID = "deviceTypeId";
        public static final String MAC = "mac"; //设备mac地址
        public static final String MACS = "macs"; //设备Mac地址列表
        public static final String MAC_ADDRESS = "macAddress";//设备Mac地址
        public static final String IMEI = "imei";//设备IMEI号
        public static final String PRODUCT_ID = "productId"; //产品id
        public static final String DEVICE_CODE = "deviceCode"; //设备型号
        public static final String BAR_CODE = "barCode";
        public static final String DEVICE_ID = "deviceId"; //设备deviceId
        public static final String VERSION = "version";
        public static final String APP_TYPE = "appType";
        public static final String TIME_ZONE = "timeZone";
        public static final String DATA_VERSION = "dataVersion";
        public static final String BIND_TYPE = "bindType";
        public static final String DEVICE_BRAND_ID = "deviceBrandId";
        public static final String DEVICE_SUBTYPE_ID = "deviceSubtypeId";
        public static final String PROTOCOL = "protocol";
        public static final String BIND_CODE = "bindCode";

    }

    /**
     * Each path is built once, when this class is initialised, from the HTTP version AppDelegate
     * reports at that moment. A later version change does not reach these strings. All fields
     * except hotDevicePath are non-final and can be reassigned at runtime.
     */
    public static class BindApiPaths {

        // 设备是否已经绑定
        public static String isBindPath = "/" + AppDelegate.getHttpVersion() + "/device/isBind";

        // 获取设备的类型
        public static String getDeviceTypePath = "/" + AppDelegate.getHttpVersion() + "/device/getDeviceType";

        // 查询热门设备
        public static final String hotDevicePath = "/" + AppDelegate.getHttpVersion() + "/device/hotDevice";

        // 设备分类列表
        public static String TYPE_LIST = "/" + AppDelegate.getHttpVersion() + "/device/type/list";

        // 设备产品列表
        public static String PRODUCT_LIST = "/" + AppDelegate.getHttpVersion() + "/device/product/list";

        // 查询绑定配置信息
        public static String bindConfigPath = "/" + AppDelegate.getHttpVersion() + "/device/getBindConfig";

        // 绑定设备
        public static String bindPath = "/" + AppDelegate.getHttpVersion() + "/device/bind";

        // 轮询设备绑定结果
        public static String bindStatePath = "/" + AppDelegate.getHttpVersion() + "/device/getBindState";

        // 获取设备配置参数
        public static String paramValuePath = "/" + AppDelegate.getHttpVersion() + "/device/getParamValue";

        // 查询设备信息 id 或者code 查询
        public static String productByIdOrCodePath = "/" + AppDelegate.getHttpVersion() + "/device/getProductByIdOrCode";

        // 根据mac 查询设备产品类型
        public static String productIdByMacPath = "/" + AppDelegate.getHttpVersion() + "/device/getProductIdByMac";

        // 设置蓝牙版本
        public static String setBleVersionPath = "/" + AppDelegate.getHttpVersion() + "/device/setBleVersion";

        // 获取登录用户信息
        public static String userGetPath = "/" + AppDelegate.getHttpVersion() + "/user/get";

        // 设备授权
        public static String authDevicePath = "/" + AppDelegate.getHttpVersion() + "/device/authDevice";

    }
}
