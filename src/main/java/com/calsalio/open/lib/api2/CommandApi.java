/*
 * Singleton front whose methods each pass the listener and strings, unchanged and in order, to one
 * DeviceShareApi call about device sharing and authorized users. Go by the DeviceShareApi call
 * each method makes rather than by its name: queryCommand reaches cancelShare, cancelCommand
 * reaches getAuthorizedUsers, and stopCommand reaches getAllAuthUsers. getShareCode is the only
 * method that calls another method of this class.
 */
package com.calsalio.open.lib.api2;

import com.calsalio.open.lib.api.facade.DeviceShareApi;
import com.calsalio.open.lib.callback.ResultListener;

public class CommandApi {

    /**
     * volatile, so a thread that sees a non-null instance also sees it fully constructed.
     */
    private static volatile CommandApi instance = null;

    private CommandApi(){}


    public static CommandApi getInstance(){

        // Checked once without the lock and again inside it, so two threads racing here still
        // create just one instance.
        if (instance == null){
            synchronized (CommandApi.class){
                if (instance == null){
                    instance = new CommandApi();
                }
            }
        }

        return instance;

    }

    public void executeCommand(ResultListener resultListener, String s, String s1, String s2){
        DeviceShareApi.shareDevice(resultListener,s,s1,s2);
    }

    public void executeSimple(ResultListener resultListener, String s, String s1){
        DeviceShareApi.authorizeUser(resultListener,s,s1);
    }

    public void queryCommand(ResultListener resultListener, String s, String s1){
        DeviceShareApi.cancelShare(resultListener,s,s1);
    }

    public void updateCommand(ResultListener resultListener, String s, String s1){
        DeviceShareApi.changeSharePermission(resultListener,s,s1);
    }

    public void requestCommand(ResultListener resultListener, String s){
        DeviceShareApi.getShareDetail(resultListener,s);
    }

    public void cancelCommand(ResultListener resultListener, String s){
        DeviceShareApi.getAuthorizedUsers(resultListener,s);
    }

    public void resetCommand(ResultListener resultListener, String s, String s1){
        DeviceShareApi.removeAuthorizedUser(resultListener,s,s1);
    }

    public void startCommand(ResultListener resultListener){
        DeviceShareApi.getAuthDevices(resultListener);
    }

    public void stopCommand(ResultListener resultListener){
        DeviceShareApi.getAllAuthUsers(resultListener);
    }

    public void sendData(ResultListener resultListener, String s, String s1){
        DeviceShareApi.getShareCode(resultListener,s,s1);
    }

    /**
     * The share code of a device for a share mode ("5" face to face, "6" remote), as sendData.
     */
    public void getShareCode(ResultListener resultListener, String s, String s1){
        // Both names end at DeviceShareApi.getShareCode, so any change to sendData changes this
        // method too.
        sendData(resultListener, s, s1);
    }

    /**
     * Takes a third string and reaches refreshShareCode instead of getShareCode.
     */
    public void sendDataWithExtra(ResultListener resultListener, String s, String s1, String s2){
        DeviceShareApi.refreshShareCode(resultListener,s,s1,s2);
    }

    public void checkCommand(ResultListener resultListener, String s){
        DeviceShareApi.getShareDeviceUrl(resultListener,s);
    }

    public void fetchCommand(ResultListener resultListener, String s, String s1){
        DeviceShareApi.getFacaShare(resultListener,s,s1);
    }

}
