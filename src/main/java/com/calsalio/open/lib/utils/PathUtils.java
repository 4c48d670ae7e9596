package com.calsalio.open.lib.utils;

import android.content.Context;

import java.io.File;

/**
 * Folders of the SDK.
 */
public class PathUtils {

    /**
     * The web views' cache folder, "webcache" in the app's cache folder.
     */
    public static String getAppCachePath(Context context) {
        File dir = new File(context.getCacheDir(), "webcache");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
