/*
 * Carries one product from the catalogue through scan and bind. The catalogue fields (ids, name,
 * icon, code, module, bind type, protocol) come from the cloud and are stored as ActiveAndroid
 * rows linked to a type and, optionally, a brand. Further setters record what is known of one
 * found device: its scan result, MAC, BLE detail, IP, port, signal and versions. AbstractBindLogic
 * fills in the router when it is still null and passes the bean to BindApi.bindDevice. clone
 * copies a product so that fields can differ per copy while shared objects stay the same
 * instances.
 */
package com.calsalio.bind.logic.bean.device;

import android.net.wifi.ScanResult;

import com.activeandroid.Model;
import com.calsalio.bind.logic.api.bind.bean.ModuleType;
import com.calsalio.bind.logic.api.bind.modules.ble.model.BelDetailBean;
import com.calsalio.bind.logic.bean.SSidInfoBean;
import com.calsalio.bind.logic.constant.BindMode;

import java.io.Serializable;

/**
 * A product that can be bound: its type, subtype, brand and module, how it is found (radio name,
 * scan result, MAC) and configured (bind code, device AP), stored with ActiveAndroid.
 */
public class DeviceProductBean extends Model implements Serializable, Cloneable {
    private int productId;
    private String productName;
    private String productIcon;
    private String productCode;
    private int deviceTypeId;
    private int deviceSubtypeId;
    private int brandId;
    private int moduleId;
    /**
     * The cloud's bind type number. Per BindMode, its ordinals follow these numbers, with 2 for
     * BLE. Setting bindType does not change bindMode, so the two are kept in step by the caller.
     */
    private int bindType;
    private int protocolVersion;
    private int mergeComm;
    private String radioCastName;
    private String deviceId;
    private String deviceMacAddr;
    private String imei;
    /**
     * BleWifiUtils.buildWifiInfo puts only the first 8 bytes of this code into the router block,
     * zero-filling a shorter code. BleWifiUtils.generateBindCode makes codes of exactly 8 hex
     * digits.
     */
    private String bindCode;
    /**
     * Credentials of the device's own hotspot, separate from the home router held in router.
     */
    private String apSsid;
    private String apPassword;
    private String ip;
    private int port;
    private int signal;
    private String mcuVersion;
    private String bluetoothVersion;
    /**
     * ScanResult is Parcelable but not Serializable. Being transient, it is skipped when the bean
     * is serialized, so it comes back null from a serialized copy.
     */
    private transient ScanResult scanResult;
    /**
     * Starts as NORMAL for every new or loaded bean until a setter changes it.
     */
    private BindMode bindMode = BindMode.NORMAL;
    private ModuleType moduleType;
    /**
     * Left null here, AbstractBindLogic.bindOnServer fills it with the scan's router before the
     * cloud bind. A router already set is kept.
     */
    private SSidInfoBean router;
    /**
     * Like scanResult, it is lost through Java serialization.
     */
    private transient BelDetailBean bleBean;
    /**
     * DeviceTypeIdBean.getProduct lists only rows with this link set and deviceBrandBean null.
     * Setting a brand therefore hides the product from its type's direct list.
     */
    private DeviceTypeIdBean deviceTypeIdBean;
    private DeviceBrandBean deviceBrandBean;

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductIcon() {
        return productIcon;
    }

    public void setProductIcon(String productIcon) {
        this.productIcon = productIcon;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public int getDeviceTypeId() {
        return deviceTypeId;
    }

    public void setDeviceTypeId(int deviceTypeId) {
        this.deviceTypeId = deviceTypeId;
    }

    public int getDeviceSubtypeId() {
        return deviceSubtypeId;
    }

    public void setDeviceSubtypeId(int deviceSubtypeId) {
        this.deviceSubtypeId = deviceSubtypeId;
    }

    public int getBrandId() {
        return brandId;
    }

    public void setBrandId(int brandId) {
        this.brandId = brandId;
    }

    public int getModuleId() {
        return moduleId;
    }

    public void setModuleId(int moduleId) {
        this.moduleId = moduleId;
    }

    public int getBindType() {
        return bindType;
    }

    public void setBindType(int bindType) {
        this.bindType = bindType;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public int getMergeComm() {
        return mergeComm;
    }

    public String getRadioCastName() {
        return radioCastName;
    }

    public void setRadioCastName(String radioCastName) {
        this.radioCastName = radioCastName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceMacAddr() {
        return deviceMacAddr;
    }

    public void setDeviceMacAddr(String deviceMacAddr) {
        this.deviceMacAddr = deviceMacAddr;
    }

    public String getImei() {
        return imei;
    }

    public String getBindCode() {
        return bindCode;
    }

    public void setBindCode(String bindCode) {
        this.bindCode = bindCode;
    }

    public String getApSsid() {
        return apSsid;
    }

    public void setApSsid(String apSsid) {
        this.apSsid = apSsid;
    }

    public String getApPassword() {
        return apPassword;
    }

    public void setApPassword(String apPassword) {
        this.apPassword = apPassword;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setSignal(int signal) {
        this.signal = signal;
    }

    public void setMcuVersion(String mcuVersion) {
        this.mcuVersion = mcuVersion;
    }

    public void setBluetoothVersion(String bluetoothVersion) {
        this.bluetoothVersion = bluetoothVersion;
    }

    public ScanResult getScanResult() {
        return scanResult;
    }

    public void setScanResult(ScanResult scanResult) {
        this.scanResult = scanResult;
    }

    public BindMode getBindMode() {
        return bindMode;
    }

    public void setBindMode(BindMode bindMode) {
        this.bindMode = bindMode;
    }

    public ModuleType getModuleType() {
        return moduleType;
    }

    public void setModuleType(ModuleType moduleType) {
        this.moduleType = moduleType;
    }

    public SSidInfoBean getRouter() {
        return router;
    }

    public void setRouter(SSidInfoBean router) {
        this.router = router;
    }

    public BelDetailBean getBleBean() {
        return bleBean;
    }

    public void setBleBean(BelDetailBean bleBean) {
        this.bleBean = bleBean;
    }

    public void setDeviceTypeIdBean(DeviceTypeIdBean deviceTypeIdBean) {
        this.deviceTypeIdBean = deviceTypeIdBean;
    }

    public void setDeviceBrandBean(DeviceBrandBean deviceBrandBean) {
        this.deviceBrandBean = deviceBrandBean;
    }

    /**
     * A shallow copy (the same row id, scan result and linked beans).
     */
    @Override
    public DeviceProductBean clone() {
        try {
            // Object.clone copies every field, including the row id that Model holds. Saving a
            // copy therefore writes to the original's row.
            return (DeviceProductBean) super.clone();
        } catch (CloneNotSupportedException e) {
            // This class implements Cloneable, so super.clone does not throw; the catch only
            // satisfies the checked exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // Lists ids, names, module, bind type, radio name and MAC. The bind code, AP password and
        // router are left out, so none of them reach a log through this method.
        return "DeviceProductBean{productId=" + productId + ", productName=" + productName + ", deviceTypeId=" + deviceTypeId
                + ", deviceSubtypeId=" + deviceSubtypeId + ", moduleId=" + moduleId + ", bindType=" + bindType
                + ", radioCastName=" + radioCastName + ", deviceMacAddr=" + deviceMacAddr + "}";
    }
}
