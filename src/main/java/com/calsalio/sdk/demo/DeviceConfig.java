/*
 * Plain mutable data holder for one device: a static description, its latest runtime readings, and
 * a selection flag that a list or picker can toggle. The outer class only links a DeviceInfo and a
 * RunData by reference. The two nested static classes can be built and filled on their own and
 * then attached through the setters. Nothing is validated or copied, so every getter hands back
 * exactly what was last set, or the field default.
 */
package com.calsalio.sdk.demo;

import java.util.List;

public class DeviceConfig {

    /**
     * Null until setInfo is called; getInfo returns that reference as is.
     */
    private DeviceInfo info;
    /**
     * Null until setRunData is called, so callers reading runtime values must check for null
     * first.
     */
    private RunData runData;

    /**
     * Starts false because boolean fields default to false, so a new config counts as unselected.
     */
    private boolean selected;

    public DeviceInfo getInfo() {
        return info;
    }

    public void setInfo(DeviceInfo info) {
        this.info = info;
    }

    public RunData getRunData() {
        return runData;
    }

    public void setRunData(RunData runData) {
        this.runData = runData;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Static nested class, so an instance needs no enclosing DeviceConfig and can be shared or
     * reused across configs.
     */
    public static class DeviceInfo {

        private String productKey;
        private String deviceName;
        private String macAddress;
        private String productIcon;
        private String productCode;
        private String productType;
        private String firmwareVersion;
        /**
         * Element type is left open as a wildcard, so callers can read elements only as Object and
         * cannot add typed elements through this reference.
         */
        private List<?> subDevices;

        public String getProductKey() {
            return productKey;
        }

        public void setProductKey(String productKey) {
            this.productKey = productKey;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public String getMacAddress() {
            return macAddress;
        }

        public void setMacAddress(String macAddress) {
            this.macAddress = macAddress;
        }

        public String getProductIcon() {
            return productIcon;
        }

        public void setProductIcon(String productIcon) {
            this.productIcon = productIcon;
        }

        public String getProductCode() {
            return productCode;
        }

        public void setProductCode(String productCode) {
            this.productCode = productCode;
        }

        public String getProductType() {
            return productType;
        }

        public void setProductType(String productType) {
            this.productType = productType;
        }

        public String getFirmwareVersion() {
            return firmwareVersion;
        }

        public void setFirmwareVersion(String firmwareVersion) {
            this.firmwareVersion = firmwareVersion;
        }

        public List<?> getSubDevices() {
            return subDevices;
        }

        /**
         * Stores the caller's list itself, so later changes the caller makes to that list show
         * through getSubDevices.
         */
        public void setSubDevices(List<?> subDevices) {
            this.subDevices = subDevices;
        }
    }

    /**
     * Every numeric reading is an int that defaults to 0, so a freshly built RunData cannot tell
     * an unset value from a real zero reading.
     */
    public static class RunData {

        private int status;
        private int speed;
        private int temperature;
        private int humidity;
        private int power;
        private int brightness;
        /**
         * The only reference field in RunData, so it stays null rather than 0 until set.
         */
        private String message;
        private int level;
        /**
         * Kept as a bare int with no unit conversion; whatever number is set is returned
         * unchanged.
         */
        private int timer;

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public int getSpeed() {
            return speed;
        }

        public void setSpeed(int speed) {
            this.speed = speed;
        }

        public int getTemperature() {
            return temperature;
        }

        public void setTemperature(int temperature) {
            this.temperature = temperature;
        }

        public int getHumidity() {
            return humidity;
        }

        public void setHumidity(int humidity) {
            this.humidity = humidity;
        }

        public int getPower() {
            return power;
        }

        public void setPower(int power) {
            this.power = power;
        }

        public int getBrightness() {
            return brightness;
        }

        public void setBrightness(int brightness) {
            this.brightness = brightness;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public int getTimer() {
            return timer;
        }

        public void setTimer(int timer) {
            this.timer = timer;
        }

    }
}
