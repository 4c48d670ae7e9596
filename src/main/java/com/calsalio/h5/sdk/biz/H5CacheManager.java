package com.calsalio.h5.sdk.biz;

/**
 * Whether the web views of H5 pages keep a cache (DOM storage, database and app cache in the app's
 * cache folder), so that a device page opens again without the network.
 */
public class H5CacheManager {

    private static final H5CacheManager INSTANCE = new H5CacheManager();

    private final boolean cacheEnabled = true;

    private H5CacheManager() {
    }

    public static H5CacheManager getInstance() {
        return INSTANCE;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }
}
