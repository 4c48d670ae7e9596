package com.calsalio.sdk.demo.constant;

/**
 * Description : ShareEvents
 */
public class ShareEvents {
    /**
     * 分享成功key
     */
    public static final String MAIN_SHARE_SUCCESS        = "het_event_main_share_succee";
}
