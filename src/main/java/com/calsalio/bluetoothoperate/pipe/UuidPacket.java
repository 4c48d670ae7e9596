/*
 * Holds the service, characteristic and descriptor UUID strings of a pipe; the setters return the
 * packet so calls chain, and pipes parse the strings with UUID.fromString when they open.
 */
package com.calsalio.bluetoothoperate.pipe;

/**
 * The UUIDs of a pipe: service, characteristic and (for notifications) the descriptor.
 */
public class UuidPacket {

    private String service;
    private String characteristic;
    /**
     * Read by NotifyIndicatePipe when it subscribes.
     */
    private String descriptor;

    public String getService() {
        return service;
    }

    public UuidPacket setService(String service) {
        this.service = service;
        return this;
    }

    public String getCharacteristic() {
        return characteristic;
    }

    public UuidPacket setCharacteristic(String characteristic) {
        this.characteristic = characteristic;
        return this;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public UuidPacket setDescriptor(String descriptor) {
        this.descriptor = descriptor;
        return this;
    }
}
