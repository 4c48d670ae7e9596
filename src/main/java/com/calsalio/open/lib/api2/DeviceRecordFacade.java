/*
 * Singleton front for paged history queries over DeviceDataListApi: run data, config trend and,
 * through querySummary, the error data list. Instead of throwing, it reports a missing device ID
 * or start time through resultListener.onFailure with code -1, and does nothing more when the
 * listener is null.
 */
package com.calsalio.open.lib.api2;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.calsalio.open.lib.api.facade.DeviceDataListApi;
import com.calsalio.open.lib.callback.ResultListener;

public class DeviceRecordFacade {
    private static DeviceRecordFacade instance;

    private DeviceRecordFacade() {

    }

    public static DeviceRecordFacade getInstance() {
        if (instance == null) {
            synchronized (DeviceRecordFacade.class) {
                instance = new DeviceRecordFacade();
            }
        }
        return instance;
    }


    /**
     * 查询运行时记录历史
     *
     * @param deviceId  设备id
     * @param startTime 起始时间格式"yyyy-MM-dd HH:mm"
     * @param endTime   结束时间（为null则至当前时间）
     */
    public void queryRecords(final ResultListener resultListener, @NonNull String deviceId, String startTime, String endTime, int page, int size) {
        // @NonNull is only an annotation; a null or empty ID is still caught here at runtime.
        if (TextUtils.isEmpty(deviceId)) {
            if (resultListener != null) {
                resultListener.onFailure(-1, "设备id不能为空");
            }
            return;
        }
        // Only startTime is required; endTime may be null.
        if (TextUtils.isEmpty(startTime)) {
            if (resultListener != null) {
                resultListener.onFailure(-1, "开始时间不能为空");
            }
            return;
        }

        // size comes before page in this call, the reverse of this method's parameter order.
        DeviceDataListApi.getRunDataList(resultListener, deviceId, startTime, endTime, size, page);
    }


    /**
     * 查询配置趋势集合
     *
     * @param deviceId  设备id
     * @param startTime 起始时间格式"yyyy-MM-dd HH:mm"
     * @param endTime   结束时间（为null则至当前时间）
     */
    public void queryTrend(final ResultListener resultListener, @NonNull String deviceId, String startTime, String endTime, int page, int size) {
        if (TextUtils.isEmpty(deviceId)) {
            if (resultListener != null) {
                resultListener.onFailure(-1, "设备id不能为空");
            }
            return;
        }
        if (TextUtils.isEmpty(startTime)) {
            if (resultListener != null) {
                resultListener.onFailure(-1, "开始时间不能为空");
            }
            return;
        }

        // Same checks and paging, but fetches the config data list.
        DeviceDataListApi.getConfigDataList(resultListener, deviceId, startTime, endTime, size, page);
    }


    /**
     * 查询指定时间的日数据
     *
     * @param deviceId  设备id
     * @param startTime 起始时间格式"yyyy-MM-dd HH:mm"
     * @param endTime   结束时间（为null则至当前时间）
     */
    public void querySummary(final ResultListener resultListener, @NonNull String deviceId, String startTime, String endTime, int page, int size) {
        if (TextUtils.isEmpty(deviceId)) {
            if (resultListener != null) {
                resultListener.onFailure(-1, "设备id不能为空");
            }
            return;
        }
        if (TextUtils.isEmpty(startTime)) {
            if (resultListener != null) {
                resultListener.onFailure(-1, "开始时间不能为空");
            }
            return;
        }

        // Same checks and paging; the result comes from getErrorDataList.
        DeviceDataListApi.getErrorDataList(resultListener, deviceId, startTime, endTime, size, page);
    }
}
