/*
 * Callback receiving each UDP packet, already parsed into a PacketModel.
 */
package com.calsalio.udp.core.callback;

import com.calsalio.udp.wifi.model.PacketModel;

/**
 * 接收UDP数据包的回调
 */
public interface PacketListener {
    void onPacket(PacketModel packet);
}
