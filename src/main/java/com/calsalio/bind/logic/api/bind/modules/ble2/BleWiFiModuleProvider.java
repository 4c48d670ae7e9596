/*
 * Provisions a Wi-Fi device over Bluetooth LE in two phases. startConfig scans for ten seconds and
 * keeps advertisers whose vendor number, and whose type and subtype encoded in the name, match the
 * product stored by bind. It hands them to the ConfigListener as product beans keyed by MAC.
 * notifyBindResult then connects to a chosen device and listens on the notify characteristic. A
 * 2-byte notification makes it write a command in 20-byte packets, carrying the bind code, SSID,
 * password and, when configured, the server address, and a reply of 12 or more bytes supplies the
 * MAC and completes the ResultCallback. bind must run first, since both phases read the listener,
 * credentials and template product it stores.
 */
package com.calsalio.bind.logic.api.bind.modules.ble2;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.calsalio.basic.AppDelegate;
import com.calsalio.bind.logic.R;
import com.calsalio.bind.logic.api.bind.config.ConfigListener;
import com.calsalio.bind.logic.api.bind.config.ResultCallback;
import com.calsalio.bind.logic.api.bind.modules.ble.model.BelDetailBean;
import com.calsalio.bind.logic.bean.SSidInfoBean;
import com.calsalio.bind.logic.bean.ServerInfoBean;
import com.calsalio.bind.logic.bean.device.DeviceProductBean;
import com.calsalio.bind.logic.utils.BleWifiUtils;
import com.calsalio.bind.logic.utils.ShadowBleActivity;
import com.calsalio.bluetoothbase.ViseBluetooth;
import com.calsalio.bluetoothbase.callback.IBleCallback;
import com.calsalio.bluetoothbase.callback.IConnectCallback;
import com.calsalio.bluetoothbase.callback.scan.PeriodScanCallback;
import com.calsalio.bluetoothbase.exception.BleException;
import com.calsalio.bluetoothbase.model.BluetoothLeDevice;
import com.calsalio.bluetoothbase.model.BluetoothLeDeviceStore;
import com.calsalio.bluetoothbase.utils.BleUtil;
import com.calsalio.bluetoothoperate.assemble.HetCmdAssemble;
import com.calsalio.bluetoothoperate.mode.DataInfo;
import com.calsalio.log.Logc;
import com.calsalio.udp.wifi.utils.ByteCodec;
import com.calsalio.bind.logic.api.bind.DeviceBindManager;
import com.calsalio.bind.logic.BindManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class BleWiFiModuleProvider implements WifiBindModule<DeviceProductBean> {

    /**
     * Service whose characteristics are selected through withUUIDString, once for notifications
     * and again before the bind command is written.
     */
    public static final String SERVICE_UUID = "0000D001-0000-1000-8000-00805F9B34FB";

    // 通知：
    public static final String NOTIFY_CHARACTERISTIC_UUID = "00000002-0000-1000-8000-00805F9B34FB";
    // 写入：
    public static final String WRITE_CHARACTERISTIC_UUID = "00000001-0000-1000-8000-00805F9B34FB";
    /**
     * Scan length given to ViseBluetooth.setScanTimeout; when it elapses, scanTimeout turns the
     * collected devices into results.
     */
    public static final int SCAN_TIMEOUT_MS = 10 * 1000;

    /**
     * Template product set by bind. Its type, subtype and module id filter scan results, clones of
     * it become the scan results, and it is the bean reported on a successful bind.
     */
    private DeviceProductBean deviceProduct;
    private ConfigListener<DeviceProductBean> configListener;
    private SSidInfoBean ssidInfo;
    /**
     * New random code for each notifyBindResult call; it goes into the written payload and is
     * copied into the product on success.
     */
    private String bindCode = null;
    /**
     * Scan results keyed by upper-cased MAC, so several sightings of one address keep only the
     * last; cleared at each startConfig.
     */
    private Hashtable<String, DeviceProductBean> deviceTable = new Hashtable<>();
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public BleWiFiModuleProvider() {
    }

    /**
     * Stores the listener and credentials, and throws when the hardware has no LE support. When
     * Bluetooth LE is on it initializes ViseBluetooth, keeps the product and returns true. When it
     * is off it opens ShadowBleActivity and returns false, leaving deviceProduct unchanged.
     */
    @Override
    public boolean bind(DeviceProductBean deviceProductBean, ConfigListener<DeviceProductBean> configListener, Context context, SSidInfoBean ssidInfoBean) throws Exception {
        this.configListener = configListener;
        this.ssidInfo = ssidInfoBean;
        if (!BleUtil.isSupportBle(AppDelegate.getAppContext())) {
            throw new Exception("本机没有找到蓝牙硬件或驱动");
        }
        if (BleUtil.isBleEnable(AppDelegate.getAppContext())) {
            ViseBluetooth.getInstance().init(AppDelegate.getAppContext());
            this.deviceProduct = deviceProductBean;
            return true;
        } else {
            context.startActivity(new Intent(context, ShadowBleActivity.class));
            return false;
        }
    }

    /**
     * Connects to the device in deviceProductBean's BLE bean and runs the provisioning exchange.
     * Results reach resultCallback asynchronously from the Bluetooth callbacks, not through a
     * return value.
     */
    @Override
    public void notifyBindResult(final ResultCallback<DeviceProductBean> resultCallback, final DeviceProductBean deviceProductBean) {
        this.deviceProduct.setBleBean(deviceProductBean.getBleBean());
        if (this.deviceProduct != null && this.deviceProduct.getBleBean() != null) {
            final BelDetailBean bean = this.deviceProduct.getBleBean();
            this.deviceProduct.setDeviceMacAddr(bean.getMac());
            // The brand id is taken only when it is numeric; otherwise the template's brand stays
            // as it was.
            if (BleWifiUtils.isNumeric(bean.getBrandId())) {
                this.deviceProduct.setBrandId(Integer.valueOf(bean.getBrandId()));
            }

            // buildBindPayload reads this code, so it must be set before the 2-byte notification
            // that triggers the write.
            this.bindCode = BleWifiUtils.generateBindCode();

            Logc.trace("uu===BleWiFiModulesImpl生成绑定随机码：" + this.bindCode);
            Logc.log("uu############### 准备连接蓝牙" + bean.getDev().getName());
            final ViseBluetooth viseBluetooth = ViseBluetooth.getInstance();
            viseBluetooth.setConnectTimeout(20000);
            IConnectCallback connectCallBack = new IConnectCallback() {
                @Override
                public void onConnectSuccess(BluetoothGatt gatt, int status) {
                    Logc.trace("uu===蓝牙连接成功");
                    // Below API level 18 no notification is registered, so no data arrives and
                    // resultCallback is never called for a successful connection.
                    if (Build.VERSION.SDK_INT >= 18) {
                        // 监听notify
                        ViseBluetooth.getInstance().withUUIDString(SERVICE_UUID, NOTIFY_CHARACTERISTIC_UUID, "00002902-0000-1000-8000-00805f9b34fb");
                        // Notifications drive the exchange by length. A 2-byte notification
                        // triggers sending the bind payload, and a reply of at least 12 bytes is
                        // read as the device answer. Any other length is ignored.
                        IBleCallback dataCallback = new IBleCallback<byte[]>() {
                            @Override
                            public void onSuccess(byte[] data, int i) {
                                /**
                                 * 发送获取设备信息
                                 */
                                if (data.length == 2) {
                                    // sendPackets writes without naming a characteristic, so it
                                    // relies on this switch to the write characteristic being made
                                    // before it runs.
                                    ViseBluetooth.getInstance().withUUIDString(SERVICE_UUID, WRITE_CHARACTERISTIC_UUID, null);
                                    HetCmdAssemble hetCmdAssemble = new HetCmdAssemble();
                                    byte[] body = buildBindPayload();
                                    hetCmdAssemble.setData(body);
                                    // Command flag bytes 0x00 and 0x90; masking 0x90 with 0xff and
                                    // casting still gives the byte 0x90.
                                    hetCmdAssemble.setCommandFlag(new byte[]{0x00, (byte) (0x90 & 0xff)});
                                    byte[] bytes = hetCmdAssemble.assembleCommand();

                                    // 数据中含有WiFi密码，只记录长度
                                    Logc.log("uu===蓝牙准备发送数据:" + bytes.length);
                                    Logc.log("uu===蓝牙准备发送数据(body):" + body.length);
                                    // Example: a 45-byte command becomes packets of 20, 20 and 5
                                    // bytes, written about one second apart.
                                    Queue<DataInfo> queue = splitIntoPackets(bytes);
                                    sendPackets(resultCallback, queue);

                                }
                                /**
                                 * 获取到设备信息
                                 */
                                else if (data.length >= 12) {
                                    // Bytes 6 to 11 of the reply are taken as the MAC, so 12 bytes
                                    // is the shortest reply that can hold them.
                                    byte[] mac = new byte[6];
                                    System.arraycopy(data, 6, mac, 0, mac.length);
                                    String macAddr = ByteCodec.toMacString(mac);
                                    Logc.info("uu===蓝牙 收到0xA090数据:" + ByteCodec.toHexString(data) + " mac:" + macAddr);
                                    // bindCode is set earlier in this same call, so the product
                                    // gets this attempt's code.
                                    if (bindCode != null) {
                                        deviceProduct.setBindCode(bindCode);
                                    }
                                    deviceProduct.setDeviceMacAddr(macAddr);
                                    // Success is reported before the connection is cleared, so the
                                    // callback runs while the link still exists.
                                    resultCallback.onSuccess(deviceProduct);
                                    clearBleConnection();
                                }
                            }

                            @Override
                            public void onFailure(BleException exception) {
                                Logc.trace("uu ############### 蓝牙接受0xA090失败 " + exception.getDescription());
                                // A notification failure ends the bind. The description goes to
                                // resultCallback, and when an app context exists, the localized
                                // message plus the description goes to DeviceBindManager. Then the
                                // connection is cleared.
                                resultCallback.onError(new Exception(exception.getDescription()));
                                if (AppDelegate.getAppContext() != null) {
                                    DeviceBindManager.getInstance().setErrorMessage(AppDelegate.getAppContext().getResources().getString(R.string.ble_wifi_failed_a090) + exception.getDescription());
                                }
                                clearBleConnection();
                            }
                        };

                        // The callback is attached to the characteristic currently selected, which
                        // is the notify one chosen above, and notification is then enabled on it.
                        viseBluetooth.addDataCallBack(viseBluetooth.getCharacteristic(), dataCallback);
                        viseBluetooth.enableCharacteristicNotification(dataCallback, false);
                    }
                }

                @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
                @Override
                public void onConnectFailure(BleException exception) {
                    Logc.trace("uu ############### 蓝牙连接失败 " + exception.getDescription());
                    // The failure ends the bind, as a failed exchange does.
                    resultCallback.onError(new Exception(exception.getDescription()));
                    clearBleConnection();
                }

                @Override
                public void onDisconnect(String hint) {
                    // A disconnect only logs; it neither reports to resultCallback nor clears the
                    // connection.
                    Logc.log("uu############### 蓝牙断开");
                }
            };
            viseBluetooth.connect(bean.getDev(), false, connectCallBack);
        }
    }

    /**
     * Writes the queued packets one by one on a new thread, pausing 1000 ms after each write. It
     * stops when the queue is empty or a write has failed, and success callbacks only log.
     */
    private void sendPackets(final ResultCallback<DeviceProductBean> resultCallback, final Queue<DataInfo> queue) {
        //  分包
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Shared by the loop and the write callbacks; the first failure sets it, which
                // ends the loop and silences later failures.
                final AtomicBoolean failed = new AtomicBoolean(false);
                while (!queue.isEmpty() && !failed.get()) {
                    ViseBluetooth.getInstance().writeCharacteristic(queue.poll().getData(),
                            new IBleCallback<BluetoothGattCharacteristic>() {
                                @Override
                                public void onSuccess(BluetoothGattCharacteristic characteristic, int type) {
                                    // queue.size() is the count still waiting, because poll
                                    // removed the written packet before the write call.
                                    Logc.trace("uu===蓝牙发送0x0090数据成功 包数:" + queue.size());
                                    if (queue.size() > 0) {
                                        Logc.trace("uu===分包发送:" + queue.size());
                                    }
                                }

                                @Override
                                public void onFailure(final BleException exception) {
                                    Logc.trace("uu===蓝牙发送0x0090数据失败" + ":" + exception.getDescription());
                                    // compareAndSet lets only the first failing write report, so
                                    // onError runs at most once per send.
                                    if (!failed.compareAndSet(false, true)) {
                                        return;
                                    }
                                    // Error reporting and clearing are posted to the main looper
                                    // instead of running on the write callback's thread.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            resultCallback.onError(new Exception(exception.getDescription()));
                                            if (AppDelegate.getAppContext() != null) {
                                                DeviceBindManager.getInstance().setErrorMessage(AppDelegate.getAppContext().getResources().getString(R.string.ble_wifi_failed_0090) + exception.getDescription());
                                            }
                                            clearBleConnection();
                                        }
                                    });
                                }
                            });

                    try {
                        // A failure that arrives during this pause stops the loop before the next
                        // packet is polled.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Builds the command body from the Wi-Fi info made from bindCode, SSID and password. When the
     * SDK account has server info, 4 IPv4 bytes and 2 port bytes are appended.
     */
    private byte[] buildBindPayload() {
        byte[] wifiInfo = BleWifiUtils.buildWifiInfo(
                this.bindCode,
                this.ssidInfo.getSsid(),
                this.ssidInfo.getPass());
        byte[] bindPayload = wifiInfo;

        /**
         * 增加服务器ip地址和端口
         */
        ServerInfoBean serverInfoBean = BindManager.getInstance().getSdkAccount().getServerInfo();
        // Without server info the payload is the Wi-Fi info alone.
        if (serverInfoBean != null) {


            String[] split = serverInfoBean.getServerIp().split("\\.");
            byte[] ip = new byte[4];
            ip[0] = (byte) (Integer.parseInt(split[0]) & 0xff);
            ip[1] = (byte) (Integer.parseInt(split[1]) & 0xff);
            ip[2] = (byte) (Integer.parseInt(split[2]) & 0xff);
            ip[3] = (byte) (Integer.parseInt(split[3]) & 0xff);
            byte[] port = ByteCodec.intToBytes(serverInfoBean.getServerPort());
            // Sized for the Wi-Fi info plus 4 IP bytes and 2 port bytes. When the buffer is filled
            // exactly, array() returns the whole payload.
            ByteBuffer allocate = ByteBuffer.allocate(wifiInfo.length + 4 + 2);
            allocate.put(wifiInfo);
            allocate.put(ip);
            allocate.put(port);
            ((Buffer) allocate).flip();
            byte[] array = allocate.array();
            bindPayload = array;
        }
        return bindPayload;
    }

    /**
     * Starts a ten-second scan. onDeviceFound keeps only target devices in a local store, and
     * scanTimeout turns them into product beans for notifyScanResult. Failures go to the listener
     * through reportError.
     */
    @Override
    public void startConfig() throws Exception {
        UUID[] serviceUuids = new UUID[1];
        serviceUuids[0] = UUID.fromString(SERVICE_UUID);
        final BluetoothLeDeviceStore deviceStore = new BluetoothLeDeviceStore();
        // Clearing here keeps results from an earlier scan out of this one.
        deviceTable.clear();
        ViseBluetooth.getInstance().setScanTimeout(SCAN_TIMEOUT_MS);
        ViseBluetooth.getInstance().startScan(new PeriodScanCallback() {
            @Override
            public void scanTimeout() {
                List<BluetoothLeDevice> bleDeviceList = deviceStore.getDeviceList();
                // Finding no target device within the scan is an error, and notifyScanResult is
                // then not called.
                if (bleDeviceList == null || bleDeviceList.size() == 0) {
                    reportError("ble deviceList null");
                    return;
                }

                List<BelDetailBean> deviceList = new ArrayList<>();
                for (int i = 0; i < bleDeviceList.size(); i++) {
                    BluetoothLeDevice bluetoothLeDevice = bleDeviceList.get(i);
                    if (bluetoothLeDevice == null || bluetoothLeDevice.getDevice() == null) {
                        continue;
                    }

                    byte[] scanRecord = null;
                    // The advertisement record is parsed only when the template's module id is 64,
                    // the value getModuleId returns; otherwise the bean is built without it.
                    if (deviceProduct != null && deviceProduct.getModuleId() == 64) {
                        scanRecord = bluetoothLeDevice.getScanRecord();
                    }

                    BelDetailBean bean = new BelDetailBean().parse(bluetoothLeDevice.getDevice(),
                            bluetoothLeDevice.getRssi(),
                            scanRecord);
                    // Devices are checked again by name, and only those whose type and subtype
                    // equal the template's become results.
                    if (matchDeviceNameType(bean, bean.getName())) {
                        deviceList.add(bean);
                        final DeviceProductBean product = toProductBean(bean);
                        if (product != null) {
                            // Upper-casing the MAC makes addresses that differ only in letter case
                            // share one entry.
                            deviceTable.put(product.getDeviceMacAddr().toUpperCase(), product);
                        }
                    }
                }

                notifyScanResult();
                Logc.log("uu #### scanTimeout" + deviceList);
            }

            @Override
            public void onDeviceFound(BluetoothLeDevice foundDevice) {
                if (deviceStore != null && foundDevice != null) {
                    byte[] scanRecord = null;
                    if (deviceProduct != null && deviceProduct.getModuleId() == 64) {
                        scanRecord = foundDevice.getScanRecord();
                        Logc.log("uu onDeviceFound ScanRecord:" + ByteCodec.toHexDump(scanRecord));
                    }

                    BelDetailBean bean = new BelDetailBean().parse(foundDevice.getDevice(),
                            foundDevice.getRssi(),
                            scanRecord);

                    // Besides filtering, isTargetDevice writes the type and subtype ids parsed
                    // from the name into the bean.
                    boolean targetDevice = isTargetDevice(bean);
                    if (targetDevice) {
                        deviceStore.addDevice(foundDevice);
                    }

                    Logc.log("uu#### BleDevice.onDeviceFound:" + foundDevice.getName() + " " +
                            foundDevice.getAddress() + " filter:" + targetDevice +
                            " list:" + deviceStore.getDeviceList().size());
                }
            }

            @Override
            public void onScanFail(String errorMsg) {
                Logc.log(errorMsg);
                reportError(errorMsg);
            }
        });
    }

    @Override
    public void stopConfig() {
        // Only asks ViseBluetooth to disconnect; the scan state and stored fields are left as they
        // are.
        ViseBluetooth.getInstance().disconnect();
    }

    private void clearBleConnection() {
        // Called after every final bind outcome: a reply received, a notification failure, a write
        // failure and a connect failure.
        ViseBluetooth.getInstance().clear();
    }

    @Override
    public int getModuleId() {
        return 64;
    }

    /**
     * 按厂商号及设备类型判断是否为目标设备
     */
    public boolean isTargetDevice(BelDetailBean bleBean) {
        // matchDeviceNameType is called only to write the type and subtype ids into the bean, and
        // its result is ignored. The bean matches when its vendor number equals, ignoring case,
        // the decimal string of 0xffff ("65535"), and both ids equal the template's as decimal
        // strings.
        if (bleBean != null) {
            matchDeviceNameType(bleBean, bleBean.getName());
            if (!TextUtils.isEmpty(bleBean.getVendorNumber()) &&
                    bleBean.getVendorNumber().equalsIgnoreCase(String.valueOf(0xffff))
                    && deviceProduct != null) {    // 厂商号
                if ((bleBean.getDevTypeId().equalsIgnoreCase(String.valueOf(deviceProduct.getDeviceTypeId())) &&
                        bleBean.getDevSubTypeId().equalsIgnoreCase(String.valueOf(deviceProduct.getDeviceSubtypeId())))
                        ) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * 解析出设备类型
     *
     * @param devName
     */
    private boolean matchDeviceNameType(BelDetailBean deviceBean, String devName) {
        // Reads the segment between the first and second underscore. Its first four hex digits
        // give the type and the next two the subtype, both stored in the bean as decimal strings.
        // Example: "AB_01A203" gives type 0x01A2 = 418 and subtype 3, and returns true only if the
        // template's ids are 418 and 3. A name with no underscore, a segment under six characters
        // or non-hex digits leaves the bean unchanged and returns false.
        boolean bRet = false;
        String deviceCode = "";
        int deviceType = -1;
        int deviceSubType = -1;
        if (!TextUtils.isEmpty(devName)) {
            String[] split = devName.split("_");
            if (split != null && split.length > 1) {
                deviceCode = split[1];
                if (deviceCode.length() >= 6) {
                    String typeId = deviceCode.substring(0, 4);
                    String subTypeId = deviceCode.substring(4, 6);
                    try {
                        deviceType = Integer.parseInt(typeId, 16);
                        deviceSubType = Integer.parseInt(subTypeId, 16);
                        deviceBean.setDevTypeId("" + deviceType);
                        deviceBean.setDevSubTypeId("" + deviceSubType);

                        if (deviceProduct.getDeviceTypeId() == deviceType
                                && deviceProduct.getDeviceSubtypeId() == deviceSubType) {
                            bRet = true;
                        }

                    } catch (Exception e) {
                        Logc.record(Logc.HetLogRecordTag.DEVICE_BIND_ERROR, "uu==== parseDeviceType:" +
                                devName + " exception:" + e.getMessage());
                    }
                }
            }
        }

        return bRet;
    }

    /**
     * Reports every collected device in one onResult call, then onComplete. An empty table is
     * reported as an error instead.
     */
    private void notifyScanResult() {
        if (deviceTable != null && deviceTable.size() > 0) {
            DeviceProductBean[] devices = new DeviceProductBean[deviceTable.size()];
            deviceTable.values().toArray(devices);
            if (devices.length > 0 && configListener != null) {
                Logc.log("uu#### BleDevice.scanSucess:" + deviceTable.toString());
                configListener.onResult(devices);
            } else {
                Logc.log("uu#### ble devices.length <= 0 or onDiscovercallback is null");
                reportError("ble devices.length <= 0 or onDiscovercallback is null");
            }
            // onComplete follows either branch above, so the listener receives it even after
            // reportError.
            configListener.onComplete();
        } else {
            Logc.log("uu#### notifyDevice.discoverHashtable is empty");
            reportError("discoverHashtable is empty");
        }
    }

    /**
     * Makes a scan result from a clone of the template product, or a new bean when there is none.
     * It copies the MAC, BLE bean, signal, the ids when present and the device name as product
     * code, and sets bind type 2. The brand id must be numeric or empty; empty and 0 both become
     * 1.
     */
    private DeviceProductBean toProductBean(BelDetailBean belDetailBean) {
        if (belDetailBean == null) {
            return null;
        }

        DeviceProductBean deviceBaseInfoBean = null;
        if (this.deviceProduct == null) {
            deviceBaseInfoBean = new DeviceProductBean();
        } else {
            deviceBaseInfoBean = deviceProduct.clone();
        }

        String deviceCode = belDetailBean.getName();
        String devMacAddr = belDetailBean.getMac();
        String deviceTypeId = belDetailBean.getDevTypeId();
        String deviceSubTypeId = belDetailBean.getDevSubTypeId();
        String brandId = belDetailBean.getBrandId();
        String vendorId = belDetailBean.getDeviceCode();
        int signal = belDetailBean.getSignal();

        deviceBaseInfoBean.setDeviceMacAddr(devMacAddr);
        deviceBaseInfoBean.setBleBean(belDetailBean);
        deviceBaseInfoBean.setSignal(signal);
        if (!TextUtils.isEmpty(deviceTypeId)) {
            deviceBaseInfoBean.setDeviceTypeId(Integer.valueOf(deviceTypeId));
        }

        if (!TextUtils.isEmpty(deviceSubTypeId)) {
            deviceBaseInfoBean.setDeviceSubtypeId(Integer.valueOf(deviceSubTypeId));
        }

        deviceBaseInfoBean.setProductCode(deviceCode);
        deviceBaseInfoBean.setBindType(2);
        if (TextUtils.isEmpty(brandId)) {
            deviceBaseInfoBean.setBrandId(1);
        } else {
            int id = Integer.valueOf(brandId);
            if (id == 0) {
                id = 1;
            }
            deviceBaseInfoBean.setBrandId(id);
        }
        return deviceBaseInfoBean;
    }

    /**
     * Reports only when bind has stored a listener; otherwise the message is dropped.
     */
    public void reportError(String error) {
        if (configListener != null) {
            configListener.onError(new Exception(error));
        }
    }

    public static BleWiFiModuleProvider createInstance(Context context) {
        // Returns a new provider with no product, listener or credentials until bind runs.
        return new BleWiFiModuleProvider();
    }

    /**
     * Cuts the bytes into packets of at most 20 bytes, in order, each marked SEND. A null input
     * gives an empty queue, while an empty array gives one zero-length packet, because the loop
     * body runs before the check. Example: 40 bytes gives exactly two 20-byte packets.
     */
    protected Queue<DataInfo> splitIntoPackets(byte[] bytes) {
        Queue<DataInfo> queue = new LinkedList<>();
        if (bytes == null) {
            return queue;
        }
        int bytesOffset = 0;

        do {
            byte[] tempBytes = new byte[bytes.length - bytesOffset];
            System.arraycopy(bytes, bytesOffset, tempBytes, 0, bytes.length - bytesOffset);

            byte[] data = null;
            // The last piece takes whatever is left; each earlier piece copies 20 bytes from bytes
            // at the current offset.
            if (tempBytes.length <= 20) {
                data = new byte[tempBytes.length];
                System.arraycopy(tempBytes, 0, data, 0, tempBytes.length);
                bytesOffset += tempBytes.length;
            } else {
                data = new byte[20];
                System.arraycopy(bytes, bytesOffset, data, 0, 20);
                bytesOffset += 20;
            }
            DataInfo dataInfo = new DataInfo();
            dataInfo.setData(data);
            dataInfo.setDataType(DataInfo.DataType.SEND);
            queue.offer(dataInfo);
        } while (bytesOffset < bytes.length);

        return queue;
    }

}
