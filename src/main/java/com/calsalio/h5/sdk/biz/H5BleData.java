package com.calsalio.h5.sdk.biz;

import com.calsalio.basic.model.DeviceBean;
import com.calsalio.bluetoothbase.exception.BleException;
import com.calsalio.bluetoothbase.utils.ConvertUtil;
import com.calsalio.bluetoothbase.utils.HexUtil;
import com.calsalio.bluetoothoperate.common.CmdConstant.HetCmdConstant;
import com.calsalio.bluetoothoperate.proxy.IHetHistoryListener;
import com.calsalio.h5.sdk.callback.IGetBleDataInterface;
import com.calsalio.h5.sdk.callback.IH5BleCallBack;
import com.calsalio.h5.sdk.callback.IH5BleHistroyCallBack;
import com.calsalio.open.lib.callback.DefaultDeviceCallback;
import com.calsalio.open.lib.callback.CompletionListener;
import com.calsalio.open.lib.control.DeviceDelegate;
import com.calsalio.open.lib.model.BleConfig;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The BLE device (module type 2) behind an H5 page, read through the SDK's BLE device control
 * (control/DeviceDelegate, with its product's protocol): its real-time data, its clock (read, and
 * set to the phone's local time) and its history records. An answer is what the device sends back:
 * its protocol's JSON, or else its bytes in hex; a command that fails answers its message.
 */
public class H5BleData extends DefaultDeviceCallback implements IGetBleDataInterface {
    /** The app's commands; the device answers one with it plus 0xA000. */
    private static final int GET_TIME = ConvertUtil.bytesToIntHigh(HetCmdConstant.HET_COMMAND_GET_TIME_APP);
    private static final int SET_TIME = ConvertUtil.bytesToIntHigh(HetCmdConstant.HET_COMMAND_SET_TIME_APP);
    private static final int HISTORY = ConvertUtil.bytesToIntHigh(HetCmdConstant.HET_COMMAND_GET_HISTORY_DATA_APP);
    private static final int CLEAR_HISTORY = ConvertUtil.bytesToIntHigh(HetCmdConstant.HET_COMMAND_CLEAR_HISTORY_DATA_APP);
    private static final int REAL_TIME = ConvertUtil.bytesToIntHigh(HetCmdConstant.HET_COMMAND_GET_REAL_TIME_DATA_APP);
    private static final int ANSWER = 0xA000;
    private final DeviceDelegate delegate = new DeviceDelegate();
    /** The page's callbacks waiting for the device's answer, by command, in call order. */
    private final Map<Integer, List<IH5BleCallBack>> waiting = new HashMap<>();

    public H5BleData(DeviceBean device) {
        BleConfig config = new BleConfig();
        config.setDeviceBean(device);
        delegate.setStatusListener(this);
        delegate.initialize(config);
    }

    public void release() {
        delegate.release();
    }

    @Override
    public void getBLERealTimeData(IH5BleCallBack callBack) {
        ask(REAL_TIME, new byte[0], callBack);
    }

    @Override
    public void getBLETimeData(IH5BleCallBack callBack) {
        ask(GET_TIME, new byte[0], callBack);
    }

    /**
     * The one byte 1 sets the phone's local time (HetOpenPlatformBluetoothDevice.setDeviceTime).
     */
    @Override
    public void setBLETimeData(IH5BleCallBack callBack) {
        ask(SET_TIME, new byte[]{1}, callBack);
    }

    /**
     * The records one after another; the progress is the share of them read, in percent.
     */
    @Override
    public void getBLEHistoryData(final IH5BleHistroyCallBack callBack) {
        final ByteArrayOutputStream records = new ByteArrayOutputStream();
        delegate.sendData(HISTORY, new IHetHistoryListener() {
            @Override
            public void onHistoryData(byte[] data, int index, int total) {
                records.write(data, 0, data.length);
                callBack.onProgess(100 * (index + 1) / total);
            }

            @Override
            public void onComplete(int total) {
                callBack.onSucess(records.toByteArray());
            }

            @Override
            public void onFailure(BleException exception) {
                callBack.onFailed(exception.getDescription());
            }
        }, null, false);
    }

    @Override
    public void clearBleHistroyDate() {
        delegate.sendData(CLEAR_HISTORY, new byte[0], null, false);
    }

    private void ask(final int command, byte[] data, IH5BleCallBack callBack) {
        synchronized (waiting) {
            List<IH5BleCallBack> callBacks = waiting.get(command);
            if (callBacks == null) {
                callBacks = new ArrayList<>();
                waiting.put(command, callBacks);
            }
            callBacks.add(callBack);
        }
        delegate.sendData(command, data, new CompletionListener() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onFailure(Throwable error) {
                for (IH5BleCallBack failed : take(command)) {
                    failed.onFailed(error.getMessage());
                }
            }

            @Override
            public void onWarning(Throwable error) {
                onFailure(error);
            }
        }, false);
    }

    private void answer(int type, String data) {
        for (IH5BleCallBack callBack : take(type - ANSWER)) {
            callBack.onSucess(data);
        }
    }

    private List<IH5BleCallBack> take(int command) {
        synchronized (waiting) {
            List<IH5BleCallBack> taken = waiting.remove(command);
            return taken == null ? new ArrayList<IH5BleCallBack>() : taken;
        }
    }

    @Override
    protected void onMessageDetail(int type, String message) {
        answer(type, message);
    }

    @Override
    protected void onRawDataDetail(int type, byte[] data) {
        answer(type, HexUtil.encodeHexStr(data));
    }
}
