package com.calsalio.open.lib.model;

import java.io.Serializable;

/**
 * A user a device is shared with (control/DeviceApi.getAuthUsers).
 */
public class DeviceAuthUserBean implements Serializable {
}
