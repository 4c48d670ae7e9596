/*
 * Holds permission name strings as constants, gathered in one nested class.
 */
package com.calsalio.sdk.demo;

@SuppressWarnings("ALL")
public final class PermissionNames {

  public static final class Permissions {
    public static final String JPUSH_MESSAGE = "com.calsalio.sdk.demo.permission.JPUSH_MESSAGE";
    public static final String PUSHINFO_PROVIDER = "baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.het.sdk.demo";
  }
}
