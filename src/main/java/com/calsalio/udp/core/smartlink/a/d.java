package com.calsalio.udp.core.smartlink.a;

import com.calsalio.udp.core.smartlink.callback.SmartLinkListener;

/**
 * SmartLinkListener under its short name (the type UdpBindTask.setCallback takes).
 */
public interface d extends SmartLinkListener {
}
