package com.calsalio.open.lib.api.facade;

import com.calsalio.open.lib.callback.ResultListener;
import com.calsalio.open.lib.utils.ApiPaths;

import java.util.TreeMap;

/**
 * A device's configuration parameters as JSON: range "all", "hetsetting" (the system's) or
 * "customsetting" (the user's); without a range the cloud gives all.
 */
public class DeviceConfigApi {

    public static void getDeviceConfig(ResultListener listener, String deviceId, String range) {
        TreeMap<String, String> map = new TreeMap<>();
        map.put("deviceId", deviceId);
        if (range != null) {
            map.put("range", range);
        }
        ApiCaller.query(ApiPaths.Endpoints.configParamPath, map, listener);
    }

    public static void getDefaultConfig(ResultListener listener, String deviceId) {
        getDeviceConfig(listener, deviceId, null);
    }
}
