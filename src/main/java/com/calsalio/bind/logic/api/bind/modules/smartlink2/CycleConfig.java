/*
 * Static timing values that SmartLinkController reads for each send and pause cycle.
 */
package com.calsalio.bind.logic.api.bind.modules.smartlink2;

public class CycleConfig {
    public static boolean enabled = false;
    public static Integer sendSeconds = 20;
    public static Integer pauseSeconds = 3;
}
