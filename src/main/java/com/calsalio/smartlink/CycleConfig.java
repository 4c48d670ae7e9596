/*
 * Shared timing, in seconds, for each send phase and the pause between cycles.
 */
package com.calsalio.smartlink;

public class CycleConfig {
  public static boolean enabled = false;
  // 每次发送数据的时间长度
  public static Integer sendIntervalSeconds = 20;
  // cycle之间的间隔
  public static Integer pauseIntervalSeconds = 3;
}
