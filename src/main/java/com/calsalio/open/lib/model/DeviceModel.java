package com.calsalio.open.lib.model;

import com.calsalio.basic.model.DeviceBean;

/**
 * A device of the user's list: the cloud's device plus its module's name and share (2: the user's
 * own device, others: shared with the user).
 */
public class DeviceModel extends DeviceBean {
    private String moduleName;
    private int share;

    public String getModuleName() {
        return moduleName;
    }

    public int getShare() {
        return share;
    }
}
