package com.calsalio.open.lib.model.share;

import com.calsalio.open.lib.model.DeviceModel;

import java.util.List;

/**
 * The devices other users share with the caller.
 */
public class AuthDeviceModel {
    private List<DeviceModel> list;
}
