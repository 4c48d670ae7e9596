package com.calsalio.bind.logic.bean.device;

import com.activeandroid.Model;
import com.activeandroid.query.Select;

import java.io.Serializable;
import java.util.List;

/**
 * The product catalogue of a user: its data version and the device types with their products and
 * brands, stored with ActiveAndroid (the types link back to this row).
 */
public class DeviceAllDataBean extends Model implements Serializable {
    private int dataVersion;
    private String userId;
    private String appId;
    private List<DeviceTypeIdBean> deviceTypeVos;

    /**
     * The stored catalogue of userId (a null userId finds the one stored without a user), or null.
     */
    public static DeviceAllDataBean getData(String userId) {
        return userId == null ? new Select().from(DeviceAllDataBean.class).where("userId IS NULL").executeSingle()
                : new Select().from(DeviceAllDataBean.class).where("userId = ?", userId).executeSingle();
    }

    public int getDataVersion() {
        return dataVersion;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * The types as received, or for a stored catalogue the types stored with it.
     */
    public List<DeviceTypeIdBean> getDeviceTypeVos() {
        if (deviceTypeVos == null && getId() != null) {
            deviceTypeVos = new Select().from(DeviceTypeIdBean.class).where("deviceAllDataBean = ?", getId()).execute();
        }
        return deviceTypeVos;
    }
}
