package com.calsalio.open.lib.model;

import java.io.Serializable;

/**
 * The account a device is shared to (control/DeviceApi.shareDevice).
 */
public class DeviceShareUserBean implements Serializable {
}
