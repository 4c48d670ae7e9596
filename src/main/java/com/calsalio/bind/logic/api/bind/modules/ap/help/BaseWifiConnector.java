/*
 * Runs Wi-Fi work on one background worker thread that loops under a shared lock and dispatches on
 * a mode field: scanning, joining a target network, or watching a fallback network. Public calls
 * set the mode and the paused flag, and setMode wakes the worker through a helper thread that
 * takes the lock and calls notifyAll. Subclasses supply the scan, connect and monitor loops and
 * keep the credentials. The worker starts paused and waits until that first notify.
 */
package com.calsalio.bind.logic.api.bind.modules.ap.help;

import android.content.Context;

import com.calsalio.bind.logic.api.bind.modules.ap.config.ApConfig;
import com.calsalio.udp.wifi.utils.ByteCodec;

public abstract class BaseWifiConnector {

  protected Context context;
  private Thread workerThread;
  private Thread modeThread = null;
  /**
   * Zero-length array used only as the monitor shared by the worker and the mode helper thread.
   */
  private byte[] lock = new byte[0];
  private boolean running = true;
  private int mode = 0;
  /**
   * Starts true so the worker's first pass waits for a notify.
   */
  private boolean paused = true;
  protected OnWiFiScanListener scanListener;
  protected OnWiFiConnectListener connectListener;
  protected String filter = "";
  protected ApConfig apConfig;
  final int MODE_SCAN = 0;
  final int MODE_CONNECT = 1;
  final int MODE_MONITOR = 2;
  final int MODE_STOP = 3;

  public BaseWifiConnector(Context context) {
    this.context = context;
    workerThread = new Thread(new Runnable() {
      @Override
      public void run() {
        BaseWifiConnector.this.runWorker();
      }
    });
    workerThread.start();
  }



  public void setApConfig(ApConfig apConfig) {
    this.apConfig = apConfig;
  }

  public void setFilter(String filter) {
    this.filter = filter;
  }

  /**
   * 开启扫描
   * @param listener 设备扫描监听
   */
  public void startScan(OnWiFiScanListener listener) {
    this.scanListener = listener;
    // With paused cleared, the worker calls scanNetworks again on every loop pass until something
    // pauses it.
    this.paused = false;
    setMode(MODE_SCAN);
  }

  /**
   * 暂停
   */
  public void pause()
  {
    pauseWorker();
  }

  public void connect(String ssid, String pass, OnWiFiConnectListener connectListener) {
    // Pausing interrupts the worker, so a running scan's sleep throws and the worker goes back to
    // waiting before the new mode is set. paused stays true, so connectLoop runs once per wake.
    this.pause();
    this.connectListener = connectListener;
    this.setCredentials(ssid, pass);
    this.setMode(MODE_CONNECT);
  }

  public void destroy() {
    if (this.workerThread != null) {
      this.running = false;
      // running false plus an interrupt makes a waiting worker rethrow and exit its loop.
      this.paused = false;
      this.mode = MODE_STOP;
      this.workerThread.interrupt();
      this.workerThread = null;
    }
    if (this.modeThread != null) {
      this.modeThread.interrupt();
    }
  }

  public void checkNetwork() {
    this.setMode(MODE_MONITOR);
  }

  /**
   * 暂停线程
   */
  protected void pauseWorker() {
    if (!this.paused) {
      this.paused = true;
      this.mode = MODE_STOP;
      if (this.workerThread != null) {
        this.workerThread.interrupt();
      }
    }
  }

  /**
   * 工作线程循环：暂停时等待，否则按当前模式执行
   */
  private void runWorker() {
    try {
      synchronized (lock) {
        while (running) {
          if (paused) {
            try {
              // After any wake-up the loop goes on to the mode dispatch without rechecking paused,
              // so one notify runs one pass of the current mode.
              lock.wait();
            } catch (InterruptedException e) {
              // The thread ends only once destroy has cleared running; an interrupt from
              // pauseWorker just loops back to wait.
              if (!running) throw e;
              continue;
            }
          }

          if (mode == MODE_SCAN) {
            try {
              scanNetworks();
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          } else if (mode == MODE_CONNECT) {
            try {
              connectLoop();
            } catch (InterruptedException e) {
              e.printStackTrace();
            } finally {
              // Reset in finally so that the next connectLoop may call ApConfig.connect again.
              if (this.apConfig != null) {
                this.apConfig.setTriedConnect(false);
              }
            }
          } else if (mode == MODE_MONITOR) {
            try {
              monitorConnection();
            }catch (InterruptedException e)
            {
              e.printStackTrace();
            }
          } else if (mode == MODE_STOP) {
            continue;
          }
        }
      }
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * 切换模式并唤醒工作线程
   */
  private void setMode(int mode) {
    // The first call starts a helper thread that takes the lock, calls notifyAll and waits; later
    // calls interrupt that wait so it loops and notifies again. The helper can only get the lock
    // while the worker is waiting, so a mode loop already running finishes before the worker reads
    // the new mode.
    this.mode = mode;
    if(modeThread!=null)
    {
      modeThread.interrupt();
    }
    else
    {
      modeThread=new Thread(new Runnable() {
        @Override
        public void run() {
          synchronized (lock){
            while(true) {
              lock.notifyAll();
              // Checked after each notify; destroy clears running and interrupts this wait, so the
              // thread then exits.
              if (!running) {
                break;
              }
              try {
                lock.wait();
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
            }
          }
        }
      },"switchMode-"+ ByteCodec.nextId());
      modeThread.start();
    }
  }

  protected abstract void setCredentials(String ssid, String pass);

  public void setSsid(String ssid) {
    this.storeSsid(ssid);
  }

  protected abstract void storeSsid(String ssid);

  protected abstract void scanNetworks() throws InterruptedException;

  public void setPassword(String password) {
    this.storePassword(password);
  }

  protected abstract void storePassword(String password);

  protected abstract void connectLoop() throws InterruptedException;

  protected abstract void monitorConnection() throws InterruptedException;


}
