/*
 * Manages one device's GATT link from connect to disconnect. open() starts a connection and posts
 * a timeout on the main thread; the GATT callback then discovers services, lets the subclass
 * register pipes on the first connection and opens the pipes in order, each one either usable at
 * once or waiting for its descriptor write. When the last pipe is open the state becomes connect
 * success and the held request queue is released. Failures before that go through retryOrFail
 * until the reconnect limit, and events from a replaced or closed gatt are dropped by comparing
 * against the current one.
 */
package com.calsalio.bluetoothoperate.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.calsalio.bluetoothbase.ViseBluetooth;
import com.calsalio.bluetoothbase.callback.IConnectCallback;
import com.calsalio.bluetoothbase.callback.IConnectStatusCallback;
import com.calsalio.bluetoothbase.callback.IDeviceConnectCallback;
import com.calsalio.bluetoothbase.callback.parser.Parser;
import com.calsalio.bluetoothbase.common.BleExceptionCode;
import com.calsalio.bluetoothbase.common.State;
import com.calsalio.bluetoothbase.exception.BleException;
import com.calsalio.bluetoothbase.exception.TimeoutException;
import com.calsalio.bluetoothbase.utils.BleUtil;
import com.calsalio.bluetoothoperate.mode.CmdInfo;
import com.calsalio.bluetoothoperate.pipe.GattQueue;
import com.calsalio.bluetoothoperate.pipe.Pipe;
import com.calsalio.log.Logc;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A BLE device with its own GATT connection: connects (retrying up to the reconnect times, within
 * ViseBluetooth's connect timeout), discovers the services, lets the subclass register a pipe per
 * characteristic and opens them one after the other. The device is connected once every pipe is
 * open; its GATT requests then run one at a time.
 */
public abstract class BaseBluetoothDevice {

    protected String mac;
    protected Parser<CmdInfo> parser;
    /**
     * Keyed by the name the subclass chose at registration; pipeQueue holds the same pipes in
     * registration order, which is the order they are opened and handed GATT answers.
     */
    protected final Map<String, Pipe> devicePipes = new ConcurrentHashMap<>();
    /** Every pipe registered, in order. */
    protected final List<Pipe> pipeQueue = new CopyOnWriteArrayList<>();
    /** Pipes still being opened on the current connection. */
    protected final Queue<Pipe> pipeCacheQueue = new ConcurrentLinkedQueue<>();
    /** Commands whose callbacks hear every received command with the same cmd. */
    protected final List<CmdInfo> subscribers = new CopyOnWriteArrayList<>();

    /**
     * Shared by every pipe of this device; cleared whenever the connection is closed, so requests
     * of an old link never run on a new one.
     */
    private final GattQueue gattQueue = new GattQueue();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile State state = State.DISCONNECT;
    /**
     * Volatile because the GATT callbacks arrive on other threads and compare their gatt against
     * this one to drop events from a closed connection.
     */
    private volatile BluetoothGatt gatt;
    private IConnectCallback connectCallback;
    private IConnectCallback deviceConnectCallback;
    private IConnectStatusCallback connectStatusCallback;
    private int maxReconnectTimes;
    /**
     * Attempts made since the last connect, reConnect or success, all of which reset it to 0.
     */
    private int reconnectCount;

    /**
     * Fires after the connect timeout; it does nothing once the attempt has succeeded or failed,
     * since the state is then no longer connect process.
     */
    private final Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            if (state == State.CONNECT_PROCESS) {
                retryOrFail(State.CONNECT_TIMEOUT, "connect timeout");
            }
        }
    };

    /**
     * Posted rather than run directly, so a retry triggered from a GATT callback or the timeout
     * reopens on the main thread; disconnect removes it.
     */
    private final Runnable reopen = new Runnable() {
        @Override
        public void run() {
            open();
        }
    };

    public BaseBluetoothDevice(String mac) {
        this.mac = mac;
    }

    /**
     * Registers the pipes of the discovered services (called once, on the first connection).
     */
    protected abstract void getAvailableServices(BluetoothGatt gatt);

    public abstract void read(CmdInfo cmdInfo);

    public abstract void send(CmdInfo cmdInfo);

    protected void registerPipe(String key, Pipe pipe) {
        devicePipes.put(key, pipe);
        pipeQueue.add(pipe);
    }

    public String getMac() {
        return mac;
    }

    public State getState() {
        return state;
    }

    public boolean isConnected() {
        return state == State.CONNECT_SUCCESS;
    }

    public int getMaxReconnectTimes() {
        return maxReconnectTimes;
    }

    public BaseBluetoothDevice setMaxReconnectTimes(int maxReconnectTimes) {
        this.maxReconnectTimes = maxReconnectTimes;
        return this;
    }

    public BaseBluetoothDevice setConnectStatusCallback(IConnectStatusCallback connectStatusCallback) {
        this.connectStatusCallback = connectStatusCallback;
        return this;
    }

    /**
     * The caller's own connect callback; an IDeviceConnectCallback hears {@link #onReady()}.
     */
    public void setDeviceConnectCallback(IConnectCallback deviceConnectCallback) {
        this.deviceConnectCallback = deviceConnectCallback;
    }

    /**
     * Adds a command once; a command equal to one already listed is skipped.
     */
    public void subscribe(CmdInfo cmdInfo) {
        if (!subscribers.contains(cmdInfo)) {
            subscribers.add(cmdInfo);
        }
    }

    /**
     * Starts from a fresh retry count, so with maxReconnectTimes 2 one call allows up to three
     * attempts.
     */
    public void connect(IConnectCallback callback) {
        connectCallback = callback;
        reconnectCount = 0;
        open();
    }

    /**
     * Connects again when the link is down and no attempt is under way.
     */
    protected void reConnect() {
        // A call during an attempt is ignored, as is one before any connect call, since no
        // callback would hear the result.
        if (state != State.CONNECT_PROCESS && connectCallback != null) {
            reconnectCount = 0;
            handler.post(reopen);
        }
    }

    public void disconnect() {
        // Pending timeout and reopen are removed first so neither can start a new attempt after
        // the link is closed.
        handler.removeCallbacks(connectTimeout);
        handler.removeCallbacks(reopen);
        closeGatt();
        setState(State.DISCONNECT);
        for (Pipe pipe : pipeQueue) {
            pipe.cleanTask();
        }
    }

    /**
     * The device has been authenticated and takes commands.
     */
    protected void onReady() {
        if (deviceConnectCallback instanceof IDeviceConnectCallback) {
            ((IDeviceConnectCallback) deviceConnectCallback).onReady();
        }
    }

    /**
     * All pipes are open: the device is connected.
     */
    protected void init(BluetoothGatt gatt) {
        // Goes on only after the last pipe has left pipeCacheQueue and while still connecting, so
        // a late descriptor write or a call after a failure can't report success twice.
        if (!pipeCacheQueue.isEmpty() || state != State.CONNECT_PROCESS) {
            return;
        }
        handler.removeCallbacks(connectTimeout);
        reconnectCount = 0;
        setState(State.CONNECT_SUCCESS);
        if (connectCallback != null) {
            connectCallback.onConnectSuccess(gatt, BluetoothGatt.GATT_SUCCESS);
        }
    }

    /**
     * The connection could not be set up.
     */
    public void onInitFail(String errorMsg) {
        handler.removeCallbacks(connectTimeout);
        closeGatt();
        // A timeout keeps its state so the caller gets a TimeoutException; any other cause becomes
        // connect failure with a BleException.
        if (state != State.CONNECT_TIMEOUT) {
            setState(State.CONNECT_FAILURE);
        }
        Logc.warn("ble init fail " + mac + ": " + errorMsg);
        if (connectCallback != null) {
            connectCallback.onConnectFailure(state == State.CONNECT_TIMEOUT ? new TimeoutException()
                    : new BleException(BleExceptionCode.CONNECT_ERR, errorMsg));
        }
    }

    private synchronized void open() {
        // Closing any previous connection first means its callbacks no longer match gatt and are
        // ignored.
        closeGatt();
        setState(State.CONNECT_PROCESS);
        ViseBluetooth bluetooth = ViseBluetooth.getInstance();
        BluetoothAdapter adapter = bluetooth.getBluetoothAdapter();
        String address = BleUtil.convertValidMac(mac);
        if (adapter == null || address == null) {
            onInitFail(adapter == null ? "bluetooth not available" : "invalid mac " + mac);
            return;
        }
        // The timeout is posted before connectGatt so it also covers a connection that never
        // reports back; autoConnect false makes this a direct connection attempt.
        handler.postDelayed(connectTimeout, bluetooth.getConnectTimeout());
        gatt = adapter.getRemoteDevice(address.toUpperCase()).connectGatt(bluetooth.getContext(), false, gattCallback);
    }

    private void retryOrFail(State failState, String why) {
        // With maxReconnectTimes 1 the first failure retries (count becomes 1) and the second
        // reports failState; with 0 the first failure reports.
        if (reconnectCount < maxReconnectTimes) {
            reconnectCount++;
            // The failed gatt is closed and its timeout removed now; open() posts a fresh timeout
            // for the next attempt.
            closeGatt();
            handler.removeCallbacks(connectTimeout);
            handler.post(reopen);
        } else {
            setState(failState);
            onInitFail(why);
        }
    }

    private void closeGatt() {
        BluetoothGatt old = gatt;
        // Cleared before closing so callbacks the old gatt still delivers fail the g != gatt
        // checks.
        gatt = null;
        gattQueue.clear();
        if (old != null) {
            old.disconnect();
            old.close();
        }
    }

    private void setState(State newState) {
        state = newState;
        if (connectStatusCallback != null) {
            connectStatusCallback.onConnectStatusChanged(mac, newState);
        }
    }

    private void openPipes(BluetoothGatt gatt) {
        Pipe pipe;
        // Peeks and polls only once a pipe reports it is usable; a pipe that returned false stays
        // at the head until onDescriptorWrite polls it and calls back in here.
        while ((pipe = pipeCacheQueue.peek()) != null) {
            try {
                if (!pipe.open(gatt, gattQueue)) {
                    return;
                }
            } catch (IllegalStateException e) {
                // A missing characteristic or a refused subscription counts as a failed attempt.
                retryOrFail(State.CONNECT_FAILURE, e.getMessage());
                return;
            }
            pipeCacheQueue.poll();
        }
        // init reports success first, then done releases the hold so requests submitted while the
        // pipes opened start running.
        init(gatt);
        gattQueue.done();
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (g != gatt) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                if (!g.discoverServices()) {
                    retryOrFail(State.CONNECT_FAILURE, "service discovery failed");
                }
            } else if (state == State.CONNECT_SUCCESS) {
                closeGatt();
                setState(State.DISCONNECT);
                for (Pipe pipe : pipeQueue) {
                    pipe.cleanTask();
                }
                if (connectCallback != null) {
                    connectCallback.onDisconnect(mac);
                }
            } else if (state == State.CONNECT_PROCESS) {
                // A drop or error during an attempt is retried; in other states, such as after a
                // failure, the event is ignored.
                retryOrFail(State.CONNECT_FAILURE, "connect failed, gatt status " + status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (g != gatt) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                retryOrFail(State.CONNECT_FAILURE, "service discovery failed, gatt status " + status);
                return;
            }
            // Empty only before the first discovery, so a reconnect reuses the pipes already
            // registered instead of adding them again.
            if (pipeQueue.isEmpty()) {
                getAvailableServices(g);
            }
            gattQueue.clear();
            // The hold keeps requests submitted from now on waiting until the pipes are open.
            gattQueue.hold();
            pipeCacheQueue.clear();
            pipeCacheQueue.addAll(pipeQueue);
            openPipes(g);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Only a write to the descriptor of the pipe being opened advances the opening; any
            // other descriptor write is ignored here.
            Pipe opening = pipeCacheQueue.peek();
            if (g != gatt || opening == null || !opening.matches(descriptor.getCharacteristic())) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                pipeCacheQueue.poll();
                openPipes(g);
            } else {
                retryOrFail(State.CONNECT_FAILURE, "subscription failed, gatt status " + status);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // Older Android releases call this overload; it forwards the characteristic's value to
            // the newer one.
            onCharacteristicRead(g, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            if (g != gatt) {
                return;
            }
            for (Pipe pipe : pipeQueue) {
                pipe.onRead(characteristic, value, status);
            }
            // The read answered the running request, so the next queued one may start.
            gattQueue.done();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (g != gatt) {
                return;
            }
            for (Pipe pipe : pipeQueue) {
                pipe.onWrite(characteristic, status);
            }
            gattQueue.done();
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (g != gatt) {
                return;
            }
            // Notifications are not requests, so they don't advance gattQueue.
            for (Pipe pipe : pipeQueue) {
                pipe.onChanged(characteristic, value);
            }
        }
    };
}
