/*
 * Persists one long time difference under a fixed preference key and reads it back. Both calls use
 * the app context from OpenSdkManager, so that manager must supply a context first.
 */
package com.calsalio.open.lib.listener;

import com.calsalio.open.lib.init.OpenSdkManager;
import com.calsalio.share.helper.PreferenceUtils;

public final class TimeDiffStore {

	//差值Key
    final public static String timeDiffKey = "timeDiff";


    /**
     * 保存时间差值
     *
     * @param timeDiff 差值使用长整形
     */
    public static void setTimeDiff(long timeDiff) {
        PreferenceUtils.putLong(OpenSdkManager.getInstance().getAppContext(), timeDiffKey, timeDiff);
    }

    /**
     * @return 差值
     */
    public static long getTimeDiff() {

        return PreferenceUtils.getLong(OpenSdkManager.getInstance().getAppContext(), timeDiffKey);
    }

}
