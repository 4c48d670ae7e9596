/*
 * Holds one broadcast validation rule as plain fields: a type, a noMac value, a broadcast pattern
 * and a version. Nothing is checked or derived here. The ints default to 0 and the pattern to null
 * until set, and toString lists all four with lowercase keys.
 */
package com.calsalio.bind.logic.api.bind.modules.ble.model;

/***
 * @描述 广播校验规则
 */
public class RuleModel {

    private int type;
    private int noMac;
    private String broadcastPattern;
    private int version;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getNoMac() {
        return noMac;
    }

    public void setNoMac(int noMac) {
        this.noMac = noMac;
    }

    public String getBroadcastPattern() {
        return broadcastPattern;
    }

    public void setBroadcastPattern(String broadcastPattern) {
        this.broadcastPattern = broadcastPattern;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "RuleModel{" +
                "version=" + version +
                ", type=" + type +
                ", nomac=" + noMac +
                ", broadcastpattern='" + broadcastPattern + '\'' +
                '}';
    }
}
