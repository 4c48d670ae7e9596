package com.calsalio.bind.logic.bean;

import com.activeandroid.Model;

import java.io.Serializable;

/**
 * The router a device is bound through: its SSID and password, stored by the router's BSSID.
 */
public class SSidInfoBean extends Model implements Serializable {
    private String bssid;
    private String ssid;
    private String pass;

    public SSidInfoBean() {
    }

    public SSidInfoBean(String ssid, String pass) {
        this.ssid = ssid;
        this.pass = pass;
    }

    public SSidInfoBean(String bssid, String ssid, String pass) {
        this.bssid = bssid;
        this.ssid = ssid;
        this.pass = pass;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPass() {
        return pass;
    }
}
