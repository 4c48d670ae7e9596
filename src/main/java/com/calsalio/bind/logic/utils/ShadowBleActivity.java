/*
 * Activity that asks the user to turn on Bluetooth and passes the outcome to the BLE module of
 * DeviceBindManager. A result of OK starts configuration only if BLE is supported and enabled;
 * otherwise it reports an error string. A cancel reports "ble refuse". The activity finishes after
 * handling any result.
 */
package com.calsalio.bind.logic.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;

import com.calsalio.basic.AppDelegate;
import com.calsalio.basic.utils.SystemInfoUtils;
import com.calsalio.bind.logic.api.bind.DeviceBindManager;
import com.calsalio.bluetoothbase.utils.BleUtil;

public class ShadowBleActivity extends Activity {
    /**
     * Request code matched in onActivityResult to pick out the enable-Bluetooth result.
     */
    private final int REQUEST_CODE_BLUETOOTH = 0xbe;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped when the activity is restored from saved state, so recreation does not show the
        // enable prompt again.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }
    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }
    private void handleIntent(Intent intent) {
        enableBluetooth(this);
    }
    private void enableBluetooth(Activity activity){

        // For one device model the adapter is enabled directly with no system dialog, so no
        // activity result arrives for it.
        if(SystemInfoUtils.getModelName().equalsIgnoreCase("ZTE B2015")){

            BluetoothAdapter.getDefaultAdapter().enable();

        }else{

            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(intent, REQUEST_CODE_BLUETOOTH);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (REQUEST_CODE_BLUETOOTH == requestCode){
            if (resultCode == Activity.RESULT_OK) {
                try {
                    if (BleUtil.isSupportBle(AppDelegate.getAppContext())) {
                        // prepareConfig must run before startConfig; exceptions from the bind
                        // manager are printed and not rethrown.
                        if (BleUtil.isBleEnable(AppDelegate.getAppContext())) {
                             /* 蓝牙已开启,开启蓝牙绑定*/
                            DeviceBindManager.getInstance().getBleModule().prepareConfig();
                            DeviceBindManager.getInstance().getBleModule().startConfig();

                        }else{
                            // 蓝牙未开启
                            DeviceBindManager.getInstance().getBleModule().onBleError("ble is off");
                        }

                    }else{
                        //设备不支持蓝牙
                        DeviceBindManager.getInstance().getBleModule().onBleError("ble is not support");
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }

            } else if (resultCode == Activity.RESULT_CANCELED) {
                //user cancel

                try {

                    DeviceBindManager.getInstance().getBleModule().onBleError("ble refuse");

                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        }

        // Runs for every result, whatever the request code or outcome.
        finish();
    }
}
