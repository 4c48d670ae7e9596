/*
 * Adds UDP smart-link discovery to BindTask through one SmartLinkManager per task, created with a
 * listener that compares each discovered device with deviceProduct by type and subtype. On a match
 * it takes a clone of deviceProduct, fills it with the device's IP, port, MAC, type, subtype,
 * brand and protocol version, and passes it to the subclass's onBindDevice. startSmartLink and
 * stopSmartLink initialise and release the manager with the application context. deviceProduct
 * must be set before discovery, or every device is ignored.
 */
package com.calsalio.bind.logic.api.bind.task;

import com.calsalio.basic.AppDelegate;
import com.calsalio.bind.logic.bean.device.DeviceProductBean;
import com.calsalio.log.Logc;
import com.calsalio.udp.core.smartlink.SmartLinkManager;
import com.calsalio.udp.core.smartlink.callback.OnDeviceFoundListener;
import com.calsalio.udp.core.smartlink.callback.SmartLinkListener;
import com.calsalio.udp.wifi.model.UdpDeviceDataBean;

public abstract class UdpBindTask<T> extends BindTask<T> {

    /**
     * The manager is built as a field initialiser, so it exists before any subclass constructor
     * runs; the listener reads deviceProduct only when a device arrives, so later assignments
     * still take effect.
     */
    private SmartLinkManager smartLink = new SmartLinkManager(new OnDeviceFoundListener<UdpDeviceDataBean>() {
        @Override
        public void onDeviceFound(UdpDeviceDataBean udpDeviceDataBean) {
            if(deviceProduct != null ) {
                Logc.log(Logc.HetLogRecordTag.INFO_WIFI, "过滤设备条件:大类["+ deviceProduct.getDeviceTypeId()+"]" +
                        " 小类[" +
                        ""+deviceProduct.getDeviceSubtypeId()+"]");
                if (deviceProduct != null  && udpDeviceDataBean != null) {

                    // Type and subtype must both match exactly; for example, a device reporting
                    // type 0x19 and subtype 0x0B is bound only if deviceProduct has those same two
                    // ids.
                    if (udpDeviceDataBean.getDeviceType() == deviceProduct.getDeviceTypeId() && udpDeviceDataBean.getDeviceSubType() == deviceProduct.getDeviceSubtypeId()) {
                        //转成产品，并进行绑定
                        DeviceProductBean productBean = deviceProduct.clone();
                        // Works on the object returned by deviceProduct.clone(); if that is null,
                        // the device is dropped without any log or error.
                        if (productBean != null) {
                            productBean.setIp(udpDeviceDataBean.getIp());
                            productBean.setPort(udpDeviceDataBean.getPort());
                            productBean.setDeviceMacAddr(udpDeviceDataBean.getDeviceMac());
                            productBean.setDeviceTypeId(udpDeviceDataBean.getDeviceType());
                            productBean.setDeviceSubtypeId(udpDeviceDataBean.getDeviceSubType());
                            productBean.setBrandId(udpDeviceDataBean.getCustomerId());
                            // These two literals are the only protocol versions this path
                            // produces: 11 for open-protocol devices and 10 for all others.
                            productBean.setProtocolVersion(udpDeviceDataBean.isOpenProtocol() ? 11 : 10);
                            // Nothing here filters repeats, so every matching discovery event
                            // reaches onBindDevice.
                            onBindDevice(productBean);
                        }
                    }
                }
            }
        }
    });


    protected void startSmartLink()throws Exception {
        // Uses AppDelegate's application context; any exception from init propagates to the
        // caller.
        smartLink.init(AppDelegate.getAppContext());
    }

    protected void stopSmartLink() throws Exception {
        // Releases with the same application context that init received.
        smartLink.release(AppDelegate.getAppContext());
    }

    public abstract void onBindDevice(DeviceProductBean productBean);

    /**
     * Sets the manager's SmartLinkListener, which is separate from the discovery listener given at
     * construction.
     */
    public void setCallback(SmartLinkListener smartLinkCallback){
        if(smartLink!=null){
            smartLink.setListener(smartLinkCallback);
        }
    }

    /**
     * Returns the same manager that startSmartLink and stopSmartLink act on, so changes made
     * through it affect this task's discovery.
     */
    public SmartLinkManager getSmartLink(){
        return smartLink;
    }
}
