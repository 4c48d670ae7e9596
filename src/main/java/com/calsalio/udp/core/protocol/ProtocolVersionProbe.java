/*
 * Runs a background burst of discovery packets through UdpManager to draw replies from devices.
 * start5 sets the running flag and launches a thread that sends five rounds of packets. Each round
 * sends an open packet, pauses 200 ms, then sends a 0x4005 state request and a sequenced 0x9400
 * open packet. The thread clears the flag when it finishes or fails. buildProbePacket chooses
 * between an open packet and a state request by UdpManager's data type.
 */
package com.calsalio.udp.core.protocol;

import com.calsalio.udp.core.UdpManager;
import com.calsalio.udp.core.Utils.DataType;
import com.calsalio.udp.wifi.model.PacketModel;
import com.calsalio.udp.wifi.model.UdpDeviceDataBean;
import com.calsalio.udp.wifi.packet.PacketHelper;
import com.calsalio.udp.wifi.packet.factory.vopen.OpenPacketFactory;
import com.calsalio.udp.wifi.utils.ByteCodec;

public class ProtocolVersionProbe {
    private boolean running = false;

    public boolean isRunning() {
        return running;
    }

    /**
     * Does not check isRunning, so each call launches another thread even while one is active.
     */
    public synchronized void start5() {
        running = true;
        runProbeThread();
    }

    private void runProbeThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int i = 0;
                    while (i < 5) {
                        // Checked at the start of each round, so clearing running stops the loop
                        // before its next send.
                        if (!running) {
                            return;
                        }
                        //先发送开放协议包
                        OpenPacketFactory factory = new OpenPacketFactory();
                        PacketModel packetModel = factory.buildOpen();
                        UdpManager.getInstance().sendPacket(packetModel);
                        // With one 200 ms sleep per round, five rounds take about one second plus
                        // send time.
                        Thread.sleep(200);
                        //再发送状态请求包和带序号的开放协议包
                        UdpManager.getInstance().sendPacket(buildStateRequest());
                        UdpManager.getInstance().sendPacket(buildOpenPacket());

                        i++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Reset in finally, so the flag drops whether the five rounds complete or an
                    // exception ends them early.
                    running = false;
                }
            }
        }, "ProtocolVersionThread").start();
    }

    private PacketModel buildInfoRequest() {
        PacketModel pkt = new PacketModel();
        UdpDeviceDataBean bean = new UdpDeviceDataBean();
        bean.setCommandType((short) 0x4001);
        bean.setDataStatus((byte) -128);
        pkt.setDeviceInfo(bean);
        com.calsalio.udp.wifi.packet.PacketHelper.finish(pkt);
        return pkt;
    }

    private PacketModel buildStateRequest() {
        PacketModel pkt = new PacketModel();
        UdpDeviceDataBean bean = new UdpDeviceDataBean();
        bean.setCommandType((short) 0x4005);
        bean.setDataStatus((byte) -128);
        pkt.setDeviceInfo(bean);
        com.calsalio.udp.wifi.packet.PacketHelper.finish(pkt);
        return pkt;
    }

    private PacketModel buildProbePacket() {
        if (UdpManager.getInstance().getDataType() == DataType.OPEN) {
            OpenPacketFactory factory = new OpenPacketFactory();
            PacketModel build = factory.buildOpen();
            return build;
        }
        return buildStateRequest();
    }

    private PacketModel buildOpenPacket() {
        // Each call draws a fresh value from ByteCodec.nextSeq, so the open packet in every round
        // carries a new sequence number.
        int seq = ByteCodec.nextSeq();
        OpenPacketFactory openPacketFactory = new OpenPacketFactory();
        openPacketFactory.setSeq(seq);
        PacketModel packet = openPacketFactory.build((short) 0x9400);
        PacketHelper.finish(packet);
        return packet;
    }

    public static void main(String[] args){
        ProtocolVersionProbe protocolVersionProbe = new ProtocolVersionProbe();
        protocolVersionProbe.buildProbePacket();
    }
}
