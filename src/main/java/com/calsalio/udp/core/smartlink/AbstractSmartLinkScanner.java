/*
 * Base class for a SmartLink scanner that finds devices over UDP and reports progress while
 * scanning. startScan resumes an interrupted scan according to the step stored in scanState,
 * reconnects an existing connectionTask, or opens a new link to deviceAddress. After that it
 * starts a background thread that ticks once per second for scanDuration seconds and reports a
 * percentage to progressListener. stopScan clears the running and scanning flags, which ends the
 * tick loop. sendDeviceCommand builds and sends the device search packet.
 */
package com.calsalio.udp.core.smartlink;

import com.calsalio.log.Logc;
import com.calsalio.udp.core.callback.PacketListener;
import com.calsalio.udp.core.smartlink.support.ProgressListener;
import com.calsalio.udp.core.smartlink.support.SmartLinkConfig;
import com.calsalio.udp.core.smartlink.state.ScanState;
import com.calsalio.udp.core.smartlink.ti.ConnectionTask;
import com.calsalio.udp.wifi.model.PacketModel;
import com.calsalio.udp.wifi.model.UdpDeviceDataBean;
import com.calsalio.udp.wifi.packet.PacketHelper;
import com.calsalio.udp.core.UdpManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * SmartLink模块抽象类
 */
public abstract class AbstractSmartLinkScanner extends SmartLinkBase implements PacketListener {

    protected static final String TAG = "smartlink";

    /**
     * 默认阈值
     */
    protected static final float DEFAULT_THRESHOLD = 25F;

    /**
     * 当前所在的扫描状态
     */
    protected ScanState scanState;

    /**
     * trans 与device 连接器,完成ti芯片相关连接操作
     */
    protected ConnectionTask connectionTask;

    /**
     * 设备地址
     */
    protected String deviceAddress;
    /**
     * 设备进度条刷新回调
     */
    protected ProgressListener progressListener;
    /**
     * 设备配置信息
     */
    protected SmartLinkConfig config;
    /**
     * 待处理地址集
     */
    protected Set<String> pendingAddresses = new HashSet<String>();

    /**
     * 设备响应表
     */
    protected Hashtable<String, UdpDeviceDataBean> deviceTable = new Hashtable<String, UdpDeviceDataBean>();
    /**
     * 已处理地址集
     */
    protected Set<String> processedAddresses = new HashSet<String>();

    /**
     * 以设备地址为主键的设备集合
     */
    protected HashMap<String, UdpDeviceDataBean> deviceMap = new HashMap<String, UdpDeviceDataBean>();
    /**
     * 获取到的包模型的集合
     */
    protected HashSet<PacketModel> packetModels = new HashSet<PacketModel>();

    /**
     * 扫描时长，单位: s，默认为100秒，最少30秒
     */
    protected int scanDuration = 100;

    /**
     * 暂停标志
     */
    protected volatile boolean paused = false;

    /**
     * 绑定扫描标志
     */
    protected boolean scanning = true;

    /**
     * 通信模式
     */
    protected int mode = UdpManager.DEFAULT_MODE;
    /**
     * 监听端口
     */
    protected int port = 49999;

    /**
     * 进度计数
     */
    private float progress = 0f;

    /**
     * 设置扫描时间
     *
     * @param scanDuration
     */
    public void setScanDuration(int scanDuration) {
        // Enforces the 30-second minimum: a request of 10 becomes 30, while 120 is kept as is.
        this.scanDuration = scanDuration < 30 ? 30 : scanDuration;
    }

    /**
     * 停止扫描
     */
    public void stopScan() {
        // The progress thread checks this flag before each tick, so clearing it ends that loop
        // within about one second.
        running = false;
        scanning = false;
        Logc.log(Logc.HetLogRecordTag.INFO_WIFI, "停止扫描...");
    }

    protected void startScan() {
        // 恢复中断的扫描，继续完成各个阶段的工作
        if (scanState != null) {
            scanState.setStep(scanState.getStep());
            // Step 1 needs no preparation here, so control falls through to starting the progress
            // thread.
            if (scanState.getStep() == 1) {
                // 广播之前的动作已做了，直接去重复广播
            } else if (scanState.getStep() == 2) {
                // 查找的时候，已设置为复位操作，故重连，然后继续做查找
                if (connectionTask != null) {
                    // At step 2 an existing connection is reconnected before searching continues;
                    // with no connectionTask, nothing is reconnected and progress still starts.
                    connectionTask.reconnect();
                }
            } else if (scanState.getStep() == 3) {
                // A failed link stops the scan; the progress thread is not started.
                try {
                    startLink(deviceAddress);
                } catch (Exception e) {
                    e.printStackTrace();
                    stopScan();
                    return;
                }
            }

        } else if (connectionTask != null) {
            // 已送查，需要重新开始
            connectionTask.reconnect();
        } else {
            // With no saved state and no connection task, this is a fresh scan. As at step 3, a
            // failed link stops the scan and skips the progress thread.
            try {
                startLink(deviceAddress);
            } catch (Exception e) {
                e.printStackTrace();
                stopScan();
                return;
            }
        }

        // 启动进度条线程
        startProgressThread();
    }

    private void startProgressThread() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // progress is a field reused across scans, so it is zeroed before counting starts.
                progress = 0;

                for (int i = 0; i < scanDuration && running; i++) // 当用户处于取消状态时退出
                {
                    if (progressListener != null) {
                        // Progress only advances while a listener is set; without one, the loop
                        // still sleeps through every tick but reports nothing.
                        progress++;

                        // progress is a float, so the division is not truncated early. With
                        // scanDuration 30, tick 10 gives 10/30*100 = 33.3, which is cast to 33.
                        int currProgress = (int) (progress / scanDuration * 100);

                        progressListener.onProgress(currProgress);

                        // Only the final tick reaches 100, for example tick 30 of 30, so the scan
                        // stops itself when the time runs out.
                        if (currProgress >= 100) {
                            stopScan();
                        }

                    }
                    try {
                        // Each tick lasts one second, so a full run takes roughly scanDuration
                        // seconds.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // 不能做任何事
                    }
                }
                progress = 0;
            }
        }).start();
    }

    /**
     * 搜索设备命令封装，命令字16416
     */
    protected void sendDeviceCommand() throws Exception {
        PacketModel packetModel = new PacketModel();
        UdpDeviceDataBean data = new UdpDeviceDataBean();
        // 0x4020 is 16416, the command number given in the method's doc comment.
        data.setCommandType((short) 0x4020);
        packetModel.setDeviceInfo(data);

        // The model is passed to PacketHelper.encode before it is sent through UdpManager's shared
        // instance.
        PacketHelper.encode(packetModel);

        UdpManager.getInstance().send(packetModel);
    }

}
