package com.calsalio.bind.logic.bean.device;

import com.activeandroid.Model;
import com.activeandroid.query.Select;

import java.io.Serializable;
import java.util.List;

/**
 * A device type of the catalogue: its name and icon, the products listed under it directly and
 * its brands.
 */
public class DeviceTypeIdBean extends Model implements Serializable {
    private int deviceTypeId;
    private String deviceTypeName;
    private String deviceIcon;
    private DeviceAllDataBean deviceAllDataBean;
    private List<DeviceProductBean> product;
    private List<DeviceBrandBean> brand;

    public int getDeviceTypeId() {
        return deviceTypeId;
    }

    public String getDeviceTypeName() {
        return deviceTypeName;
    }

    public String getDeviceIcon() {
        return deviceIcon;
    }

    public void setDeviceAllDataBean(DeviceAllDataBean deviceAllDataBean) {
        this.deviceAllDataBean = deviceAllDataBean;
    }

    /**
     * The products directly under this type (for a stored type, those stored without a brand).
     */
    public List<DeviceProductBean> getProduct() {
        if (product == null && getId() != null) {
            product = new Select().from(DeviceProductBean.class)
                    .where("deviceTypeIdBean = ?", getId()).where("deviceBrandBean IS NULL").execute();
        }
        return product;
    }

    public List<DeviceBrandBean> getBrand() {
        if (brand == null && getId() != null) {
            brand = new Select().from(DeviceBrandBean.class).where("deviceTypeIdBean = ?", getId()).execute();
        }
        return brand;
    }
}
