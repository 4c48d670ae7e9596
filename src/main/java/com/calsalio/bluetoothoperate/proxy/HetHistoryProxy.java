package com.calsalio.bluetoothoperate.proxy;

import android.content.Context;
import android.os.Handler;

import com.calsalio.bluetoothbase.callback.IBleCallback;
import com.calsalio.bluetoothbase.exception.BleException;
import com.calsalio.bluetoothbase.utils.ConvertUtil;
import com.calsalio.bluetoothbase.utils.permission.PermissionCheck;
import com.calsalio.bluetoothoperate.common.CmdConstant.HetCmdConstant;
import com.calsalio.bluetoothoperate.device.HetOpenPlatformBluetoothDevice;
import com.calsalio.bluetoothoperate.mode.CmdInfo;
import com.calsalio.bluetoothoperate.mode.HetOpenPlatformCmdInfo;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads a device's history, one record at a time: asks the count (answer: 2 bytes), then each
 * record by its index (2 bytes; the answer is the index and the record), and confirms each record
 * received with its index. A command of the app pauses it ("pause_history" on PermissionCheck's
 * hub); the device resumes it when its tasks are done.
 */
public class HetHistoryProxy {

    private static final int COUNT_ANSWER = ConvertUtil.bytesToIntHigh(HetCmdConstant.HET_COMMAND_GET_HISTORY_DATA_COUNT_APP) + 0xA000;
    private static final int DATA_ANSWER = ConvertUtil.bytesToIntHigh(HetCmdConstant.HET_COMMAND_GET_HISTORY_DATA_APP) + 0xA000;

    private final HetOpenPlatformBluetoothDevice device;
    private final IHetHistoryListener listener;
    private final Handler handler;
    private volatile boolean operating;
    private int total = -1;
    private int index;
    private final AtomicBoolean failed = new AtomicBoolean();

    private final IBleCallback<CmdInfo> writeCallback = new IBleCallback<CmdInfo>() {
        @Override
        public void onSuccess(CmdInfo data, int type) {
        }

        @Override
        public void onFailure(final BleException exception) {
            // The confirmation and the next request can both fail on one disconnect: the
            // listener hears the first.
            if (failed.getAndSet(true)) {
                return;
            }
            finish();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(exception);
                }
            });
        }
    };

    public HetHistoryProxy(Context context, HetOpenPlatformBluetoothDevice device, IHetHistoryListener listener) {
        this.device = device;
        this.listener = listener;
        this.handler = new Handler(context.getMainLooper());
    }

    public void start() {
        device.setHistoryDataProxy(this);
        operating = true;
        device.getHistoryDataCount(writeCallback);
    }

    public boolean isOperatingDevice() {
        return operating;
    }

    /**
     * Stops asking; the hub hears "pause_history" once the device's write that asked for the pause
     * has registered for it (the post goes through the main looper).
     */
    public void pause() {
        operating = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                PermissionCheck.getInstance().mRxManage.post("pause_history", HetHistoryProxy.this);
            }
        });
    }

    public void resume() {
        operating = true;
        requestNext();
    }

    public void onReceive(HetOpenPlatformCmdInfo cmdInfo, int type) {
        byte[] data = cmdInfo.getRawData();
        if (!operating || data == null || data.length < 2) {
            return;
        }
        byte[] indexBytes = Arrays.copyOf(data, 2);
        if (cmdInfo.getCmd() == COUNT_ANSWER) {
            total = ConvertUtil.bytesToIntHigh(indexBytes);
            requestNext();
        } else if (cmdInfo.getCmd() == DATA_ANSWER && ConvertUtil.bytesToIntHigh(indexBytes) == index) {
            final byte[] record = Arrays.copyOfRange(data, 2, data.length);
            final int at = index++;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onHistoryData(record, at, total);
                }
            });
            device.sureHistoryData(writeCallback, indexBytes);
            requestNext();
        }
    }

    private void requestNext() {
        if (total < 0) {
            device.getHistoryDataCount(writeCallback);
        } else if (index < total) {
            device.getHistoryData(writeCallback, ConvertUtil.intToBytesHigh(index, 2));
        } else {
            finish();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(total);
                }
            });
        }
    }

    private void finish() {
        operating = false;
        device.removeHistoryDataProxy(this);
    }
}
