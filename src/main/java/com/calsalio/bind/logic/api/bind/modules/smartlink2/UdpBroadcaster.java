/*
 * Broadcasts SSID, password and extra bytes as UDP datagrams whose lengths carry the data, while
 * the payload content is never filled. send builds one frame, and a background thread then repeats
 * the sync packets and encoded frame bytes until stop is called. Socket, frame, loop thread and
 * stop flag are static, so all callers share one send loop.
 */
package com.calsalio.bind.logic.api.bind.modules.smartlink2;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class UdpBroadcaster {
    private static UdpBroadcaster instance = null;

    public static UdpBroadcaster getInstance() {
        if (instance == null)
            instance = new UdpBroadcaster();
        return instance;
    }

    private static DatagramSocket socket;
    private static int sync1Port = 1450;
    private static int sync2Port = 1451;
    private static int sync3Port = 1452;
    private static int targetPort = 50000;
    /**
     * The frame has 128 bytes and its first byte is read back as a signed count, so the three
     * fields plus 5 must stay within 127.
     */
    private static byte[] frame = new byte[128];
    private static byte[] payload = new byte[1500];
    private static volatile boolean stopped ;
    private static Thread loop;
    private boolean offsetEnabled;
    private byte[] passwordBytes = new byte[65];
    private byte[] ssidBytes = new byte[65];
    private byte[] extraBytes = new byte[65];
    private InetAddress broadcastAddress = null;
    private DatagramPacket packet = null;
    private static int currentCode;
    private int port = 0;

    private UdpBroadcaster() {
        stopped = false;
    }

    public void send(byte[] ssidBytes, byte[] pwdBytes, byte[] extraBytes) {
        // One send loop at a time: the one before ends, and closes its socket, before this one starts.
        stop();
        if (loop != null) {
            try {
                loop.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        try {
            broadcastAddress = InetAddress.getByName(com.calsalio.udp.core.Utils.NetSettings.broadcastAddress);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.ssidBytes = ssidBytes;
        this.passwordBytes = pwdBytes;
        this.extraBytes = extraBytes;

        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);

            int count = 0;
            // Layout: total, ssid length, password length, ssid, password, extra, then two
            // checksum bytes. The total adds 3 header bytes and 2 checksum bytes, so a 4-byte
            // ssid, 8-byte password and no extra give 17.
            frame[count++] = (byte) (this.ssidBytes.length + 3 + this.passwordBytes.length +
                    this.extraBytes.length + 2);
            frame[count++] = (byte) this.ssidBytes.length;
            frame[count++] = (byte) this.passwordBytes.length;

            for (int i = 0; i < this.ssidBytes.length; i++)
                frame[count++] = this.ssidBytes[i];

            for (int i = 0; i < this.passwordBytes.length; i++)
                frame[count++] = this.passwordBytes[i];

            for (int i = 0; i < this.extraBytes.length; i++)
                frame[count++] = this.extraBytes[i];

            // 16-bit checksum over the frame, appended high byte first
            short sum = 0;
            // The checksum covers the header too. Header bytes 17, 4 and 8 alone sum to 29, giving
            // a high byte of 0 and a low byte of 29.
            for (int i = 0; i < count; i++) {
                sum += 0xff & frame[i];
            }

            frame[count++] = (byte) ((sum & 0xffff) >> 8);
            frame[count++] = (byte) (sum & 0xff);

        } catch (SocketException e) {
            e.printStackTrace();
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                sendLoop();
            }
        });
        // The flag is cleared only after the frame is built and just before the thread starts,
        // undoing the stop() above.
        stopped = false;
        loop = thread;
        thread.start();
    }

    private void sendLoop() {
        while (!stopped) {
            try {
                // The port is re-read on every pass.
                port = com.calsalio.udp.core.Utils.NetSettings.smartLinkPort;
                int dataLen = 1;
                // The sync names are used as datagram lengths of 1450, 1451 and 1452, not as
                // ports.
                sendPacket(sync1Port);
                sendPacket(sync2Port);
                sendPacket(sync3Port);

                // each frame byte is encoded in the packet length; every 4 bytes a sequence marker follows
                for (int n = 0; n < frame[0]; n++) {
                    // dataLen cycles from 1 to 4, so the first byte 17 goes out as length
                    // 256+17=273. After bytes n=3 and n=7, markers 1281 and 1282 follow.
                    currentCode = dataLen * 256 + (0xff & frame[n]);
                    sendPacket(currentCode);
                    if (n % 4 == 3) {
                        currentCode = (n / 4) + 1 + 1280;
                        sendPacket(currentCode);
                    }
                    dataLen++;
                    if (dataLen == 5)
                        dataLen = 1;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The socket closes only after the loop ends, once stop() has set the flag.
        socket.close();
    }

    public void setOffsetEnabled(boolean enabled) {
        offsetEnabled = enabled;
    }

    private void sendPacket(int packetLen) {
        // Once stopped, every remaining call in the pass returns at once, so the loop ends
        // quickly.
        if (stopped) return;
        try {
            if (offsetEnabled) {
                // With the offset on, marker 1281 becomes 1 and then 177, and sync 1450 becomes
                // 170. Data codes of 257 to 1279 are unchanged.
                if (packetLen > 1280)
                    packetLen = packetLen - 1280;
                if (packetLen < 64)
                    packetLen = packetLen + 176;
            }

            packet = new DatagramPacket(payload, packetLen, broadcastAddress, port);
            socket.send(packet);
            // The 10 ms gap keeps each length-coded datagram a separate send.
            Thread.sleep(10);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        stopped = true;
    }
}
