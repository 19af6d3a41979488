/*
 * Logs the action of every broadcast it receives under the class's simple name. For Bluetooth
 * adapter connection-state changes it also reads the new state from the intent extras and logs a
 * Chinese label for connected, connecting, disconnected or disconnecting. It keeps no state
 * between calls.
 */
package com.android.generalprint.print.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class MyBroadCastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(this.getClass().getSimpleName(), action);
        if (intent.getAction().equalsIgnoreCase(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
            Bundle data = intent.getExtras();
            // The state extra is unboxed to an int so that it can drive the switch; values other
            // than the four listed fall to the default branch and are not logged.
            int connectionState = (Integer) data.get(BluetoothAdapter.EXTRA_CONNECTION_STATE);
            switch (connectionState) {
                case BluetoothAdapter.STATE_CONNECTED:
                    Log.i(this.getClass().getSimpleName(), "已连接");
                    break;
                case BluetoothAdapter.STATE_CONNECTING:
                    Log.i(this.getClass().getSimpleName(), "连接中");
                    break;
                case BluetoothAdapter.STATE_DISCONNECTED:
                    Log.i(this.getClass().getSimpleName(), "已断开");
                    break;
                case BluetoothAdapter.STATE_DISCONNECTING:
                    Log.i(this.getClass().getSimpleName(), "断开中");
                    break;
                default:
                    break;
            }
        }
    }
}
