/*
 * Repeats one prepared packet over UdpManager on a background thread. It sends count times (5
 * unless setCount changes it), waits 200 ms after each send, and clears running when done or on
 * error.
 */
package com.calsalio.udp.core.protocol;

import com.calsalio.udp.core.UdpManager;
import com.calsalio.udp.wifi.model.PacketModel;

public class ScanWorker {
    private boolean running = false;
    private PacketModel packet = null;
    private int count = 5;

    public void setCount(int count) {
        this.count = count;
    }

    public void setPacket(PacketModel packet) {
        this.packet = packet;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The thread reads packet and count when it runs, and each call starts a new thread regardless
     * of isRunning.
     */
    public void start6() {
        running = true;
        runScanThread();
    }

    private void runScanThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int i = 0;
                    while (i < count) {
                        if (!running) {
                            return;
                        }
                        // With a null packet the loop still counts up to count but neither sends
                        // nor sleeps, so it finishes at once.
                        if (packet != null) {
                            UdpManager.getInstance().sendPacket(packet);
                            Thread.sleep(200);
                        }
                        i++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    running = false;
                }
            }
        }, "ScanThread").start();
    }
}
