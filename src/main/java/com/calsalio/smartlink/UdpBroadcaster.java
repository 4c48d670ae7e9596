/*
 * Encodes an SSID, a password and extra bytes only in the lengths of UDP broadcast datagrams.
 * startBroadcast builds a header holding the field lengths, the data and a 16-bit additive
 * checksum, opens a broadcast socket, and starts one thread that repeats the sequence until stop
 * sets the shared flag. Each round sends three marker lengths, then every header byte offset by
 * 256 times a position from 1 to 4, with a counter length after every fourth byte. The loop thread
 * closes the socket when it ends. One lazily created instance is used.
 */
package com.calsalio.smartlink;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class UdpBroadcaster {
    private static UdpBroadcaster instance;
    /**
     * Sent in this order at the start of every round, before the header bytes.
     */
    private static int startMarker = 1450;
    private static int middleMarker = 1451;
    private static int endMarker = 1452;
    private InetAddress broadcastAddress = null;
    private DatagramPacket packet = null;
    private static volatile boolean stopRequested;
    private static Thread loop;
    private static DatagramSocket socket;
    private static int port = 50000;
    private int targetPort = 0;
    /**
     * Layout: [0] total byte count, [1] SSID length, [2] password length, then the SSID, password
     * and extra bytes, then the checksum's high and low bytes.
     */
    private static byte[] header = new byte[128];
    /**
     * Its contents are never written, so only the length of each datagram carries data.
     */
    private static byte[] payload = new byte[1500];
    private static int packetLength;
    private boolean compatMode;
    private byte[] passwordBytes = new byte[65];
    private byte[] ssidBytes = new byte[65];
    private byte[] extraBytes = new byte[65];

    private UdpBroadcaster(){
        stopRequested = false;
    }

    public static UdpBroadcaster getInstance(){
        if (instance == null){
            instance = new UdpBroadcaster();
        }
        return instance;
    }

   public void startBroadcast(byte[] ssidBytes, byte[] passwordBytes,byte[] extraBytes){
        // One send loop at a time: the one before ends, and closes its socket, before this one starts.
        stop();
        if (loop != null) {
            try {
                loop.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
           // 构建数据包
           int idx = 0;
           short crc = 0;
           try {
               // If the lookup fails, the field keeps its previous value, which is null on the
               // first run.
               broadcastAddress = InetAddress.getByName(com.calsalio.udp.core.Utils.NetSettings.broadcastAddress);
           } catch (Exception e){
               ThrowableExtension.printStackTrace(e);
           }
           this.ssidBytes = ssidBytes;
           this.passwordBytes = passwordBytes;
           this.extraBytes = extraBytes;
           try {
               socket = new DatagramSocket();
               socket.setBroadcast(true);
               // Works out to 3 prefix bytes, the data, and 2 checksum bytes; for example, with
               // SSID 4, password 8 and extra 1 the result is 5 + 9 + 2 + 2 = 18 = 3 + 13 + 2. The
               // length of the extra bytes is not stored on its own.
               header[0] = (byte)(((this.ssidBytes.length + 1) + (this.passwordBytes.length + 1) + (this.extraBytes.length + 1)) + 2);
               header[1] = (byte)this.ssidBytes.length;
               // Data starts at index 3, after the count and the two lengths.
               int k = idx + 3;
               header[idx + 2] = (byte)this.passwordBytes.length;
               idx = k;
               for (int i =0; i < this.ssidBytes.length; i++){
                        header[idx] = this.ssidBytes[i];
                        idx++;
               }
               for (int i = 0; i < this.passwordBytes.length; i ++){
                   header[idx] = this.passwordBytes[i];
                   idx++;
               }
               for (int i = 0; i < this.extraBytes.length; i ++){
                   header[idx] = this.extraBytes[i];
                   idx++;
               }
               // Adds bytes 0 to idx−1 as unsigned values 0 to 255, wrapping at 16 bits; the two
               // checksum bytes are not included in the sum.
               for (int i = 0; i < idx; i ++){
                   int tmp= (char)(header[i] & 0xff);
                   crc = (short)(tmp + crc);
               }
               k = idx + 1;
               // High byte first: a sum of 300 gives 1 here and 44 in the next byte.
               header[idx] = (byte) ((crc & 0xffff) >> 8);
               header[k] = (byte) (crc & 0xff);
           }catch (SocketException e){
               ThrowableExtension.printStackTrace(e);
           }
           //发送数据包
           Thread thread = new Thread(new Runnable() {
               public void run() {
                   sendLoop();
               }
           });
           // Reset before the loop starts, so that a stop() from an earlier run does not end it.
           stopRequested = false;
           loop = thread;
           thread.start();
       }

    private void sendLoop(){
        while (!stopRequested) {
           try{
               // Read again on every round, so a port change takes effect on the next round.
               targetPort = com.calsalio.udp.core.Utils.NetSettings.smartLinkPort;
               // magic code
               sendPacket(startMarker);
               sendPacket(middleMarker);
               sendPacket(endMarker);

               // idx cycles 1, 2, 3, 4 to mark each byte's position within a group of four; dix
               // counts the groups and restarts at 0 on every round.
               int idx = 1, dix = 0;
               for (int i = 0; i < header[0]; i++) {
                   // A header byte of 65 at i = 0 gives 65 + 256 × 1 = 321; the same byte at i = 3
                   // gives 65 + 1024 = 1089.
                   packetLength = (char) (header[i] & 0xff) + 256 * idx;
                   sendPacket(packetLength);

                   if ((i % 4) == 3) {
                       // After the first group of four this is 1 + 1280 = 1281, then 1282, and so
                       // on.
                       packetLength = ++dix + 1280;
                       sendPacket(packetLength);
                   }

                   idx++;
                   if (idx == 5) {
                       idx = 1;
                   }
               }
           }catch (Exception e){
               ThrowableExtension.printStackTrace(e);
           }
     }
     // The socket is static and shared, which is why startBroadcast waits for this thread to end
     // before opening a new one.
     socket.close();
 }

    public  void setCompatMode(boolean flag) {
        this.compatMode = flag;
    }

    private void sendPacket(int len) {
        // Checked before every packet so a round ends quickly once stop is called.
        if (stopRequested) return;
        try {
            if (compatMode) {
                // In compat mode 1281 becomes 1 and then 1 + 176 = 177, while the marker 1450
                // becomes 170; 321 is left unchanged.
                if (len > 1280) {
                    len -= 1280;
                }
                if (len < 64) {
                    len += 176;
                }
            }
            packet = new DatagramPacket(payload, len, broadcastAddress, targetPort);
            socket.send(packet);
            // Leaves about 10 ms between datagrams.
            Thread.sleep(10);
        }catch (Exception e){
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
    }

    public void stop(){
        // The flag is volatile so the loop thread sees the change; the socket is closed only once
        // that thread exits.
        stopRequested = true;
    }
}
