package com.calsalio.xml.protocol.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One protocol of a product (a <protocol> of its document); its version is the data version of the
 * packets. Each packet lists the commands it is sent under and its fields in order.
 */
public class ProtocolBean {

    private int productVersion;
    private final List<Packet> packets = new ArrayList<>();

    public ProtocolBean(int productVersion) {
        this.productVersion = productVersion;
    }

    public int getProductVersion() {
        return productVersion;
    }

    public List<Packet> getPackets() {
        return packets;
    }

    /**
     * A <packet>: its commands, whether an update flag (a bit for each field that is set, the first
     * field in the lowest bit) comes before the fields, and each field's name and length in bytes.
     */
    public static class Packet {
        public final List<Integer> commands = new ArrayList<>();
        public final boolean flags;
        public final List<String> names = new ArrayList<>();
        public final List<Integer> lengths = new ArrayList<>();

        public Packet(boolean flags) {
            this.flags = flags;
        }

        /** The length of the update flag in bytes (0 without one). */
        public int flagLength() {
            return flags ? (names.size() + 7) / 8 : 0;
        }
    }
}
