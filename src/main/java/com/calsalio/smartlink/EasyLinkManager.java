/*
 * Stores an SSID and password and passes them, along with a status listener, to a MarvellManager
 * built from the given context. startScan sends whatever the setters last stored, so setSsid and
 * setPassword should be called first, or null values go through. stop and stopScan both stop the
 * scan and then release the manager.
 */
package com.calsalio.smartlink;

import android.content.Context;
import android.util.Log;

import com.calsalio.smartlink.b.StatusListener;

/**
 * 整合Marvell的配置
 */
public class EasyLinkManager{
    private Context context = null;
    private String ssid;
    private String password;
    public MarvellManager marvellManager;

    final String tag = "EasyLinkManageruu.";
    public EasyLinkManager (Context context){
        this.context = context;
        marvellManager = new MarvellManager(context);
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
        Log.i(tag, "setSsid " + ssid);
    }

    public void setPassword(String password) {
        this.password = password;
        // Only a placeholder is logged in place of the password value.
        Log.i(tag, "setSsid password ***");
    }

    public void setListener(StatusListener listener){
       if(marvellManager!=null){
           marvellManager.setListener(listener);
       }
    }

    public void stopScan(){
        if(marvellManager!=null){
                Log.i(tag, "MarvellManager.stopScan.");
                marvellManager.stopScan();
            marvellManager.release();
        }
    }

    public void startScan(){
        if(marvellManager!=null){
            Log.i(tag, "EasyLinkManager.startScan ssis:"+ssid);
            // Fields still hold null here if their setter was never called.
            marvellManager.startScan(ssid, password);
        }
    }

    public void stop() {
        stopScan();
    }
}
