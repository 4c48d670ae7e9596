package com.calsalio.xml.protocol;

import android.content.Context;

import com.calsalio.basic.model.DeviceBean;
import com.calsalio.xml.protocol.coder.exception.EncodeException;
import com.calsalio.xml.protocol.model.PacketDataBean;
import com.calsalio.xml.protocol.model.ProtocolDataModel;

/**
 * The devices' XML protocols: only the members the BLE control path calls. The XML codec comes
 * with the xml part; until then no protocol is held and the manager is not initialised, so a BLE
 * device is controlled through its config's PacketCodec, and a JSON packet with no codec is refused.
 */
public class ProtocolManager {

    private static final ProtocolManager instance = new ProtocolManager();

    public static ProtocolManager getInstance() {
        return instance;
    }

    public boolean isInitialized() {
        return false;
    }

    /**
     * The date of the protocol held for the device, empty when none is held.
     */
    public String getProtocolDate(Context context, DeviceBean device) {
        return "";
    }

    public ProtocolDataModel parseProtocol(Context context, String xml) {
        return null;
    }

    public ProtocolDataModel getLocalProtocol(Context context, int productId) {
        return null;
    }

    public String getProtocolError(int productId, short command) {
        return null;
    }

    public String decode(PacketDataBean packet) throws EncodeException {
        throw new EncodeException("no protocol to decode with");
    }

    /**
     * The packet's body bytes, as the BLE write takes them.
     */
    public byte[] encode(PacketDataBean packet) throws EncodeException {
        throw new EncodeException("no protocol to encode with");
    }
}
