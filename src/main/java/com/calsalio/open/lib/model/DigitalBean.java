package com.calsalio.open.lib.model;

import java.io.Serializable;

/**
 * A product's digital configuration as the cloud returns it (control/DeviceApi.getDigitalInfo).
 */
public class DigitalBean implements Serializable {

    /** The parameter's value: the JSON of a DeviceConfigBean. */
    private String value;

    public String getValue() {
        return value;
    }
}
