/*
 * Holds configuration settings with defaults: an H5 config string, the plugin and device-push
 * switches, a logging switch, a request timeout and a server environment number.
 */
package com.calsalio.open.lib.model;

public class ConfigModel {

    /**
     * The only field without a default; it stays null until set, and toString shows it under the
     * label H5UIconfig.
     */
    private String h5Config;
    private boolean supportH5Plug = true;//是否支持插件方式调起
    private boolean supportDevicePush = true;//是否启用设备推送

    private boolean isLog = true;//是否打开log，默认打开
    private int timeout = 30 * 1000;//超时时间 单位毫秒(默认30s)
    private int host = 2;// 服务器环境标识

    public String getH5Config() {
        return h5Config;
    }

    public void setH5Config(String h5Config) {
        this.h5Config = h5Config;
    }

    public boolean isLog() {
        return isLog;
    }


    public void setLog(boolean log) {
        isLog = log;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * There is no range check, so any int, including zero or a negative value, is stored as given.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getHost() {
        return host;
    }

    public void setHost(int host) {
        this.host = host;
    }

    public boolean isSupportH5Plug() {
        return supportH5Plug;
    }

    public void setSupportH5Plug(boolean supportH5Plug) {
        this.supportH5Plug = supportH5Plug;
    }


    public boolean isSupportDevicePush() {
        return supportDevicePush;
    }

    public void setSupportDevicePush(boolean supportDevicePush) {
        this.supportDevicePush = supportDevicePush;
    }

    /**
     * Fields print in a different order from their declaration, with h5Config last.
     */
    @Override
    public String toString() {
        return "ConfigModel{" +
                "isSupportH5Plug=" + supportH5Plug +
                ", isSupportDevicePush=" + supportDevicePush +
                ", isLog=" + isLog +
                ", timeout=" + timeout +
                ", host=" + host +
                ", H5UIconfig='" + h5Config + '\'' +
                '}';
    }
}
