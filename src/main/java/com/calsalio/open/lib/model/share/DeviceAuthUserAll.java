package com.calsalio.open.lib.model.share;

import java.util.List;

/**
 * The users every device of the caller is shared with.
 */
public class DeviceAuthUserAll {
    private List<DeviceAuthUserModel> list;
}
