/*
 * Holds one set of EMF configuration values as a serializable bean with no logic: each field is
 * read and written only through its own getter and setter, and nothing validates or converts what
 * is stored. Numeric settings are ints that stay 0 until set, while filterLifeSet, timerTime and
 * updateFlag are Strings that stay null until set.
 */
package com.calsalio.sdk.demo.model.EMF;

import java.io.Serializable;

public class EMFConfigDataModel implements Serializable {
    /**
     * Fixed at 1L so instances serialized earlier still deserialize after compatible changes such
     * as added fields; removing a field or changing its type can still make reading old data fail.
     */
    private static final long serialVersionUID = 1L;
    private int machineOnOff ;
    private int workMode ;
    private int fanSpeed ;
    private int freshAirRatio ;
    /**
     * This is a String even though the neighbouring settings are ints; no parsing happens here, so
     * any conversion is the caller's job.
     */
    private String filterLifeSet ;
    private int timerEMF;
    private int timerMode ;
    private int timerFunction ;
    private int timerFreshAirRatio ;
    private String timerTime ;
    /**
     * Held as a long, so values beyond the int range, such as epoch milliseconds, fit here without
     * truncation.
     */
    private long dataTimeStamp ;
    private int EMF;
    private int filterNetReser ;
    private int timerGrade ;
    /**
     * Kept as a String rather than an int flag; the bean attaches no meaning to it and accepts any
     * value, including null.
     */
    private String updateFlag;

    public int getTimerGrade() {
        return timerGrade;
    }

    public void setTimerGrade(int timerGrade) {
        this.timerGrade = timerGrade;
    }

    public int getFilterNetReser() {
        return filterNetReser;
    }

    public void setFilterNetReser(int filterNetReser) {
        this.filterNetReser = filterNetReser;
    }

    public long getDataTimeStamp() {
        return dataTimeStamp;
    }

    public void setDataTimeStamp(long dataTimeStamp) {
        this.dataTimeStamp = dataTimeStamp;
    }

    public int getTimerFreshAirRatio() {
        return timerFreshAirRatio;
    }

    public void setTimerFreshAirRatio(int timerFreshAirRatio) {
        this.timerFreshAirRatio = timerFreshAirRatio;
    }

    public int getTimerFunction() {
        return timerFunction;
    }

    public void setTimerFunction(int timerFunction) {
        this.timerFunction = timerFunction;
    }

    public int getTimerMode() {
        return timerMode;
    }

    public void setTimerMode(int timerMode) {
        this.timerMode = timerMode;
    }

    public int getTimerEMF() {
        return timerEMF;
    }

    public void setTimerEMF(int timerEMF) {
        this.timerEMF = timerEMF;
    }

    public String getFilterLifeSet() {
        return filterLifeSet;
    }

    public void setFilterLifeSet(String filterLifeSet) {
        this.filterLifeSet = filterLifeSet;
    }

    public int getEMF() {
        return EMF;
    }

    public void setEMF(int EMF) {
        this.EMF = EMF;
    }

    public int getWorkMode() {
        return workMode;
    }

    public void setWorkMode(int workMode) {
        this.workMode = workMode;
    }

    public int getFanSpeed() {
        return fanSpeed;
    }

    public void setFanSpeed(int fanSpeed) {
        this.fanSpeed = fanSpeed;
    }

    public int getFreshAirRatio() {
        return freshAirRatio;
    }

    public void setFreshAirRatio(int freshAirRatio) {
        this.freshAirRatio = freshAirRatio;
    }

    public int getMachineOnOff() {
        return machineOnOff;
    }

    public void setMachineOnOff(int machineOnOff) {
        this.machineOnOff = machineOnOff;
    }

    public String getUpdateFlag() {
        return updateFlag;
    }

    public void setUpdateFlag(String updateFlag) {
        this.updateFlag = updateFlag;
    }

    public String getTimerTime() {
        return timerTime;
    }

    public void setTimerTime(String timerTime) {
        this.timerTime = timerTime;
    }
}
