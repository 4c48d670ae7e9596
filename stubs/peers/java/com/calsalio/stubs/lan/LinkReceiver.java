package com.calsalio.stubs.lan;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the radio of devices that wait to be configured (a device is not rebuilt): on
 * 127.0.0.1 it hears the configuration broadcasts and decodes them, and hands each router it decodes
 * to the LAN's devices that are not on a network yet. Ports (0: any free one): the smart-link
 * length coding (NetSettings.smartLinkPort), the native-coded broadcast (NetSettings.nativeLinkPort),
 * and the datagrams "ssid\0password" of the Realtek and Hi-Flying library stand-ins.
 * <p>Smart-link length coding (only a datagram's length carries data): 1450, 1451, 1452, then frame
 * byte i as 256 * (i % 4 + 1) + byte, and after every fourth byte the group number + 1280. The frame
 * is [length n][SSID length][password length][SSID][password][extra][16-bit sum, high byte first]
 * with the sum over the bytes before it. In compat mode lengths above 1280 lose 1280 and those then
 * below 64 gain 176. Native coding: 1000 + n, then 28 + each byte of "ssid\0password".
 */
public class LinkReceiver implements Closeable {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final StandInLan lan;
    private final List<DatagramSocket> sockets = new ArrayList<>();
    /** What was decoded: "kind ssid/password" (with "+compat" or the extra data when present). */
    public final List<String> heard = new java.util.concurrent.CopyOnWriteArrayList<>();
    private volatile long lastSmartLink, longestPause;

    public LinkReceiver(StandInLan lan) throws Exception {
        this.lan = lan;
        listen("smartlink", new LengthDecoder());
        listen("native", null);
        listen("realtek", null);
        listen("hiflying", null);
    }

    public int smartLinkPort() {
        return sockets.get(0).getLocalPort();
    }

    public int nativePort() {
        return sockets.get(1).getLocalPort();
    }

    public int realtekPort() {
        return sockets.get(2).getLocalPort();
    }

    public int hiflyingPort() {
        return sockets.get(3).getLocalPort();
    }

    /** The longest silence between two smart-link datagrams so far, in ms. */
    public long longestPause() {
        return longestPause;
    }

    private void listen(final String kind, final LengthDecoder decoder) throws Exception {
        final DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        sockets.add(socket);
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[2048];
            ByteArrayOutputStream nativeBytes = null;
            int nativeLength = 0;
            while (!socket.isClosed()) {
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(in);
                } catch (Exception e) {
                    return;
                }
                int length = in.getLength();
                if (decoder != null) {
                    long now = System.currentTimeMillis();
                    longestPause = lastSmartLink == 0 ? 0 : Math.max(longestPause, now - lastSmartLink);
                    lastSmartLink = now;
                    decoder.feed(length);
                } else if (kind.equals("native")) {
                    if (length >= 1000) {
                        nativeBytes = new ByteArrayOutputStream();
                        nativeLength = length - 1000;
                    } else if (nativeBytes != null) {
                        nativeBytes.write(length - 28);
                        if (nativeBytes.size() == nativeLength) {
                            heard(kind, new String(nativeBytes.toByteArray(), UTF8));
                            nativeBytes = null;
                        }
                    }
                } else {
                    heard(kind, new String(in.getData(), 0, length, UTF8));
                }
            }
        }, "link-" + kind);
        thread.setDaemon(true);
        thread.start();
    }

    private void heard(String kind, String router) {
        int zero = router.indexOf('\0');
        if (zero >= 0) {
            heard.add(kind + " " + router.substring(0, zero) + "/" + router.substring(zero + 1));
            lan.configure(router.substring(0, zero), router.substring(zero + 1), kind);
        }
    }

    @Override
    public void close() {
        for (DatagramSocket socket : sockets) {
            socket.close();
        }
    }

    /** Reads the smart-link length coding one datagram length at a time. */
    private class LengthDecoder {
        private ByteArrayOutputStream frame;
        private boolean compat;

        void feed(int length) {
            boolean compatSync = length >= 170 && length <= 172;
            if (length >= 1450 && length <= 1452 || compatSync) {
                compat = compatSync;
                frame = length % 10 == 2 ? new ByteArrayOutputStream() : null;
                return;
            }
            if (frame == null) {
                return;
            }
            int index = frame.size();
            if (length >= 256 && length < 1280 && length / 256 == index % 4 + 1) {
                frame.write(length % 256);
                byte[] f = frame.toByteArray();
                if (f.length > 2 && f.length == (f[0] & 0xFF)) {
                    frame = null;
                    decoded(f);
                }
            } else if ((compat ? length - 176 : length - 1280) != index / 4) {
                frame = null;
            }
        }

        private void decoded(byte[] f) {
            int n = f.length, s = f[1] & 0xFF, p = f[2] & 0xFF, sum = 0;
            for (int i = 0; i < n - 2; i++) {
                sum += f[i] & 0xFF;
            }
            if (3 + s + p + 2 > n || (sum & 0xFFFF) != ((f[n - 2] & 0xFF) << 8 | (f[n - 1] & 0xFF))) {
                return;
            }
            String extra = new String(f, 3 + s + p, n - 5 - s - p, UTF8);
            String ssid = new String(f, 3, s, UTF8), password = new String(f, 3 + s, p, UTF8);
            heard.add("smartlink " + ssid + "/" + password + (extra.isEmpty() ? "" : " " + extra) + (compat ? " +compat" : ""));
            lan.configure(ssid, password, "smartlink");
        }
    }
}
