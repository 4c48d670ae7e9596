/*
 * Runs the phone side of binding a device through its Wi-Fi hotspot. A scan thread lists hotspots
 * whose SSID passes a prefix filter and matches the template product's type and subtype, and
 * reports each one to the listener. connectToAp then starts a connect thread that joins the
 * hotspot and, about once a second, sends a UDP packet carrying the router SSID and password to
 * the subnet gateway and broadcast address. The first device reply (onDeviceReply) stops that loop
 * and starts a watcher thread that rejoins the router and polls an HTTP URL until it answers 200,
 * then calls listener.onFinish. init() must run before startScan or connectToAp, the router
 * credentials, random, listener and product must be set before sending, and release() stops every
 * thread.
 */
package com.calsalio.bind.logic.api.bind.modules.ap.utils;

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

import com.calsalio.basic.AppDelegate;
import com.calsalio.bind.logic.BindManager;
import com.calsalio.bind.logic.R;
import com.calsalio.bind.logic.api.bind.DeviceBindManager;
import com.calsalio.bind.logic.api.bind.modules.ap.config.ApConfig;
import com.calsalio.bind.logic.api.bind.modules.ap.config.ResultCallback;
import com.calsalio.bind.logic.api.bind.modules.ap.msg.MessgeModel;
import com.calsalio.bind.logic.api.bind.task.UdpBindTask;
import com.calsalio.bind.logic.bean.device.DeviceProductBean;
import com.calsalio.bind.logic.utils.BleWifiUtils;
import com.calsalio.bind.logic.utils.WifiInfoUtil;
import com.calsalio.log.Logc;
import com.calsalio.udp.core.Utils.IpUtils;
import com.calsalio.udp.core.Utils.NetSettings;
import com.calsalio.udp.wifi.model.UdpDeviceDataBean;
import com.calsalio.udp.wifi.utils.ByteCodec;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one bind session; its fields are read and written by the caller and by the scan, connect
 * and return-net threads without locking, and only running is volatile.
 */
public class ApConnUtil {
    private Context  context;
    private WifiHelper   wifiHelper;
    /**
     * Null lets every non-empty SSID through the scan filter; otherwise the SSID must start with
     * this value, compared case-insensitively.
     */
    private String       ssidFilter        = null;
    /**
     * Created eagerly; its onReceive acts only on NETWORK_STATE_CHANGED_ACTION.
     */
    private WifiReceiver wifiReceiver      = new WifiReceiver();
    private WifiConnector wifiConnector ;
    private boolean      receiverRegistered = false;
    /**
     * Replaced by both the scan thread and the connect thread on each pass; connectToWifi and
     * connectSavedWifi pass the latest list to addPasswordNetwork.
     */
    private List<ScanResult> scanResults    = new ArrayList<>();
    /**
     * Only one connect loop is kept: connectWifi, onDeviceReply and release interrupt the current
     * one and null the field before anything else.
     */
    private Thread   connectThread = null;
    /**
     * Used only by connectWithAutoManager, which the connect loop calls on every other retry.
     */
    private WifiAutoConnectManager autoConnectManager;

    /**
     * Only stores the context; wifiHelper, wifiConnector and autoConnectManager stay null until
     * init() runs.
     */
    public ApConnUtil(Context context) {
        this.context = context;
    }

    /**
     * Resets the reply guard and bind step so a new session can scan and accept a reply again. It
     * must run before startScan or connectWifi, because their threads dereference wifiHelper and
     * autoConnectManager.
     */
    public void init() {
        bindReplied = false;
        bindStep = 0;
        wifiHelper = new WifiHelper(context);
        wifiConnector = new WifiConnector(wifiHelper.getWifiManager());
        registerReceiver(context);

        // Turns the scan and connect loops back on after release() cleared this flag.
        running = true;
        autoConnectManager = new WifiAutoConnectManager(context);
    }


    /**
     * Optional; when it exposes a smart link, the connect loop also sends each packet through it
     * to the gateway address.
     */
    private UdpBindTask commandSender;
    /**
     * Written for every matching hotspot during a pass; because the list is walked from its end,
     * the last write is the match with the lowest index.
     */
    private ScanResult  lastScanResult;
    /**
     * Hotspot SSID that isConnectedTo compares against; WifiReceiver sets it to null once that
     * SSID is joined, and isConnectedTo then reports false until connectToAp sets it again.
     */
    private String       targetSsid;
    /**
     * apSsid and apPassword are kept so reconnectAp can rejoin the hotspot, and isOtherSsid and
     * isValidTarget compare against apSsid.
     */
    private String       apSsid;
    private String       apPassword;
    public void setCommandSender(UdpBindTask commandSender) {
        this.commandSender = commandSender;
    }

    private DeviceProductBean deviceProduct;
    /**
     * Overwritten by loadApConfig with the SDK account's config, so a value given to setApConfig
     * lasts only until the next load.
     */
    private ApConfig apConfig;
    public void setApConfig(ApConfig apConfig) {
        this.apConfig = apConfig;
    }
    /**
     * Re-reads the config from the SDK account on every call and stores it in the field. Callers
     * test the return value for null and then use the field; a null return means the account has
     * no config.
     */
    private ApConfig loadApConfig() {
        apConfig = BindManager.getInstance().getSdkAccount().getApConfig();
        return apConfig;
    }
    public void setDeviceProduct(DeviceProductBean deviceProduct) {
        this.deviceProduct = deviceProduct;
    }
    private void registerReceiver(Context context) {
        // the filter is built, but the receiver itself is not registered
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction("android.net.conn.WIFI_STATE_CHANGED");
        intentFilter.addAction("android.net.conn.STATE_CHANGE");
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        // This flag guards only unregisterReceiver, which does nothing more than clear it.
        receiverRegistered = true;
    }

    /**
     * Clears the flag only when the context is non-null and the flag is set; the receiver object
     * itself is kept.
     */
    private void unregisterReceiver(Context context) {
        if (wifiReceiver != null) {
            if (context != null && receiverRegistered) {
                receiverRegistered = false;
            }
        }
    }
    /**
     * At most one scan thread is kept; startScan, stopScan and connectToAp interrupt it before
     * starting anything new.
     */
    private Thread scanThread = null;
    /**
     * The scan loop checks running, not the interrupt flag, so it ends when the interrupt makes
     * its Thread.sleep throw. A pending interrupt makes the next sleep throw at once, even if the
     * interrupt arrived between sleeps.
     */
    public void stopScan() {
        if (scanThread != null) {
            scanThread.interrupt();
            scanThread = null;
        }
        if (context != null) {
        }
    }
    /**
     * This instance's own: release() ends its scan and connect loops, and init() turns them back on.
     */
    private volatile boolean  running  = true;
    /**
     * Clears running first so the loops stop at their next check, then interrupts every thread.
     * bindReplied and bindStep are reset last, so the next init() session can scan and take a
     * reply again.
     */
    public void release() {
        running = false;
        stopScan();
        unregisterReceiver(context);

        if (connectThread != null) {
            connectThread.interrupt();
            connectThread = null;
        }

        // The watcher loop tests this field, so nulling it also ends the loop on its next pass
        // even if the interrupt is not noticed while it is running.
        if (returnNetThread != null) {
            returnNetThread.interrupt();
            returnNetThread = null;
        }
        if (wifiConnector != null){
            wifiConnector.release();
        }
        stopReplyThread();

        Logc.info("uu== ########################## release :"+bindReplied);
        bindReplied = false;
        bindStep = 0;
    }

    /**
     * Interrupts and clears replyThread when one is set; a null field makes this a no-op. It is
     * safe to call repeatedly.
     */
    private void stopReplyThread() {
        System.out.println("==########################## interupt0100thread");
        if (replyThread != null) {
            replyThread.interrupt();
            replyThread = null;

        }
    }

    /**
     * Lets only the first reply per session act; init() and release() reset it to false.
     */
    private boolean bindReplied = false;

    /**
     * Stops the send loop so no more packets go out, tells the listener with a null message,
     * copies the reported MAC onto the shared device product, then starts the router watcher and
     * releases the AP config.
     */
    public void onDeviceReply(UdpDeviceDataBean deviceDataBean) {
        if (bindReplied) {
            return;
        }
        if (connectThread!=null){
            connectThread.interrupt();
            connectThread = null;
        }
        // Set after the connect thread is stopped and before the listener runs, so a duplicate
        // reply, even one triggered from inside the callback, returns at the top.
        bindReplied = true;
        if (listener != null) {
            listener.onMessage((MessgeModel)null);
        }
        // The MAC is copied only when the bean is present, its MAC is non-empty and the bind
        // manager holds a product.
        if (deviceDataBean != null
                && !TextUtils.isEmpty(deviceDataBean.getDeviceMac())
            && DeviceBindManager.getInstance().getDeviceProduct()!=null){
            DeviceBindManager.getInstance().getDeviceProduct().setDeviceMacAddr(deviceDataBean.getDeviceMac());
        }
        Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR,"uu== ======成功收到设备8200指令 ");
        stopReplyThread();
        startReturnNetWatcher();
        if (loadApConfig()!=null){
            apConfig.release(context);
        }
    }


    /**
     * True only when the caller says it is in hotspot mode and the SSID differs from apSsid,
     * ignoring case; ssid must not be null.
     */
    private boolean isOtherSsid(boolean isThisAp, String ssid) {
        return isThisAp && !ssid.equalsIgnoreCase(apSsid);
    }

    /**
     * Like isOtherSsid, but it also rejects the placeholder text "unknown ssid", compared without
     * regard to case.
     */
    private boolean isValidTarget(boolean isThisAp, String ssid) {
        return isThisAp
                && !ssid.equalsIgnoreCase("unknown ssid")
                && !ssid.equalsIgnoreCase(apSsid);
    }

    private boolean isInternetConnected() {
        boolean isInternetConnected = checkInternet();

        return isInternetConnected;
    }

    /**
     * Sends a GET to NetSettings.internetCheckUrl with 1 s connect and read timeouts, no cache and
     * no redirect following. It returns true only on HTTP 200: a 3xx answer, a timeout, an
     * unreachable host or a bad URL all give false. It can block for about 2 s, so it must run off
     * the main thread.
     */
    public static boolean checkInternet() {
        boolean isBaiduAccess = false;
        boolean isInternet = false;
        HttpURLConnection urlc = null;
        try {
            URL url = new URL(NetSettings.internetCheckUrl);
            urlc = (HttpURLConnection) url.openConnection();
            urlc.setRequestMethod("GET");
            urlc.setInstanceFollowRedirects(false);
            urlc.setConnectTimeout(1000);
            urlc.setReadTimeout(1000);
            urlc.setUseCaches(false);
            urlc.connect();
            if (urlc.getResponseCode() == 200) {
                isBaiduAccess = true;
            }
        } catch (Exception e) {
            isBaiduAccess = false;
        } finally {
            // Disconnecting in finally frees the connection on both the success path and the
            // exception path.
            if (urlc != null) {
                urlc.disconnect();
            }
        }
        isInternet = isBaiduAccess;
        return isInternet;
    }

    private Thread returnNetThread=null;

    /**
     * Marks the AP config inactive so the fallback can start it later, replaces any earlier
     * watcher, and starts a thread that rejoins the router and checks internet access once per
     * pass.
     */
    private void startReturnNetWatcher() {

        if (loadApConfig()!=null){
            apConfig.setActive(false);
        }

        if (returnNetThread != null){
            returnNetThread.interrupt();
            returnNetThread = null;
        }

        // Set before the thread starts, so if the flow stops here the stored error describes step
        // 2 failing with no network.
        if (context != null) {
            String changingLabel = context.getResources().getString(R.string.bind_step_2_failed);
            DeviceBindManager.getInstance().setErrorMessage(changingLabel + context.getResources().getString(R.string.ap_failed_no_network));
        }
        // Always true at this point, because any earlier watcher was cleared just above.
        if (returnNetThread == null) {
            returnNetThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        // Rejoins the router before polling; the loop below retries the join only
                        // while no listener is set.
                        connectToWifi(routerSsid, routerPassword);

                        int connCout = 0;
                        int sendWaitCout=0;
                        // Runs until this field is nulled, either by the success branch below or
                        // by release and a later startReturnNetWatcher call.
                        while (returnNetThread!=null) {
                            if (listener!=null){
                                //判断是否已经联网
                                if (isInternetConnected()) {
                                    // On success the AP config is stopped, the reply and connect
                                    // threads are ended, and the listener is finished once. The
                                    // watcher then clears its own field and returns, so onFinish
                                    // is not called twice.
                                    Logc.warn("uu==========互联网畅通====");
                                    if (loadApConfig()!=null){
                                        Logc.debug("0 uu=======网络拦截器===="+"timeout:"+apConfig.getConnectRetries()+" "+apConfig.getActive());
                                        apConfig.stop(context);
                                    }
                                    stopReplyThread();
                                    if (connectThread != null) {
                                        if (loadApConfig() != null) {
                                        }
                                        connectThread.interrupt();
                                        connectThread = null;
                                    }


                                    listener.onFinish();

                                    if (returnNetThread != null){
                                        returnNetThread.interrupt();
                                        returnNetThread = null;

                                    }
                                    return;
                                } else {
                                    // Counts failed checks. Once the count exceeds
                                    // getConnectRetries and the config is inactive, start is
                                    // called and the config is marked active, so it starts only
                                    // once. Example: with 5 retries it starts on the sixth failed
                                    // check.
                                    connCout++;
                                    Logc.debug("uu=======互联网已断开====" + "connCout:" + connCout+" "+loadApConfig());
                                    if (loadApConfig() != null) {

                                        Logc.debug("uu=======互联网已断开====" + "timeout:" + apConfig.getConnectRetries() + " " + apConfig.getActive());
                                        if (connCout > apConfig.getConnectRetries() && !apConfig.getActive()) {
                                            apConfig.start(context);
                                            apConfig.setActive(true);
                                        }
                                    }

                                }
                            } else {
                                // With no listener the internet is not checked; instead the router
                                // join is retried every 10 passes, about 10 s at the 1 s sleep.
                                sendWaitCout++;
                                if (sendWaitCout>=10){
                                 connectToWifi(routerSsid, routerPassword);
                                    sendWaitCout = 0;
                                }

                            }
                            // Each pass takes 1 s plus up to about 2 s for checkInternet.
                            Thread.sleep(1000);
                        }
                    } catch (InterruptedException ex) {
                        // An interrupt only prints the trace; the field is cleared by whoever
                        // interrupted the thread.
                        ex.printStackTrace();
                    }
                }
            });

            returnNetThread.setName("notifyReturnNetDone");
            returnNetThread.start();
        }
    }
    /**
     * 0 lets startScan run; connectToAp sets it to 1 so later startScan calls are ignored until
     * init() or release() resets it.
     */
    private int bindStep = 0;

    public void startScan() {
        if (bindStep <= 0) {
            Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR,"uu==== start scan...");
            if (scanThread != null) {
                scanThread.interrupt();
                scanThread = null;
            }
            // Set in advance, so if no device is found the stored error names step 1 and no
            // hotspot being found.
            if (context != null) {
                String changingLabel = context.getResources().getString(R.string.bind_step_1_failed);
                DeviceBindManager.getInstance().setErrorMessage(changingLabel + context.getResources().getString(R.string.ap_failed_no_lis));
            }

            scanThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Each pass turns Wi-Fi on, scans, waits 3 s, reads the results and stops
                        // the scan. Matches are not deduplicated, so the listener can get the same
                        // hotspot on every pass.
                        while (running) {

                                wifiHelper.openWifi();
                                wifiHelper.startScan();
                                Thread.sleep(3000);
                                scanResults = wifiHelper.getScanResults();
                                wifiHelper.stopScan();

                                if (scanResults != null) {
                                    for (int i = scanResults.size() - 1; i >= 0; i--) {
                                        ScanResult scanResult = scanResults.get(i);
                                        if (scanResult != null && !TextUtils.isEmpty(scanResult.SSID)) {
                                            String deviceSsid = scanResult.SSID;
                                            // Example: the filter "dev" matches the SSIDs
                                            // "DEV_..." and "devX", because both sides are
                                            // upper-cased before the prefix test.
                                            if (ssidFilter == null || deviceSsid.toUpperCase().startsWith(ssidFilter.toUpperCase())) {
                                                lastScanResult = scanResult;
                                                if (listener != null && deviceProduct != null) {
                                                    // Each report gets its own clone, so the template
                                                    // product stays unchanged; type and subtype are
                                                    // zeroed so no values copied from the template
                                                    // survive a failed parse.
                                                    DeviceProductBean deviceProductBean = deviceProduct.clone();
                                                    deviceProductBean.setScanResult(scanResult);
                                                    deviceProductBean.setDeviceTypeId(0);
                                                    deviceProductBean.setDeviceSubtypeId(0);
                                                    String deviceMac = scanResult.BSSID;
                                                    deviceProductBean.setApSsid(scanResult.SSID);
                                                    // The BSSID with its colons removed also becomes the
                                                    // product code; for example, "aa:bb:cc:dd:ee:ff"
                                                    // gives "aabbccddeeff".
                                                    deviceProductBean.setDeviceMacAddr(deviceMac.replaceAll(":", ""));
                                                    deviceProductBean.setProductName(scanResult.SSID);
                                                    deviceProductBean.setProductCode(deviceProductBean.getDeviceMacAddr());

                                                    // A hotspot is reported only when its SSID parses
                                                    // and the parsed type and subtype equal the template
                                                    // product's.
                                                    boolean findType = parseDeviceType(deviceProductBean, scanResult.SSID);
                                                    if (findType) {
                                                        Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR, "uu====扫描到设备 filter:" + ssidFilter + " scanResult.SSID:" + scanResult.SSID);
                                                        if (isSameDeviceType(deviceProduct, deviceProductBean)) {
                                                            listener.onSuccess(deviceProductBean);

                                                        }
                                                    }
                                                }

                                            }
                                        }

                                    }

                                }
                            }

                    } catch (InterruptedException e) {
                        // An interrupt from stopScan, connectToAp or a new startScan is the way
                        // this loop ends.
                        e.printStackTrace();
                        Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR,"uu==== 扫描线程停止");
                    }
                }
            });
            scanThread.setName("scanThread-" + ByteCodec.getTimestamp());
            scanThread.start();
        }
    }

    /**
     * Both products must be non-null and have the same type id and subtype id.
     */
    private boolean isSameDeviceType(DeviceProductBean deviceProductOld, DeviceProductBean deviceProductNew) {
        return deviceProductOld != null && deviceProductNew != null
                && deviceProductOld.getDeviceTypeId() == deviceProductNew.getDeviceTypeId()
                && deviceProductOld.getDeviceSubtypeId() == deviceProductNew.getDeviceSubtypeId();
    }

    // the SSID carries the hex device type (4 chars) and subtype (2 chars) after the first '_'
    private boolean parseDeviceType(DeviceProductBean deviceProductBean, String ssid) {
        boolean success = false;
        if (!TextUtils.isEmpty(ssid)) {
            // Only the segment after the first '_' is read, and characters past its sixth are
            // ignored. Example: "dev_00120A" gives type 0x0012 = 18 and subtype 0x0A = 10.
            // "dev_0012" (too short), "dev" (no '_') and "dev_zz120A" (not hex, the exception is
            // caught) all return false.
            String[] totsArray = ssid.split("_");
            if (totsArray != null && totsArray.length > 1) {
                String typeSubType = totsArray[1];
                if (typeSubType.length() >= 6) {
                    String deviceTypeId = typeSubType.substring(0, 4);
                    String deviceSubTypeId = typeSubType.substring(4, 6);
                    try {
                        int deviceTypeIdInt = Integer.parseInt(deviceTypeId, 16);
                        int deviceSubTypeIdInt = Integer.parseInt(deviceSubTypeId, 16);
                        deviceProductBean.setDeviceTypeId(deviceTypeIdInt);
                        deviceProductBean.setDeviceSubtypeId(deviceSubTypeIdInt);
                        success = true;
                    } catch (Exception ex) {
                        Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR, "uu==== parseDeviceType:" + ssid + " exception:" +
                                ex.getMessage());
                    }
                }
            }
        }

        return success;
    }

    /**
     * The router credentials go into every command packet and are used by the watcher to rejoin
     * the router.
     */
    private String routerSsid;
    private String routerPassword;

    /**
     * Any non-empty secret becomes six asterisks and null or empty becomes "", so logs show
     * neither the password nor its length.
     */
    private static String maskSecret(String secret) {
        return TextUtils.isEmpty(secret) ? "" : "******";
    }

    /**
     * Goes through connectWifi, so joining the router replaces any running connect loop with a new
     * one.
     */
    private void switchRouter() {
        //连接指定路由器
        Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR,"uu== ======切换回路由器 " + routerSsid + " " + maskSecret(routerPassword));
        connectWifi(routerSsid, routerPassword);
    }
    /**
     * Stops scanning, records the hotspot as the target and the AP credentials, and starts the
     * connect loop. bindStep 1 then blocks further startScan calls.
     */
    public void connectToAp(String ssid, String pass) {
        if (scanThread != null) {
            scanThread.interrupt();
            scanThread = null;
        }
        targetSsid = ssid;
        apSsid = ssid;
        apPassword = pass;
        Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR,"uu== ======开始连接设备热点 " + ssid);
        connectWifi(ssid, pass);
        bindStep = 1;
    }

    private void reconnectAp() {
        Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR,"uu== ======开始连接设备热点 " + apSsid + " " + maskSecret(apPassword));
        connectWifi(apSsid, apPassword);
    }

    /**
     * An empty SSID does nothing. Otherwise it replaces the running connect loop. The loop joins
     * the hotspot, sends the router credentials every pass while it is on the hotspot with a
     * usable IP, retries the join and disables the router while it is off the hotspot, and ends on
     * interrupt, release or too many sends.
     */
    public void connectWifi(final String ssid, final String password) {
        if (!TextUtils.isEmpty(ssid)) {
            if (connectThread != null) {
                connectThread.interrupt();
                connectThread = null;
            }
            Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR,"uu== ############## connect ssid " + ssid + " password " + maskSecret(password));
            if (context != null) {
                String changingLabel = context.getResources().getString(R.string.bind_step_1_failed);
                DeviceBindManager.getInstance().setErrorMessage(changingLabel + context.getResources().getString(R.string.ap_failed_no_repy));
            }

            connectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // tryConnect turns true after the first send. connCout counts sends. sendCount
                    // and routerCount count passes since the last send. connApCount counts
                    // off-hotspot passes. changTagCount picks the join method on each retry.
                    boolean tryConnect = false;
                    int connCout = 0;

                    int sendCount = 0;
                    int routerCount = 0;
                    int connApCount = 0;
                    int changTagCount = 0;

                    boolean connected = false;
                    boolean findAp = false;

                    // Loaded once per loop; the apConfig field is used for the rest of this
                    // thread.
                    loadApConfig();
                    try {
                        //先连接目标ap回复8200，然后连接路由器
                        connectToWifi(ssid, password);
                        // Waits 3 s for the first join to settle before checking the current SSID.
                        Thread.sleep(3000);
                        String lastSsid = WifiHelper.getCurrentSsid(AppDelegate.getAppContext());
                        connected = isConnectedTo(lastSsid);
                        while (running) {

                            if (!connected) {
                                connApCount++;

                                if (apConfig!=null){
                                    int ApCountTrigger = apConfig.getApCountTrigger();
                                    Logc.info("uu== connApCount:"+connApCount+" ApCountTrigger:"+ApCountTrigger+" ApCountTrigger:"+apConfig.getTriedConnect());
                                    // The AP config gets one connect attempt per loop, after
                                    // getApCountTrigger failed passes; for example, with a trigger
                                    // of 3 it tries on the third. triedConnect blocks repeats
                                    // until the finally block resets it.
                                    if (connApCount >= ApCountTrigger && !apConfig.getTriedConnect()) {
                                        findAp = apConfig.connect(context, ssid);
                                        apConfig.setTriedConnect(true);
                                     }
                                }

                                sendCount++;
                                routerCount++;
                                if (sendCount >= 7) {
                                    sendCount = 0;
                                    // Every 7th pass off the hotspot retries the join unless the
                                    // AP config reported finding the hotspot. Retry 0 uses the
                                    // auto manager, retry 1 uses connectToWifi, and so on.
                                    if (apConfig == null || !findAp) {
                                        int useType = 0;
                                        Logc.debug("==uu===重新连接热点 "+useType);
                                        // alternate between the two ways of joining the hotspot
                                        if (changTagCount % 2 == 0) {
                                            ApConnUtil.this.connectWithAutoManager(ssid, password);
                                        } else {
                                            ApConnUtil.this.connectToWifi(ssid, password);
                                        }

                                        changTagCount++;
                                        Thread.sleep(1000);
                                    }
                                }
                            }

                            // Rechecked every pass: the loop counts as connected only when the
                            // SSID matches targetSsid and a gateway and broadcast pair can be
                            // worked out.
                            String currentSsid = WifiHelper.getCurrentSsid(AppDelegate.getAppContext());
                            boolean onTargetAp = isConnectedTo(currentSsid);
                            String[] ipRange = getIpRange();
                            connected = onTargetAp && ipRange != null;
                            if (connected) {
                                if (ipRange != null) {
                                    Logc.warn(connCout+" uu== random:" + random + " mRouterSsid:" + routerSsid + " mRouterPassword:" + maskSecret(routerPassword));
                                    // The packet carries random, the router SSID and password, and
                                    // the product, so routerSsid and random should be set before
                                    // connectToAp.
                                    byte[] buffer = BleWifiUtils.buildCommand(random, routerSsid, routerPassword, deviceProduct);
                                    // send the 8100 command to the gateway and the broadcast address
                                    DeviceBindManager.getInstance().sendUdpData(ipRange[0], buffer);
                                    DeviceBindManager.getInstance().sendUdpData(ipRange[1], buffer);
                                    tryConnect = true;
                                    if (commandSender != null) {
                                        if (commandSender.getSmartLink() != null) {
                                            commandSender.getSmartLink().sendData(ipRange[0], buffer);
                                        }
                                    }
                                    connCout++;
                                    Logc.warn(connCout+" uu== 正在发送8100指令 IP:" + ipRange[0] + " 当前SSID:" + currentSsid + " body:" + ByteCodec.toHexString(buffer));
                                    // Each pass sleeps at least 1 s, so this gives up after more
                                    // than 60 sends, at least a minute. It stops only when an SDK
                                    // account exists to report the failure; without one, sending
                                    // goes on.
                                    if (connCout > 60) {
                                        Logc.warn("uu== 发送了10次8100指令，设备为回复8200");
                                        if (BindManager.getInstance().getSdkAccount() != null) {
                                            BindManager.getInstance().getSdkAccount().onBindFailed("send command 8100 ten and not reply 8200");
                                            break;
                                        }
                                    }
                                    // Resetting both counters after a send means retries and
                                    // router disconnects happen only after passes spent off the
                                    // hotspot.
                                    sendCount = 0;
                                    routerCount = 0;
                                } else {
                                    Logc.record(Logc.HetLogRecordTag.DEVICE_BIND_ERROR,
                                            "uu== 已经连上热点:" + currentSsid + " 正在获取Ip地址:" + ipRange);
                                }
                            } else {
                                Logc.warn(sendCount + " uu== 未连上设备热点，当前连接WiFi:" + currentSsid + " 设备热点:" + targetSsid
                                        + " ip:" + (ipRange != null && ipRange.length > 0 ? ipRange[0] : "")
                                        + " connected:" + connected + " connApCount:" + connApCount
                                        + " ApCountTrigger:" + (apConfig == null ? "" : (Object) Boolean.valueOf(apConfig.getTriedConnect())));
                                // Overwrites the stored error so it names step 1 failing to join
                                // the hotspot.
                                if (context != null) {
                                    String changingLabel = context.getResources().getString(R.string.bind_step_1_failed);
                                    DeviceBindManager.getInstance().setErrorMessage(changingLabel + context.getResources().getString(R.string.ap_failed_connect_ap_failed));
                                }
                            }

                            // A fresh scan each pass lets the loop see whether the hotspot is
                            // still being broadcast.
                            if (wifiHelper == null) {
                            } else {
                                wifiHelper.openWifi();
                                wifiHelper.startScan();
                            }

                            Thread.sleep(1000);

                            boolean findApSsid = false;
                            scanResults = wifiHelper.getScanResults();
                            if (scanResults != null) {
                                for (int i = scanResults.size() - 1; i >= 0; i--) {
                                    ScanResult scanResult = scanResults.get(i);
                                    if (scanResult == null) {
                                        continue;
                                    }
                                    if (TextUtils.isEmpty(scanResult.SSID)) {
                                        continue;
                                    }
                                    String deviceSsid = scanResult.SSID;
                                    // Quotes are stripped before the case-insensitive compare with
                                    // the requested SSID.
                                    deviceSsid = deviceSsid.replace("\"", "");

                                    if (deviceSsid.equalsIgnoreCase(ssid)) {
                                        findApSsid = true;
                                    }

                                }
                            }
                            // A missing hotspot is only logged; the loop keeps going.
                            if (!findApSsid) {
                                Logc.warn("uu== 设备热点已经不存在");
                            }

                            // still on the router: disconnect it so the hotspot can be joined again
                            if (routerCount >= 10) {
                                // Fires when the phone is on the router, or when it left the
                                // hotspot after sending at all. Holding routerCount at 10 keeps
                                // this firing on every later off-hotspot pass until a send resets
                                // it. The quoted form matches how Android stores SSIDs in
                                // WifiConfiguration.
                                if (!TextUtils.isEmpty(routerSsid)&&!TextUtils.isEmpty(currentSsid)&&(routerSsid.equalsIgnoreCase(currentSsid)
                                        || tryConnect)) {
                                    Logc.debug("uu 依然连接的路由器，休眠3秒后断开路由重新连接热点  "+routerSsid);
                                    //等待一下
                                    routerCount = 10;
                                    Thread.sleep(3000);
                                    wifiHelper.stopScan();

                                    String quotedSsid = "\"" +routerSsid+"\"";
                                    int networkId = wifiHelper.getConfiguredNetworkId(quotedSsid);
                                    wifiHelper.disableNetwork(networkId);

                                }
                            }
                        }

                    } catch (InterruptedException ex) {
                        // An interrupt from connectWifi, onDeviceReply or release is the way this
                        // loop ends.
                        ex.printStackTrace();
                        Logc.record(Logc.HetLogRecordTag.DEVICE_BIND_ERROR,
                                "uu== ======connect.exception " + ex.getMessage());
                    } finally {
                        // Resets the flag so the next loop may call apConfig.connect again.
                        if (apConfig!=null){
                            apConfig.setTriedConnect(false);
                        }
                    }

                }
            });
            connectThread.setName("connectWiFi");
            connectThread.start();
        }
    }

    /**
     * Case-insensitive match against targetSsid; it is false when either side is null or empty.
     */
    private boolean isConnectedTo(String ssid) {
        return !TextUtils.isEmpty(targetSsid)
                && !TextUtils.isEmpty(ssid)
                && targetSsid.equalsIgnoreCase(ssid);
    }

    /**
     * Note the parameter order (pass, ssid). A null password does nothing. A network id of -1 from
     * addPasswordNetwork skips the save and enable steps.
     */
    private void connectSavedWifi(String pass, String ssid) {
        //连接一个记录过的wifi
        WifiConfigManager configManager = wifiHelper.getConfigManager();
        if (pass != null) {
            int connNoPass = configManager.addPasswordNetwork(scanResults, ssid, pass);
            Logc.debug("uu== ====connNoPass:" + connNoPass );
            if (connNoPass != -1) {
                configManager.saveConfig();
                //连接指定的wifi
                configManager.enableNetwork(connNoPass);
            }
        }
    }

    /**
     * Passes an empty password, which connectSavedWifi accepts because it checks only for null,
     * and returns true whatever happens.
     */
    private boolean connectNoPassAp(String ssid, String pass) {
        //连接一个wifi
        Logc.debug("uu== ====connNoPassAp:" + ssid );

        connectSavedWifi(pass, ssid);

        return true;
    }

    /**
     * Chooses WPA when a password is given and an open network otherwise.
     */
    private boolean connectWithConnector(final String ssid, final String password) {
        WifiConnector.WifiCipherType type = WifiConnector.WifiCipherType.WIFICIPHER_NOPASS;
        if (!TextUtils.isEmpty(password)) {
            type = WifiConnector.WifiCipherType.WIFICIPHER_WPA;
        }
       return  wifiConnector.connect(ssid, password, type);
    }

    /**
     * Exceptions from the manager are swallowed and the result is always false; the connect loop
     * ignores it.
     */
    private boolean connectWithAutoManager(final String ssid, final String password) {
        WifiAutoConnectManager.WifiCipherType type = WifiAutoConnectManager.WifiCipherType.WIFICIPHER_NOPASS;
        if (!TextUtils.isEmpty(password)) {
            type = WifiAutoConnectManager.WifiCipherType.WIFICIPHER_WPA;
        }
        try {
            autoConnectManager.connect(ssid, password, type);
        }catch (Exception e){
        }
        return false;
    }

    /**
     * Returns true without acting when the phone is already on ssid, ignoring case. An open
     * network with a saved config is enabled and returns false. An open network without one goes
     * through connectNoPassAp and returns true. A password network returns true once it is added,
     * and false when adding it gives -1.
     */
    private boolean connectToWifi(final String ssid, final String password) {
        boolean result=true;
        String connectedWIFI = WifiHelper.getCurrentSsid(AppDelegate.getAppContext());
        Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR,"uu== ====connectWiFi 当前WIFI信息:" + connectedWIFI + " 目标热点:" + ssid + " PASS:" + maskSecret(password));
        // A null target or an unknown current SSID also leads to a join attempt.
        if (ssid == null || connectedWIFI == null || !connectedWIFI.equalsIgnoreCase(ssid)) {
            if (TextUtils.isEmpty(password)) {
                //连接一个wifi
                wifiHelper.stopScan();
                String quotedSsid = "\"" +  ssid  + "\"";
                int wifiItemId = wifiHelper.getConfiguredNetworkId(quotedSsid);
                Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR,"uu== ====connectWiFi wifiItemId:" + wifiItemId);
                if (wifiItemId != -1) {
                    wifiHelper.addNetwork(ssid,password);
                    boolean isSuccess = wifiHelper.enableNetwork(wifiItemId);
                    if (isSuccess) {
                        Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR,"uu=====connectWiFi 正在连接指定WIFI:" + ssid + " wifiItemId:" + wifiItemId);
                    } else {
                        Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR,"uu=====connectWiFi 正在连接指定WIFI失败...:" + ssid + " wifiItemId:" + wifiItemId);
                    }
                } else {
                    boolean failConditon=connectNoPassAp(ssid, "");
                    if (failConditon){
                        Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR,"uu=====connectWiFi 经判断,已经连接WIFI:" + ssid);
                        return result;
                    }else {
                        Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR,"uu=====connectWiFi 正在连接的指定WIFI失败:" + ssid + " wifiItemId:" + wifiItemId);
                        int netWorkId = wifiHelper.getNetworkIdByName("\"" + ssid + "\"");
                        wifiHelper.removeNetwork(netWorkId);
                        wifiHelper.addNetwork(ssid,password);
                    }
                }
                result=false;

            }else {

                if (!TextUtils.isEmpty(password)) {
                    // 需要连接有密码的wifi
                    int networkId = wifiHelper.addPasswordNetwork(scanResults,ssid, password);
                    if (networkId != -1) {
                        //连接指定的wifi
                        wifiHelper.stopScan();
                        if (wifiHelper.enableNetwork(networkId)) {
                            Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR,"uu====connectWiFi正在连接有密码WIFI:" + ssid + " " + maskSecret(password));
                        }
                    } else {
                        Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR,"uu====connectWiFi有密码WIFI连接失败:" + ssid + " " + maskSecret(password));
                        result=false;
                    }
                }else {
                    Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR,"uu====connectWiFi WIFI密码不能为空:" + ssid + " " + maskSecret(password));
                }
            }
        }
        return result;
    }

    /**
     * Must be non-null before buildCommandPacket or buildRandomPacket run, because both call
     * routerSsid.length().
     */
    public void setRouterSsid(String ssid) {
        routerSsid = ssid;
    }

    public void setRouterPassword(String routerPassword) {
        this.routerPassword = routerPassword;
    }

    /**
     * When the network state turns CONNECTED on targetSsid, targetSsid is logged and set to null.
     * new Handler() binds to the receiving thread's Looper, which must exist.
     */
    public class WifiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                    String currentSsid=WifiHelper.getCurrentSsid(ApConnUtil.this.context);
                    WifiInfoUtil.getWifiInfo(ApConnUtil.this.context);
                    Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR,"uu======当前连接WiFi:" + currentSsid + " 目标WIFI:" + targetSsid);
                    if (!TextUtils.isEmpty(targetSsid)&&!TextUtils.isEmpty(currentSsid)&&targetSsid.equalsIgnoreCase(currentSsid)) {
                        final String ssid = targetSsid;
                        Logc.log(Logc.HetLogRecordTag.DEVICE_BIND_ERROR,"uu== ======成功连接热点 " + targetSsid);
                        targetSsid = null;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                            }
                        }, 3000);
                    }
                }
            }

        }
    }

    /**
     * buildRandomPacket copies 8 bytes from this value, so it must encode to at least 8 bytes.
     */
    public void setRandom(String random) {
        this.random = random;
    }

    /**
     * Gets onSuccess for each matching hotspot on every scan pass, onMessage(null) on the device
     * reply, and onFinish once the internet check passes.
     */
    private ResultCallback<DeviceProductBean> listener;

    public void setListener(ResultCallback<DeviceProductBean> task) {
        listener = task;
    }

    public void setSsidFilter(String ssidFilter) {
        this.ssidFilter = ssidFilter;
    }

    private String random = null;
    final int   maxSendCount = 60;
    private Thread replyThread = null;

    private String getGatewayIp(){
        String ip = IpUtils.getIpAddress(context);
        String gateway = null;
        if (!TextUtils.isEmpty(ip)) {
            String[] ipArrays = ip.split("\\.");
            gateway =ipArrays[0] + "." + ipArrays[1]+ "." + ipArrays[2] + ".1";
            gateway = gateway.equalsIgnoreCase("0.0.0.1")?null:gateway;
        }
        return gateway;
    }

    // gateway (x.x.x.1) and broadcast (x.x.x.255) address of the current subnet
    private String[] getIpRange() {
        // A preset device IP takes priority and is returned with the preset broadcast address,
        // without reading the phone's own IP.
        if (NetSettings.deviceIp != null) {
            return new String[]{NetSettings.deviceIp, NetSettings.broadcastAddress};
        }
        String ip = IpUtils.getIpAddress(AppDelegate.getAppContext());
        String[] ipAddress = null;
        if (!TextUtils.isEmpty(ip)) {
            String[] ipArrays = ip.split("\\.");
            String ip1 = ipArrays[0] + "." + ipArrays[1]+ "." + ipArrays[2] + ".1";
            String ip2 = ipArrays[0] + "." + ipArrays[1]+ "." + ipArrays[2] + ".255";
            ip1 = ip1.equalsIgnoreCase("0.0.0.1")?null:ip1;
            if (ip1 != null) {
                ipAddress = new String[]{ip1,ip2};
            }
        }
        return ipAddress;
    }
    /**
     * Layout: [ssid length][password length][ssid][password]; for example, "home" and "12345678"
     * give 2 + 4 + 8 = 14 bytes. Lengths are char counts cast to a byte, so the text is expected
     * to be ASCII and under 256 characters.
     */
    private byte[] buildCommandPacket() {
        int len1 = routerSsid.length();
        int len2 = routerPassword != null ? routerPassword.length() : 0;
        byte[] data = new byte[len1 + len2 + 2];
        data[0] = (byte) len1;
        data[1] = (byte) len2;
        System.arraycopy(routerSsid.getBytes(), 0, data, 2, len1);
        if (routerPassword != null) {
            System.arraycopy(routerPassword.getBytes(), 0, data, 2 + len1, len2);
        }
        return data;
    }
    /**
     * Same layout as buildCommandPacket, shifted by 8 bytes taken from random; for example, "home"
     * and "12345678" give 8 + 2 + 4 + 8 = 22 bytes.
     */
    private byte[] buildRandomPacket() {
        int len1 = routerSsid.length();
        int len2 = routerPassword != null ? routerPassword.length() : 0;
        byte[] data = new byte[len1 + len2 + 2 + 8];
        System.arraycopy(random.getBytes(), 0, data, 0, 8);
        data[8] = (byte) len1;
        data[9] = (byte) len2;
        System.arraycopy(routerSsid.getBytes(), 0, data, 10, len1);
        if (routerPassword != null) {
            System.arraycopy(routerPassword.getBytes(), 0, data, 10 + len1, len2);
        }
        return data;
    }


}
