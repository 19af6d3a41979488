package com.brabevia.bluetooth;

import android.content.Context;

/**
 * The Bluetooth device picker; its list and connect come with the printer connection.
 */
public class bluetoothselectdialog {
	public static void Show(Context context) {
	}
}
