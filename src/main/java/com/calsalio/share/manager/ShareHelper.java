/*
 * Static support for the dispatcher: a per-platform availability test that queries the installed
 * app through the SDK object passed in. It also holds file helpers that build paths by plain
 * string concatenation under the external storage root, which is captured once when the class
 * loads.
 */
package com.calsalio.share.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.IOException;

/**
 * Description : a ShareHelper
 */
public class ShareHelper {


    //是否在获取本地文件路径的bitmap
    public static boolean useLocalImage = false;

    //判断平台是否可用
    public static boolean isPlatformAvailable(Context context, CommonSharePlatform platform, Object object) {
        boolean available = false;

        // Thrown before any cast, so a null share target fails every routed share, even for
        // platforms that would otherwise count as available.
        if (object == null) {
            throw new NullPointerException("the T may not be null,eg.IWXAPI");
        }


        if (platform == CommonSharePlatform.WeixinFriend || platform == CommonSharePlatform.WeixinFriendCircle) {
            IWXAPI mWxApi = (IWXAPI) object;
            if (mWxApi.isWXAppInstalled()) {
                // Build here is the Weixin SDK's constant, not android.os.Build. The installed app
                // must report an API level at least that high.
                available = mWxApi.getWXAppSupportAPI() >= Build.SDK_INT;
            } else {
                // 没有安装微信
            }
        } else if (platform == CommonSharePlatform.QQ_Friend || platform == CommonSharePlatform.QQ_Weibo || platform == CommonSharePlatform.QQ_Zone) {
            Tencent mTencent = (Tencent) object;
            // The context is cast to Activity, so a non-Activity context throws ClassCastException
            // here.
            if (mTencent.isSupportSSOLogin((Activity) context)) {
                available = true;
            } else {
                // 没有安装QQ
            }
        } else if (platform == CommonSharePlatform.SinaWeibo) {
            IWeiboShareAPI mWeiboApi = (IWeiboShareAPI) object;
            boolean installedWeibo = mWeiboApi.isWeiboAppInstalled();
            if (installedWeibo) {
                available = mWeiboApi.isWeiboAppSupportAPI();
            } else {
                // 没有安装Weibo
            }
        } else {
            // Platforms outside the three groups count as available.
            available = true;
        }
        return available;
    }

    /**
     * IO 存储
     */
    private static String sdcardRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;

    /**
     * Returns null when external storage is not mounted. An existing file is returned untouched;
     * otherwise the parent directories and an empty file are created. subDirPath needs a trailing
     * separator: "share/" with "a.png" gives root/share/a.png, but "share" gives root/sharea.png.
     */
    public static File createShareFile(String subDirPath, String shareName) throws IOException {
        File sharefile = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            sharefile = new File(sdcardRoot + subDirPath + shareName);
            if (!shareFileExists(subDirPath, shareName)) {
                sharefile.getParentFile().mkdirs();
                sharefile.createNewFile();
            }
        }
        return sharefile;
    }


    // 判断父目录下面的子目录或文件是否存在
    public static boolean shareFileExists(String subDirPath, String subDirOrFileName) {
        File file = new File(sdcardRoot + subDirPath + subDirOrFileName);
        return file.exists();
    }


    /**
     * Example: "img_" becomes "img_" followed by the current epoch milliseconds; null yields the
     * milliseconds alone.
     */
    public static String appendTimestamp(String prefixOfFileName) {
        if (prefixOfFileName == null)
            return String.valueOf(System.currentTimeMillis());
        return prefixOfFileName + System.currentTimeMillis();
    }
}
