/*
 * Implements the scan, join and monitor loops on top of Android Wi-Fi helpers. scanNetworks passes
 * visible networks whose SSID starts with the filter to the scan listener. connectLoop joins the
 * target network set by connect. It retries with two join methods and calls the ApConfig hook once
 * after enough failed passes. It drops the fallback network if the phone stays on it, and it ends
 * by reporting the gateway address and pausing the worker. monitorConnection joins the fallback
 * network set through setSsid and setPassword, and it destroys the connector once that network has
 * an address.
 */
package com.calsalio.bind.logic.api.bind.modules.ap.help;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.text.TextUtils;

import com.calsalio.basic.AppDelegate;
import com.calsalio.bind.logic.api.bind.modules.ap.utils.WifiAutoConnectManager;
import com.calsalio.bind.logic.api.bind.modules.ap.utils.WifiConfigManager;
import com.calsalio.bind.logic.api.bind.modules.ap.utils.WifiHelper;
import com.calsalio.log.Logc;
import com.calsalio.udp.core.Utils.IpUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class WifiConnector extends BaseWifiConnector {

    private WifiHelper wifiManager;
    private WifiAutoConnectManager autoConnectManager;
    private List<ScanResult> scanResults = new ArrayList<ScanResult>();
    private String targetSsid;
    private String targetPassword;
    private String fallbackSsid;
    private String fallbackPassword;
    /**
     * Set false once the target is joined and never set true again, so a later connectLoop only
     * makes its first join attempt and returns.
     */
    private boolean looping = true;


    public WifiConnector(Context context) {
        super(context);
        this.wifiManager = new WifiHelper(context);
        this.autoConnectManager=new WifiAutoConnectManager(context);
    }

    @Override
    protected void scanNetworks() throws InterruptedException {
        this.wifiManager.openWifi();
        this.wifiManager.startScan();
        // Gives the scan 3 s before the results are read; an interrupt from pauseWorker makes this
        // throw and ends the pass.
        Thread.sleep(3000L);
        this.scanResults = this.wifiManager.getScanResults();

        this.wifiManager.getConfiguredNetworks();

        if (this.scanResults != null)
            for (int i = this.scanResults.size() - 1; i >= 0; i--) {
                ScanResult scanResult = this.scanResults.get(i);

                if ((scanResult != null) && (!TextUtils.isEmpty(scanResult.SSID))) {
                    String ssid = scanResult.SSID;
                    // A null filter passes every SSID; otherwise the match is a case-insensitive
                    // prefix, e.g. filter "ab" matches "ABC_1".
                    if((filter==null) || (ssid.toUpperCase().startsWith(filter.toUpperCase())))
                    {
                        Logc.debug("uu====扫描到设备 filter:"+filter+" scanResult.SSID:" + scanResult.SSID);
                        if (this.scanListener != null) {
                            this.scanListener.onWiFiFound(scanResult);
                        }
                    }
                }
            }
    }

    @Override
    public void setCredentials(String ssid, String pass) {
        // The target pair is used by connectLoop, while storeSsid and storePassword keep a
        // separate fallback pair for monitorConnection.
        this.targetSsid=ssid;
        this.targetPassword=pass;
    }

    @Override
    protected void storeSsid(String ssid)
    {
        this.fallbackSsid=ssid;
    }

    @Override
    protected void storePassword(String pass)
    {
        this.fallbackPassword=pass;
    }

    @Override
    protected void connectLoop() throws InterruptedException {
        // idleCount counts passes without the target, retryCount cycles toward the rejoin
        // threshold of 7, and switchCount alternates between the two join methods.
        int idleCount = 0;
        int retryCount = 0;
        int switchCount = 0;
        boolean apConnected = false;

        connectWifi(targetSsid, targetPassword);
        Thread.sleep(3000L);

        String wifiSSID = WifiHelper.getCurrentSsid(AppDelegate.getAppContext());

        boolean isTargetConnected = this.isTargetConnected(wifiSSID);
        String[] allIps = null;

        while (this.looping) {
            int connApCount = 0;
            if (!isTargetConnected) {
                idleCount++;

                if(this.apConfig!=null)
                {
                    int ApCountTrigger=this.apConfig.getApCountTrigger();

                    Logc.info("uu== connApCount:" + idleCount + " ApCountTrigger:" + ApCountTrigger + " ApCountTrigger:" + this.apConfig.getTriedConnect());

                    // With the default trigger of 15, the hook runs on the 15th unconnected pass.
                    // It runs only once, because triedConnect stays true until the loop ends.
                    if ((idleCount >= ApCountTrigger) && (!this.apConfig.getTriedConnect())) {
                        apConnected = this.apConfig.connect(this.context, this.targetSsid);
                        this.apConfig.setTriedConnect(true);
                    }
                }

                retryCount++;
                // Every 7th unconnected pass rejoins, unless the ApConfig hook reported success.
                // Even switchCount values use WifiAutoConnectManager and odd values use
                // connectWifi, so passes 7, 14 and 21 use cipher, plain and cipher.
                if (retryCount >= 7) {
                    retryCount = 0;
                    if ((this.apConfig == null) || (!apConnected)) {
                        Logc.debug("==uu===重新连接热点 " + connApCount);

                        if(switchCount%2==0) {
                            connectWithCipher(this.targetSsid, this.targetPassword);
                        }else
                        {
                            connectWifi(this.targetSsid, this.targetPassword);
                        }
                        switchCount++;

                        Thread.sleep(1000L);
                    }
                }
            }

            wifiSSID = WifiHelper.getCurrentSsid(AppDelegate.getAppContext());
            boolean isConnWiFi = isTargetConnected(wifiSSID);

            allIps = getIpAddresses(this.context);

            // The target counts as joined only when the current SSID matches it, ignoring case,
            // and getIpAddresses yields a gateway. A matching SSID without an address keeps the
            // loop going.
            if ((isConnWiFi) && (allIps != null)) {
                isTargetConnected = true;
            } else {
                isTargetConnected = false;
            }

            int wifiItemId;
            if (isTargetConnected) {
                if (allIps != null) {
                    Logc.notice("uu== 已经连上热点,Ip地址:" + allIps[0]);
                    if (this.connectListener != null) {
                        this.connectListener.onWiFiConnected(allIps[0]);
                    }
                    looping = false;
                    // This runs on the worker thread, so the interrupt it sets makes the next
                    // Thread.sleep throw, which ends connectLoop; looping being false would also
                    // stop the loop.
                    pauseWorker();
                } else {
                    Logc.notice("uu== 已经连上热点:" + wifiSSID + " 正在获取Ip地址:" + allIps);
                }
            } else {
                Logc.warn(retryCount + " uu== 未连上设备热点，当前连接WiFi:" + wifiSSID + " 设备热点:" + this.targetSsid + " ip:" + ((allIps != null) && (allIps.length > 0) ? allIps[0] : "") + " connected:" + isTargetConnected + " connApCount:" + idleCount + " ApCountTrigger:" + (this.apConfig == null ? "" : Boolean.valueOf(this.apConfig.getTriedConnect())));
            }

            if (this.wifiManager != null) {
                this.wifiManager.openWifi();
                this.wifiManager.startScan();
            }
            Thread.sleep(1000L);
            this.scanResults = this.wifiManager.getScanResults();

            boolean isShanresult = false;
            if (this.scanResults != null) {
                for (int i = this.scanResults.size() - 1; i >= 0; i--) {
                    ScanResult s = this.scanResults.get(i);
                    if (s == null)
                        continue;
                    if (TextUtils.isEmpty(s.SSID))
                        continue;
                    // Quotes are stripped before the case-insensitive compare; the result only
                    // drives the warning below.
                    if (s.SSID.replace("\"", "").equalsIgnoreCase(this.targetSsid)) {
                        isShanresult = true;
                    }
                }
            }
            if (!isShanresult) {
                Logc.warn("uu== 设备热点已经不存在");
            }

            // After 10 unconnected passes, if the phone is still on the fallback network, the loop
            // waits 3 s. It then looks up that network's id by its quoted SSID and disconnects it
            // so the hotspot can be joined.
            if(idleCount>=10)
            {
                if ((!TextUtils.isEmpty(this.fallbackSsid)) && (!TextUtils.isEmpty(wifiSSID)) && (this.fallbackSsid.equalsIgnoreCase(wifiSSID)))
                {
                    Logc.debug("uu 依然连接的路由器，休眠3秒后断开路由重新连接热点  " + this.fallbackSsid);
                    // Puts the counter above 7, so the next unconnected pass rejoins at once.
                    retryCount=10;
                    Thread.sleep(3000);
                    this.wifiManager.getConfiguredNetworks();
                    wifiItemId = this.wifiManager.getNetworkId("\"" + this.fallbackSsid + "\"");
                    this.wifiManager.disconnectNetwork(wifiItemId);
                }
            }
        }
    }

    @Override
    protected void monitorConnection() throws InterruptedException {
        // Joins the fallback network, then polls once a second. Every 10th pass it joins the
        // fallback network again.
        connectWifi(fallbackSsid, fallbackPassword);
        int retryCount = 0;

        while (true) {

            String wifiSSID = WifiHelper.getCurrentSsid(this.context);
            // Empty SSIDs never match; the compare ignores case.
            boolean isConnWiFi = (!TextUtils.isEmpty(fallbackSsid)) && (!TextUtils.isEmpty(wifiSSID)) && (fallbackSsid.equalsIgnoreCase(wifiSSID));


            boolean isTargetConnected=false;
            String[] allIps = getIpAddresses(this.context);
            if ((isConnWiFi) && (allIps != null)) {
                isTargetConnected = true;
            }

            if(isTargetConnected) {
                Logc.warn("uu==========网畅通==== "+wifiSSID+" "+allIps[0]);
                if (allIps != null) {
                    // destroy stops the running flag and interrupts both threads, so the worker
                    // exits after this method returns.
                    pauseWorker();
                    destroy();
                    break;
                }
            }

            retryCount++;
            if(retryCount>=10) {
                connectWifi(fallbackSsid, fallbackPassword);
                retryCount=0;
            }
            Thread.sleep(1000L);
        }

    }


    /**
     * Returns true when the phone is already on the target or a password network was added. It
     * also returns true when connNoPassAp handles an unsaved open network. It returns false when a
     * saved open network was asked to connect or when adding a password network failed.
     */
    private boolean connectWifi(String targetSsid, String targetPassword) {
        boolean b = true;

        String wifiSSID = WifiHelper.getCurrentSsid(AppDelegate.getAppContext());
        Logc.warn("uu== ====connectWiFi 当前WIFI信息:" + wifiSSID + " 目标热点:" + targetSsid + " PASS:" + (TextUtils.isEmpty(targetPassword) ? "" : "******"));

        // Nothing is done when the current SSID already equals the target, ignoring case.
        if ((targetSsid == null) || (wifiSSID == null) || (!wifiSSID.equalsIgnoreCase(targetSsid))) {
            if (TextUtils.isEmpty(targetPassword)) {
                //未加密
                this.wifiManager.getConfiguredNetworks();
                // Android stores configured SSIDs wrapped in double quotes, so the lookup adds
                // them.
                int wifiItemId = this.wifiManager.getNetworkId("\"" + targetSsid + "\"");
                Logc.debug("uu== ====connectWiFi wifiItemId:" + wifiItemId);

                if (wifiItemId != -1) {


                    this.wifiManager.saveCredentials(targetSsid,targetPassword);
                    boolean isConnecting=this.wifiManager.connectNetwork(wifiItemId);
                    if(isConnecting) {
                        Logc.debug("uu=====connectWiFi 正在连接指定WIFI:" + targetSsid + " wifiItemId:" + wifiItemId);
                    }else
                    {
                        Logc.debug("uu=====connectWiFi 正在连接指定WIFI失败...:" + targetSsid + " wifiItemId:" + wifiItemId);
                    }
                } else {
                    boolean connNoPassAp = connNoPassAp(targetSsid, "");
                    if (connNoPassAp) {
                        Logc.debug("uu=====connectWiFi 经判断,已经连接WIFI:" + targetSsid);
                        return b;
                    }
                    Logc.debug("uu=====connectWiFi 正在连接的指定WIFI失败:" + targetSsid + " wifiItemId:" + wifiItemId);
                    this.wifiManager.removeConfiguration(this.wifiManager.findConfiguration("\"" + targetSsid + "\""));
                    this.wifiManager.saveCredentials(targetSsid,targetPassword);
                }
                b = false;
            } else if (!TextUtils.isEmpty(targetPassword)) {
                //有密码

                int netId = this.wifiManager.addNetwork(this.scanResults, targetSsid, targetPassword);
                if (netId != -1) {
                    this.wifiManager.getConfiguredNetworks();
                    boolean bConnect = this.wifiManager.connectNetwork(netId);
                    if (bConnect) {
                        Logc.debug("uu====connectWiFi正在连接有密码WIFI:" + targetSsid + " " + "******");
                    }
                } else {
                    Logc.debug("uu====connectWiFi有密码WIFI连接失败:" + targetSsid + " " + "******");
                    b = false;
                }
            } else {
                Logc.debug("uu====connectWiFi WIFI密码不能为空:" + targetSsid + " " + targetPassword);
            }
        }
        return b;
    }

    /**
     * Reports true once connNoPass has run, whatever that produced.
     */
    private boolean connNoPassAp(String ssid,String password) {
        Logc.debug("uu== ====connNoPassAp:" + ssid);
        connNoPass(password, ssid);
        return true;
    }

    private boolean isTargetConnected(String wifiSSID) {
        return (!TextUtils.isEmpty(targetSsid)) && (!TextUtils.isEmpty(wifiSSID)) && (targetSsid.equalsIgnoreCase(wifiSSID));
    }

    private void connNoPass(String password, String ssid) {
        WifiConfigManager configManager=this.wifiManager.getConfigManager();
        if (password != null) {
            // Adds the network via the config manager, saves the configuration, then asks it to
            // connect; the connect result is ignored.
            int netId = configManager.addNetwork(scanResults, ssid, password);
            Logc.debug("uu== ====connNoPass:" + netId);
            if (netId != -1) {
                configManager.saveConfiguration();

                boolean bConnect = configManager.connectNetwork(netId);
                if (bConnect) {

                }
            }
        }
    }

    /**
     * Picks WPA when a password is given and no-password otherwise. Exceptions from the manager
     * are swallowed, and the return value is always false.
     */
    private boolean connectWithCipher(String targetSsid, String targetPassword) {
        WifiAutoConnectManager.WifiCipherType tempWifiCipherType = WifiAutoConnectManager.WifiCipherType.WIFICIPHER_NOPASS;
        if (!TextUtils.isEmpty(targetPassword)) {
            tempWifiCipherType = WifiAutoConnectManager.WifiCipherType.WIFICIPHER_WPA;
        }
        try {
            this.autoConnectManager.connect(targetSsid, targetPassword, tempWifiCipherType);
        } catch (Exception e) {
        }
        return false;
    }

    private String[] getIpAddresses(Context context) {
        String realIp = IpUtils.getIpAddress(context);
        if (!TextUtils.isEmpty(realIp)) {

            String ips[] = realIp.split("\\.");
            String connectedRouterIp = ips[0] + "." + ips[1] + "." + ips[2] + ".1";
            String broadCastIp = ips[0] + "." + ips[1] + "." + ips[2] + ".255";
            if(connectedRouterIp.equalsIgnoreCase("0.0.0.1"))
            {
                return null;
            }
            return new String[]{connectedRouterIp, broadCastIp};
        }
        return null;
    }


    private boolean checkInternet() {
        return pingInternet();
    }


    /**
     * Sends a GET to the configured check URL with 1 s connect and read timeouts, no redirect
     * following and no caching. Only a 200 response counts as online, any exception gives false,
     * and the connection is always disconnected.
     */
    public static boolean pingInternet() {
        boolean isConnected = false;
        HttpURLConnection urlConnection = null;
        try {
            // 设置请求的url
            URL url = new URL(com.calsalio.udp.core.Utils.NetSettings.internetCheckUrl);
            // 得到网络连接对象
            urlConnection = (HttpURLConnection) url.openConnection();
            // 设置GET方式请求
            urlConnection.setRequestMethod("GET");
            urlConnection.setInstanceFollowRedirects(false); // 是否自动执行 HTTP 重定向
            urlConnection.setConnectTimeout(1 * 1000); //设置网络连接超时时间
            urlConnection.setReadTimeout(1 * 1000); //设置网络读取超时时间
            urlConnection.setUseCaches(false);

            urlConnection.connect();
            if (urlConnection.getResponseCode() == 200) {
                // 正常上网
                isConnected = true;
            } else {
                // 没有上网
            }
        } catch (Exception e) {
            // 未连接
            isConnected = false;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return isConnected;
    }
}
