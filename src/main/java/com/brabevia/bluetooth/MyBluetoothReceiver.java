package com.brabevia.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.brabevia.kmprinter.Global;
import com.brabevia.ui.mainheader;

/**
 * When Bluetooth goes off, or the Bluetooth printer's link drops, the printer is no longer
 * connected and the handler is told so that it clears the stored printer.
 */
public class MyBluetoothReceiver extends BroadcastReceiver {
	Handler handler;

	public MyBluetoothReceiver(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (mainheader.mConnectType != mainheader.BLUETOOTH_TYPE)
			return;
		// Bluetooth coming on, or another device's link dropping, leaves the printer alone.
		if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF) != BluetoothAdapter.STATE_OFF)
			return;
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		if (device != null && !device.getAddress().equals(Global.gloablOther().printinfo[1]))
			return;
		mainheader.setConnectType(0);
		handler.sendEmptyMessage(0);
	}
}
