package com.tencent.connect.common;

/**
 * Stand-in for the QQ SDK's request codes (the QQ SDK is served by no registry): the codes with which
 * {@link com.tencent.tauth.Tencent} starts the QQ app for a result.
 */
public class Constants {
    public static final int REQUEST_QQ_SHARE = 5101;
    public static final int REQUEST_QZONE_SHARE = 5102;
    public static final int REQUEST_LOGIN = 11101;
}
