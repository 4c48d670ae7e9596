package com.calsalio.stubs.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.calsalio.bluetoothoperate.utils.CRCUtil;
import com.calsalio.bluetoothoperate.utils.Encrypt;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stands in for a BLE device of the open platform (a device is not rebuilt). Under Robolectric's
 * Bluetooth shadows it advertises its name and manufacturer data to the LE scanner and accepts GATT
 * connections with the services 180a (device information), 180f (battery) and ff12 (ff01 write,
 * ff02 notify, ff03 indicate). Once the app subscribes to ff03 it asks for authentication (with or
 * without encryption); it then answers each frame written to ff01 from the request and its state:
 * time get/set, bind, real-time data, config data (the payload becomes its status, answered and
 * pushed as run data), history count/record/confirm/clear. Answers go out as 20-byte indications
 * on the main looper, after the write has completed. For Wi-Fi provisioning it has the service d001
 * (0001 write, 0002 notify): a frame 0x0090 there carries the router ([8-byte bind code][SSID
 * length][password length][SSID][password], then maybe the server's IP and port), which it keeps
 * and answers with 0xA090 and its MAC on 0002.
 */
public class StandInBleDevice {

    private static final UUID CCCD = uuid("2902");
    private static final int AUTH_DEV = 0xA001, AUTH_APP = 0x0001, GET_TIME = 0x0022, SET_TIME = 0x0023,
            HISTORY_COUNT = 0x0030, HISTORY_DATA = 0x0031, BIND = 0x0032,
            HISTORY_CLEAR = 0x0035, REAL_TIME = 0x0037, CONFIG = 0x0040, RUN_DATA_ACK = 0x0041, WIFI = 0x0090;

    private final String mac;
    private final String name;
    private final boolean encrypted;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Integer> received = new ArrayList<>();
    private final List<byte[]> history = new ArrayList<>();
    private byte[] status = {0};
    private byte[] clock;
    private long clockSetAt;
    private int battery = 80;
    private boolean answering = true;
    private Session session;
    private final List<String> reads = new ArrayList<>();
    private String[] router;

    public StandInBleDevice(String mac, String name, boolean encrypted) {
        this.mac = mac.toUpperCase();
        this.name = name;
        this.encrypted = encrypted;
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Switches Bluetooth on, advertises (a complete local name and the manufacturer-specific data)
     * and waits for connections.
     */
    public StandInBleDevice install(Context context, byte[] manufacturerData) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer advert = ByteBuffer.allocate(7 + nameBytes.length + manufacturerData.length);
        advert.put(new byte[]{2, 0x01, 0x06}).put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes)
                .put((byte) (manufacturerData.length + 1)).put((byte) 0xFF).put(manufacturerData);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advert.array()), -50, SystemClock.elapsedRealtimeNanos()));
        shadowOf(device).setGattConnectionInterceptor(gatt -> main.post(() -> accept(gatt)));
        return this;
    }

    public synchronized List<Integer> getReceivedCommands() {
        return new ArrayList<>(received);
    }

    public synchronized byte[] getStatus() {
        return status.clone();
    }

    public synchronized void addHistory(byte[] record) {
        history.add(record);
    }

    public synchronized int getHistorySize() {
        return history.size();
    }

    /** The short UUIDs of the characteristics read, in order. */
    public synchronized List<String> getReads() {
        return new ArrayList<>(reads);
    }

    /** The bind code, SSID and password provisioning gave (null before). */
    public synchronized String[] getRouter() {
        return router;
    }

    /**
     * A silent device takes writes and answers none.
     */
    public synchronized void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /**
     * Sets the battery level and notifies it when the app has subscribed.
     */
    public synchronized void setBattery(int level) {
        battery = level;
        Session s = session;
        if (s != null && s.batterySubscribed) {
            s.notify(s.battery, new byte[]{(byte) level});
        }
    }

    private synchronized void accept(BluetoothGatt gatt) {
        session = new Session(gatt);
        session.shadow.notifyConnection(mac);
    }

    private byte[] macBytes() {
        byte[] bytes = new byte[6];
        String hex = mac.replace(":", "");
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static byte[] frame(int cmd, byte[] payload) {
        ByteBuffer frame = ByteBuffer.allocate(payload.length + 7);
        frame.put((byte) 0x3A).putShort((short) (payload.length + 4)).put((byte) 0).putShort((short) cmd).put(payload);
        frame.put(CRCUtil.calcCrc8(Arrays.copyOfRange(frame.array(), 1, payload.length + 6)));
        return frame.array();
    }

    private byte[] currentTime() {
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        byte isLocal = 0, zone = 0;
        if (clock != null) {
            isLocal = clock[0];
            zone = clock[8];
            time.clear();
            time.set(2000 + clock[1], clock[2] - 1, clock[3], clock[4], clock[5], clock[6]);
            time.add(Calendar.MILLISECOND, (int) (System.currentTimeMillis() - clockSetAt));
        }
        int week = time.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : time.get(Calendar.DAY_OF_WEEK) - 1;
        return new byte[]{isLocal, (byte) (time.get(Calendar.YEAR) - 2000), (byte) (time.get(Calendar.MONTH) + 1),
                (byte) time.get(Calendar.DAY_OF_MONTH), (byte) time.get(Calendar.HOUR_OF_DAY), (byte) time.get(Calendar.MINUTE),
                (byte) time.get(Calendar.SECOND), (byte) week, zone};
    }

    /**
     * One GATT connection: the services, the frame being written and the session key.
     */
    private class Session extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic dataOut, dataIndicate, battery, wifiIn, wifiOut;
        final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
        byte[] key;
        boolean batterySubscribed;

        Session(BluetoothGatt gatt) {
            this.gatt = gatt;
            shadow = shadowOf(gatt);
            app = shadow.getGattCallback();
            shadow.setGattCallback(this);
            BluetoothGattService info = new BluetoothGattService(uuid("180a"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            String[][] values = {{"2a23", mac.replace(":", "")}, {"2a24", "SI-100"}, {"2a25", "SN0001"}, {"2a26", "1.0.0"},
                    {"2a27", "HW-1"}, {"2a28", "2.0.1"}, {"2a29", "Calsalio"}, {"2a2a", "none"}, {"2a50", "0001"}};
            for (String[] value : values) {
                characteristic(info, value[0], BluetoothGattCharacteristic.PROPERTY_READ).setValue(value[1].getBytes(StandardCharsets.US_ASCII));
            }
            BluetoothGattService power = new BluetoothGattService(uuid("180f"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            battery = characteristic(power, "2a19", BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            battery.setValue(new byte[]{(byte) StandInBleDevice.this.battery});
            BluetoothGattService serial = new BluetoothGattService(uuid("ff12"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            dataOut = characteristic(serial, "ff01", BluetoothGattCharacteristic.PROPERTY_WRITE);
            characteristic(serial, "ff02", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            dataIndicate = characteristic(serial, "ff03", BluetoothGattCharacteristic.PROPERTY_INDICATE);
            BluetoothGattService wifi = new BluetoothGattService(uuid("d001"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            wifiIn = characteristic(wifi, "0001", BluetoothGattCharacteristic.PROPERTY_WRITE);
            wifiOut = characteristic(wifi, "0002", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            for (BluetoothGattService service : new BluetoothGattService[]{info, power, serial, wifi}) {
                shadow.addDiscoverableService(service);
            }
        }

        private BluetoothGattCharacteristic characteristic(BluetoothGattService service, String shortUuid, int properties) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(shortUuid), properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
                shadow.allowCharacteristicNotification(characteristic);
            }
            service.addCharacteristic(characteristic);
            return characteristic;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            synchronized (StandInBleDevice.this) {
                reads.add(c.getUuid().toString().substring(4, 8));
            }
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
            if (descriptor.getCharacteristic() == battery) {
                // Any write to the battery level's 2902 descriptor counts as a subscription in
                // this stub, even the disable value, and nothing clears the flag later. Under the
                // Bluetooth GATT rules, writing 0x0000 to that descriptor turns notifications off.
                batterySubscribed = true;
            } else if (descriptor.getCharacteristic() == dataIndicate
                    && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                send(frame(AUTH_DEV, new byte[]{(byte) (encrypted ? 1 : 0)}));
            }
        }

        /**
         * The part is taken before the app hears the write, the answer is sent after it.
         */
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] answer = c == dataOut || c == wifiIn ? take(c.getValue()) : null;
            app.onCharacteristicWrite(g, c, status);
            if (answer != null && c == wifiIn) {
                // The provisioning answer is notified on 0002 whether or not the app has written
                // that characteristic's 2902 descriptor. Under the Bluetooth GATT rules, a server
                // notifies only after the client has enabled notifications there.
                notify(wifiOut, answer);
            } else if (answer != null) {
                send(answer);
            }
        }

        private byte[] take(byte[] part) {
            synchronized (StandInBleDevice.this) {
                if (incoming.size() == 0 && part[0] != 0x3A) {
                    return null;
                }
                incoming.write(part, 0, part.length);
                byte[] in = incoming.toByteArray();
                if (in.length < 3 || in.length < ((in[1] & 0xff) << 8 | (in[2] & 0xff)) + 3) {
                    return null;
                }
                incoming.reset();
                if (in[in.length - 1] != CRCUtil.calcCrc8(Arrays.copyOfRange(in, 1, in.length - 1))) {
                    return null;
                }
                int cmd = (in[4] & 0xff) << 8 | (in[5] & 0xff);
                byte[] payload = Arrays.copyOfRange(in, 6, in.length - 1);
                boolean plain = cmd == AUTH_APP || cmd == BIND || cmd >= 0x0050 && cmd <= 0x0052;
                if (key != null && !plain) {
                    payload = Encrypt.decrypt(key, payload);
                }
                received.add(cmd);
                byte[] answer = answering ? answer(cmd, payload) : null;
                return answer == null ? null : frame(cmd + 0xA000, key == null ? answer : Encrypt.encrypt(key, answer));
            }
        }

        private byte[] answer(int cmd, byte[] payload) {
            switch (cmd) {
                case AUTH_APP:
                    key = encrypted ? Encrypt.rc4ByMac(mac, payload) : null;
                    return null;
                case GET_TIME:
                    return currentTime();
                case SET_TIME:
                    if (payload.length != 9) {
                        return new byte[]{1};
                    }
                    clock = payload;
                    clockSetAt = System.currentTimeMillis();
                    return new byte[]{0};
                case WIFI:
                    int s = payload[8] & 0xff, p = payload[9] & 0xff;
                    router = new String[]{new String(payload, 0, 8, StandardCharsets.UTF_8), new String(payload, 10, s, StandardCharsets.UTF_8),
                            new String(payload, 10 + s, p, StandardCharsets.UTF_8)};
                    return macBytes();
                case BIND:
                    byte[] bound = new byte[7];
                    System.arraycopy(macBytes(), 0, bound, 1, 6);
                    return bound;
                case REAL_TIME:
                    return status.clone();
                case CONFIG:
                    status = payload;
                    final byte[] push = frame(0xA041, key == null ? payload : Encrypt.encrypt(key, payload));
                    main.post(() -> send(push));
                    return payload.clone();
                case HISTORY_COUNT:
                    return new byte[]{(byte) (history.size() >> 8), (byte) history.size()};
                case HISTORY_DATA:
                    int index = (payload[0] & 0xff) << 8 | (payload[1] & 0xff);
                    if (index >= history.size()) {
                        return new byte[]{payload[0], payload[1]};
                    }
                    return ByteBuffer.allocate(2 + history.get(index).length).put(payload, 0, 2).put(history.get(index)).array();
                case HISTORY_CLEAR:
                    history.clear();
                    return new byte[]{0};
                default:
                    return null;
            }
        }

        /**
         * Indicates the frame on ff03 in parts of 20 bytes.
         */
        void send(byte[] frame) {
            for (int offset = 0; offset < frame.length; offset += 20) {
                notify(dataIndicate, Arrays.copyOfRange(frame, offset, Math.min(frame.length, offset + 20)));
            }
        }

        @SuppressWarnings("deprecation")
        void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
            main.post(() -> {
                if (session == this && !shadow.isClosed()) {
                    characteristic.setValue(value);
                    app.onCharacteristicChanged(gatt, characteristic, value);
                }
            });
        }
    }
}
