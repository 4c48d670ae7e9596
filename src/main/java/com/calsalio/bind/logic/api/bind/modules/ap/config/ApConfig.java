/*
 * Holds the settings and flags a Wi-Fi connector reads while joining a device hotspot, and
 * declares start, connect, stop and release hooks that subclasses supply. WifiConnector reads the
 * trigger and the tried flag in its connect loop and calls connect(Context, String) as a fallback
 * join.
 */
package com.calsalio.bind.logic.api.bind.modules.ap.config;

import android.content.Context;

public abstract class ApConfig {

  private int connectRetries = 10;
  private boolean active = false;
  /**
   * Set true by WifiConnector right after it calls connect, and reset to false when its connect
   * loop ends, so connect runs at most once per loop.
   */
  private boolean triedConnect = false;
  /**
   * Number of unconnected passes in WifiConnector's connect loop after which connect is tried;
   * default 15.
   */
  private int apCountTrigger = 15;

  public ApConfig() {}

  public ApConfig(int connectRetries)
  {
    this.connectRetries = connectRetries;
  }

  public ApConfig(int connectRetries,int apCountTrigger)
  {
    this.connectRetries = connectRetries;
    this.apCountTrigger = apCountTrigger;
  }

  public boolean getActive() {
    return this.active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }


  public boolean getTriedConnect() {
    return this.triedConnect;
  }

  public void setTriedConnect(boolean triedConnect) {
    this.triedConnect = triedConnect;
  }

  public int getConnectRetries() {
    return this.connectRetries;
  }

  public int getApCountTrigger() {
    return this.apCountTrigger;
  }

  public void setApCountTrigger(int apCountTrigger) {
    this.apCountTrigger = apCountTrigger;
  }

  public void setConnectRetries(int connectRetries) {
    this.connectRetries = connectRetries;
  }

  public abstract void start(Context context);

  public abstract boolean connect(Context context, String ssid);

  public abstract void stop(Context context);

  public abstract void release(Context context);
}
