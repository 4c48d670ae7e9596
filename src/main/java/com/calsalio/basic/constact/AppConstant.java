package com.calsalio.basic.constact;

/**
 * Values shared by the HTTP layer; APPID is set through AppDelegate.setAppId.
 */
public class AppConstant {

    public static String APPID = "";
}
