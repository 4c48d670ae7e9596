/*
 * Keeps two sets of per-device listeners and dispatches device events to those whose getMac
 * matches the event's MAC, ignoring case. Data events (receive, send, response) and value, message
 * and flag events compare the MAC strings as given. Online, reconnect and ready events for status
 * listeners first pass both sides through normalizeMacAddress, so their separators may differ.
 * Every method is synchronized on the hub, so registration and dispatch are serialized and each
 * callback runs while the hub's lock is held. The class is abstract, so an instance comes from a
 * subclass.
 */
package com.calsalio.open.lib.control.manager.observer;

import android.text.TextUtils;

import com.calsalio.log.Logc;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * device listener 管理hub
 */
public abstract class DeviceObserverHub {
    /**
     * Listeners are kept in HashSets, so identity and dispatch order follow the listeners' equals
     * and hashCode, and a listener is stored once however often it is added.
     */
    private Set<DeviceDataListener> dataListeners;
    private Set<DeviceStatusListener> statusListeners;

    public DeviceObserverHub() {
        dataListeners = new HashSet<>();
        statusListeners = new HashSet<>();
    }


    /**
     * A null listener is ignored, and adding one already present does nothing.
     */
    public synchronized void addDataListener(DeviceDataListener listener) {
        if (listener != null) {
            if (!dataListeners.contains(listener)) {
                dataListeners.add(listener);
            }
        }
    }

    /**
     * Removing a listener that is absent, or null, does nothing.
     */
    public synchronized void removeDataListener(DeviceDataListener listener) {
        if (dataListeners.contains(listener)) {
            dataListeners.remove(listener);
        }
    }

    public synchronized void addStatusListener(DeviceStatusListener listener) {
        if (listener != null) {
            if (!statusListeners.contains(listener)) {
                statusListeners.add(listener);
            }
        }
    }

    public synchronized void removeStatusListener(DeviceStatusListener listener) {
        if (statusListeners.contains(listener)) {
            statusListeners.remove(listener);
        }
    }

    /**
     * Clears only the data listeners; status listeners stay registered.
     */
    public synchronized void clearDataListeners() {
        dataListeners.clear();
    }

    /**
     * Data listeners are matched on the raw mac. Status listeners are matched after both sides are
     * normalized, and they receive their own stored MAC string rather than the caller's.
     */
    public synchronized void notifyDeviceOnline(boolean online, String mac) {
        // The data listeners are iterated over a copy, so their callbacks may remove themselves;
        // a status listener's callback must not add or remove listeners on this same thread.
        Iterator<DeviceDataListener> iterator = new HashSet<>(dataListeners).iterator();
        Logc.info("####notifyDeviceOnLineObserver " + mac +  "online:" + online + " " + Thread.currentThread().getName());
        while (iterator.hasNext()) {
            DeviceDataListener listener = iterator.next();
            if(listener != null && !TextUtils.isEmpty(mac) && !TextUtils.isEmpty(listener.getMac()) && mac.equalsIgnoreCase(listener.getMac())) {

                listener.onOnlineChanged(online, mac );
            }
        }

        // From here mac holds the normalized form, or null if it could not be parsed, in which
        // case the isEmpty check skips every status listener; e.g. "aabbccddeeff" becomes
        // "aa:bb:cc:dd:ee:ff" and matches a listener registered as "AA-BB-CC-DD-EE-FF".
        mac = normalizeMacAddress(mac);


        Iterator<DeviceStatusListener> siterator = statusListeners.iterator();
        while (siterator.hasNext()) {
            DeviceStatusListener listener = siterator.next();
            if(listener != null && !TextUtils.isEmpty(mac) && !TextUtils.isEmpty(listener.getMac()) && mac.equalsIgnoreCase(normalizeMacAddress(listener.getMac()))) {

                // Passing listener.getMac() lets the listener see the MAC in the format it
                // registered with.
                listener.onOnlineChanged(online, listener.getMac() );
            }
        }


    }

    /**
     * 统一为 XX:XX:XX:XX:XX:XX 格式，无法识别时返回null
     */
    public static String normalizeMacAddress(String mac) {
        if(mac != null) {
            // A bare 12-character form gets a colon after each pair except the last; e.g.
            // "AABBCCDDEEFF" becomes "AA:BB:CC:DD:EE:FF", 17 characters, and so goes through the
            // check below.
            if(mac.length() == 12) {
                mac = mac.replaceAll(".{2}(?!$)", "$0:");
            }


            if(mac.length() == 17) {
                // Colon-separated hex pairs are returned unchanged, keeping their letter case.
                if(mac.matches("([A-Fa-f0-9]{2}:){5}[A-Fa-f0-9]{2}")) {

                } else {

                    // Otherwise the character at index 2 is taken as the separator, and the string
                    // is kept only if that character separates all six pairs; e.g.
                    // "aa-bb-cc-dd-ee-ff" becomes "aa:bb:cc:dd:ee:ff", while "aa-bb:cc-dd-ee-ff"
                    // yields null.
                    char c = mac.charAt(2);
                    String p = "^[A-Fa-f0-9]{2}("+ c + "[A-Fa-f0-9]{2}){5}$";
                    if(mac.matches(p)) {
                        mac = mac.replace(c, ':');
                    } else {

                        // A 12-character input with non-hex characters also ends here, because its
                        // inserted colons make ':' the tested separator.
                        mac = null;
                    }
                }

            } else {
                // Any length other than 17 after the insertion step yields null, e.g. "AA:BB"; a
                // null input is returned as null.
                mac = null;
            }




        }
        return mac;
    }

    /**
     * Uses the same normalized matching as notifyDeviceOnline and reports the listener's own MAC;
     * data listeners are not notified.
     */
    public synchronized void notifyDeviceReconnect(String mac) {
        Logc.info("####notifyDeviceReconnectObserver " + mac + "reconnect " + Thread.currentThread().getName());
        mac = normalizeMacAddress(mac);

        Iterator<DeviceStatusListener> iterator = statusListeners.iterator();
        while (iterator.hasNext()) {
            DeviceStatusListener listener = iterator.next();
            if(listener != null && !TextUtils.isEmpty(mac) && !TextUtils.isEmpty(listener.getMac()) && mac.equalsIgnoreCase(normalizeMacAddress(listener.getMac()))) {

                listener.onReconnect(listener.getMac() );
            }
        }
    }

    /**
     * Uses the same matching as notifyDeviceReconnect, calling onReady instead.
     */
    public synchronized void notifyDeviceReady(String mac) {
        Logc.info("####notifyDeviceReadyObserver " + mac + "ready " + Thread.currentThread().getName());
        mac = normalizeMacAddress(mac);

        Iterator<DeviceStatusListener> iterator = statusListeners.iterator();
        while (iterator.hasNext()) {
            DeviceStatusListener listener = iterator.next();
            if(listener != null && !TextUtils.isEmpty(mac) && !TextUtils.isEmpty(listener.getMac()) && mac.equalsIgnoreCase(normalizeMacAddress(listener.getMac()))) {

                listener.onReady(listener.getMac() );
            }
        }
    }

    /**
     * The MACs are compared ignoring case but without normalizing, so the caller's mac must use
     * the same separators as the listener's getMac. The set is iterated directly, so callbacks
     * must not add or remove data listeners on this thread.
     */
    public synchronized void notifyDataReceived(String mac, byte[] data, String json) {

        Iterator<DeviceDataListener> iterator = dataListeners.iterator();
        while (iterator.hasNext()) {
            DeviceDataListener listener = iterator.next();
            if(listener != null && !TextUtils.isEmpty(mac) && !TextUtils.isEmpty(listener.getMac()) && mac.equalsIgnoreCase(listener.getMac())) {

                listener.onReceive(data, json);
            }
        }
    }

    /**
     * Uses the same raw matching as notifyDataReceived, calling onSend.
     */
    public synchronized void notifyDataSent(String mac, byte[] data, String json) {
        Iterator<DeviceDataListener> iterator = dataListeners.iterator();
        while (iterator.hasNext()) {
            DeviceDataListener listener = iterator.next();
            if(listener != null && !TextUtils.isEmpty(mac) && !TextUtils.isEmpty(listener.getMac()) && mac.equalsIgnoreCase(listener.getMac())) {

                listener.onSend(data, json);
            }
        }
    }

    /**
     * Uses the same raw matching as notifyDataReceived, calling onResponse.
     */
    public synchronized void notifyDataResponse(String mac, byte[] data, String json) {
        Iterator<DeviceDataListener> iterator = dataListeners.iterator();
        while (iterator.hasNext()) {
            DeviceDataListener listener = iterator.next();
            if(listener != null && !TextUtils.isEmpty(mac) && !TextUtils.isEmpty(listener.getMac()) && mac.equalsIgnoreCase(listener.getMac())) {

                listener.onResponse(data, json);
            }
        }
    }

    /**
     * Status listeners are matched here on the raw mac, unlike online, reconnect and ready events,
     * so the format must equal the listener's getMac apart from case.
     */
    public synchronized void notifyDeviceValue(int code, String mac, byte[] data, String json) {
        Iterator<DeviceStatusListener> iterator = statusListeners.iterator();
        while (iterator.hasNext()) {
            DeviceStatusListener listener = iterator.next();
            if(listener != null && !TextUtils.isEmpty(mac) && !TextUtils.isEmpty(listener.getMac()) && mac.equalsIgnoreCase(listener.getMac())) {

                listener.onValue(code, data, json);
            }
        }
    }

    public synchronized void notifyDeviceMessage(String mac, String json) {
        Iterator<DeviceStatusListener> iterator = statusListeners.iterator();
        while (iterator.hasNext()) {
            DeviceStatusListener listener = iterator.next();
            if(listener != null && !TextUtils.isEmpty(mac) && !TextUtils.isEmpty(listener.getMac()) && mac.equalsIgnoreCase(listener.getMac())) {

                listener.onMessage(json);
            }
        }
    }

    /**
     * When any listener matches, flag must hold at least one byte; only flag[0] is passed on.
     */
    public synchronized void notifyDeviceFlag(String mac, byte[] flag) {
        Iterator<DeviceStatusListener> iterator = statusListeners.iterator();
        while (iterator.hasNext()) {
            DeviceStatusListener listener = iterator.next();
            if(listener != null && !TextUtils.isEmpty(mac) && !TextUtils.isEmpty(listener.getMac()) && mac.equalsIgnoreCase(listener.getMac())) {

                // The byte is sign-extended to int, so 0x7F gives 127 but 0x80 gives -128.
                listener.onState(Integer.valueOf(flag[0]).intValue());
            }
        }
    }


}
