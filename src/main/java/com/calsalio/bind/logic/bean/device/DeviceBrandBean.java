/*
 * One brand row of the stored catalogue. It points up to its type through deviceTypeIdBean, and
 * its products are the DeviceProductBean rows whose deviceBrandBean column holds this row's id.
 */
package com.calsalio.bind.logic.bean.device;

import com.activeandroid.Model;
import com.activeandroid.query.Select;

import java.io.Serializable;
import java.util.List;

/**
 * A brand under a device type, with its products.
 */
public class DeviceBrandBean extends Model implements Serializable {
    private int brandId;
    private String brandName;
    /**
     * Must be set before saving, because DeviceTypeIdBean.getBrand selects brands by this column.
     */
    private DeviceTypeIdBean deviceTypeIdBean;
    private List<DeviceProductBean> product;

    public void setDeviceTypeIdBean(DeviceTypeIdBean deviceTypeIdBean) {
        this.deviceTypeIdBean = deviceTypeIdBean;
    }

    public List<DeviceProductBean> getProduct() {
        // A list already set is kept. An unsaved brand with no list returns null.
        if (product == null && getId() != null) {
            product = new Select().from(DeviceProductBean.class).where("deviceBrandBean = ?", getId()).execute();
        }
        return product;
    }
}
