/*
 * Paired devices are added at once and discovered ones arrive through a receiver for ACTION_FOUND;
 * both go through addDevice, which skips addresses already listed and removes the placeholder row
 * when the first device appears. Dismissing the dialog cancels discovery and unregisters the
 * receiver. mDialog is static, so a row click dismisses whichever picker was shown last.
 */
package com.brabevia.bluetooth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevia.kmprinter.R;
import com.brabevia.ui.MyDialog2;

import java.util.HashSet;
import java.util.Set;

/**
 * The Bluetooth device picker: the paired devices, then those discovery finds. A pick shows the
 * connecting dialog and broadcasts NFC_DESCOVERED, which ui.Receiver turns into a connect.
 */
public class bluetoothselectdialog {
	private static Dialog mDialog;

	public static void Show(final Context context) {
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		View view = LayoutInflater.from(context).inflate(R.layout.bluetoothselect, null);
		final LinearLayout list = (LinearLayout) view.findViewById(R.id.bluetoothselectcontent);
		// Addresses already listed; paired devices go in first, so a paired device found again by
		// discovery keeps its paired icon.
		final Set<String> shown = new HashSet<String>();
		// Placeholder text that stays only while the list has no device.
		final TextView empty = new TextView(context);
		empty.setText(R.string.No_available_Bluetooth_devices);
		list.addView(empty);
		Set<BluetoothDevice> bonded;
		// Either call may throw SecurityException without Bluetooth permission; the method then
		// toasts and returns before any receiver is registered or dialog built.
		try {
			bonded = adapter.getBondedDevices();
			adapter.startDiscovery();
		} catch (SecurityException e) {
			Toast.makeText(context, R.string.Failed_to_load_Bluetooth_device, Toast.LENGTH_SHORT).show();
			return;
		}
		final BroadcastReceiver found = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				addDevice(context, list, empty, shown, (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE), false);
			}
		};
		for (BluetoothDevice device : bonded)
			addDevice(context, list, empty, shown, device, true);
		// Registered after the paired devices are listed; the dismiss listener is where it is
		// unregistered, so the dialog has to be dismissed to release it.
		context.registerReceiver(found, new IntentFilter(BluetoothDevice.ACTION_FOUND));

		mDialog = new AlertDialog.Builder(context).setTitle(R.string.bluetooth_select_devices).setView(view).create();
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				adapter.cancelDiscovery();
				context.unregisterReceiver(found);
			}
		});
		mDialog.show();
	}

	private static void addDevice(final Context context, LinearLayout list, TextView empty, Set<String> shown,
			final BluetoothDevice device, boolean paired) {
		// Set.add is false for a known address, so each address gets one row.
		if (!shown.add(device.getAddress()))
			return;
		list.removeView(empty);
		View row = LayoutInflater.from(context).inflate(R.layout.bluetootchlist, list, false);
		((ImageView) row.findViewById(R.id.bluetootchlist_icon)).setImageResource(paired ? R.drawable.printblue : R.drawable.print);
		((TextView) row.findViewById(R.id.bluetootchlist_devicename)).setText(device.getName());
		((TextView) row.findViewById(R.id.bluetoothlist_address)).setText(device.getAddress());
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing first also runs the dismiss listener, which cancels discovery before
				// the connect broadcast goes out.
				mDialog.dismiss();
				MyDialog2.Show(context.getString(R.string.connect_devices), context, false);
				Intent intent = new Intent("NFC_DESCOVERED");
				intent.putExtra("device", device.getName());
				intent.putExtra("address", device.getAddress());
				context.sendBroadcast(intent);
			}
		});
		list.addView(row);
	}
}
