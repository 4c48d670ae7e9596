/*
 * Holds LED light settings as a serializable bean whose values are all Strings. A new instance
 * starts with preset values rather than nulls, except updateFlag, so callers that read before
 * setting get those presets.
 */
package com.calsalio.sdk.demo.model.led;

import java.io.Serializable;

public class LedConfigModel implements Serializable
{
     private static final long serialVersionUID = 1L;

     //色温 3100~3575K, 0x2: 3575~4200K, 0x3: 4200~6500K
     private String colorTemp = "1";
     //开关状态 0开;1关;2浪漫；3快乐…
     private String switchStatus ="90";
     //亮度
     private String lightness ="1";
     //情景模式
     private String sceneMode ="1";

    public String getColorTemp() {
        return colorTemp;
    }

    public void setColorTemp(String colorTemp) {
        this.colorTemp = colorTemp;
    }

    public String getSwitchStatus() {
        return switchStatus;
    }

    public void setSwitchStatus(String switchStatus) {
        this.switchStatus = switchStatus;
    }

    public String getLightness() {
        return lightness;
    }

    public void setLightness(String lightness) {
        this.lightness = lightness;
    }

    public String getSceneMode() {
        return sceneMode;
    }

    public void setSceneMode(String sceneMode) {
        this.sceneMode = sceneMode;
    }

    public String getUpdateFlag() {
        return updateFlag;
    }

    public void setUpdateFlag(String updateFlag) {
        this.updateFlag = updateFlag;
    }

    /**
     * Declared after the accessors but serialized like the other fields; unlike them it has no
     * preset and starts as null.
     */
    private String updateFlag;

    /**
     * The output begins with LightConfigModel{ instead of the class name, which matters when
     * searching logs.
     */
    @Override
    public String toString() {
        return "LightConfigModel{" +
                "colorTemp='" + colorTemp + '\'' +
                ", switchStatus='" + switchStatus + '\'' +
                ", lightness='" + lightness + '\'' +
                ", sceneMode='" + sceneMode + '\'' +
                ", updateFlag='" + updateFlag + '\'' +
                '}';
    }
}
