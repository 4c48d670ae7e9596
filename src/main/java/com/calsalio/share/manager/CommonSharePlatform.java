package com.calsalio.share.manager;

/**
 * The places a share can go to: WeChat friends and Moments, QQ friends, QZone and QQ Weibo, and Sina
 * Weibo.
 */
public enum CommonSharePlatform {
    WeixinFriend, WeixinFriendCircle, QQ_Friend, QQ_Zone, QQ_Weibo, SinaWeibo
}
