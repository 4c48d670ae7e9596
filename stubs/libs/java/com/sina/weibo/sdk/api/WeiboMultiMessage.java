package com.sina.weibo.sdk.api;

/**
 * Stand-in for the Weibo SDK (served by no registry; Weibo sign-in and sharing are not rebuilt):
 * the message a share request carries.
 */
public class WeiboMultiMessage {
    public BaseMediaObject mediaObject;
}
