/*
 * Holds string identifiers for app-wide events: device detail updates, main list refreshes,
 * accepted invitations, main message type, device config changes and control data updates.
 */
package com.calsalio.sdk.demo.constant;

/**
 * Description : EventMessages
 */
public class EventMessages {
    /**
     * 设备信息更新
     */
    public static final String DEVICE_DETAIL_MSG = "het_event_msg_get_device_detail";

    /**
     * 常用设备列表更新
     */
    public static final String MAIN_LIST_MSG = "het_event_msg_get_main_list";

    /**
     * 同意设备邀请
     */
    public static final String AGREE_INVITE_SUCCESS_MSG = "het_event_msg_agree_device_invite_success";

    public static final String MAIN_MSG_TYPE = "het_event_main_msg_type";
    
    public static final String DEVICE_CONFIG_UPDATE = "device_config_update";

    public static final String DEVICE_CONTROL_DATA_UPDATE = "device_control_data_update";
}
