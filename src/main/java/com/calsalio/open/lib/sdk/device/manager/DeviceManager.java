/*
 * Holds the one DeviceManager, made lazily on the first getInstance call.
 */
package com.calsalio.open.lib.sdk.device.manager;

/**
 * The SDK's device manager; OpenSdkManager.init creates it.
 */
public class DeviceManager {

    private static volatile DeviceManager instance;

    private DeviceManager() {
    }

    /**
     * The volatile field plus the second null check under the lock keeps two threads from making
     * two instances.
     */
    public static DeviceManager getInstance() {
        if (instance == null) {
            synchronized (DeviceManager.class) {
                if (instance == null) {
                    instance = new DeviceManager();
                }
            }
        }
        return instance;
    }
}
