/*
 * Carries one snapshot of EMF running readings as a serializable bean. Sensor values and remaining
 * times are kept as Strings exactly as supplied, with no parsing or unit conversion, and
 * tempSymbol decides how tempValue should be read. Apart from the accessors, only toString adds
 * behaviour, producing a one-line dump for logging.
 */
package com.calsalio.sdk.demo.model.EMF;

import java.io.Serializable;

public class EMFRunData implements Serializable
{
    /**
     * Pinned to 1L so previously serialized snapshots keep loading after compatible field
     * additions.
     */
    private static final long serialVersionUID = 1L;

    //✔	CO2
    private String co2Value;
    //✔	时间戳
    private long dataTimeStamp;
    //✔	0x0: 摄氏度, 0x1: 华氏度
    private int  tempSymbol;
    //✔	PM2.5
    private String pm25Value;
    //✔	湿度
    private String humValue;
    //✔	滤芯净量%
    private String filterNetPercent;
    //✔	环境温度
    private String tempValue;
    //滤芯剩余时间
    private String filterNetRemainingTime;
    //定时剩余时间
    private String timerRemainingTime;

    public String getCo2Value() {
        return co2Value;
    }

    public void setCo2Value(String co2Value) {
        this.co2Value = co2Value;
    }

    public long getDataTimeStamp() {
        return dataTimeStamp;
    }

    public void setDataTimeStamp(long dataTimeStamp) {
        this.dataTimeStamp = dataTimeStamp;
    }

    /**
     * Returns the raw int; nothing here maps it to a unit, so a tempValue read without checking
     * this can be misread.
     */
    public int getTempSymbol() {
        return tempSymbol;
    }

    public void setTempSymbol(int tempSymbol) {
        this.tempSymbol = tempSymbol;
    }

    public String getPm25Value() {
        return pm25Value;
    }

    public void setPm25Value(String pm25Value) {
        this.pm25Value = pm25Value;
    }

    public String getHumValue() {
        return humValue;
    }

    public void setHumValue(String humValue) {
        this.humValue = humValue;
    }

    public String getFilterNetPercent() {
        return filterNetPercent;
    }

    public void setFilterNetPercent(String filterNetPercent) {
        this.filterNetPercent = filterNetPercent;
    }

    public String getTempValue() {
        return tempValue;
    }

    public void setTempValue(String tempValue) {
        this.tempValue = tempValue;
    }

    public String getFilterNetRemainingTime() {
        return filterNetRemainingTime;
    }

    public void setFilterNetRemainingTime(String filterNetRemainingTime) {
        this.filterNetRemainingTime = filterNetRemainingTime;
    }

    public String getTimerRemainingTime() {
        return timerRemainingTime;
    }

    public void setTimerRemainingTime(String timerRemainingTime) {
        this.timerRemainingTime = timerRemainingTime;
    }

    /**
     * Wraps every String field in single quotes and prints dataTimeStamp and tempSymbol bare; a
     * null String shows as 'null', so a fresh instance gives co2Value='null', dataTimeStamp=0,
     * tempSymbol=0. Every field appears here, so adding a field means extending this chain too.
     */
    @Override
    public String toString() {
        return "EMFRunData{" +
                "co2Value='" + co2Value + '\'' +
                ", dataTimeStamp=" + dataTimeStamp +
                ", tempSymbol=" + tempSymbol +
                ", pm25Value='" + pm25Value + '\'' +
                ", humValue='" + humValue + '\'' +
                ", filterNetPercent='" + filterNetPercent + '\'' +
                ", tempValue='" + tempValue + '\'' +
                ", filterNetRemainingTime='" + filterNetRemainingTime + '\'' +
                ", timerRemainingTime='" + timerRemainingTime + '\'' +
                '}';
    }
}
