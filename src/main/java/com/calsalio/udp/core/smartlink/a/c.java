package com.calsalio.udp.core.smartlink.a;

import com.calsalio.udp.core.smartlink.callback.OnDeviceFoundListener;

/**
 * OnDeviceFoundListener under its short name: a(T) is onDeviceFound(T).
 */
public interface c<T> extends OnDeviceFoundListener<T> {
    void a(T device);

    @Override
    default void onDeviceFound(T device) {
        a(device);
    }
}
