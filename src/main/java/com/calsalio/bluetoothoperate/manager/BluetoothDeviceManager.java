/*
 * Keeps one process-wide manager that registers Bluetooth devices by MAC address in a static map,
 * starts their connections through the ViseBluetooth singleton, and receives their connection
 * events. `init` must run first so that `context` is set. The connection events go to the callback
 * of `mState`, which is whichever state was passed to `monitor` most recently. `write` and `read`
 * each start a new thread that finds the device through `getBluetoothDevice`. That lookup can
 * start a connection and block on `lock` until `onConnectSuccess` wakes it, while a failure or
 * disconnect interrupts the latest worker threads. The last four methods wrap `read` or `write`
 * with fixed command numbers.
 */
package com.calsalio.bluetoothoperate.manager;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.calsalio.bluetoothbase.ViseBluetooth;
import com.calsalio.bluetoothbase.callback.IBleCallback;
import com.calsalio.bluetoothbase.callback.IConnectCallback;
import com.calsalio.bluetoothbase.common.State;
import com.calsalio.bluetoothbase.exception.BleException;
import com.calsalio.bluetoothbase.exception.InitiatedException;
import com.calsalio.bluetoothbase.utils.permission.PermissionCheck;
import com.calsalio.bluetoothoperate.R;
import com.calsalio.bluetoothoperate.device.BaseBluetoothDevice;
import com.calsalio.bluetoothoperate.manager.model.BluetoothDeviceState;
import com.calsalio.bluetoothoperate.mode.CmdInfo;
import com.calsalio.bluetoothoperate.mode.HetOpenPlatformCmdInfo;
import com.calsalio.bluetoothoperate.proxy.IHetHistoryListener;
import com.calsalio.log.Logc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * @description：send data and receive data from bluetoothDevice
 */


public class BluetoothDeviceManager implements IConnectCallback {
    /**
     * Declared volatile so that the double-checked locking in `getInstance` publishes a fully
     * constructed instance to other threads.
     */
    volatile private static BluetoothDeviceManager deviceManager = null;

    private Context context;

    /**
     * Static map from MAC address to registered state, shared by every instance method and by the
     * static `disConnectAll`, with no synchronization around it.
     */
    private static HashMap<String, BluetoothDeviceState> connectionMap = new HashMap<>();

    private BluetoothDeviceManager() {
    }

    /**
     * The outer null check skips the lock once the instance exists. The inner check stops two
     * threads that both saw null from each creating an instance.
     */
    public static BluetoothDeviceManager getInstance() {
        if (deviceManager == null) {
            synchronized (BluetoothDeviceManager.class) {
                if (deviceManager == null) {
                    deviceManager = new BluetoothDeviceManager();
                }
            }
        }
        return deviceManager;
    }

    /**
     * Throws until `init` has stored a context.
     */
    public Context getContext() {
        if (context == null) {
            throw new NullPointerException("Please init bluetooth sdk");
        }
        return context;
    }

    public void init(Context context) {
        // Only the application context is kept, so the singleton does not hold on to the
        // shorter-lived context that was passed in.
        this.context = context.getApplicationContext();
        PermissionCheck.init(context);
        ViseBluetooth.getInstance().init(context.getApplicationContext());
    }

    /**
     * The state from the latest `monitor` call. Every connection callback and the reconnect in
     * `getBluetoothDevice` use it, whichever device raised the event.
     */
    BluetoothDeviceState mState;

    /**
     * A MAC already in the map is left untouched unless its device is in CONNECT_FAILURE,
     * CONNECT_TIMEOUT or DISCONNECT. In those three states the old entry is removed and a fresh
     * connection is started with the new state.
     */
    public void monitor(BluetoothDeviceState state) {

        if (connectionMap != null && connectionMap.get(state.getBaseBluetoothDevice().getMac()) != null) {
            BaseBluetoothDevice baseBluetoothDevice = connectionMap.get(state.getBaseBluetoothDevice().getMac()).getBaseBluetoothDevice();
            //device already registered
            if (baseBluetoothDevice.getState() != State.CONNECT_FAILURE && baseBluetoothDevice.getState() != State.CONNECT_TIMEOUT && baseBluetoothDevice.getState() != State.DISCONNECT) {
                // Any other state means the device is connecting or connected, so the method
                // returns without calling any callback.
                return;
            }
            connectionMap.remove(baseBluetoothDevice.getMac());
        }

        mState = state;

        state.checkValid();
        if (!connectionMap.containsKey(state.getBaseBluetoothDevice().getMac())) {
            connectionMap.put(state.getBaseBluetoothDevice().getMac(), state);
            int connectTimeOut = state.getConnectTimeOut();
            // A timeout of 0 is treated as unset and falls back to 20000. The value is set on the
            // ViseBluetooth singleton, not on this device.
            if (connectTimeOut != 0) {
                ViseBluetooth.getInstance().setConnectTimeout(connectTimeOut);
            } else {
                ViseBluetooth.getInstance().setConnectTimeout(20000);
            }
            // Passing `this` makes this manager the receiver of the device's connect success,
            // failure and disconnect events.
            state.getBaseBluetoothDevice()
                    .setMaxReconnectTimes(state.getMaxReconnectTimes())
                    .setConnectStatusCallback(state.getConnectStatusCallback())
                    .connect(this);
        } else {
            Logc.warn("device connected already");
            // Reads a string from `context`, so `init` must have run.
            state.getConnectCallback().onConnectFailure(new InitiatedException().setDescription(context.getString(R.string.common_already_connected)));
        }
    }

    @Override
    public void onConnectSuccess(final BluetoothGatt gatt, final int type) {
        if (mState != null && mState.getConnectCallback() != null) {
            mState.getConnectCallback().onConnectSuccess(gatt, type);
        }

        // Runs on a new thread that takes `lock`, looks up the device for `mState`'s MAC and calls
        // `notifyAll`. Any threads waiting in `getBluetoothDevice` then wake and check
        // `isConnected` again.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    baseBluetoothDevice = connectionMap.get(mState.getBaseBluetoothDevice().getMac()).getBaseBluetoothDevice();
                    lock.notifyAll();
                }
            }
        }).start();


    }

    @Override
    public void onConnectFailure(BleException exception) {
        if (mState != null && mState.getConnectCallback() != null) {
            mState.getConnectCallback().onConnectFailure(exception);
        }
        // Only the most recently started write and read threads are held. Interrupting them ends a
        // wait in `getBluetoothDevice`, which then returns null, so that pending send or read is
        // skipped.
        if (writeThread != null) {
            writeThread.interrupt();
        }
        if (readThread != null) {
            readThread.interrupt();
        }
    }

    @Override
    public void onDisconnect(String mac) {
        if (mState != null && mState.getConnectCallback() != null) {
            mState.getConnectCallback().onDisconnect(mac);
        }
        if (writeThread != null) {
            writeThread.interrupt();
        }
        if (readThread != null) {
            readThread.interrupt();
        }
    }

    public boolean isConnected(String mac) {
        BluetoothDeviceState deviceState = connectionMap.get(mac);
        // True only when the MAC is registered and its device reports that it is connected.
        if (deviceState != null && deviceState.getBaseBluetoothDevice().isConnected()) {
            return true;
        }
        return false;
    }

    public static void disConnectAll() {
        // Loops over a copy of the values, so callbacks that change the map do not disturb the
        // loop. Entries stay in the map and only their state is set to DISCONNECT.
        Collection<BluetoothDeviceState> collection = new ArrayList<>(connectionMap.values());
        for (BluetoothDeviceState bleState : collection) {
            //不等于断开状态时
            if (bleState.getState() != State.DISCONNECT) {
                bleState.setState(State.DISCONNECT);
                bleState.getBaseBluetoothDevice().disconnect();
                bleState.getConnectCallback().onDisconnect(bleState.getBaseBluetoothDevice().getMac());
            }
        }
    }

    /**
     * Unlike `disConnectAll`, this removes the entry, so a later `monitor` call for the same MAC
     * registers it again. An unknown MAC is ignored.
     */
    public void disconnect(String mac) {
        BaseBluetoothDevice device = getDevice(mac);
        if (device != null) {
            device.disconnect();
            connectionMap.remove(mac);
        }
    }

    public BaseBluetoothDevice getDevice(String mac) {
        return connectionMap.get(mac) != null ? connectionMap.get(mac).getBaseBluetoothDevice() : null;
    }

    private Thread writeThread;
    private Thread readThread;

    public void write(final CmdInfo cmdInfo) {
        // Validation runs on the caller's thread and throws if the MAC or callback is missing. The
        // send runs on a new thread because `getBluetoothDevice` may block until a connection is
        // made.
        cmdInfo.checkSendPacket();
        writeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                BaseBluetoothDevice device = getBluetoothDevice(cmdInfo.getMac());
                if (device != null) {
                    device.send(cmdInfo);
                }
            }
        });

        writeThread.start();

    }

    public void read(final CmdInfo cmdInfo) {
        // Unlike a write, a read also requires a nonzero `cmd`.
        cmdInfo.checkReadPacket();
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                BaseBluetoothDevice device = getBluetoothDevice(cmdInfo.getMac());
                if (device != null) {
                    device.read(cmdInfo);
                }

            }
        });
        readThread.start();

    }

    private BaseBluetoothDevice baseBluetoothDevice;

    /**
     * A zero-length array used only as the monitor for wait and notifyAll between
     * `getBluetoothDevice` and `onConnectSuccess`.
     */
    byte[] lock = new byte[0];

    /**
     * A registered MAC is returned at once, without checking that it is connected. An unregistered
     * MAC that is not `mState`'s gives null. `mState`'s MAC, if unregistered (for example after
     * `disconnect` removed it), is reconnected through `monitor(mState)`, and the method then
     * waits for the connection.
     */
    private BaseBluetoothDevice getBluetoothDevice(String mac) {

        if (connectionMap.get(mac) != null) {
            return connectionMap.get(mac).getBaseBluetoothDevice();
        } else if (mState == null || !mState.getBaseBluetoothDevice().getMac().equals(mac)) {
            return null;
        } else {
            monitor(mState);
        }

        try {
            //wait until the connection has been established
            synchronized (lock) {
                // The loop checks the condition again after every wake-up. `notifyAll` fires on
                // any connection success, and `wait` can also wake spuriously.
                while (!isConnected(mac)) {
                    lock.wait();
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that `wait` cleared, then gives up on the device.
            Thread.currentThread().interrupt();
            return null;
        }
        // Reads the map again after the wait, since `monitor` has just re-registered this MAC.
        return getDevice(mac);
    }

    public void subscribe(CmdInfo cmdInfo) {
        // A null MAC or an unregistered device is ignored silently.
        if (cmdInfo.getMac() != null) {
            BluetoothDeviceState deviceState = connectionMap.get(cmdInfo.getMac());
            if (deviceState != null) {
                deviceState.getBaseBluetoothDevice().subscribe(cmdInfo);
            }
        }
    }


    public void getBatteryLevel(String mac, IBleCallback<HetOpenPlatformCmdInfo> callback) {
        // This command goes through the read path. The three methods below go through the write
        // path.
        read(new HetOpenPlatformCmdInfo(callback).setMac(mac).setCmd(1011));
    }

    public void getRealData(String mac, IBleCallback<HetOpenPlatformCmdInfo> callback) {
        write(new HetOpenPlatformCmdInfo(callback).setMac(mac).setCmd(55));
    }

    public void getDeviceTime(String mac, IBleCallback<HetOpenPlatformCmdInfo> callback) {
        write(new HetOpenPlatformCmdInfo(callback).setMac(mac).setCmd(34));
    }

    public void getHistoryData(String mac, IBleCallback<HetOpenPlatformCmdInfo> callback, IHetHistoryListener listener) {
        // The history listener is stored in the `receivePacket` slot of the command.
        write(new HetOpenPlatformCmdInfo(callback).setMac(mac).setCmd(49).setReceivePacket(listener));
    }
}
