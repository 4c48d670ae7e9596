package com.calsalio.mqtt.sdk.constant;

/**
 * Downlink codes (100-110) and uplink types (1-7) are separate number ranges; there is no type 6.
 */
public interface MqttConstants {

	// KEY常量
	public String LOGIN_SUCCESS = "login_success";
	public String LOGOUT_SUCCESS = "logout_success";
	public String LOGINOUT = "loginout";

	/**
	 * 下行,TYPE对应
	 */
	final int CODE_100 = 100;// 设备控制
	final int CODE_101 = 101;// 设备绑定状态
	final int CODE_102 = 102;// OTA升级推送消息
	final int CODE_110 = 110;// 普通消息队列

	/**上行,TYPE对应*/
	final int TYPE_1 = 1;// 设备上报数据
	final int TYPE_2 = 2;// 设备响应队列消息
	final int TYPE_3 = 3;// 数据采集上报
	final int TYPE_4 = 4;// 数据采集上报(仅报警)
	final int TYPE_5 = 5;// 设备绑定
	final int TYPE_7 = 7;// 获取语音短信
	/**
	 * String type tags; their values, spelling included, are what other code compares against.
	 */
	final String DEVICE_CONTROL_TYPE = "TYPE_DEVICE_CONTROL";
	final String DEVICE_BIND_STATUS_TYPE = "TYPE_DEVICE_BIND_STAUTS";
	final String DEVICE_ROM_UPDATE_PROGRESS_TYPE = "TYPE_DEVICE_ROM_UPDATE_PROGESS";

	/**
	 * client 与server 请求包，code对应
	 */
	final int CODE_10001 = 10001;// 设备响应消息
	final int CODE_10002 = 10002;// 设备基础数据上报
	final int CODE_10003 = 10003;// 设备报警数据
	final int CODE_10004 = 10004;// 设备采集数据
}
