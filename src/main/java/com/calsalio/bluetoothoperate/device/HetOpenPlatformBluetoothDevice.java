/*
 * Drives a BLE device that speaks the open-platform serial protocol. GATT services are recognised
 * by the short id in their UUID, and pipes are registered for device-info reads, battery read and
 * notify, a command write and an indicate channel. Commands sent through send or the public
 * setters are framed by HetCmdAssemble, encoded by the parser and written on the data-out pipe;
 * packets with a callback wait in tasks until a reply arrives on the indicate pipe and is matched
 * in parseCmd, or until the timeout armed in writeCallback fires. While disconnected, requests
 * wait in writeCache or readCache and are flushed by init or failed by onInitFail. Every reply
 * also goes to data callbacks and subscribers, and to an optional history proxy that is paused
 * around app writes.
 */
package com.calsalio.bluetoothoperate.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import com.calsalio.bluetoothbase.callback.IBleCallback;
import com.calsalio.bluetoothbase.callback.parser.Crypt;
import com.calsalio.bluetoothbase.exception.BleException;
import com.calsalio.bluetoothbase.exception.InitiatedException;
import com.calsalio.bluetoothbase.exception.TimeoutException;
import com.calsalio.bluetoothbase.utils.ConvertUtil;
import com.calsalio.bluetoothbase.utils.HookManager;
import com.calsalio.bluetoothbase.utils.permission.PermissionCheck;
import com.calsalio.bluetoothoperate.assemble.HetCmdAssemble;
import com.calsalio.bluetoothoperate.common.CmdConstant.HetCmdConstant;
import com.calsalio.bluetoothoperate.listener.IReceiveCallback;
import com.calsalio.bluetoothoperate.manager.BluetoothDeviceManager;
import com.calsalio.bluetoothoperate.mode.CmdInfo;
import com.calsalio.bluetoothoperate.mode.CmdPacket;
import com.calsalio.bluetoothoperate.mode.HetOpenPlatformCmdInfo;
import com.calsalio.bluetoothoperate.parser.HetOpenPlatformEncrypt;
import com.calsalio.bluetoothoperate.parser.HetOpenPlatformParser;
import com.calsalio.bluetoothoperate.pipe.NotifyIndicatePipe;
import com.calsalio.bluetoothoperate.pipe.Pipe;
import com.calsalio.bluetoothoperate.pipe.ReadPipe;
import com.calsalio.bluetoothoperate.pipe.UuidPacket;
import com.calsalio.bluetoothoperate.pipe.WritePipe;
import com.calsalio.bluetoothoperate.proxy.HetHistoryProxy;
import com.calsalio.bluetoothoperate.proxy.IHetHistoryListener;
import com.calsalio.bluetoothoperate.utils.Encrypt;
import com.calsalio.log.Logc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.functions.Action1;

/**
 * <pre>
 *     @desc  HetOpenPlatformBluetoothDevice 开放平台 公版蓝牙 这里只遵守蓝牙通讯协议，具体业务需要各自做业务编写
 * </pre>
 */
public class HetOpenPlatformBluetoothDevice extends BaseBluetoothDevice implements IBleCallback<byte[]> {

    /**
     * Each listener gets a clone of every parsed reply in parseCmd; addDataCallback skips null and
     * duplicates.
     */
    private ArrayList<IReceiveCallback<HetOpenPlatformCmdInfo>> dataCallbacks = new ArrayList<>();

    /**
     * Written packets that wait for a matching device reply. It is a CopyOnWriteArrayList, so
     * parseCmd and writeCallback.onFailure can remove entries while iterating a snapshot without a
     * ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<CmdPacket> tasks = new CopyOnWriteArrayList<>();

    /**
     * Write packets built while the link was down; init sends them, and cleanTask fails them with
     * InitiatedException.
     */
    private ArrayList<CmdPacket> writeCache = new ArrayList<>();

    /**
     * Read packets queued while disconnected, handled in the same way as writeCache.
     */
    private ArrayList<CmdPacket> readCache = new ArrayList<>();

    /**
     * Set through setHistoryDataProxy. When present, writes pause it while it is using the device,
     * and it receives replies only while tasks is empty.
     */
    private HetHistoryProxy historyDataProxy;

    /**
     * Timeout message; its obj is the CmdPacket waiting for a reply.
     */
    private static final int MSG_TIME_OUT = 0x01;

    /**
     * Keys under which the getAvailableCharacteristic methods register pipes and under which read
     * and write look them up in devicePipes.
     */
    public final static String KEY_BATTERY = "battery";

    public final static String KEY_SYSTEM_ID = "systemId";

    public final static String KEY_MODEL_NUMBER = "modelNumber";

    public final static String KEY_SERIAL_NUMBER = "serialNumber";

    public final static String KEY_FIRMWARE_REVISION = "firmwareRevision";

    public final static String KEY_HARDWARE_REVISION = "hardwareRevision";

    public final static String KEY_SOFTWARE_REVISION = "softwareRevision";

    public final static String KEY_MANUFACTURE_NAME = "manufactureName";

    public final static String KEY_CERTIFICATION = "certification";

    public final static String KEY_PNP_ID = "pnpId";

    /**
     * Write pipe (characteristic ff01) that carries every framed command.
     */
    public final static String KEY_DATA_OUT = "dataOut";

    public final static String KEY_DATA_NOTIFY = "dataNotify";

    /**
     * Indicate pipe (ff03); it is the only pipe with this object as listener, so all protocol
     * replies arrive in onSuccess(byte[]).
     */
    public final static String KEY_DATA_INDICATE = "dataIndicate";

    /**
     * Notify pipe on the battery level characteristic; its data goes to powerCallback.
     */
    public final static String KEY_POWER_NOTIFY = "powerNotify";

    /**
     * Bound to the looper of the constructing thread, so timeout handling and the posted success
     * and subscriber callbacks run on that thread.
     */
    private Handler handlerOpenPlatform = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TIME_OUT:
                    // This arrives only if parseCmd did not cancel the message first. The caller
                    // gets a TimeoutException tagged with its CmdInfo, and the packet leaves
                    // tasks.
                    CmdPacket packet = (CmdPacket) msg.obj;
                    IBleCallback<CmdInfo> bleTaskCallback = packet.getBleTaskCallback();
                    bleTaskCallback.onFailure(new TimeoutException().setTag(packet.getCmdInfo()));
                    tasks.remove(packet);
                    break;

                default:
                    break;
            }

        }
    };

    /**
     * The parser starts without a crypt; parseCmd installs one if the device's auth request asks
     * for encryption.
     */
    public HetOpenPlatformBluetoothDevice(@NonNull String mac) {
        super(mac);
        parser = new HetOpenPlatformParser(null);
    }

    /**
     * Each service is routed by the four hex digits at index 4 to 8 of its UUID string. For
     * example, "0000180a-0000-1000-8000-00805f9b34fb" gives "180a". Services other than 180a, 180f
     * and ff12 are ignored.
     */
    @Override
    protected void getAvailableServices(BluetoothGatt gatt) {
        List<BluetoothGattService> services = gatt.getServices();

        if (services != null) {

            String uuid;

            int size = services.size();

            for (int i = 0; i < size; i++) {
                BluetoothGattService service = services.get(i);
                uuid = service.getUuid().toString();

                // UUID strings shorter than 32 characters are matched whole, so they fall through
                // every case.
                if (uuid != null && uuid.length() >= 32) {
                    uuid = uuid.substring(4, 8).toLowerCase();
                }

                switch (uuid) {
                    case "180a":
                        getAvailableCharacteristicDeviceInfo(service);
                        break;

                    case "180f":
                        getAvailableCharacteristicBattery(service);
                        break;

                    case "ff12":
                        getAvailableCharacteristicSerialData(service);
                        break;
                }

            }

        }
    }

    /**
     * Registers one ReadPipe per standard device-information characteristic found, keyed by the
     * constants above. Each pipe stores the full service and characteristic UUIDs rather than the
     * short id.
     */
    private void getAvailableCharacteristicDeviceInfo(BluetoothGattService service) {
        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
        String suuid, uuid, shortUuid;
        if (characteristics != null) {
            suuid = service.getUuid().toString();

            int size = characteristics.size();

            for (int i = 0; i < size; i++) {
                BluetoothGattCharacteristic characteristic = characteristics.get(i);
                uuid = characteristic.getUuid().toString();

                shortUuid = uuid;
                if (uuid != null && uuid.length() >= 32) {
                    shortUuid = uuid.substring(4, 8).toLowerCase();
                }
                switch (shortUuid) {
                    case "2a23":
                        registerPipe(KEY_SYSTEM_ID, new ReadPipe(new UuidPacket().setService(suuid).setCharacteristic(uuid)));
                        break;
                    case "2a24":
                        registerPipe(KEY_MODEL_NUMBER, new ReadPipe(new UuidPacket().setService(suuid).setCharacteristic(uuid)));
                        break;
                    case "2a25":
                        registerPipe(KEY_SERIAL_NUMBER, new ReadPipe(new UuidPacket().setService(suuid).setCharacteristic(uuid)));
                        break;
                    case "2a26":
                        registerPipe(KEY_FIRMWARE_REVISION, new ReadPipe(new UuidPacket().setService(suuid).setCharacteristic(uuid)));
                        break;
                    case "2a27":
                        registerPipe(KEY_HARDWARE_REVISION, new ReadPipe(new UuidPacket().setService(suuid).setCharacteristic(uuid)));
                        break;
                    case "2a28":
                        registerPipe(KEY_SOFTWARE_REVISION, new ReadPipe(new UuidPacket().setService(suuid).setCharacteristic(uuid)));
                        break;
                    case "2a29":
                        registerPipe(KEY_MANUFACTURE_NAME, new ReadPipe(new UuidPacket().setService(suuid).setCharacteristic(uuid)));
                        break;
                    case "2a2a":
                        registerPipe(KEY_CERTIFICATION, new ReadPipe(new UuidPacket().setService(suuid).setCharacteristic(uuid)));
                        break;
                    case "2a50":
                        registerPipe(KEY_PNP_ID, new ReadPipe(new UuidPacket().setService(suuid).setCharacteristic(uuid)));
                        break;
                }

            }
        }

    }

    /**
     * The battery level characteristic 2a19 gets both a read pipe and a notify pipe. The notify
     * pipe uses the standard Client Characteristic Configuration descriptor 2902 and passes false,
     * whereas the ff03 pipe passes true for indicate.
     */
    private void getAvailableCharacteristicBattery(BluetoothGattService service) {
        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
        String suuid, uuid, shortUuid;
        if (characteristics != null) {
            suuid = service.getUuid().toString();

            int size = characteristics.size();

            for (int i = 0; i < size; i++) {
                BluetoothGattCharacteristic characteristic = characteristics.get(i);
                uuid = characteristic.getUuid().toString();

                shortUuid = uuid;
                if (uuid != null && uuid.length() >= 32) {
                    shortUuid = uuid.substring(4, 8).toLowerCase();
                }
                switch (shortUuid) {
                    case "2a19":
                        registerPipe(KEY_BATTERY, new ReadPipe(new UuidPacket().setService(suuid).setCharacteristic(uuid)));
                        NotifyIndicatePipe pipe = new NotifyIndicatePipe(new UuidPacket().setService(suuid).setCharacteristic(uuid).setDescriptor("00002902-0000-1000-8000-00805f9b34fb"), false);
                        pipe.registerListener(powerCallback);
                        registerPipe(KEY_POWER_NOTIFY, pipe);
                        break;
                }

            }
        }
    }


    /**
     * Sets up the protocol's serial channel: ff01 for writes, ff02 and ff03 for incoming data.
     */
    private void getAvailableCharacteristicSerialData(BluetoothGattService service) {
        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
        String suuid, uuid, shortUuid;
        if (characteristics != null) {
            suuid = service.getUuid().toString();

            int size = characteristics.size();

            for (int i = 0; i < size; i++) {
                BluetoothGattCharacteristic characteristic = characteristics.get(i);
                uuid = characteristic.getUuid().toString();

                shortUuid = uuid;
                if (uuid != null && uuid.length() >= 32) {
                    shortUuid = uuid.substring(4, 8).toLowerCase();
                }
                switch (shortUuid) {
                    case "ff01":
                        registerPipe(KEY_DATA_OUT, new WritePipe(new UuidPacket().setService(suuid).setCharacteristic(uuid)));
                        break;
                    case "ff02":
                        // No listener is registered on this pipe, so data on ff02 is not handled
                        // by this class.
                        registerPipe(KEY_DATA_NOTIFY, new NotifyIndicatePipe(new UuidPacket().setService(suuid).setCharacteristic(uuid).setDescriptor("00002902-0000-1000-8000-00805f9b34fb"), false));
                        break;

                    case "ff03":
                        // Replies on ff03 come back through onSuccess(byte[]) and are then parsed
                        // and matched in parseCmd.
                        NotifyIndicatePipe pipe = new NotifyIndicatePipe(new UuidPacket().setService(suuid).setCharacteristic(uuid).setDescriptor("00002902-0000-1000-8000-00805f9b34fb"), true);//使用indicate方式接收设备数据并回调给本类解析
                        pipe.registerListener(this);
                        registerPipe(KEY_DATA_INDICATE, pipe);
                        break;
                }

            }
        }
    }


    /**
     * Maps codes 1011 to 1020 to reads of single GATT characteristics. The setCmd calls store the
     * same value again. Any other code is dropped without calling the callback.
     */
    @Override
    public void read(CmdInfo cmdInfo) {
        switch (cmdInfo.getCmd()) {
            case 1011:
                cmdInfo.setCmd(1011);
                getBatteryLevel(cmdInfo);
                break;

            case 1012:
                cmdInfo.setCmd(1012);
                getSystemId(cmdInfo);
                break;

            case 1013:
                cmdInfo.setCmd(1013);
                getModelNumber(cmdInfo);
                break;
            case 1014:
                cmdInfo.setCmd(1014);
                getSerialNumber(cmdInfo);
                break;

            case 1015:
                cmdInfo.setCmd(1015);
                getFirmwareRevision(cmdInfo);
                break;

            case 1016:
                cmdInfo.setCmd(1016);
                getHardwareRevision(cmdInfo);
                break;

            case 1017:
                cmdInfo.setCmd(1017);
                getSoftwareRevision(cmdInfo);
                break;

            case 1018:
                cmdInfo.setCmd(1018);
                getManufactureName(cmdInfo);
                break;

            case 1019:
                cmdInfo.setCmd(1019);
                getCertification(cmdInfo);
                break;

            case 1020:
                cmdInfo.setCmd(1020);
                getPnpId(cmdInfo);
                break;

            default:
                break;

        }
    }

    /**
     * Maps protocol command codes to framed writes: 55 real-time data, 34 get time, 35 set time,
     * 64 config, 50 bind, 53 clear history, 49 full history. Unknown codes are dropped without
     * calling the callback.
     */
    @Override
    public void send(CmdInfo cmdInfo) {
        switch (cmdInfo.getCmd()) {
            case 55:
                getRealData(cmdInfo);
                break;

            case 34:
                getDeviceTime(cmdInfo);
                break;

            case 35:
                setDeviceTime(cmdInfo);
                break;

            case 64:
                sendConfigData(cmdInfo);
                break;

            case 50:
                bind(cmdInfo);
                break;

            case 53:
                cleanHistoryData(cmdInfo);
                break;

            case 49:
                // Code 49 uses the receive packet as the history listener and the manager's
                // context; any other receive packet makes the call do nothing.
                if (cmdInfo.getReceivePacket() instanceof IHetHistoryListener) {
                    getHistoryData(BluetoothDeviceManager.getInstance().getContext(), (IHetHistoryListener) cmdInfo.getReceivePacket());
                }
                break;

            default:

                break;

        }
    }

    /**
     * 获得电池电量
     *
     * @param cmdInfo
     */
    public void getBatteryLevel(CmdInfo cmdInfo) {
        read(cmdInfo, KEY_BATTERY);
    }

    /**
     * 获得系统id
     *
     * @param cmdInfo
     */
    public void getSystemId(CmdInfo cmdInfo) {
        read(cmdInfo, KEY_SYSTEM_ID);
    }

    /**
     * 获得公版模块编号
     *
     * @param cmdInfo
     */
    public void getModelNumber(CmdInfo cmdInfo) {
        read(cmdInfo, KEY_MODEL_NUMBER);
    }

    /**
     * 获得公版设备序列号
     *
     * @param cmdInfo
     */
    public void getSerialNumber(CmdInfo cmdInfo) {
        read(cmdInfo, KEY_SERIAL_NUMBER);
    }

    /**
     * 获得蓝牙模块内固件版本号
     *
     * @param cmdInfo
     */
    public void getFirmwareRevision(CmdInfo cmdInfo) {
        read(cmdInfo, KEY_FIRMWARE_REVISION);
    }

    /**
     * 获得蓝牙芯片硬件版本号
     *
     * @param cmdInfo
     */
    public void getHardwareRevision(CmdInfo cmdInfo) {
        read(cmdInfo, KEY_HARDWARE_REVISION);
    }

    /**
     * 获得软件版本号
     *
     * @param cmdInfo
     */
    public void getSoftwareRevision(CmdInfo cmdInfo) {
        read(cmdInfo, KEY_SOFTWARE_REVISION);
    }

    /**
     * 获得固件生产商
     *
     * @param cmdInfo
     */
    public void getManufactureName(CmdInfo cmdInfo) {
        read(cmdInfo, KEY_MANUFACTURE_NAME);
    }

    /**
     * 获取证书
     *
     * @param cmdInfo
     */
    public void getCertification(CmdInfo cmdInfo) {
        read(cmdInfo, KEY_CERTIFICATION);
    }

    /**
     * 获取 pnpid
     *
     * @param cmdInfo
     */
    public void getPnpId(CmdInfo cmdInfo) {
        read(cmdInfo, KEY_PNP_ID);
    }


    /**
     * 获取全部历史数据，会开启历史数据代理
     *
     * @see com.calsalio.bluetoothoperate.proxy.HetHistoryProxy
     */
    public void getHistoryData(Context context, IHetHistoryListener hetHistoryListener) {
        // A null context only logs a warning. Each call builds a new proxy around this device and
        // starts it.
        if (context == null) {
            Logc.warn("this context  must not be null!");
            return;
        }

        HetHistoryProxy hetHistoryProxy = new HetHistoryProxy(context, this, hetHistoryListener);

        hetHistoryProxy.start();

    }


    /**
     * 该接口做为历史数据代理的内部方法来使用
     * 获取历史数据数目
     *
     * @param writeCallback the write callback
     */
    public void getHistoryDataCount(IBleCallback<CmdInfo> writeCallback) {

        // Unlike write(CmdInfo, byte[]), this path adds nothing to tasks or writeCache and arms no
        // timeout; the given callback is attached directly to the frame handed to the pipe. The
        // frame carries the history-count command flag and an empty body.
        if (writeCallback == null) {
            Logc.warn("this sendCallback is null!");
            return;
        }

        WritePipe writePipe = (WritePipe) devicePipes.get(KEY_DATA_OUT);

        //根据设备数据包协议组装成新的数据

        byte[] data = new HetCmdAssemble.Builder()
                .setCommandFlag(HetCmdConstant.HET_COMMAND_GET_HISTORY_DATA_COUNT_APP)
                .setData(new byte[0])
                .assembleCommand();

        // A fresh CmdInfo carries the framed bytes, so no caller state is changed. encode runs
        // before printWriteData, which decodes a copy to show the plain frame.
        CmdInfo tempCmdInfo = new HetOpenPlatformCmdInfo();

        tempCmdInfo.setBleTaskCallback(writeCallback);

        tempCmdInfo.setSendParameter(data);

        /**
         * 由解析器加密
         */
        ((HetOpenPlatformParser) parser).encode(tempCmdInfo);

        printWriteData(tempCmdInfo, HetCmdConstant.HET_COMMAND_GET_HISTORY_DATA_COUNT_APP);

        writePipe.write(tempCmdInfo);


    }

    /**
     * 该接口做为历史数据代理的内部方法来使用
     * 获取历史数据
     *
     * @param writeCallback the write callback
     * @param data          数据体
     */
    public void getHistoryData(IBleCallback<CmdInfo> writeCallback, byte[] data) {

        // Same path as getHistoryDataCount, but with the history-data flag and the caller's body
        // bytes.
        if (writeCallback == null) {
            Logc.warn("this writeCallback is null!");
            return;
        }

        WritePipe writePipe = (WritePipe) devicePipes.get(KEY_DATA_OUT);


        //根据设备数据包协议组装成新的数据
        byte[] destCmd = new HetCmdAssemble.Builder()
                .setCommandFlag(HetCmdConstant.HET_COMMAND_GET_HISTORY_DATA_APP)
                .setData(data)
                .assembleCommand();


        CmdInfo tempCmdInfo = new HetOpenPlatformCmdInfo();

        tempCmdInfo.setBleTaskCallback(writeCallback);

        tempCmdInfo.setSendParameter(destCmd);

        /**
         * 由解析器加密
         */
        ((HetOpenPlatformParser) parser).encode(tempCmdInfo);


        printWriteData(tempCmdInfo, HetCmdConstant.HET_COMMAND_GET_HISTORY_DATA_APP);

        writePipe.write(tempCmdInfo);


    }


    /**
     * 该接口做为历史数据代理的内部方法来使用
     * 确认收到历史数据
     *
     * @param writeCallback the write callback
     * @param dataSegment   数据段
     */
    public void sureHistoryData(IBleCallback<CmdInfo> writeCallback, byte[] dataSegment) {

        // Acknowledges a received history segment, using the same direct-write path as the other
        // proxy helpers.
        if (writeCallback == null) {
            Logc.warn("this writeCallback is null!");
            return;
        }

        WritePipe writePipe = (WritePipe) devicePipes.get(KEY_DATA_OUT);


        //根据设备数据包协议组装成新的数据

        byte[] destCmd = new HetCmdAssemble.Builder()
                .setCommandFlag(HetCmdConstant.HET_COMMAND_SURE_HISTORY_DATA_APP)
                .setData(dataSegment)
                .assembleCommand();


        CmdInfo tempCmdInfo = new HetOpenPlatformCmdInfo();

        tempCmdInfo.setBleTaskCallback(writeCallback);

        tempCmdInfo.setSendParameter(destCmd);

        /**
         * 由解析器加密
         */
        ((HetOpenPlatformParser) parser).encode(tempCmdInfo);

        printWriteData(tempCmdInfo, HetCmdConstant.HET_COMMAND_SURE_HISTORY_DATA_APP);

        writePipe.write(tempCmdInfo);


    }


    /**
     * 清空设备内历史数据
     *
     * @param cmdInfo
     */
    public void cleanHistoryData(CmdInfo cmdInfo) {
        // cleanHistoryData, bind, getDeviceTime, getRealData and sendConfigData only pick a
        // command flag. Framing, tracking and caching all happen in write(CmdInfo, byte[]).
        write(cmdInfo, HetCmdConstant.HET_COMMAND_CLEAR_HISTORY_DATA_APP);
    }


    /**
     * 绑定
     *
     * @param cmdInfo
     */
    public void bind(CmdInfo cmdInfo) {
        write(cmdInfo, HetCmdConstant.HET_COMMAND_BIND_APP);
    }


    /**
     * 获取设备时间
     *
     * @param cmdInfo
     */
    public void getDeviceTime(CmdInfo cmdInfo) {
        write(cmdInfo, HetCmdConstant.HET_COMMAND_GET_TIME_APP);

    }


    /**
     * Reads the zone's short standard-time name. For "GMT+08:00", substring(4,6) is "08", which
     * gives 8; "GMT-05:00" contains "-" and gives -5. Minutes are dropped, so "GMT+05:30" gives 5.
     * A three-character name gives 0. A string too short for substring(4,6), such as "GMT+8",
     * throws, logs a warning and also gives 0.
     */
    private byte getGmtTimeZone(GregorianCalendar calendar) {

        byte temp = 0;

        String timeZone = calendar.getTimeZone().getDisplayName(false, TimeZone.SHORT);
        if (timeZone.length() == 3) {
            temp = 0;

        } else {

            try {
                temp = timeZone.contains("-") ? (byte) -Integer.parseInt(calendar.getTimeZone().getDisplayName(false, TimeZone.SHORT).substring(4, 6)) : Byte.parseByte(calendar.getTimeZone().getDisplayName(false, TimeZone.SHORT).substring(4, 6));

            } catch (Exception e) {
                Logc.warn(e.getMessage());
            }
        }

        return temp;

    }

    /**
     * 设置标准时间
     *
     * @param cmdInfo
     */
    public void setGmtTime(CmdInfo cmdInfo) {
        // zone is read before the calendar switches to GMT, so it holds the local offset while the
        // date fields are GMT. The nine-byte body is: flag 0, year minus 2000, month (1 to 12),
        // day, hour, minute, second, weekday, zone.
        byte year, month, day, hour, minute, second, week, zone, isLocalTime;

        isLocalTime = 0;

        GregorianCalendar ca = new GregorianCalendar();
        zone = getGmtTimeZone(ca);
        ca.setTimeZone(TimeZone.getTimeZone("GMT"));

        year = (byte) (ca.get(Calendar.YEAR) - 2000);
        month = (byte) (ca.get(Calendar.MONTH) + 1);
        day = (byte) (ca.get(Calendar.DAY_OF_MONTH));
        hour = (byte) (ca.get(Calendar.HOUR_OF_DAY));
        minute = (byte) (ca.get(Calendar.MINUTE));
        second = (byte) (ca.get(Calendar.SECOND));


        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Subtracting 1 and then turning 0 into
        // 7 gives Monday = 1 through Sunday = 7. For example, Sunday gives 1 - 1 = 0, which
        // becomes 7, and Wednesday gives 4 - 1 = 3.
        week = (byte) ((byte) (ca.get(Calendar.DAY_OF_WEEK)) - 1);

        if (week == 0)
            week = 7;
        byte[] data = new byte[]{
                isLocalTime,
                year,
                month,
                day,
                hour,
                minute,
                second,
                week,
                zone,
        };
        // The one-byte mode flag from setDeviceTime is replaced by this full body before writing.
        cmdInfo.setSendParameter(data);
        write(cmdInfo, HetCmdConstant.HET_COMMAND_SET_TIME_APP);
    }


    /**
     * 设置设备时间：参数只有一个字节时，1 设置本地时间，0 设置标准时间；否则按原参数直接发送
     *
     * @param cmdInfo
     */
    public void setDeviceTime(CmdInfo cmdInfo) {
        // A one-byte parameter selects the mode: 1 sends local time, 0 sends GMT, and any other
        // single byte sends nothing and never calls the callback. Longer arrays are framed as
        // given. A null or non-byte[] parameter throws inside the try, and the callback gets
        // InitiatedException.
        try {
            byte[] data = (byte[]) cmdInfo.getSendParameter();
            if (data.length == 1) {

                if (data[0] == 1) {
                    setLocalTime(cmdInfo);
                } else if (data[0] == 0) {
                    setGmtTime(cmdInfo);
                }

            } else {
                write(cmdInfo, HetCmdConstant.HET_COMMAND_SET_TIME_APP);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (cmdInfo.getBleTaskCallback() != null) {
                cmdInfo.getBleTaskCallback().onFailure(new InitiatedException().setTag(cmdInfo));
            }
        }
    }

    /**
     * 设置本地时间
     *
     * @param cmdInfo
     */
    public void setLocalTime(CmdInfo cmdInfo) {

        // Same layout as setGmtTime, but the flag is 1 and the calendar stays in the default zone,
        // so the date fields are local.
        byte year, month, day, hour, minute, second, week, zone, isLocalTime;

        isLocalTime = 1;

        GregorianCalendar ca = new GregorianCalendar();

        zone = getGmtTimeZone(ca);

        year = (byte) (ca.get(Calendar.YEAR) - 2000);
        month = (byte) (ca.get(Calendar.MONTH) + 1);
        day = (byte) (ca.get(Calendar.DAY_OF_MONTH));
        hour = (byte) (ca.get(Calendar.HOUR_OF_DAY));
        minute = (byte) (ca.get(Calendar.MINUTE));
        second = (byte) (ca.get(Calendar.SECOND));

        week = (byte) ((byte) (ca.get(Calendar.DAY_OF_WEEK)) - 1);

        if (week == 0)
            week = 7;

        byte[] data = new byte[]{
                isLocalTime,
                year,
                month,
                day,
                hour,
                minute,
                second,
                week,
                zone,
        };
        cmdInfo.setSendParameter(data);
        write(cmdInfo, HetCmdConstant.HET_COMMAND_SET_TIME_APP);
    }


    /**
     * 获取实时数据
     *
     * @param cmdInfo
     */
    public void getRealData(CmdInfo cmdInfo) {
        write(cmdInfo, HetCmdConstant.HET_COMMAND_GET_REAL_TIME_DATA_APP);
    }

    /**
     * 发送配置数据
     *
     * @param cmdInfo
     */
    public void sendConfigData(CmdInfo cmdInfo) {
        write(cmdInfo, HetCmdConstant.HET_COMMAND_CONFIG_DATA_APP);
    }

    /**
     * Acknowledges a run-data report from the device; writeCallback calls resumeHistory once this
     * write succeeds.
     */
    private void sureStatusData(CmdInfo cmdInfo) {
        write(cmdInfo, HetCmdConstant.HET_COMMAND_RUN_DATA_APP);
    }

    /**
     * The bare CmdInfo has no callback, so write never tracks it in tasks. write also skips parser
     * encoding for the auth flag, so this body is sent as given.
     */
    private void auth(byte[] data) {
        CmdInfo tempCmmandInfo = new CmdInfo();
        tempCmmandInfo.setSendParameter(data);
        write(tempCmmandInfo, HetCmdConstant.HET_COMMAND_AUTH_APP);
    }


    /**
     * 解析二进制
     *
     * @param cmdInfo 指令
     */
    private void parseCmd(HetOpenPlatformCmdInfo cmdInfo) {

        // Every parsed reply passes through this method in a fixed order: protocol handshakes,
        // then data callbacks, then subscribers, then the history proxy, and finally matching
        // against pending tasks.
        if (cmdInfo == null) {
            return;
        }

        cmdInfo.setMac(mac);

        byte[] rawdata = (byte[]) cmdInfo.getReceivePacket();

        // A clone goes to the hook, so changes it makes cannot reach rawdata.
        printReceivedData(rawdata.clone());


        // For an auth request with more than 7 bytes and a non-zero byte 6, a new key is installed
        // in the parser's crypt before the auth reply is written. Later frames are therefore
        // encoded with it, while the auth frame itself is not. If this throws, only the stack
        // trace is printed and no auth is sent.
        if (cmdInfo.getCmd() == ConvertUtil.bytesToIntHigh(HetCmdConstant.HET_COMMAND_AUTH_DEV)) {

            if (rawdata.length > 7 && rawdata[6] != 0) {//设备要求加密时生成秘钥并认证
                try {
                    byte[] key = Encrypt.getRawByString();
                    HetOpenPlatformEncrypt crypt = new HetOpenPlatformEncrypt();
                    crypt.setKey(key);
                    ((HetOpenPlatformParser) parser).setCrypt(crypt);
                    byte[] cipherText = Encrypt.rc4ByMac(mac, key);
                    auth(cipherText);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {//无密码的默认无加密，
                // Auth is written with a null body, and the parser's crypt is left as it is.
                auth(null);
            }
        } else if (cmdInfo.getCmd() == ConvertUtil.bytesToIntHigh(HetCmdConstant.HET_COMMAND_RUN_DATA_DEV)) {
            // Run-data reports are acknowledged from a clone. The 65 set here is replaced by write
            // with the value of the RUN_DATA_APP label.
            HetOpenPlatformCmdInfo tempCmmandInfo = (HetOpenPlatformCmdInfo) cmdInfo.clone();
            sureStatusData(tempCmmandInfo.setCmd(65));
        }

        /**
         *   到此已经结束所有解析工作 可以转发外界
         */

        for (IReceiveCallback<HetOpenPlatformCmdInfo> receiveCallback : dataCallbacks) {
            // Each listener gets its own clone, so one listener's changes are not seen by another.
            receiveCallback.onReceive(cmdInfo.clone(), 0);
        }

        pushCustomer(cmdInfo);//订阅

        // The proxy sees a reply only when no app command is waiting; otherwise the reply is meant
        // for a pending task.
        if (historyDataProxy != null && tasks.isEmpty()) {
            HetOpenPlatformCmdInfo cmdInfoHistory = (HetOpenPlatformCmdInfo) cmdInfo.clone();
            historyDataProxy.onReceive(cmdInfoHistory, 0);

        }
        Logc.debug("kestrel:size" + tasks.size() + "----");
        Logc.debug("kestrel:-tag-" + cmdInfo.getCmd());

        try {
            Iterator<CmdPacket> iterator = tasks.iterator();
            CmdPacket cmdPacket;

            while (iterator.hasNext()) {
                cmdPacket = iterator.next();
                Logc.debug("kestrel:-list-" + cmdPacket.getCmdInfo().getCmd());
                // 设备回复指令与发送指令相差 0xA000
                if(cmdInfo.getCmd()-cmdPacket.getCmdInfo().getCmd()== 40960){
                    final CmdInfo inCmdInfo = cmdInfo.clone();
                    // Cancels the timeout that writeCallback armed for this packet. The success
                    // callback is posted, so it runs later on the handler's thread.
                    handlerOpenPlatform.removeMessages(MSG_TIME_OUT, cmdPacket);
                    final CmdPacket finalCmdPacket1 = cmdPacket;
                    handlerOpenPlatform.post(new Runnable() {
                        @Override
                        public void run() {
                            finalCmdPacket1.getBleTaskCallback().onSuccess(inCmdInfo, inCmdInfo.getCmd());
                        }
                    });
                    Logc.debug("kestrel:remove" + inCmdInfo.getCmd());
                    tasks.remove(cmdPacket);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /***
     * 任务队列处理完毕且历史代理未在操作设备时，恢复历史数据代理
     */
    private void resumeHistory() {
        // Resumes only when no app command is pending and the proxy is not already operating the
        // device.
        if (historyDataProxy != null) {

            if (tasks.isEmpty() && !historyDataProxy.isOperatingDevice()) {
                historyDataProxy.resume();
                Logc.debug("kestrel:history resume");
            }
        }
    }


    /**
     * Entry for raw indicate data. A parse failure or a result that is not a
     * HetOpenPlatformCmdInfo is logged and the data dropped.
     */
    @Override
    public void onSuccess(byte[] rawData, int type) {
        try {
            parseCmd((HetOpenPlatformCmdInfo) parser.parse(rawData));
        } catch (Exception e) {
            e.printStackTrace();
            Logc.warn("can't convert to CmdInfo");
        }
    }

    /**
     * Failures on the indicate pipe are only logged; pending tasks are not failed here.
     */
    @Override
    public void onFailure(BleException exception) {
        Logc.warn("onFailure:" + exception.getDescription());
    }

    /**
     * 添加数据接受回调
     *
     * @param callback
     */
    public void addDataCallback(IReceiveCallback callback) {
        if (callback != null && !dataCallbacks.contains(callback)) {
            dataCallbacks.add(callback);
        }

    }

    /**
     * 移除数据接受回调
     *
     * @param callback
     */
    public void removeDataCallback(IReceiveCallback callback) {
        dataCallbacks.remove(callback);
    }


    /**
     * 开放平台 蓝牙写操作
     *
     * @param serviceLabels 命令标识
     * @param cmdInfo
     */
    private void write(CmdInfo cmdInfo, byte[] serviceLabels) {
        // Frames the caller's send parameter with the command flag and wraps it in a CmdPacket
        // that tracks the caller's callback. The CmdInfo itself is then changed to carry the
        // framed bytes, the label's integer cmd and writeCallback.
        WritePipe writePipe = (WritePipe) devicePipes.get(KEY_DATA_OUT);

        byte[] sendParameter = (byte[]) cmdInfo.getSendParameter();

        //根据设备数据包协议组装成新的数据
        byte[] data = new HetCmdAssemble.Builder()
                .setCommandFlag(serviceLabels)
                .setData(sendParameter)
                .assembleCommand();

        final CmdPacket cmdPacket = new CmdPacket();

        // A limit of 0 becomes 5000 ms. A negative limit is kept, and such a packet is never added
        // to tasks.
        if (cmdInfo.getLimitTime() == 0) {
            cmdPacket.setLimitTime(5000);
        } else {
            cmdPacket.setLimitTime(cmdInfo.getLimitTime());
        }

        // The caller's callback must be copied into the packet before the next step replaces it
        // with writeCallback. The packet holds the same CmdInfo instance, so the later changes to
        // cmd and send parameter are visible through it.
        cmdPacket.setBleTaskCallback(cmdInfo.getBleTaskCallback());
        cmdPacket.setCmdInfo(cmdInfo);
        cmdPacket.setPipe(writePipe);

        cmdInfo.setBleTaskCallback(writeCallback);

        // The cmd becomes the integer form of the two-byte label. writeCallback and parseCmd
        // compare against this value.
        cmdInfo.setCmd(ConvertUtil.bytesToIntHigh(serviceLabels));

        cmdInfo.setSendParameter(data);

        if (!Arrays.equals(serviceLabels, HetCmdConstant.HET_COMMAND_AUTH_APP)) {
            /**
             * 由解析器加密
             */
            ((HetOpenPlatformParser) parser).encode(cmdInfo);
        }

        printWriteData(cmdInfo, serviceLabels);

        //断开时先缓存并重连，连接初始化后再发送
        if (!BluetoothDeviceManager.getInstance().isConnected(mac)) {
            writeCache.add(cmdPacket);
            reConnect();
        } else {
            write(cmdPacket);
        }
    }


    /**
     * 写操作
     *
     * @param cmdPacket
     */
    private void write(final CmdPacket cmdPacket) {
        // A packet with no pipe, because ff01 was not discovered, is dropped after a warning, and
        // its callback is never called.
        final WritePipe writePipe = (WritePipe) cmdPacket.getPipe();
        if (writePipe == null) {
            Logc.warn("write pipe can't be null!");
            return;
        }
        // While the history proxy is using the device, it is paused. The packet is queued and
        // written only when the "pause_history" event fires; that one-shot handler unregisters
        // itself first.
        if (historyDataProxy != null && historyDataProxy.isOperatingDevice()) {

            historyDataProxy.pause();//暂停历史任务
            PermissionCheck.getInstance().mRxManage.register("pause_history", new Action1<Object>() {//历史任务暂停后再发送当前指令
                @Override
                public void call(Object o) {
                    PermissionCheck.getInstance().mRxManage.unregister("pause_history");
                    // Only packets with a callback and a positive limit are tracked. The timeout
                    // is not armed here but in writeCallback.onSuccess, once the pipe reports the
                    // write.
                    if (cmdPacket.getBleTaskCallback() != null && cmdPacket.getLimitTime() > 0) {
                        tasks.add(cmdPacket);
                    }
                    writePipe.write(cmdPacket.getCmdInfo());//加入任务队列后马上发送出去
                }
            });

        } else {
            if (cmdPacket.getBleTaskCallback() != null && cmdPacket.getLimitTime() > 0) {
                tasks.add(cmdPacket);
            }
            writePipe.write(cmdPacket.getCmdInfo());
        }
    }

    /**
     * 单一读取操作读取
     *
     * @param cmdInfo    the cmd info
     * @param serviceKey the service key
     */
    private void read(CmdInfo cmdInfo, String serviceKey) {

        // A read without a callback is dropped after a warning.
        if (cmdInfo.getBleTaskCallback() == null) {
            Logc.warn("this sendCallback is null!");
            return;
        }
        // The CmdInfo keeps the caller's callback, so reads report straight from the pipe, with no
        // task tracking or timeout. A missing pipe makes the later read(CmdPacket) do nothing.
        ReadPipe readPipe = (ReadPipe) devicePipes.get(serviceKey);

        CmdPacket cmdPacket = new CmdPacket(cmdInfo);
        cmdPacket.setPipe(readPipe);
        if (!isConnected()) {
            readCache.add(cmdPacket);
            reConnect();
        } else {
            read(cmdPacket);
        }
    }


    private void read(CmdPacket cmdPacket) {
        ReadPipe pipe = (ReadPipe) cmdPacket.getPipe();

        if (pipe != null) {
            pipe.read(cmdPacket.getCmdInfo());
        }
    }


    /**
     * 初始化操作，发送缓存的读写任务
     */
    @Override
    protected void init(BluetoothGatt gatt) {
        //判断是否所有的pipe链接好 再发送指令
        if (pipeCacheQueue.isEmpty()) {

            Iterator<CmdPacket> iterator = writeCache.iterator();
            while (iterator.hasNext()) {

                CmdPacket cmdPacket = iterator.next();

                write(cmdPacket);
                iterator.remove();
            }

            Iterator<CmdPacket> iterator1 = readCache.iterator();
            while (iterator1.hasNext()) {
                CmdPacket cmdPacket = iterator1.next();

                read(cmdPacket);
                iterator1.remove();
            }
        }

        super.init(gatt);

    }


    /**
     * 初始化数据失败
     *
     * @param errorMsg
     */
    @Override
    public void onInitFail(String errorMsg) {
        // After the base class handles the failure, every cached request fails so that no caller
        // waits forever.
        super.onInitFail(errorMsg);
        //清空当前任务
        cleanTask();
    }

    /**
     * 清除任务
     */
    private void cleanTask() {

        // Clears the pipes' own queues, then fails each cached write and read with
        // InitiatedException tagged with its CmdInfo. Packets already in tasks are left to their
        // timeouts.
        for (Pipe pipe : pipeQueue) {
            pipe.cleanTask();
        }

        Iterator<CmdPacket> iterator = writeCache.iterator();
        while (iterator.hasNext()) {
            CmdPacket cmdPacket = iterator.next();
            IBleCallback<CmdInfo> bleTaskCallback = cmdPacket.getBleTaskCallback();

            if (bleTaskCallback != null) {
                bleTaskCallback.onFailure(new InitiatedException().setTag(cmdPacket.getCmdInfo()));
            }
            iterator.remove();
        }

        Iterator<CmdPacket> iterator1 = readCache.iterator();
        while (iterator1.hasNext()) {
            CmdPacket cmdPacket = iterator1.next();
            if (cmdPacket.getBleTaskCallback() != null) {
                cmdPacket.getBleTaskCallback().onFailure(new InitiatedException().setTag(cmdPacket.getCmdInfo()));
            }
            iterator1.remove();
        }

    }

    /**
     * The write pipe's result callback for frames sent through write(CmdInfo, byte[]). Bytes 4 and
     * 5 of the written frame hold the command label; frames shorter than 7 bytes are ignored.
     */
    private IBleCallback<CmdInfo> writeCallback = new IBleCallback<CmdInfo>() {
        @Override
        public void onSuccess(CmdInfo cmdInfo, int type) {
            byte[] realcmd = new byte[2];
            byte[] writeBytes = (byte[]) cmdInfo.getSendParameter();
            if (writeBytes.length < 7) {
                return;
            }
            System.arraycopy(writeBytes, 4, realcmd, 0, 2);
            /**
             * 认证指令写入成功后设备就绪
             */
            if (Arrays.equals(realcmd, HetCmdConstant.HET_COMMAND_AUTH_APP)) {
                // A successful auth write marks the device ready.
                onReady();
            }

            if (Arrays.equals(realcmd, HetCmdConstant.HET_COMMAND_RUN_DATA_APP)) {
                resumeHistory();
            }

            // Arms a timeout for each pending packet with the same command. The timer starts when
            // the write is confirmed, not when the packet is queued, and the loop returns as soon
            // as it meets a negative limit.
            int clientCommand = ConvertUtil.bytesToIntHigh(realcmd);
            for (final CmdPacket cmdPacket : tasks) {

                if (cmdPacket.getLimitTime() >= 0) {

                    if (cmdPacket.getCmdInfo().getCmd() == clientCommand) {

                        final Message message = new Message();
                        message.what = MSG_TIME_OUT;
                        message.obj = cmdPacket;
                        cmdPacket.setMessage(message);
                        handlerOpenPlatform.sendMessageDelayed(message, cmdPacket.getLimitTime());

                    }
                } else {
                    return;
                }
            }

            }

        @Override
        public void onFailure(BleException exception) {
            // The exception's tag must be the CmdInfo; only the first pending packet with that
            // command is failed and removed.
            CmdInfo tag = (CmdInfo) exception.getTag();
            int clientCommand = tag.getCmd();
            for (CmdPacket cmdPacket : tasks) {
                if (cmdPacket.getCmdInfo().getCmd() == clientCommand) {
                    cmdPacket.getBleTaskCallback().onFailure(exception);
                    tasks.remove(cmdPacket);
                    break;
                }
            }
        }
    };

    /**
     * 电量通知，转发给订阅者
     */
    private IBleCallback<byte[]> powerCallback = new IBleCallback<byte[]>() {
        // Only one-byte payloads are accepted. They are sent with code 1011, the same code as a
        // battery read, so subscribers to 1011 get both.
        @Override
        public void onSuccess(byte[] data, int type) {
            if (data.length == 1) {
                CmdInfo powerInfo = new CmdInfo();
                powerInfo.setRawData(data.clone());
                powerInfo.setReceivePacket(data.clone());
                powerInfo.setCmd(1011);
                pushCustomer(powerInfo);
                printReceivedData(data);
            }
        }

        @Override
        public void onFailure(BleException exception) {
        }
    };

    /**
     * 设置历史数据代理
     *
     * @param historyDataProxy
     */
    public void setHistoryDataProxy(HetHistoryProxy historyDataProxy) {
        // Replaces any proxy already set.
        this.historyDataProxy = historyDataProxy;
    }

    /**
     * 移除历史数据代理
     *
     * @param historyDataProxy
     */
    public void removeHistoryDataProxy(HetHistoryProxy historyDataProxy) {
        // Clears the field only if the given proxy is the current one, so an old proxy cannot
        // remove a newer one.
        if (this.historyDataProxy == historyDataProxy) {
            this.historyDataProxy = null;
        }

    }


    //Hook Manager
    public void printWriteData(CmdInfo writeInfo, byte[] serviceLabels) {
        // Runs only while the hook is active. It decodes a clone of the sent frame with the
        // parser's crypt so the hook sees plain bytes. Auth frames were never encoded, so they are
        // not decoded.
        if (HookManager.getInstance().isHook()) {
            byte[] data;
            try {
                data = (byte[]) ((byte[]) (writeInfo).getSendParameter()).clone();

                if (!Arrays.equals(serviceLabels, HetCmdConstant.HET_COMMAND_AUTH_APP) && parser != null) {
                    Crypt crypt = ((HetOpenPlatformParser) parser).getCrypt();
                    if (crypt != null) {
                        crypt.decode(data);
                    }
                }

                HookManager.getInstance().onWrite(data);
            } catch (Exception e) {
                e.printStackTrace();
                Logc.warn("hook data error");
            }
        }
    }


    /**
     * Unlike printWriteData, this passes data to the hook without checking isHook.
     */
    public void printReceivedData(byte[] data) {
        HookManager.getInstance().onReceived(data);
    }


    /**
     * 订阅监听
     *
     * @param cmdInfo
     */

    private void pushCustomer(final CmdInfo cmdInfo) {
        // Matches inherited subscribers by cmd and posts each callback to the handler. Unlike the
        // data callbacks, all matching subscribers share the same CmdInfo instance.
        for (final CmdInfo info : subscribers) {

            if (info.getCmd() == cmdInfo.getCmd()) {

                handlerOpenPlatform.post(new Runnable() {
                    @Override
                    public void run() {
                        info.getBleTaskCallback().onSuccess(cmdInfo, 0);
                    }
                });

            }
        }

    }

}
