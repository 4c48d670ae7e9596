package com.calsalio.udp.core.state;

import com.calsalio.udp.core.UdpManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hears whether LAN devices answer. Registered on UdpManager, it watches the MACs started here until
 * stop: UdpManager asks each of them for its info now and then, and calls onOnlineChanged with the
 * MAC as it was started when one starts or stops answering (a device is offline until it answers).
 */
public abstract class DeviceStateCallback {

    /** Each watched MAC, as given, and whether it was last reported online. */
    private final Map<String, Boolean> macs = new ConcurrentHashMap<>();

    public abstract void onOnlineChanged(boolean isOnline, String mac);

    public void start(String mac) {
        if (!macs.containsKey(mac)) {
            macs.put(mac, false);
        }
        UdpManager.getInstance().checkOnline();
    }

    /**
     * Stops watching every MAC.
     */
    public void stop() {
        macs.clear();
    }

    /**
     * Reports the state of each watched MAC that changed since the last report.
     */
    public void update(UdpManager manager) {
        for (Map.Entry<String, Boolean> entry : macs.entrySet()) {
            boolean online = manager.isOnline(entry.getKey());
            if (entry.getValue() != online && macs.replace(entry.getKey(), entry.getValue(), online)) {
                onOnlineChanged(online, entry.getKey());
            }
        }
    }

    public Iterable<String> getMacs() {
        return macs.keySet();
    }
}
