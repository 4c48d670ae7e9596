package com.calsalio.bind.logic.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;

import com.calsalio.bind.logic.api.bind.modules.ap.utils.WifiHelper;
import com.calsalio.bind.logic.bean.device.DeviceProductBean;
import com.calsalio.udp.wifi.model.PacketModel;
import com.calsalio.udp.wifi.packet.PacketHelper;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * What the Wi-Fi and BLE binding build and check: bind codes, the router credentials for a device,
 * the phone's current network, BLE name patterns.
 */
public final class BleWifiUtils {

    /** The AP credentials command (the device answers 0x8200). */
    public static final short AP_COMMAND = (short) 0x8100;
    private static final int CODE_LENGTH = 8;
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final SecureRandom RANDOM = new SecureRandom();

    private BleWifiUtils() {
    }

    /**
     * A new bind code: 8 random hex digits. The device reports it back to the cloud, which ties the
     * bind to this phone's request.
     */
    public static String generateBindCode() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < CODE_LENGTH; i++) {
            sb.append(Character.forDigit(RANDOM.nextInt(16), 16));
        }
        return sb.toString();
    }

    /** The same as generateBindCode. */
    public static String createBindCode() {
        return generateBindCode();
    }

    /** The same as generateBindCode. */
    public static String createRandomCode() {
        return generateBindCode();
    }

    /**
     * The router block a device is configured with: the code's first 8 bytes (zero-filled), the
     * SSID's and the password's byte lengths, the SSID, the password.
     */
    public static byte[] buildWifiInfo(String code, String ssid, String pwd) {
        byte[] codeBytes = code == null ? new byte[0] : code.getBytes(UTF8);
        byte[] ssidBytes = ssid == null ? new byte[0] : ssid.getBytes(UTF8);
        byte[] pwdBytes = pwd == null ? new byte[0] : pwd.getBytes(UTF8);
        ByteBuffer out = ByteBuffer.allocate(CODE_LENGTH + 2 + ssidBytes.length + pwdBytes.length);
        out.put(codeBytes, 0, Math.min(CODE_LENGTH, codeBytes.length));
        out.position(CODE_LENGTH);
        out.put((byte) ssidBytes.length).put((byte) pwdBytes.length).put(ssidBytes).put(pwdBytes);
        return out.array();
    }

    /** The same as buildWifiInfo. */
    public static byte[] buildRouterData(String code, String ssid, String pwd) {
        return buildWifiInfo(code, ssid, pwd);
    }

    /**
     * The 0x8100 LAN frame (PacketHelper) that hands a device on its hotspot the router: the
     * product's type and subtype in the header, the router block of buildWifiInfo as body.
     */
    public static byte[] buildCommand(String random, String ssid, String pwd, DeviceProductBean product) {
        PacketModel packet = new PacketModel();
        packet.getDeviceInfo().setCommandType(AP_COMMAND);
        if (product != null) {
            packet.getDeviceInfo().setDeviceType(product.getDeviceTypeId());
            packet.getDeviceInfo().setDeviceSubType(product.getDeviceSubtypeId());
        }
        packet.setBody(buildWifiInfo(random, ssid, pwd));
        PacketHelper.finish(packet);
        return packet.getData();
    }

    /**
     * True for a non-empty string of decimal digits.
     */
    public static boolean isNumeric(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether a BLE name fits a pattern, ignoring case: '*' stands for any run of characters and
     * '?' for one; a pattern without them matches the names that start with it.
     */
    public static boolean matchName(String name, String pattern) {
        if (name == null || pattern == null) {
            return false;
        }
        String n = name.toLowerCase(Locale.US);
        String p = pattern.toLowerCase(Locale.US);
        if (p.indexOf('*') < 0 && p.indexOf('?') < 0) {
            return n.startsWith(p);
        }
        StringBuilder regex = new StringBuilder();
        for (char ch : p.toCharArray()) {
            regex.append(ch == '*' ? ".*" : ch == '?' ? "." : java.util.regex.Pattern.quote(String.valueOf(ch)));
        }
        return n.matches(regex.toString());
    }

    /**
     * The SSID the phone is on, without quotes ("" when none).
     */
    public static String getSsid(Context context) {
        return WifiHelper.getCurrentSsid(context);
    }

    /**
     * The BSSID of the router the phone is on, or null.
     */
    public static String getBssid(Context context) {
        WifiInfo info = WifiInfoUtil.getWifiInfo(context);
        return info == null ? null : info.getBSSID();
    }

    @SuppressWarnings("deprecation")
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }
}
