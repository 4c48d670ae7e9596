/*
 * Constant build metadata for the recycler-view library: application id, release build type, empty
 * flavor, version code 2 and version name.
 */
package com.calsalio.recyclerviewsdk;

@SuppressWarnings("ALL")
public final class LibraryBuildInfo {
  public static final String APPLICATION_ID = "com.calsalio.recyclerviewsdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "2.0";
  public static final boolean DEBUG = false;
}
