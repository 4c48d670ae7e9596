package com.calsalio.bind.logic.bean.device;

import com.activeandroid.Model;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * A popular product as the cloud lists it, stored as the local copy of that list.
 */
public class DeviceHotProductBean extends Model {
    private int productId;
    private String productName;
    private String productIcon;
    private int deviceTypeId;
    private int deviceSubtypeId;

    /**
     * The stored list (empty when none is stored).
     */
    public static List<DeviceHotProductBean> getDeviceHotTypes() {
        return new Select().from(DeviceHotProductBean.class).execute();
    }
}
