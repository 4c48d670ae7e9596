package com.sina.weibo.sdk.api.share;

/**
 * Stand-in for the Weibo SDK (served by no registry; Weibo sign-in and sharing are not rebuilt):
 * the Weibo app's answer to a share: errCode 0 is success, 1 cancel, 2 failure.
 */
public class BaseResponse {
    public int errCode;
}
