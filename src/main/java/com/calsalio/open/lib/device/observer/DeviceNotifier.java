/*
 * Fans device events out to two registries, data listeners and state listeners, each keyed by the
 * listener's MAC. Subclasses feed events in through the notify and dispatch methods. Each of these
 * walks one or both sets and calls only the listeners whose MAC equals the event MAC, ignoring
 * case, so an empty or null event MAC reaches no one. Online changes, reconnects and readiness
 * compare state-listener MACs after BleUtil.convertValidMac on both sides, while data, state data,
 * commands and status compare the raw strings. Every public method locks the notifier, so
 * registration and delivery never interleave across threads.
 */
package com.calsalio.open.lib.device.observer;

import android.text.TextUtils;

import com.calsalio.bluetoothbase.utils.BleUtil;
import com.calsalio.log.Logc;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class DeviceNotifier {

    /**
     * Receive online changes and the three data kinds; null is never added, and a listener already
     * present is not added twice.
     */
    private Set<DeviceDataListener> deviceListeners = new HashSet<>();
    /**
     * Receive online, reconnect, ready, status, state-data and command events, under the same null
     * and duplicate rules as the data set.
     */
    private Set<DeviceStateListener> stateListeners = new HashSet<>();

    public synchronized void addDataListener(DeviceDataListener listener) {
        if (listener != null && !deviceListeners.contains(listener)) {
            deviceListeners.add(listener);
        }
    }

    /**
     * Removing a listener that is absent, or null, changes nothing.
     */
    public synchronized void removeDataListener(DeviceDataListener listener) {
        if (deviceListeners.contains(listener)) {
            deviceListeners.remove(listener);
        }
    }

    public synchronized void addStateListener(DeviceStateListener listener) {
        if (listener != null && !stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public synchronized void removeStateListener(DeviceStateListener listener) {
        if (stateListeners.contains(listener)) {
            stateListeners.remove(listener);
        }
    }

    /**
     * Only data listeners are cleared; state listeners stay registered.
     */
    public synchronized void clearDataListeners() {
        deviceListeners.clear();
    }


    public synchronized void notifyOnlineChanged(boolean onLine, String mac) {
        // Iterates a copy, so a callback that adds or removes a data listener on this thread does
        // not disturb the loop.
        Iterator<DeviceDataListener> iterable_element = new HashSet<>(deviceListeners).iterator();
        Logc.info("####notifyDeviceOnLineObserver " + mac + "online:" + onLine + " " + Thread.currentThread().getName());
        while (iterable_element.hasNext()) {
            DeviceDataListener listener = iterable_element.next();
            // Example: event MAC "aa:bb" reaches a listener reporting "AA:BB"; a listener with an
            // empty MAC is skipped.
            if (listener != null && !TextUtils.isEmpty(mac) && !TextUtils.isEmpty(listener.getMac()) && mac.equalsIgnoreCase(listener.getMac())) {
                listener.onOnlineChanged(onLine, mac);
            }
        }


        // State listeners match on the normalized MAC, yet each is called back with its own MAC
        // string as it reported it.
        String validMac = BleUtil.convertValidMac(mac);
        for (DeviceStateListener listener : stateListeners) {
            if (listener != null && !TextUtils.isEmpty(validMac) && !TextUtils.isEmpty(listener.getMac()) && (validMac.equalsIgnoreCase(BleUtil.convertValidMac(listener.getMac())))) {
                listener.onOnlineChanged(onLine, listener.getMac());
            }
        }
    }

    public synchronized void notifyReconnected(String mac) {
        Logc.info("####notifyDeviceReconnectObserver " + mac + "reconnect " + Thread.currentThread().getName());

        String validMac = BleUtil.convertValidMac(mac);

        for (DeviceStateListener listener : stateListeners) {
            if (listener != null && !TextUtils.isEmpty(validMac) && !TextUtils.isEmpty(listener.getMac()) && (validMac.equalsIgnoreCase(BleUtil.convertValidMac(listener.getMac())))) {
                listener.onReconnected(listener.getMac());
            }
        }

    }

    public synchronized void notifyReady(String mac) {
        Logc.info("####notifyDeviceReadyObserver " + mac + "ready " + Thread.currentThread().getName());

        String validMac = BleUtil.convertValidMac(mac);

        for (DeviceStateListener listener : stateListeners) {
            if (listener != null && !TextUtils.isEmpty(validMac) && !TextUtils.isEmpty(listener.getMac()) && (validMac.equalsIgnoreCase(BleUtil.convertValidMac(listener.getMac())))) {
                listener.onReady(listener.getMac());
            }
        }

    }

    /**
     * The UDP notifier routes packet command 1 here, 2 to dispatchDataSecond and 4 to
     * dispatchDataThird.
     */
    public synchronized void dispatchData(String mac, byte[] body, String json) {
        Iterator<DeviceDataListener> iterable_element = deviceListeners.iterator();
        while (iterable_element.hasNext()) {
            DeviceDataListener listener = iterable_element.next();
            if (listener != null && !TextUtils.isEmpty(mac) && !TextUtils.isEmpty(listener.getMac()) && mac.equalsIgnoreCase(listener.getMac())) {
                listener.onData(body, json);
            }
        }
    }

    public synchronized void dispatchDataSecond(String mac, byte[] body, String json) {
        Iterator<DeviceDataListener> iterable_element = deviceListeners.iterator();
        while (iterable_element.hasNext()) {
            DeviceDataListener listener = iterable_element.next();
            if (listener != null && !TextUtils.isEmpty(mac) && !TextUtils.isEmpty(listener.getMac()) && mac.equalsIgnoreCase(listener.getMac())) {
                listener.onDataSecond(body, json);
            }
        }
    }

    public synchronized void dispatchDataThird(String mac, byte[] body, String json) {
        Iterator<DeviceDataListener> iterable_element = deviceListeners.iterator();
        while (iterable_element.hasNext()) {
            DeviceDataListener listener = iterable_element.next();
            if (listener != null && !TextUtils.isEmpty(mac) && !TextUtils.isEmpty(listener.getMac()) && mac.equalsIgnoreCase(listener.getMac())) {
                listener.onDataThird(body, json);
            }
        }
    }

    /**
     * Raw MAC match without convertValidMac, unlike notifyReady and notifyReconnected.
     */
    public synchronized void dispatchStateData(int command, String mac, byte[] body, String json) {
        for (DeviceStateListener listener : stateListeners) {
            if (listener != null && !TextUtils.isEmpty(mac) && !TextUtils.isEmpty(listener.getMac()) && mac.equalsIgnoreCase(listener.getMac())) {
                listener.onStateData(command, body, json);
            }
        }
    }

    public synchronized void dispatchCommand(String mac, String command) {
        for (DeviceStateListener listener : stateListeners) {
            if (listener != null && !TextUtils.isEmpty(mac) && !TextUtils.isEmpty(listener.getMac()) && mac.equalsIgnoreCase(listener.getMac())) {
                listener.onCommand(command);
            }
        }
    }

    /**
     * Passes only the first byte, as a signed value, so 0xFF arrives as -1; data must hold at
     * least one byte.
     */
    public synchronized void dispatchStatus(String mac, byte[] data) {
        for (DeviceStateListener listener : stateListeners) {
            if (listener != null && !TextUtils.isEmpty(mac) && !TextUtils.isEmpty(listener.getMac()) && mac.equalsIgnoreCase(listener.getMac())) {
                listener.onStatusChanged(Integer.valueOf(data[0]));
            }
        }
    }
}
