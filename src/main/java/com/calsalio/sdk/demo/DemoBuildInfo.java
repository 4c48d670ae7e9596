/*
 * Constant build metadata for the demo app, whose FLAVOR and CHANNEL hold the same string and
 * whose DEBUG flag is false.
 */
package com.calsalio.sdk.demo;

@SuppressWarnings("ALL")
public final class DemoBuildInfo {
  public static final String APPLICATION_ID = "com.calsalio.sdk.demo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "xiaomi";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0.8";
  public static final boolean DEBUG = false;
  /**
   * Holds the same value as FLAVOR, so code that reads either constant sees one channel.
   */
  public static final String CHANNEL = "xiaomi";
}
