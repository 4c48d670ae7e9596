package com.calsalio.h5.sdk.biz;

/**
 * Constants of the H5 bridge.
 */
public final class BridgeConstants {

    /** Put before the class name in the bridge's log tags. */
    public static final String LOG_TAG_PREFIX = "H5Sdk-";

    private BridgeConstants() {
    }
}
