/*
 * Drives WiFi access-point pairing. start2 registers a broadcast receiver and scans on a
 * background thread, passing each scan result whose SSID contains the filter to deviceCallback as
 * a cloned DeviceProductBean. connectHotspot joins a device hotspot with retries. When the
 * receiver sees the phone on that hotspot, it unregisters itself, stops the connect thread and,
 * after 3 seconds, sends the router SSID and password over UDP every 2 seconds. A UDP reply from
 * the device ends the sending and reconnects to the router, while the field state controls whether
 * scans may run.
 */
package com.calsalio.ap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.calsalio.bind.logic.api.bind.DeviceBindManager;
import com.calsalio.bind.logic.api.bind.modules.ap.config.ResultCallback;
import com.calsalio.bind.logic.api.bind.modules.ap.utils.WifiHelper;
import com.calsalio.bind.logic.bean.device.DeviceProductBean;
import com.calsalio.log.Logc;
import com.calsalio.udp.wifi.model.UdpDeviceDataBean;

import java.util.ArrayList;
import java.util.List;

public class ApConnUtil {
    private Context context;


    private DeviceProductBean productBean;
    private ResultCallback<DeviceProductBean> deviceCallback;
    /**
     * Case-insensitive substring an SSID must contain to count as a device hotspot; null accepts
     * every SSID.
     */
    private String ssidFilter = "het";

    private WifiReceiver wifiReceiver = new WifiReceiver();
    private boolean receiverRegistered = false;
    private WifiHelper wifiManager;
    /**
     * Replaced by each scan on the scan thread and read by tryConnect when joining an open
     * hotspot.
     */
    private List<ScanResult> scanResults = new ArrayList<ScanResult>();//扫描热点结果
    private ScanResult routerScanResult;//路由器扫描结果
    private ScanResult targetScanResult;//设备热点扫描结果
    /**
     * Set by connectHotspot and cleared by the receiver once the phone is on it, so one hotspot
     * connection is acted on once.
     */
    private String hotspotSsid;//热点SSID
    private Thread connectThread = null;
    private String routerSsid;
    private String routerPassword;
    private int state = 0; //0 source wifi 1 hotspot wifi

    /**
     * sendThread repeats the credential packet and sendHandler delays its start; stop cancels
     * both.
     */
    private Thread sendThread = null;
    private Thread scanThread = null;
    private Handler sendHandler = null;

    public ApConnUtil(Context context) {
        this.context = context;
    }

    /**
     * Sets state to 0 before the first scan so that scanWifi can run; after that, each WiFi
     * broadcast to the receiver starts another scan attempt.
     */
    public void start2() {
        state = 0;
        wifiManager = new WifiHelper(context);
        registerReceiver(context);
        scanWifi();
    }

    public void setProductBean(DeviceProductBean productBean) {
        this.productBean = productBean;
    }

    private void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("android.net.conn.WIFI_STATE_CHANGED");
        filter.addAction("android.net.conn.STATE_CHANGE");
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        context.registerReceiver(wifiReceiver, filter);
        receiverRegistered = true;
    }

    /**
     * receiverRegistered keeps stop from unregistering a second time after the receiver has
     * already unregistered itself on hotspot connection.
     */
    private void unregisterReceiver(Context context) {
        if (wifiReceiver != null && context != null && receiverRegistered == true) {
            context.unregisterReceiver(wifiReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Tears down everything the flow may have started. Interrupting ends each thread at its next
     * sleep: the scan thread returns, and the connect and send loops leave through their
     * InterruptedException handlers.
     */
    public void stop() {
        unregisterReceiver(context);
        if (scanThread != null)
            scanThread.interrupt();
        if (connectThread != null)
            connectThread.interrupt();
        if (sendHandler != null)
            sendHandler.removeCallbacksAndMessages(null);
        stopSendThread();
    }

    private void stopSendThread() {
        if (sendThread != null) {
            sendThread.interrupt();
            sendThread = null;
        }
    }

    /**
     * Called when the device answers over UDP. It copies the device MAC into the bind manager's
     * current product when both exist. Even a null or MAC-less bean still stops sending and
     * switches back to the router.
     */
    public void onUdpDeviceData(UdpDeviceDataBean deviceBean) {
        if (deviceBean != null && !TextUtils.isEmpty(deviceBean.getDeviceMac()))
            if (DeviceBindManager.getInstance().getDeviceProduct() != null) {
                DeviceBindManager.getInstance().getDeviceProduct().setDeviceMacAddr(deviceBean.getDeviceMac());
            }

        stopSendThread();
        switchToRouter();
    }

    /**
     * Runs only while state is 0 and no scan is under way. Each WiFi broadcast calls this again.
     */
    public void scanWifi() {
        // A negative state also passes this check; state 1, set by connectHotspot, blocks scans
        // until switchToRouter sets it back to 0.
        if (state <= 0 && (scanThread == null || !scanThread.isAlive())) {
            Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR, "==== start scan...");
            scanThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    wifiManager.openWifi();
                    wifiManager.startScan();
                    try {
                        // Gives the scan 3 seconds to produce results. An interrupt from stop ends
                        // the thread here, before anything is reported.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        ThrowableExtension.printStackTrace(e);
                        return;
                    }
                    scanResults = wifiManager.getScanResults();
                    wifiManager.refreshConfiguration();
                    if (scanResults != null) {
                        // Walks the list backwards, so when several entries match,
                        // routerScanResult and targetScanResult are left holding the earliest one
                        // in the list.
                        for (int i = scanResults.size() - 1; i >= 0; i--) {
                            ScanResult scanResult = scanResults.get(i);
                            if (scanResult != null && !TextUtils.isEmpty(scanResult.SSID)) {
                                if (!TextUtils.isEmpty(routerSsid) && routerSsid.equalsIgnoreCase(scanResult.SSID)) {
                                    routerScanResult = scanResult;
                                }

                                String ssid = scanResult.SSID;
                                // Both sides are upper-cased, so the filter het matches an SSID
                                // such as HET_1234.
                                if (ssidFilter == null || (ssid.toUpperCase().contains(ssidFilter.toUpperCase()))) {
                                    targetScanResult = scanResult;
                                    if (deviceCallback != null && productBean != null) {
                                        DeviceProductBean device = productBean.clone();
                                        device.setScanResult(scanResult);
                                        // The BSSID without colons becomes both MAC and product
                                        // code, e.g. aa:bb:cc:dd:ee:ff gives aabbccddeeff; the
                                        // SSID becomes the product name.
                                        device.setDeviceMacAddr(scanResult.BSSID.replaceAll(":", ""));
                                        device.setProductName(scanResult.SSID);
                                        device.setProductCode(device.getDeviceMacAddr());
                                        deviceCallback.onSuccess(device);
                                    }
                                }
                            }
                        }
                    }
                }
            });
            scanThread.start();

        }
    }

    private void switchToRouter() {
        // state returns to 0 as soon as the connect thread starts, so scans resume while the phone
        // rejoins the router; an empty routerSsid starts no thread.
        Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR, "======切换回路由器 " + routerSsid + " " + (routerPassword != null ? "***" : null));
        connectWifi(routerSsid, routerPassword);
        state = 0;
    }

    public void connectHotspot(String ssid) {
        hotspotSsid = ssid;
        Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR, "======开始连接设备热点 " + ssid);
        // An empty password sends tryConnect down its open-network path; state 1 then stops
        // further scans.
        connectWifi(ssid, "");
        state = 1;
    }

    public void connectWifi(final String ssid, final String password) {
        if (!TextUtils.isEmpty(ssid)) {
            // Any earlier connect thread is interrupted, so only one retry loop runs. The new one
            // retries every 5 seconds until tryConnect returns true or the thread is interrupted.
            // An empty ssid leaves the current thread alone.
            if (connectThread != null)
                connectThread.interrupt();
            connectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            if (tryConnect(ssid, password) == true) {
                                return;
                            }
                            Thread.sleep(5000);
                        }
                    } catch (InterruptedException e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            });

            connectThread.setName("connectWiFi");
            connectThread.start();
        }
    }

    /**
     * Returns true when no further retry is needed. Without a password, it returns true only once
     * the phone is on ssid. With a password, it returns true as soon as the network gets an id,
     * whether or not enableNetwork succeeds, and false only when adding it fails.
     */
    private boolean tryConnect(final String ssid, final String password) {


        Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR, "====当前WIFI信息,SSID:" + ssid + " PASS:" + (TextUtils.isEmpty(password) ? password : "***"));

        // The lookup uses the SSID in double quotes, e.g. MyNet becomes "MyNet"; -1 means no saved
        // entry matched.
        int wifiItemId = wifiManager.getNetworkId("\"" + ssid + "\"");

        if (TextUtils.isEmpty(password)) {
            //连接wifi
            if (wifiItemId != -1) {
                if (wifiManager.enableNetwork(wifiItemId)) {
                    Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR, "=====正在连接指定WIFI:" + ssid);
                } else {
                    Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR, "=====else 正在连接指定WIFI失败...:" + ssid);
                }
            } else {
                // The hotspot named ssid, not the scan's last match: several devices may be in range.
                ScanResult hotspot = null;
                // If several entries share the name, the last one wins.
                for (ScanResult result : scanResults) {
                    if (ssid.equalsIgnoreCase(result.SSID)) {
                        hotspot = result;
                    }
                }
                if (wifiManager.connectScanResult(hotspot)) {
                    Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR, "=====经判断,已经连接WIFI:" + ssid);
                } else {
                    Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR, "=====else 正在连接指定WIFI失..wifiItemId.:" + ssid);
                }
            }
            // The open-network path is retried until the phone is on ssid.
            return ssid.equalsIgnoreCase(WifiHelper.getCurrentSsid(context));
        } else if (!TextUtils.isEmpty(password)) {
            // The whole scan list goes in with ssid and password; on a valid id the configuration
            // list is refreshed before the id is enabled.
            int netId = wifiManager.addNetwork(scanResults, ssid,
                    password);
            if (netId != -1) {
                wifiManager.refreshConfiguration();
                if (wifiManager.enableNetwork(netId)) {
                    Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR, "====正在连接有密码WIFI:" + ssid + " ***");
                }
            } else {
                Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR, "====有密码WIFI连接失败:" + ssid + " ***");
                return false;
            }
        } else {
            Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR, "====WIFI密码不能为空:" + ssid + " " + password);
        }
        return true;
    }


    /**
     * Starts a scan attempt on every broadcast. Then, on each CONNECTED network change, it checks
     * the current SSID against the pending hotspot first and the router second.
     */
    public class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            scanWifi();

            String action = intent.getAction();
            // Only network state changes carry NetworkInfo; the other actions serve just to
            // trigger scanWifi.
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                NetworkInfo.State state = info.getState();
                if (state.equals(NetworkInfo.State.CONNECTED)) {
                    String curSSID = WifiHelper.getCurrentSsid(ApConnUtil.this.context);
                    String target = hotspotSsid;

                    Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR, "======当前连接WiFi:" + curSSID + " 目标WIFI:" + hotspotSsid);
                    if (!TextUtils.isEmpty(target) && !TextUtils.isEmpty(curSSID)) {
                        if (target.equalsIgnoreCase(curSSID)) {
                            // 已连接到设备热点
                            String readySsid = hotspotSsid;
                            Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR, "======成功连接热点 " + hotspotSsid);
                            // Clearing hotspotSsid and unregistering keep a repeated CONNECTED
                            // broadcast from scheduling a second send; interrupting ends the retry
                            // loop at once.
                            hotspotSsid = null;
                            unregisterReceiver(ApConnUtil.this.context);
                            connectThread.interrupt();
                            connectThread = null;
                            //延时3秒发送数据
                            sendHandler = new Handler();
                            sendHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startSendCommand();
                                }
                            }, 3000);
                        }
                    } else if (!TextUtils.isEmpty(routerSsid) && !TextUtils.isEmpty(curSSID)) {
                        Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR, "uu======成功切换到路由器了 " + routerSsid + " " + (routerPassword != null ? "***" : null));
                        if (routerSsid.equalsIgnoreCase(curSSID)) {
                            //STA模式 routerState
                            if (ApConnUtil.this.state == 0) {
                                if (connectThread != null) {
                                    connectThread.interrupt();
                                    connectThread = null;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public void setRouterSsid(String routerSsid) {
        this.routerSsid = routerSsid;
    }

    public void setRouterPassword(String routerPassword) {
        this.routerPassword = routerPassword;
    }

    public void setDeviceCallback(ResultCallback<DeviceProductBean> deviceCallback) {
        this.deviceCallback = deviceCallback;
    }

    public void setSsidFilter(String ssidFilter) {
        this.ssidFilter = ssidFilter;
    }


    private void startSendCommand() {
        // Uses NetSettings.deviceIp when it is set, otherwise IpUtils.getLocalIp with argument 1.
        final String ip = com.calsalio.udp.core.Utils.NetSettings.deviceIp != null ? com.calsalio.udp.core.Utils.NetSettings.deviceIp : com.calsalio.udp.core.Utils.IpUtils.getLocalIp(context, (byte) 1);
        Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR, "######## ip" + ip);
        // The packet is built once and resent unchanged every 2 seconds until the thread is
        // interrupted.
        final byte[] bytes = buildCommandBytes();
        sendThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    while (true) {
                        DeviceBindManager.getInstance().sendUdpData(ip, bytes);
                        Thread.sleep(2000);
                    }
                } catch (InterruptedException e) {
                    ThrowableExtension.printStackTrace(e);

                }
            }
        });

        sendThread.setName("do0100Command");
        sendThread.start();
    }

    // 格式: SSID长度, 密码长度, SSID, 密码
    private byte[] buildCommandBytes() {


        // Lengths are byte counts in the default charset, not character counts; routerSsid must be
        // non-null here, while a null password counts as 0 bytes.
        int ssidLen = routerSsid.getBytes().length;
        int pasLen = 0;
        if (routerPassword != null)
            pasLen = routerPassword.getBytes().length;

        // Example: SSID Home and password abc12345 give 4 + 8 + 2 = 14 bytes, with 4 and 8 in the
        // first two.
        int len = ssidLen + pasLen + 2;
        byte[] ssidBytes = new byte[len];
        // The byte cast keeps only the low 8 bits, so a length of 300 is stored as 44.
        ssidBytes[0] = (byte) ssidLen;
        ssidBytes[1] = (byte) pasLen;


        // The SSID starts at offset 2 and the password right after it at ssidLen + 2.
        System.arraycopy(routerSsid.getBytes(), 0, ssidBytes, 2, ssidLen);
        if (routerPassword != null)
            System.arraycopy(routerPassword.getBytes(), 0, ssidBytes, ssidLen + 2, pasLen);

        return ssidBytes;
    }


}
