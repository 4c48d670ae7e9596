/*
 * Connects to one Bluetooth device described by a BleConfig and passes its traffic to the
 * observers inherited from DeviceObserverHub. initialize fills the config from its device bean and
 * calls connectDevice, which subscribes two listeners and hands the device state to the shared
 * BluetoothDeviceManager. Outgoing commands go through writeCommand, which encodes JSON strings as
 * protocol packets and chooses read or write by command number. Replies reach commandCallback,
 * which decodes them, notifies observers through dispatchResult, then completes and removes
 * matching handlers from pendingCallbacks. The mac field stays empty until a connect succeeds, and
 * while it is empty writeCommand fails every command.
 */
package com.calsalio.open.lib.control.manager;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.text.TextUtils;

import com.calsalio.bluetoothbase.callback.IBleCallback;
import com.calsalio.bluetoothbase.callback.IDeviceConnectCallback;
import com.calsalio.bluetoothbase.common.BleExceptionCode;
import com.calsalio.bluetoothbase.exception.BleException;
import com.calsalio.bluetoothbase.utils.ConvertUtil;
import com.calsalio.bluetoothbase.utils.HexUtil;
import com.calsalio.bluetoothoperate.device.HetOpenPlatformBluetoothDevice;
import com.calsalio.bluetoothoperate.manager.BluetoothDeviceManager;
import com.calsalio.bluetoothoperate.manager.model.BluetoothDeviceState;
import com.calsalio.bluetoothoperate.mode.CmdInfo;
import com.calsalio.log.Logc;
import com.calsalio.open.lib.control.listener.ResultHandler;
import com.calsalio.open.lib.control.manager.observer.DeviceObserverHub;
import com.calsalio.open.lib.model.BleConfig;
import com.calsalio.xml.protocol.ProtocolManager;
import com.calsalio.xml.protocol.model.PacketDataBean;

import java.util.ArrayList;
import java.util.Iterator;

import lombok.SneakyThrows;

/**
 * 蓝牙设备连接器
 * <p>
 * 蓝牙设备连接器，支持解析XMl协议 Json协议命令发送
 */
public class BleDeviceConnector extends DeviceObserverHub implements IDeviceConnectCallback {

    private BleConfig config; //连接配置

    /**
     * Set from config in connectDevice; writeCommand checks it, and packet building, observer
     * notices and most disconnects use it.
     */
    private String mac = "";

    private BluetoothDeviceManager bluetoothManager = BluetoothDeviceManager.getInstance();

    //总设备缓存已发送的数据信息
    //记录所有的发送命令已被处理的分中处理器
    private ArrayList<ResultHandler> pendingCallbacks = new ArrayList<>();

    public boolean isConnected() {
        return connected;
    }

    /**
     * Set true only by onConnectSuccess, and set false by every failure, denial, disconnect or
     * reconnect callback.
     */
    private boolean connected;

    /**
     * Throws IllegalArgumentException when config is null or invalid; otherwise the device is
     * wrapped with the config's retry count as its reconnect limit, and this connector receives
     * its connect events.
     */
    public void connectDevice() {
        //校验参数
        if (config != null && config.isValid()) {
            mac = config.getMacAddress();
        } else {
            throw new IllegalArgumentException("try a invalid config !");
        }

        BluetoothDeviceState state = new BluetoothDeviceState(new HetOpenPlatformBluetoothDevice(config.getMacAddress()).setMaxReconnectTimes(config.getRetryTimes()))
                .setConnectCallback(this)
                .setConnectStatusCallback(config.getStatusCallback());

        // Packets with command 41025 are routed to commandCallback, so they take the same decode
        // and dispatch path as replies to sent commands.
        CmdInfo broadcast = new CmdInfo().setMac(config.getMacAddress());
        broadcast.setBleTaskCallback(commandCallback);
        broadcast.setCmd(41025);

        state.getBaseBluetoothDevice().subscribe(broadcast);

        //启动电量查询
        CmdInfo broadcast1 = new CmdInfo().setMac(config.getMacAddress());
        // Command 1011 uses powerCallback instead, which forwards only the raw bytes.
        broadcast1.setBleTaskCallback(powerCallback);
        broadcast1.setCmd(1011);

        state.getBaseBluetoothDevice().subscribe(broadcast1);

        //注册部分
        bluetoothManager.monitor(state);
    }

    /**
     * Must run before any send. It copies the MAC, the type id narrowed to short and the subtype
     * id narrowed to byte from the device bean into config, then connects. Any exception,
     * including the invalid-config error from connectDevice, is printed and swallowed, so the
     * caller gets no error.
     */
    public void initialize(BleConfig config) {
        try {
            this.config = config;
            this.config.setMacAddress(config.getDeviceBean().getMacAddress());
            this.config.setCode((short) config.getDeviceBean().getDeviceTypeId());
            this.config.setFlag((byte) config.getDeviceBean().getDeviceSubtypeId());

            //连接设备
            this.connectDevice();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //蓝牙命令回调监听
    private IBleCallback<CmdInfo> commandCallback = new IBleCallback<CmdInfo>() {
        @Override
        public void onSuccess(CmdInfo data, int position) {
            if (null != data) {
                //回传设备json数据
                String deviceReturnJson = "";
                try {
                    // The protocol decoder is used when it is initialized and raw bytes exist;
                    // otherwise the config's device controller, if set, formats the bytes. A
                    // decode error is printed, and the reply is still dispatched with whatever
                    // receive packet it already had.
                    if (ProtocolManager.getInstance().isInitialized() && data.getRawData() != null) {
                        deviceReturnJson = ProtocolManager.getInstance().decode(buildPacket(mac, data));
                        //附加属性方便用
                        data.setReceivePacket(deviceReturnJson);

                        Logc.record(Logc.HetLogRecordTag.INFO_WIFI, "设备返回JSON:" + deviceReturnJson);
                    } else if (config.getDeviceController() != null) {
                        deviceReturnJson = config.getDeviceController().formatPacket(data.getCmd(), data.getRawData());
                        //附加属性方便用
                        data.setReceivePacket(deviceReturnJson);
                        Logc.record(Logc.HetLogRecordTag.INFO_WIFI, "设备返回JSON:" + deviceReturnJson);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                //分发结果
                dispatchResult(data);

                //回调
                Iterator<ResultHandler> iterator = pendingCallbacks.iterator();
                // Observers are notified first. Then every pending handler whose code equals the
                // reply command, or differs from it by exactly 40960, is completed with its own
                // code and removed through the iterator. For example, a handler with code 1
                // matches a reply with command 40961.
                while (iterator.hasNext()) {
                    ResultHandler handler = iterator.next();
                    int code = handler.getCode();
                    if (Math.abs(code - data.getCmd()) == 40960 ||
                            code == data.getCmd()) {
                        handler.dispatch(handler.getCode(), data.getRawData());
                        iterator.remove();
                    }
                }
            }
        }

        @Override
        public void onFailure(BleException exception) {

            // The exception's tag must be the failed CmdInfo, as writeCommand sets it. Only the
            // first handler with exactly that command code gets the error, and the break right
            // after remove ends the for-each loop.
            CmdInfo cmdData = (CmdInfo) exception.getTag();
            for (ResultHandler resultHandler : pendingCallbacks) {
                if (resultHandler.getCode() == cmdData.getCmd()) {
                    resultHandler.dispatchError(resultHandler.getCode(), cmdData, new Throwable(exception.getDescription()));
                    pendingCallbacks.remove(resultHandler);
                    break;
                }
            }
        }
    };

    //电量回调监听
    private IBleCallback<CmdInfo> powerCallback = new IBleCallback<CmdInfo>() {
        @Override
        public void onSuccess(CmdInfo data, int position) {
            //分发结果
            if (data != null) {
                // Battery bytes go to notifyDeviceFlag unparsed.
                notifyDeviceFlag(mac, data.getRawData());
            }
        }

        @Override
        public void onFailure(BleException exception) {
            Logc.recordFailure(Logc.HetLogRecordTag.INFO_BLUETOOTH, "电量更新" + exception.getDescription());
        }
    };

    public void disconnect() {
        try {
            // Errors from the manager's disconnect are printed and swallowed.
            disconnectDevice(mac);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike sendCommandWithData, this does not set the handler's code, so the handler is matched
     * to replies only by the code it already carries.
     */
    public void sendCommand(String mac, int cmd, byte[] cmdData, ResultHandler callback) {
        addCallback(callback);
        CmdInfo cmdInfo = new CmdInfo(commandCallback);
        cmdInfo.setCmd(cmd);
        cmdInfo.setSendParameter(cmdData);
        cmdInfo.setMac(mac);
        writeCommand(cmdInfo);
    }

    /**
     * 蓝牙发送命令
     *
     * @param code     命令字
     * @param data     命令数据
     * @param mac      设备的mac地址
     * @param callback 结果回调
     * @param <T>
     */
    public <T> void sendCommandWithData(int code, T data, String mac, ResultHandler callback) {
        addCallback(callback);

        CmdInfo cmdInfo = new CmdInfo(commandCallback);
        cmdInfo.setCmd(code);

        // commandCallback compares reply commands against this code.
        callback.setCode(code);

        // For command 49 the outgoing data is also stored as the receive packet before sending.
        if (code == 49) {//特殊函数特殊处理
            cmdInfo.setReceivePacket(data);
        }

        cmdInfo.setSendParameter(data);
        cmdInfo.setMac(mac);
        writeCommand(cmdInfo);
    }

    /**
     * 处理返回结果，进行分发或者是优化处理
     *
     * @param cmdInfo
     */
    public void dispatchResult(CmdInfo cmdInfo) {
        if (null != cmdInfo) {
            int cmd = cmdInfo.getCmd();
            // For command 1011 the receive bytes are parsed as one hex number: bytes 0x00 0x5A
            // give "005a", which is 90. It then breaks into the generic notice below, so observers
            // get it twice. Commands 1012 to 1020 convert their hex to text through ConvertUtil
            // and return, which skips the generic notice.
            switch (cmd) {
                //电量更新
                case 1011:
                    byte[] bytes = (byte[]) cmdInfo.getReceivePacket();
                    notifyDeviceValue(cmd, mac, cmdInfo.getRawData(), String.valueOf(Integer.parseInt(HexUtil.encodeHexStr(bytes), 16)));
                    break;
                case 1012:
                case 1013:
                case 1014:
                case 1015:
                case 1016:
                case 1017:
                case 1018:
                case 1019:
                case 1020:
                    byte[] bytes1 = (byte[]) cmdInfo.getReceivePacket();
                    notifyDeviceValue(cmd, mac, null, ConvertUtil.convertHexToString(HexUtil.encodeHexStr(bytes1)));
                    return;
                default:
                    break;
            }

            //对于返回的数据转为字符处理
            if (cmdInfo.getReceivePacket() instanceof String)//返回JSON
            {
                // For other commands the receive packet is passed as text only when decoding
                // produced a String; otherwise null is passed.
                notifyDeviceValue(cmd, mac, cmdInfo.getRawData(), (String) cmdInfo.getReceivePacket());//已转字符
            } else {
                notifyDeviceValue(cmd, mac, cmdInfo.getRawData(), null);
            }
        }
    }

    /**
     * SneakyThrows lets the checked exception for a null cmdInfo escape without a throws clause.
     */
    @SneakyThrows
    public void writeCommand(CmdInfo cmdInfo) {
        if (cmdInfo == null) {
            throw new Exception("cmdInfo can't be null !");
        }

        //判断设备地址
        if (TextUtils.isEmpty(mac)) {
            // Failures go to the command's own callback with the CmdInfo as tag, which
            // commandCallback.onFailure needs to find the handler.
            IBleCallback bleTaskCallback = cmdInfo.getBleTaskCallback();
            bleTaskCallback.onFailure(new BleException(BleExceptionCode.INITIATED_ERR, "mac can`t be null!").setTag(cmdInfo));
            return;
        }

        //判断是否是json协议,json预处理
        if (cmdInfo.getSendParameter() instanceof String) {

            // A String parameter is treated as JSON and replaced with the encoder's output. The
            // packet is built with this connector's mac, not the mac in cmdInfo.
            if (!ProtocolManager.getInstance().isInitialized()) {
                cmdInfo.getBleTaskCallback().onFailure(new BleException(BleExceptionCode.INITIATED_ERR, "ProtocolManager is not init...").setTag(cmdInfo));
                return;
            }
            //构建包
            short cmd = (short) cmdInfo.getCmd();
            PacketDataBean bean = buildJsonPacket(mac, (String) cmdInfo.getSendParameter(), cmd);
            cmdInfo.setSendParameter(ProtocolManager.getInstance().encode(bean));
        }

        // A positive send interval from config becomes the command's limit time; zero or a
        // negative value leaves it unset.
        if (config.getSendInterval() > 0) {
            cmdInfo.setLimitTime(config.getSendInterval());
        }

        int cmd = cmdInfo.getCmd();
        // Commands 1011 to 1020 are sent as reads; every other command is a write.
        switch (cmd) {
            case 1011:
            case 1012:
            case 1013:
            case 1014:
            case 1015:
            case 1016:
            case 1017:
            case 1018:
            case 1019:
            case 1020:
                bluetoothManager.read(cmdInfo);
                break;
            default:
                //写入设备
                bluetoothManager.write(cmdInfo);
                break;
        }
    }

    /**
     * 构建JSON的传输包
     *
     * @param mac  设备MAC
     * @param json 传输的JSON
     * @param cmd  发送的命令字
     * @return
     */
    public PacketDataBean buildJsonPacket(String mac, String json, short cmd) {
        // With a null config the packet is returned unfilled.
        PacketDataBean packet = new PacketDataBean();
        if (config != null) {
            packet.setJson(json);
            packet.setCommand(cmd);
            packet.setDeviceMac(mac);
            packet.setDeviceType(config.getCode());
            packet.setDeviceSubType(config.getFlag());
            packet.setDataVersion(config.getMode());//数据的版本
        }
        return packet;
    }

    /**
     * 构建对应的包
     *
     * @param mac     设备MAC
     * @param cmdInfo 发送的包命令信息参数
     * @return
     */
    public PacketDataBean buildPacket(String mac, CmdInfo cmdInfo) {
        // Config is read here with no null check, so it must already be set.
        PacketDataBean packet = new PacketDataBean();
        packet.setBody(cmdInfo.getRawData());
        packet.setCommand((short) cmdInfo.getCmd());
        packet.setDeviceMac(mac);
        packet.setDeviceType(config.getCode());
        packet.setDeviceSubType(config.getFlag());
        packet.setDataVersion(config.getMode());//数据的版本
        return packet;
    }

    /**
     * 关闭设备连接
     *
     * @param mac 设备的MAC
     */
    public void disconnectDevice(String mac) {
        bluetoothManager.disconnect(mac);
    }


    @TargetApi(18)
    @Override
    public void onConnectSuccess(BluetoothGatt gatt, int i) {
        connected = true;
        notifyDeviceOnline(true, gatt.getDevice().getAddress());
    }

    @Override
    public void onConnectFailure(BleException exception) {
        // Each failure path clears connected and tells the manager to disconnect before notifying
        // observers.
        connected = false;
        disconnectDevice(mac);
        notifyDeviceOnline(false, config.getMacAddress());
    }

    @Override
    public void onDenied(String mac) {
        // The mac argument reaches observers as the message, while this.mac is the device that
        // gets disconnected.
        connected = false;
        disconnectDevice(this.mac);
        notifyDeviceMessage(this.mac, mac);
    }

    @Override
    public void onDisconnect(String mac) {
        connected = false;
        disconnectDevice(mac);
        notifyDeviceOnline(false, mac);
    }

    @Override
    public void onReconnect(String mac) {
        connected = false;
        // The disconnect uses this.mac, while the reconnect notice carries the mac argument.
        disconnectDevice(this.mac);
        notifyDeviceReconnect(mac);
    }

    @Override
    public void onReady() {
        // onReady leaves connected unchanged.
        notifyDeviceReady(mac);
    }

    /**
     * A null handler is ignored, and a handler already in the list (by equals) is not added a
     * second time.
     */
    private void addCallback(ResultHandler callback) {
        if (callback != null) {
            if (!pendingCallbacks.contains(callback)) {
                pendingCallbacks.add(callback);
            }
        }
    }
}
