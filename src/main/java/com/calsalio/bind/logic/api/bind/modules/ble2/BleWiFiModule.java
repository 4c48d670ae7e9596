/*
 * Binds a device to Wi-Fi over Bluetooth LE in two stages run through BindTask. start3 checks the
 * bind context, stores the router info, the product template and the discovery listener, and
 * starts a 10-second scan filtered by the service UUID. On timeout, matching devices become
 * DeviceProductBean copies and are handed to the listener. start4 takes the device the caller
 * picked, connects, enables notifications and, when the device answers with a two-byte value,
 * sends the bind code, SSID/password and server address in 20-byte packets. A reply of at least 12
 * bytes carries the device's Wi-Fi MAC, which is stored on the shared deviceProduct2 before the
 * checker is told of success, so start3 must run before start4.
 */
package com.calsalio.bind.logic.api.bind.modules.ble2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.calsalio.basic.AppDelegate;
import com.calsalio.bind.logic.BindManager;
import com.calsalio.bind.logic.api.bind.bean.BindContext;
import com.calsalio.bind.logic.api.bind.config.ConfigChecker;
import com.calsalio.bind.logic.api.bind.config.ConfigListener;
import com.calsalio.bind.logic.api.bind.config.ConfigRequest;
import com.calsalio.bind.logic.api.bind.bean.ModuleType;
import com.calsalio.bind.logic.api.bind.modules.ble.model.BelDetailBean;
import com.calsalio.bind.logic.api.bind.task.BindTask;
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

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.Subscriber;

/**
 * 蓝牙辅助wifi配网：扫描蓝牙设备，连接后下发路由器ssid/密码及服务器地址
 *
 */
public class BleWiFiModule extends BindTask<DeviceProductBean> {

    /**
     * Service UUID used both to filter the scan in startScan2 and to select the GATT service after
     * connecting.
     */
    public static final String serviceUuid="0000D001-0000-1000-8000-00805F9B34FB";
    /**
     * Selected right after connecting; the data callback and notifications are set on this
     * characteristic.
     */
    public static final String writeCharUuid="00000002-0000-1000-8000-00805F9B34FB";
    /**
     * Selected once the two-byte reply arrives, before the Wi-Fi packets are written.
     */
    public static final String notifyCharUuid="00000001-0000-1000-8000-00805F9B34FB";
    /**
     * Product template from the bind context, set in start3 and read by scan filtering, result
     * building and start4; start4 dereferences it, so start3 must have set it first.
     */
    private DeviceProductBean deviceProduct2;
    /**
     * Made anew by each start4 call, sent inside the Wi-Fi payload, and copied onto the result
     * bean on success.
     */
    private String bindCode = null;
    /**
     * Scan results keyed by upper-cased MAC, so a device seen twice yields one entry; cleared at
     * the start of each scan.
     */
    private Hashtable<String, DeviceProductBean> discoverHashtable = new Hashtable<String, DeviceProductBean>();
    /**
     * The ConfigRequest passed to start3, cast to a listener; scan results and scan errors go to
     * it.
     */
    private ConfigListener<DeviceProductBean> discoverCallback;
    /**
     * Router SSID and password from the bind context, read by buildWifiPayload when the device
     * asks for data.
     */
    private SSidInfoBean routerInfo;

    public BleWiFiModule() {
        super();
    }

    /**
     * Emits the template product as soon as scanning has started or the enable-Bluetooth screen
     * has been opened, not when devices are found; found devices reach discoverCallback later from
     * scanTimeout.
     */
    @Override
    public Observable<DeviceProductBean> start3(final BindContext<DeviceProductBean> bindContext, final ConfigRequest<DeviceProductBean> request) {
        Observable<DeviceProductBean> deviceProductBeanObservable = Observable.create(new Observable.OnSubscribe<DeviceProductBean>() {
            @Override
            public void call(Subscriber<? super DeviceProductBean> subscriber) {
                // Checks run from outer object to inner field; each failure ends the stream with
                // onError and no device is emitted.
                if (bindContext == null) {
                    subscriber.onError(new Exception("BindBean is null."));
                    return;
                } else if (bindContext.getActivity() == null) {
                    subscriber.onError(new Exception("BindBean.activity is null"));
                } else if (bindContext.getData() == null) {
                    subscriber.onError(new Exception("BindBean.data is null"));
                } else if (bindContext.getData().getRouter() == null) {
                    subscriber.onError(new Exception("indBean.data.router is null"));
                } else if (TextUtils.isEmpty(bindContext.getData().getRouter().getSsid())) {
                    subscriber.onError(new Exception("BindBean.data.router.ssid is null"));
                } else {
                    try {
                        // The request must also implement ConfigListener, otherwise the cast
                        // throws ClassCastException, which the catch below turns into onError.
                        discoverCallback = (ConfigListener<DeviceProductBean>) request;
                        // The inherited deviceProduct and deviceProduct2 then refer to the same
                        // bean, so later changes in start4 are visible through either.
                        deviceProduct = bindContext.getData();
                        deviceProduct2 = deviceProduct;
                        routerInfo = bindContext.getData().getRouter();
                        // 检查蓝牙支持性和开启蓝牙
                        if (BleUtil.isSupportBle(AppDelegate.getAppContext())) {

                            // If Bluetooth is off, no scan starts here; ShadowBleActivity is
                            // opened instead and the product is still emitted.
                            if(BleUtil.isBleEnable(AppDelegate.getAppContext())) {
                                // init runs before every scan so ViseBluetooth holds the
                                // application context when startScan2 uses it.
                                ViseBluetooth.getInstance().init(AppDelegate.getAppContext());
                                startScan2();
                            }
                            else{
                                bindContext.getActivity().startActivity(new Intent(bindContext.getActivity(), ShadowBleActivity.class));
                            }
                            // Reached from both branches above, before any scan result exists.
                            subscriber.onNext(deviceProduct);
                        } else {
                            subscriber.onError(new Exception("not sopport ble"));
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                        subscriber.onError(e);
                    } finally {
                        // Placed in finally, so completion is signalled after success and after a
                        // caught exception alike.
                        subscriber.onCompleted();
                    }
                }
            }
        });
        return deviceProductBeanObservable;
    }

    /**
     * Called with the device picked from the scan results; copies its BLE details onto
     * deviceProduct2, connects, and reports the final outcome only through checker, while the
     * returned stream emits product at once.
     */
    @Override
    public Observable<DeviceProductBean> start4(final DeviceProductBean product, final ConfigChecker<DeviceProductBean> checker) {

        Observable<DeviceProductBean> deviceProductBeanObservable = Observable.create(new Observable.OnSubscribe<DeviceProductBean>() {
            @Override
            public void call(Subscriber<? super DeviceProductBean> subscriber) {
                // Same pattern as start3: a failed check ends the stream with onError.
                if (product == null) {
                    subscriber.onError(new Exception("BindBean is null."));
                    return;
                } else if (checker == null) {
                    subscriber.onError(new Exception("bindCallBack is null."));
                } else {
                    // 开始连接蓝牙，并发送数据
                    deviceProduct2.setModuleType(ModuleType.BLE);
                    // Takes the BLE bean from the chosen result; without it the connection block
                    // below is skipped and only product is emitted.
                    deviceProduct2.setBleBean(product.getBleBean());

                    if (deviceProduct2 != null && deviceProduct2.getBleBean() != null) {
                        // The BLE MAC is stored first; on success it is overwritten with the Wi-Fi
                        // MAC from the device's reply.
                        final BelDetailBean bleBean = deviceProduct2.getBleBean();

                        // 将mac保存到data中去
                        deviceProduct2.setDeviceMacAddr(bleBean.getMac());

                        // Brand id is applied only when the advertised value is numeric, e.g. "3"
                        // sets brand 3 while "" or "ab" leaves the template's value.
                        if (BleWifiUtils.isNumeric(bleBean.getBrandId()))
                            deviceProduct2.setBrandId(Integer.valueOf(bleBean.getBrandId()));

                        // Must exist before the data callback builds the payload, which happens
                        // only after the connection succeeds.
                        bindCode = BleWifiUtils.createBindCode();
                        Logc.warn("uu===BleWiFiModulesImpl生成绑定随机码："+ bindCode);
                        Logc.debug("uu############### 准备连接蓝牙" + bleBean.getDev().getName());

                        final ViseBluetooth vbt=ViseBluetooth.getInstance();

                        // The callbacks below run after the stream has already emitted product;
                        // every outcome reaches the caller through checker.
                        vbt.connect(bleBean.getDev(), false, new IConnectCallback() {
                            @Override
                            public void onConnectSuccess(BluetoothGatt gatt, int status) {
                                Logc.warn("uu===蓝牙连接成功");
                                // Service and characteristic setup runs only on API 18 or newer;
                                // on older versions a successful connection does nothing further.
                                if (Build.VERSION.SDK_INT >= 18) {
                                    // 0x2902 is the standard Client Characteristic Configuration
                                    // descriptor, needed to switch notifications on.
                                    ViseBluetooth.getInstance().withUUIDString(serviceUuid,writeCharUuid,"00002902-0000-1000-8000-00805f9b34fb");
                                    // One callback receives both stages of the exchange, told
                                    // apart only by value length; lengths 0, 1 and 3 to 11 are
                                    // ignored.
                                    final IBleCallback dataCallback=new IBleCallback<byte[]>() {
                                        @Override
                                        public void onSuccess(byte[] status, int requestCode) {
                                            // A two-byte value starts the transfer: the selected
                                            // characteristic is switched to notifyCharUuid, then
                                            // the assembled command is split and written.
                                            if(status.length==2){
                                                ViseBluetooth.getInstance().withUUIDString(serviceUuid,notifyCharUuid,null);
                                                //发送数据，设置wifi ssid/pwd
                                                HetCmdAssemble cmdAssemble=new HetCmdAssemble();
                                                byte data[] = buildWifiPayload();
                                                cmdAssemble.setData(data);
                                                // Flag bytes 0x00 0x90 are given to HetCmdAssemble
                                                // with the payload as body; assembleCommand returns
                                                // the full frame that is split below.
                                                cmdAssemble.setCommandFlag(new byte[]{0,(byte)0x90});
                                                byte[] value12 = cmdAssemble.assembleCommand();
                                                // 数据中含wifi密码，只记录长度
                                                Logc.debug("uu===蓝牙准备发送数据:"+ value12.length);
                                                Logc.debug("uu===蓝牙准备发送数据(body):"+ data.length);
                                                // Writing happens on a background thread, so this
                                                // callback returns at once.
                                                sendPackets(checker,splitIntoPackets(value12));
                                            }
                                            else if(status.length>=12) {
                                                // The six bytes at offsets 6 to 11 of the reply are
                                                // read as the device's Wi-Fi MAC, which is why at
                                                // least 12 bytes are required.
                                                byte[] value = new byte[6];
                                                System.arraycopy(status, 6, value, 0, value.length);
                                                String wifiMac = ByteCodec.toMacAddress(value);
                                                Logc.info("uu===蓝牙 收到0xA090数据:"+ByteCodec.toHexString(status)+" mac:"+wifiMac);


                                                // Not a copy: the shared deviceProduct2 itself is
                                                // changed and passed to checker.
                                                final DeviceProductBean dbean = deviceProduct2;
                                                if (bindCode != null)
                                                    dbean.setBindCode(bindCode);
                                                dbean.setDeviceMacAddr(wifiMac);
                                                checker.accept(dbean);
                                                // Bluetooth state is cleared only after checker has
                                                // been told.
                                                clearBluetooth();
                                            }
                                        }

                                        @Override
                                        public void onFailure(BleException exception) {
                                            Logc.warn("uu ############### 蓝牙接受0xA090失败 " + exception.getDescription());
                                            checker.acceptWithError(deviceProduct2,new Exception(exception.getDescription()));
                                            clearBluetooth();

                                        }
                                    };
                                    // Attaching the callback to the characteristic just selected
                                    // and enabling notification on it is what routes incoming
                                    // values to onSuccess.
                                    vbt.addDataCallBack(vbt.getCharacteristic(),dataCallback);
                                    vbt.enableCharacteristicNotification(dataCallback,false);
                                }
                            }

                            @Override
                            public void onConnectFailure(BleException exception) {
                                // Reports the error without clearing Bluetooth state; release()
                                // does that.
                                Logc.warn("uu ############### 蓝牙连接失败 " + exception.getDescription());
                                checker.acceptWithError(deviceProduct2,new Exception(exception.getDescription()));
                            }

                            @Override
                            public void onDisconnect(String reason) {
                                // A disconnect is only logged; checker is not told.
                                Logc.debug("uu############### 蓝牙断开");
                            }
                        });
                    }


                    // Emitted whether or not a connection was started.
                    subscriber.onNext(product);
                    subscriber.onCompleted();

                }
            }
        });
        return deviceProductBeanObservable;
    }

    /**
     * 准备配网环境
     */
    @Override
    public void prepare() {
        //断开
        ViseBluetooth.getInstance().disconnect();
    }

    /**
     * Shared by the success path, the failure paths and release.
     */
    private void clearBluetooth(){
        ViseBluetooth.getInstance().clear();
    }

    /**
     * 释放配网资源
     */
    @Override
    public void release() {
        clearBluetooth();
    }

    /**
     * Scan length in milliseconds: 10000 ms, so results arrive about 10 s after start3.
     */
    public static final int scanTimeout=10000;
    private void startScan2() {


        // Only advertisements carrying this service UUID are reported by the scan.
        UUID uuid = UUID.fromString(serviceUuid);
        // Local to this scan; collects devices that pass filterDevice until the timeout.
        final BluetoothLeDeviceStore bleDeviceStore = new BluetoothLeDeviceStore();
        // Results from an earlier scan are dropped before the new one starts.
        discoverHashtable.clear();
        ViseBluetooth.getInstance().setScanTimeout(scanTimeout);
        ViseBluetooth.getInstance().startScan(new PeriodScanCallback() {
            @Override
            public void onScanFail(String result) {
                // Scan failures reach the discovery listener as an error.
                notifyError(result);
            }

            @Override
            public void onDeviceFound(BluetoothLeDevice bluetoothLeDevice) {
                if (bleDeviceStore != null && bluetoothLeDevice != null) {
                    byte[] scanRecord = null;
                    // For moduleId 64 the raw scan record is logged and passed to parse; for any
                    // other module parse gets null.
                    if (deviceProduct2 != null && deviceProduct2.getModuleId() == 64) {
                        scanRecord = bluetoothLeDevice.getScanRecord();
                        Logc.debug("uu onDeviceFound ScanRecord:" + ByteCodec.bytesToHex(scanRecord));
                    }
                    BelDetailBean model =new BelDetailBean().parse(bluetoothLeDevice.getDevice(),bluetoothLeDevice.getRssi(),scanRecord);
                    // filterDevice is the first, looser check; scanTimeout applies a stricter one
                    // before anything is reported.
                    boolean isMatch= filterDevice(model);
                    if (isMatch)
                        bleDeviceStore.addDevice(bluetoothLeDevice);
                    Logc.debug("uu#### BleDevice.onDeviceFound:" + bluetoothLeDevice.getName() + " "
                            + bluetoothLeDevice.getAddress() + " filter:" + isMatch + " list:"
                            + bleDeviceStore.getDeviceList().size());
                }
            }

            @Override
            public void scanTimeout() {
                // Runs once when the period ends; an empty store is reported as an error, not as
                // an empty result.
                List<BluetoothLeDevice> devs = bleDeviceStore.getDeviceList();
                if (devs != null && devs.size() != 0) {
                    List<BelDetailBean> devices = new ArrayList<>();
                    for (int i = 0; i < devs.size(); i++) {
                        BluetoothLeDevice dev = devs.get(i);
                        if (dev != null && dev.getDevice() != null) {
                            byte[] scanRecord = null;
                            if (deviceProduct2 != null && deviceProduct2.getModuleId() == 64) {
                                scanRecord = dev.getScanRecord();
                            }
                            BelDetailBean bleDet = new BelDetailBean().parse(dev.getDevice(), dev.getRssi(), scanRecord);
                            // Rechecked from the name alone: type and subtype must both equal the
                            // template, so a device that passed filterDevice on type alone is
                            // dropped here.
                            boolean isMatch = matchDeviceType(bleDet, bleDet.getName());


                            if (isMatch) {
                                devices.add(bleDet);
                                // Entries with the same upper-cased MAC overwrite each other,
                                // keeping the last one built.
                                DeviceProductBean dev3 = buildDeviceProduct(bleDet);
                                //只通知过滤后的设备
                                if (dev3 != null)
                                    discoverHashtable.put(dev3.getDeviceMacAddr().toUpperCase(), dev3);
                            }

                        }
                    }

                    // notifyScanResult reads discoverHashtable and also reports the case where
                    // nothing matched.
                    notifyScanResult();
                    // The devices list is used only for this log line.
                    Logc.debug("uu #### scanTimeout" + devices);

                } else {
                    notifyError("ble deviceList null");
                }
            }
        }, uuid);

    }

    /**
     * Wraps the message in an Exception; does nothing while discoverCallback is null, e.g. before
     * start3 has run.
     */
    public void notifyError(String message) {
        if (discoverCallback != null) {
            discoverCallback.onError(new Exception(message));
        }
    }


    /**
     * 解析设备deviceType/deviceSubType，并判断是否与当前设备匹配
     *
     * @param name
     * @return
     */
    private boolean matchDeviceType(BelDetailBean bean, String name) {
        boolean isMatch = false;
        try {
            if (!TextUtils.isEmpty(name)) {
                // The type code is the second underscore-separated part of the name: for
                // "AB_00120A" the four hex digits 0012 give type 18 and the next two, 0A, give
                // subtype 10.
                String nameArray[] = name.split("_");
                if (nameArray != null && nameArray.length > 1) {
                    String typePart = nameArray[1];
                    if (typePart.length() >= 6) {
                        String deviceTypeStr = typePart.substring(0, 4);
                        String deviceSubTypeStr = typePart.substring(4, 6);

                        // 按16进制解析
                        int deviceType = Integer.parseInt(deviceTypeStr, 16);
                        int deviceSubType = Integer.parseInt(deviceSubTypeStr, 16);

                        // Written back as decimal strings, e.g. "18" and "10", even when they
                        // don't match; filterDevice and buildDeviceProduct read these values.
                        bean.setDevTypeId(deviceType + "");
                        bean.setDevSubTypeId(deviceSubType + "");
                        // A match needs both type and subtype to equal the template's.
                        if (deviceProduct2.getDeviceTypeId() == deviceType
                                && deviceProduct2.getDeviceSubtypeId() == deviceSubType) {
                            isMatch = true;
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any exception, such as NumberFormatException from a part like "00G1", is logged here
            // and the method returns false.
            Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR, "uu==== parseDeviceType:" + name
                    + " exception:" + e.getMessage());
        }

        return isMatch;
    }

    /**
     * Starts from a clone of the template, so each field not set below keeps the template's value;
     * returns null only for a null bean.
     */
    private DeviceProductBean buildDeviceProduct(BelDetailBean deviceBean) {
        DeviceProductBean dev = null;
        if (deviceBean == null)
            return dev;

        //complete all the parameter
        if (deviceProduct2 == null)
            dev = new DeviceProductBean();
        else
            dev = deviceProduct2.clone();

        String deviceName = deviceBean.getName();
        String deviceMac = deviceBean.getMac();
        String deviceType = deviceBean.getDevTypeId();
        String deviceSubType = deviceBean.getDevSubTypeId();
        String brandType = deviceBean.getBrandId();
        deviceBean.getDeviceCode();
        int signal = deviceBean.getSignal();

        dev.setDeviceMacAddr(deviceMac);
        dev.setBleBean(deviceBean);
        dev.setSignal(signal);
        // The type strings are decimal, as matchDeviceType wrote them, so Integer.valueOf gives
        // back the parsed numbers.
        if (!TextUtils.isEmpty(deviceType))
            dev.setDeviceTypeId(Integer.valueOf(deviceType));
        if (!TextUtils.isEmpty(deviceSubType))
            dev.setDeviceSubtypeId(Integer.valueOf(deviceSubType));

        // The advertised name becomes the product code.
        dev.setProductCode(deviceName);
        dev.setBindType(2);
        // Brand falls back to 1 when empty or 0, e.g. "0" gives 1 and "7" gives 7; a non-numeric
        // value makes Integer.valueOf throw NumberFormatException.
        if (TextUtils.isEmpty(brandType))
            dev.setBrandId(1);
        else {
            int brand = Integer.valueOf(brandType);
            dev.setBrandId(brand == 0 ? 1 : brand);
        }
        return dev;
    }

    /**
     * 通知设备数据
     */
    private void notifyScanResult() {
        // Devices go out as one array, in the Hashtable's iteration order.
        if (discoverHashtable != null && discoverHashtable.size() > 0) {
            DeviceProductBean[] magicDevices = new DeviceProductBean[discoverHashtable.size()];
            discoverHashtable.values().toArray(magicDevices);
            if (magicDevices.length > 0 && discoverCallback != null) {
                Logc.debug("uu#### BleDevice.scanSucess:" + discoverHashtable.toString());
                // The listener gets the results first; onStart follows below.
                discoverCallback.onResult(magicDevices);
            } else {
                Logc.debug("uu#### ble devices.length <= 0 or onDiscovercallback is null");
                notifyError("ble devices.length <= 0 or onDiscovercallback is null");
            }
            // onStart is called after onResult, and only when the table was not empty.
            if (discoverCallback != null)
                discoverCallback.onStart();

        } else {
            Logc.debug("uu#### notifyDevice.discoverHashtable is empty");
            // An empty table means no scanned device passed both checks.
            notifyError("discoverHashtable is empty");
        }
    }


    /**
     * 对接收到数据进行过滤
     *
     * @param device
     * @return 是否过滤成功(通过)
     */
    public boolean filterDevice(BelDetailBean device) {
        boolean iswifi = false;
        if (device != null) {
            // Called to fill the bean's type and subtype ids, which the checks below read; its
            // return value is ignored.
            matchDeviceType(device,device.getName());
            // A device without a vendor number is rejected.
            if (TextUtils.isEmpty(device.getVendorNumber())){
                return  iswifi;
            }else if (device.getVendorNumber().equalsIgnoreCase(String.valueOf(0xFFFF))) {
                // Vendor number must equal "65535", the decimal string of 0xFFFF; then type or
                // subtype alone matching the template is enough.
                if (deviceProduct2 != null&&
                        (device.getDevTypeId()
                                .equalsIgnoreCase(String.valueOf(deviceProduct2.getDeviceTypeId()))
                        || device.getDevSubTypeId()
                                .equalsIgnoreCase(String.valueOf(deviceProduct2.getDeviceSubtypeId())))
        ) {
                    String deviceName = device.getName();
                    //广播名称
                    String radioCastName = deviceProduct2.getRadioCastName();
                    // If the device name or radioCastName is empty, the device is rejected;
                    // otherwise the name must start with radioCastName, ignoring case.
                    if (!TextUtils.isEmpty(deviceName) &&
                            !TextUtils.isEmpty(radioCastName)) {
                        if (deviceName.toUpperCase()
                                .startsWith(radioCastName.toUpperCase())) {
                            iswifi = true;
                        }
                    }
                }
            }
        }

        return iswifi;
    }

    private byte[] buildWifiPayload() {
        // Router block first; the server address is appended only when the SDK account has server
        // info, otherwise the router block alone is sent.
        byte[] header = BleWifiUtils.buildRouterData(bindCode, routerInfo.getSsid(), routerInfo.getPass());
        ServerInfoBean serverInfoBean = BindManager.getInstance().getSdkAccount().getServerInfo();
        if (serverInfoBean != null) {
            String ips[] =serverInfoBean.getServerIp().split("\\.");
        byte[] serverIp = new byte[]{
                (byte)(Integer.parseInt(ips[0])&0xFF),
                (byte)(Integer.parseInt(ips[1])&0xFF),
                (byte)(Integer.parseInt(ips[2])&0xFF),
                (byte)(Integer.parseInt(ips[3])&0xFF)};

        // The buffer below reserves 6 bytes, 4 for the IP and 2 for the port, so put throws
        // BufferOverflowException if intToBytes returns more than two bytes.
        byte[] port = ByteCodec.intToBytes(serverInfoBean.getServerPort());

        ByteBuffer byteBuffer = ByteBuffer.allocate(header.length + 6);
        byteBuffer.put(header);
        byteBuffer.put(serverIp);
        byteBuffer.put(port);

        // array() returns the whole backing array regardless of flip, which is exactly header, IP
        // and port because the buffer was sized to fit them.
        byteBuffer.flip();
        header = byteBuffer.array();
        }
        return header;
    }


    /** 需要分包的数据，投递到“分包队列”中*/
    protected Queue<DataInfo> splitIntoPackets(byte[] src) {
        // Splits the frame into 20-byte chunks in order, e.g. 45 bytes gives 20, 20 and 5; null
        // gives an empty queue, while an empty array still gives one empty chunk because the loop
        // body runs once.
        Queue<DataInfo> queueSplit = new LinkedList<DataInfo>();
        byte[] writeDataSplit;
        if(src != null){
            byte[] writeDataNew = src;
            int iPosition = 0;
            do{
                // The remainder is copied each round; its length decides between a full 20-byte
                // chunk and the final shorter one.
                byte[] writeData = new byte[writeDataNew.length - iPosition];
                System.arraycopy(writeDataNew, iPosition, writeData, 0, writeDataNew.length - iPosition);
                if(writeData.length > 20){
                    writeDataSplit = new byte[20];
                    System.arraycopy(writeDataNew,iPosition,writeDataSplit,0,20);
                    iPosition += 20;
                }
                else{
                    writeDataSplit = new byte[writeData.length];
                    System.arraycopy(writeData,0,writeDataSplit,0,writeData.length);
                    iPosition += writeData.length;
                }
                DataInfo dataInfo = new DataInfo();
                dataInfo.setData(writeDataSplit);
                dataInfo.setDataType(DataInfo.DataType.SEND);
                queueSplit.offer(dataInfo);
            }while(iPosition < writeDataNew.length);
        }
        return queueSplit;
    }

    private void sendPackets(final ConfigChecker<DeviceProductBean> checker,
                             final Queue<DataInfo> queue) {
        // Shared by the loop and the write callbacks, so one failure stops further writes and is
        // reported once.
        final AtomicBoolean failed = new AtomicBoolean(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Writes one packet per second without waiting for each write's callback, so only
                // the sleep spaces the writes; 3 packets take about 3 s.
                while (!queue.isEmpty() && !failed.get()) {
                    ViseBluetooth.getInstance().writeCharacteristic(queue.poll()
                            .getData(), new IBleCallback<BluetoothGattCharacteristic>() {
                        @Override
                        public void onSuccess(BluetoothGattCharacteristic data, int requestCode) {
                            // The size logged here is the count still waiting, since poll has
                            // already removed this packet.
                            Logc.warn("uu===蓝牙发送0x0090数据成功"+" 包数:"+queue.size());
                            if (queue.size() > 0)
                                Logc.warn("uu===分包发送:" + queue.size());
                        }

                        @Override
                        public void onFailure(final BleException exception) {
                            Logc.warn("uu===蓝牙发送0x0090数据失败:"+exception.getDescription());
                            // getAndSet lets only the first failure through; later failures return
                            // here.
                            if (failed.getAndSet(true))
                                return;

                            // The error is delivered on the main thread.
                            new Handler(Looper.getMainLooper())
                                    .post(new Runnable() {
                                        @Override
                                        public void run() {
                                            checker.acceptWithError(deviceProduct2,new Exception(exception.getDescription()));
                                            clearBluetooth();
                                        }
                                    });
                        }
                    });
                    try {
                        // An interrupt is only logged, and the loop goes on.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
}
