/*
 * A process-wide singleton, set up by init, that runs BLE scans and keeps one GATT connection at a
 * time. A connect posts a timeout on the main-thread handler and leaves the rest to gattCallback:
 * a link that comes up starts service discovery, and only discovery's success sets connected and
 * reports onConnectSuccess. Errors before that report onConnectFailure, and drops after it report
 * onDisconnect. Reads, writes and subscriptions act on the characteristic chosen by
 * withUUIDString, and each holds one pending callback that the matching gatt callback takes.
 * Notified values go to the callbacks registered per characteristic UUID.
 */
package com.calsalio.bluetoothbase;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;

import com.calsalio.bluetoothbase.callback.IBleCallback;
import com.calsalio.bluetoothbase.callback.IConnectCallback;
import com.calsalio.bluetoothbase.callback.scan.PeriodScanCallback;
import com.calsalio.bluetoothbase.common.BleExceptionCode;
import com.calsalio.bluetoothbase.exception.BleException;
import com.calsalio.bluetoothbase.exception.TimeoutException;
import com.calsalio.bluetoothbase.utils.BleUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The BLE engine over android.bluetooth: period scans with the BluetoothLeScanner, and one GATT
 * connection at a time on which a characteristic is chosen ({@link #withUUIDString}) and then read,
 * written or subscribed to. Devices that keep their own connections (BaseBluetoothDevice) take the
 * context, the adapter and the connect timeout from here.
 */
public class ViseBluetooth {

    /**
     * The standard Bluetooth client characteristic configuration descriptor, used for
     * subscriptions when withUUIDString chose no descriptor.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private static volatile ViseBluetooth instance;

    /**
     * Scan and connect timeouts are posted here, so they run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One callback per characteristic UUID: a later addDataCallBack for the same UUID replaces the
     * earlier one, and only clear() empties the map.
     */
    private final Map<UUID, IBleCallback> dataCallbacks = new ConcurrentHashMap<>();
    private Context context;
    private BluetoothAdapter adapter;
    /**
     * Both timeouts are in milliseconds; the default 10000 is 10 s.
     */
    private int scanTimeout = 10000;
    private int connectTimeout = 10000;

    private BluetoothGatt bluetoothGatt;
    private IConnectCallback connectCallback;
    /**
     * Becomes true only when services are discovered; it decides whether a drop is a disconnect or
     * a failed connect, and stops the timeout task.
     */
    private boolean connected;
    private BluetoothGattCharacteristic characteristic;
    private BluetoothGattDescriptor descriptor;
    /**
     * Each pending operation has one slot, so a second read, write or subscription started before
     * the first answers replaces its callback.
     */
    private IBleCallback<byte[]> readCallback;
    private IBleCallback<BluetoothGattCharacteristic> writeCallback;
    private IBleCallback notifyCallback;

    /**
     * Runs connectTimeout ms after connect. It clears connectCallback under the lock before
     * disconnecting, so the state change that disconnect causes reaches onConnectFailed with a
     * null callback and the failure is reported only once, as a TimeoutException.
     */
    private final Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            IConnectCallback callback;
            synchronized (ViseBluetooth.this) {
                if (bluetoothGatt == null || connected) {
                    return;
                }
                callback = connectCallback;
                connectCallback = null;
                bluetoothGatt.disconnect();
            }
            // The callback is called outside the lock so it may call back into this object.
            if (callback != null) {
                callback.onConnectFailure(new TimeoutException());
            }
        }
    };

    private ViseBluetooth() {
    }

    public static ViseBluetooth getInstance() {
        if (instance == null) {
            synchronized (ViseBluetooth.class) {
                if (instance == null) {
                    instance = new ViseBluetooth();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        // Keeps the application context, not the caller's, since the singleton outlives it.
        this.context = context.getApplicationContext();
        this.adapter = BleUtil.getAdapter(this.context);
    }

    public Context getContext() {
        return context;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        // Retries the lookup when init found no adapter or was never called; with a null context
        // BleUtil falls back to the default adapter.
        if (adapter == null) {
            adapter = BleUtil.getAdapter(context);
        }
        return adapter;
    }

    public void setScanTimeout(int scanTimeout) {
        this.scanTimeout = scanTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void startScan(PeriodScanCallback callback) {
        startScan(callback, null);
    }

    /**
     * Scans for the scan timeout (for ever when it is 0 or less), for devices that advertise
     * {@code serviceUuid} when it is given.
     */
    public void startScan(final PeriodScanCallback callback, UUID serviceUuid) {
        BluetoothLeScanner scanner = getScanner();
        if (scanner == null) {
            callback.onScanFail("bluetooth is off");
            return;
        }
        // A null filter list lets the scanner report every device.
        List<ScanFilter> filters = serviceUuid == null ? null
                : Collections.singletonList(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceUuid)).build());
        if (scanTimeout > 0) {
            // The callback is the token of the posted task, so stopScan(callback) can remove it.
            // With scanTimeout 10000 the scan is stopped and scanTimeout() called 10 s after it
            // starts.
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    stopScan(callback);
                    callback.scanTimeout();
                }
            }, callback, SystemClock.uptimeMillis() + scanTimeout);
        }
        scanner.startScan(filters, new ScanSettings.Builder().build(), callback);
    }

    public void stopScan(PeriodScanCallback callback) {
        // Drops the pending timeout, so a scan stopped by hand never hears scanTimeout.
        handler.removeCallbacksAndMessages(callback);
        BluetoothLeScanner scanner = getScanner();
        if (scanner != null) {
            scanner.stopScan(callback);
        }
    }

    private BluetoothLeScanner getScanner() {
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        // Null when there is no adapter or Bluetooth is off, which startScan reports as a failure.
        return bluetoothAdapter == null || !bluetoothAdapter.isEnabled() ? null : bluetoothAdapter.getBluetoothLeScanner();
    }

    /**
     * Connects; the callback hears onConnectSuccess once the services are discovered, or a failure
     * (a TimeoutException after the connect timeout).
     */
    public synchronized void connect(BluetoothDevice device, boolean autoConnect, IConnectCallback callback) {
        if (bluetoothGatt != null) {
            // Only one GATT client is kept; events still arriving from the closed one fail the
            // current-gatt checks in gattCallback.
            bluetoothGatt.close();
        }
        connectCallback = callback;
        connected = false;
        // Removes the previous connect's timeout first, so it can't cut this attempt short.
        handler.removeCallbacks(connectTimeoutTask);
        handler.postDelayed(connectTimeoutTask, connectTimeout);
        bluetoothGatt = device.connectGatt(context, autoConnect, gattCallback);
    }

    /**
     * Chooses the service, characteristic and descriptor (each may be null) of the connection that
     * the next read, write or subscription uses.
     */
    public ViseBluetooth withUUIDString(String serviceUuid, String characteristicUuid, String descriptorUuid) {
        // Each level is null when the one above it or its UUID string is null. UUID.fromString
        // throws on a malformed string. Returning this lets the read, write or subscribe call
        // follow in one chain.
        BluetoothGattService service = bluetoothGatt == null || serviceUuid == null ? null : bluetoothGatt.getService(UUID.fromString(serviceUuid));
        characteristic = service == null || characteristicUuid == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
        descriptor = characteristic == null || descriptorUuid == null ? null : characteristic.getDescriptor(UUID.fromString(descriptorUuid));
        return this;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    /**
     * Values the characteristic notifies or indicates go to the callback.
     */
    public void addDataCallBack(BluetoothGattCharacteristic characteristic, IBleCallback callback) {
        // A null characteristic or callback is ignored.
        if (characteristic != null && callback != null) {
            dataCallbacks.put(characteristic.getUuid(), callback);
        }
    }

    /**
     * Subscribes to the chosen characteristic; once the device has taken the subscription the
     * callback gets the descriptor value written (2 bytes).
     */
    @SuppressWarnings("deprecation")
    public void enableCharacteristicNotification(IBleCallback callback, boolean isIndication) {
        // A descriptor chosen by withUUIDString wins; otherwise the chosen characteristic's
        // standard configuration descriptor is used.
        BluetoothGattDescriptor cccd = descriptor != null ? descriptor : characteristic == null ? null : characteristic.getDescriptor(CCCD);
        // setCharacteristicNotification only turns on local delivery; the descriptor write below
        // asks the device to send.
        if (bluetoothGatt == null || cccd == null || !bluetoothGatt.setCharacteristicNotification(characteristic, true)) {
            callback.onFailure(new BleException(BleExceptionCode.GATT_ERR, "can't subscribe to the characteristic"));
            return;
        }
        // These standard values are the 2 bytes that onDescriptorWrite later hands to the
        // callback.
        cccd.setValue(isIndication ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // Set before the write, so onDescriptorWrite finds it however soon it comes; reset if the
        // write can't start.
        notifyCallback = callback;
        if (!bluetoothGatt.writeDescriptor(cccd)) {
            notifyCallback = null;
            callback.onFailure(new BleException(BleExceptionCode.GATT_ERR, "can't write the descriptor"));
        }
    }

    @SuppressWarnings("deprecation")
    public void readCharacteristic(IBleCallback<byte[]> callback) {
        // Set before the read for the same reason, and reset when the read can't be started, so
        // onCharacteristicRead ignores stray answers.
        readCallback = callback;
        if (bluetoothGatt == null || characteristic == null || !bluetoothGatt.readCharacteristic(characteristic)) {
            readCallback = null;
            callback.onFailure(new BleException(BleExceptionCode.GATT_ERR, "can't read the characteristic"));
        }
    }

    @SuppressWarnings("deprecation")
    public void writeCharacteristic(byte[] data, IBleCallback<BluetoothGattCharacteristic> callback) {
        writeCallback = callback;
        // The value is set on the characteristic before the write is queued, and the slot is reset
        // if either step fails.
        if (bluetoothGatt == null || characteristic == null || !characteristic.setValue(data) || !bluetoothGatt.writeCharacteristic(characteristic)) {
            writeCallback = null;
            callback.onFailure(new BleException(BleExceptionCode.GATT_ERR, "can't write the characteristic"));
        }
    }

    public void disconnect() {
        // Keeps the gatt open: the state change then reports onDisconnect if the session was up,
        // and a later connect() or clear() closes it.
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    /**
     * Ends the connection and forgets its callbacks and chosen characteristic.
     */
    public synchronized void clear() {
        handler.removeCallbacks(connectTimeoutTask);
        connectCallback = null;
        dataCallbacks.clear();
        readCallback = null;
        writeCallback = null;
        notifyCallback = null;
        characteristic = null;
        descriptor = null;
        BluetoothGatt gatt = bluetoothGatt;
        // Nulled before the disconnect, so the state change it causes fails the current-gatt check
        // and no callback is called.
        bluetoothGatt = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    private static BleException gattError(String what, int status) {
        // For example, gattError("read", 133) has the description "read failed, gatt status 133".
        return new BleException(BleExceptionCode.GATT_ERR, what + " failed, gatt status " + status);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Events from a gatt already closed or replaced are dropped.
            if (gatt != bluetoothGatt) {
                return;
            }
            IConnectCallback callback = connectCallback;
            // Success is reported only later, from onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                if (!gatt.discoverServices()) {
                    onConnectFailed(callback, gattError("service discovery", status));
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                // A drop after discovery is a lost connection; before discovery, any drop or error
                // status fails the connect with CONNECT_ERR.
                if (connected) {
                    connected = false;
                    if (callback != null) {
                        callback.onDisconnect(gatt.getDevice().getAddress());
                    }
                } else {
                    onConnectFailed(callback, new BleException(BleExceptionCode.CONNECT_ERR, "connect failed, gatt status " + status));
                }
            }
        }

        private void onConnectFailed(IConnectCallback callback, BleException exception) {
            // Cancels the timeout and drops the callback, so the failure is reported once and the
            // timeout task doesn't report it again.
            handler.removeCallbacks(connectTimeoutTask);
            connectCallback = null;
            if (callback != null) {
                callback.onConnectFailure(exception);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (gatt != bluetoothGatt) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                onConnectFailed(connectCallback, gattError("service discovery", status));
                return;
            }
            IConnectCallback callback;
            synchronized (ViseBluetooth.this) {
                // Checked again under the lock because connect() or clear() may have replaced the
                // gatt since the first check.
                if (gatt != bluetoothGatt) {
                    return;
                }
                handler.removeCallbacks(connectTimeoutTask);
                connected = true;
                callback = connectCallback;
            }
            if (callback != null) {
                callback.onConnectSuccess(gatt, status);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Older platform path: the value is taken from the characteristic and handed to the
            // newer overload.
            onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            IBleCallback<byte[]> callback = readCallback;
            // Cleared before dispatch, so a callback that starts the next read keeps its new slot.
            readCallback = null;
            if (callback == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.onSuccess(value, status);
            } else {
                callback.onFailure(gattError("read", status));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            IBleCallback<BluetoothGattCharacteristic> callback = writeCallback;
            if (callback == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Success hands back the characteristic with the value that was written.
                callback.onSuccess(characteristic, status);
            } else {
                callback.onFailure(gattError("write", status));
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Values are routed by the characteristic's UUID; the type passed is 0.
            IBleCallback callback = dataCallbacks.get(characteristic.getUuid());
            if (callback != null) {
                callback.onSuccess(value, 0);
            }
        }

        @Override
        @SuppressWarnings({"unchecked", "deprecation"})
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            IBleCallback callback = notifyCallback;
            // One-shot, like the read slot, so the callback can start another subscription.
            notifyCallback = null;
            if (callback == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.onSuccess(descriptor.getValue(), status);
            } else {
                callback.onFailure(gattError("subscription", status));
            }
        }
    };
}
