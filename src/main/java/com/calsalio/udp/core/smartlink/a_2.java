package com.calsalio.udp.core.smartlink;

import android.content.Context;

import com.calsalio.udp.core.smartlink.a.c;
import com.calsalio.udp.core.smartlink.a.d;
import com.calsalio.udp.wifi.model.UdpDeviceDataBean;

/**
 * SmartLinkManager under its short names: a(Context) is init, b(Context) release and a(d)
 * setListener.
 */
public class a_2 extends SmartLinkManager {

    public a_2(c<UdpDeviceDataBean> listener) {
        super(listener);
    }

    public void a(Context context) throws Exception {
        init(context);
    }

    public void b(Context context) {
        release(context);
    }

    public void a(d listener) {
        setListener(listener);
    }
}
