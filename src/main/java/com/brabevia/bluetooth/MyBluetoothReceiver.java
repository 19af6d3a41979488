package com.brabevia.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * Tells the handler when Bluetooth changes state or a device link drops.
 */
public class MyBluetoothReceiver extends BroadcastReceiver {
	Handler handler;

	public MyBluetoothReceiver(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		handler.sendEmptyMessage(0);
	}
}
