/*
 * Turns router credentials into a list of UDP packet lengths through the native library, then
 * broadcasts zero-filled packets of those lengths. The constructor keeps the application context,
 * seeds the SSID from the connected Wi-Fi, opens the shared socket and runs the native lead-code
 * routine once. setRouterSsid and setRouterPassWord should precede startScan, which gets the
 * lengths from native code and runs a BroadcastThread on its own thread. stopScan interrupts that
 * thread.
 */
package com.drabeto.cfe;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class Xactivity {
    static {
        // Loads the library behind every native method here, once, when the class is first used.
        System.loadLibrary("packing");
    }

    private String ssid;
    private String pass;
    /**
     * Created once in the constructor and handed to every broadcast thread; stays null if the
     * context is null or creation fails.
     */
    private DatagramSocket sendsocket = null;
    private Context context;

    private int[] scanResult;
    private int[] leadingCode;
    private Thread sThread = null;

    public Xactivity(Context context){
        if (context != null) {
            this.context = context.getApplicationContext();
            // A default, so startScan has an SSID even if setRouterSsid is never called; empty
            // when no name is known.
            ssid = NetworkUtils.getCurrentSsid(context);
            udpSendClass();
            sendLeadCode();
        }
    }

    public void setRouterPassWord(String password) {
        pass = password;
    }
    public void setRouterSsid(String ssid) {
        this.ssid = ssid;
    }
    public void startScan(){
        // The native call combines the last SSID and password set. The returned values are used as
        // packet lengths.
        scanResult = nativeStartCA(ssid, pass);

        // Each start creates a new thread that sends at a 10 ms interval, in place of the last one.
        stopScan();
        sThread = new Thread(new BroadcastThread(scanResult, sendsocket, 10));
        sThread.start();


        Log.e("uu","Xactivity ssid:"+ssid+" pass:"+"***");
    }
    public void stopScan(){
        if (sThread != null) {
            // Only sets the interrupt flag; sending ends once the loop sees it, usually inside a
            // sleep.
            sThread.interrupt();
        }
    }

    public class BroadcastThread extends Thread {
        int[] packetSizes;
        DatagramSocket socket;
        int interval;

        public BroadcastThread(int[] packetSizes, DatagramSocket socket, int interval) {
            this.socket = socket;
            this.interval = interval;
            this.packetSizes = packetSizes;
        }

        @Override
        public void run(){
            sendPackets(packetSizes,socket,interval);
        }


        public void sendPackets(int[] packetSizes, DatagramSocket socket, int interval) {
            List<byte[]> packets = buildPackets(packetSizes);
            InetAddress broadcastAddress = null;
            try {
                broadcastAddress = InetAddress.getByName(com.calsalio.udp.core.Utils.NetSettings.broadcastAddress);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

            try {
                // Runs as the Runnable of the outer thread, so the current thread's flag is checked
                while (!interrupted()) {
                    for (int i = 0; i < packets.size(); i++) {
                        // Each data packet is preceded by five lead-code calls with a pause after
                        // each, so one packet costs six pauses: 60 ms at the 10 ms interval
                        // startScan uses.
                        for (int j = 0; j < 5; j++) {
                            sendLeadCode();
                            BroadcastThread.sleep(interval);
                        }

                        // The port is NetSettings.nativeLinkPort (6445). Only the packet's length varies between sends.
                        final DatagramPacket packet = new DatagramPacket(packets.get(i), packets.get(i).length, broadcastAddress, com.calsalio.udp.core.Utils.NetSettings.nativeLinkPort);
                        try {
                            socket.send(packet);
                        } catch (IOException e) {
                            // a send that fails (the network briefly gone) does not end the broadcast
                            e.printStackTrace();
                        }

                        BroadcastThread.sleep(interval);
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt during any sleep ends the thread at once, without sending the
                // remaining packets.
                return;
            }
        }

        // Only the packet lengths carry data; the contents are zeros
        private List<byte[]> buildPackets(int[] packetSizes) {
            final List<byte[]> result = new ArrayList<byte[]>();

            for (int i = 0; i < packetSizes.length; i++) {
                // A negative length from native code throws here and ends the thread before
                // anything is sent.
                final byte[] b = new byte[packetSizes[i]];
                for (int j = 0; j < packetSizes[i]; j++) {
                    b[j] = 0;
                }
                result.add(b);
            }

            return result;
        }
    }

    private void sendLeadCode() {
        // Each call replaces leadingCode with the array the native routine returns.
        leadingCode = nativeStartLeadCode();
    }

    private void udpSendClass() {
        try {
            // An unbound socket on an ephemeral port; on failure the trace is printed and
            // sendsocket stays null.
            sendsocket = new DatagramSocket();
            System.out.println("socket is create");
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    private native int[] nativeStartCA(String ssid, String password);

    private native int[] nativeStartLeadCode();

    private native int nativeStop();

    private native void nativeCloseUart();
    private native int nativeOpenUart(int port, int baudrate);
    private native int nativeInit();
    private native int nativeDeinit();
}
