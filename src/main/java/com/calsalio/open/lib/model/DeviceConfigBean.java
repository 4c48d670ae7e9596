/*
 * Serializable holder for device settings: a nested DataConfig of four integer options (interval,
 * retry count, maximum size, priority) plus an integer romupdate. The nested class is Serializable
 * too, which Java serialization needs so the devicedata field can be written with the outer
 * object.
 */
package com.calsalio.open.lib.model;

import java.io.Serializable;

/**
 * Description:设备配置有关信息
 */
public class DeviceConfigBean implements Serializable {
    /**
     * This is null until set, so callers of getDevicedata must handle null.
     */
    private DataConfig devicedata;
    private int romupdate;

    public DataConfig getDevicedata() {
        return devicedata;
    }

    public void setDevicedata(DataConfig devicedata) {
        this.devicedata = devicedata;
    }

    public int getRomupdate() {
        return romupdate;
    }

    public void setRomupdate(int romupdate) {
        this.romupdate = romupdate;
    }

    public static class DataConfig implements Serializable {
        /**
         * All four values default to 0 and are stored without range checks.
         */
        private int interval;
        private int retryCount;
        private int maxSize;
        private int priority;

        public int getInterval() {
            return interval;
        }

        public void setInterval(int interval) {
            this.interval = interval;
        }

        public int getRetryCount() {
            return retryCount;
        }

        public void setRetryCount(int retryCount) {
            this.retryCount = retryCount;
        }

        public int getMaxSize() {
            return maxSize;
        }

        public void setMaxSize(int maxSize) {
            this.maxSize = maxSize;
        }

        public int getPriority() {
            return priority;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }
    }
}
