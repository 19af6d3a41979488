/*
 * Opens a Bluetooth RFCOMM link to the device with the given hardware address, using the standard
 * Serial Port Profile UUID; the port is not used. connect makes up to five attempts one second
 * apart, updating the protocol's mState and posting UI messages, and always calls connectCallBack
 * afterwards. disconnect closes the streams and socket and sets state 4.
 */
package com.android.generalprint.print.communication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;

import com.android.generalprint.print.entity.PrinterAddress;
import com.android.generalprint.print.protocol.BaseProtocol;

import java.io.IOException;
import java.util.UUID;

public class BlueToothCommunication extends BaseCommunication {
	private BluetoothSocket mBluetoothSocket;
	public static final UUID UUID_PRINT = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
    //开通蓝牙通信通道，最多尝试5次
	@Override
	public void connect(PrinterAddress address) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter()
				.getRemoteDevice(address.address);
		try {
			mBluetoothSocket = device
					.createRfcommSocketToServiceRecord(UUID_PRINT);
		} catch (IOException ex) {
		}
		// Success sets state 1, posts message 1 and stops; an earlier failure sets state 2, and
		// the fifth sets state 4, posts message 2 and disconnects.
		for (int i = 0; i < 5; i++) {
			try {
				// A failed connect closes its socket, so a retry, or a socket that could not be made, takes a new one.
				if (i > 0 || mBluetoothSocket == null) mBluetoothSocket = device.createRfcommSocketToServiceRecord(UUID_PRINT);
				mBluetoothSocket.connect();
				mInputStream = mBluetoothSocket.getInputStream();
				mOutputStream = mBluetoothSocket.getOutputStream();
				mProtocol.mState = 1;
				mProtocol
						.sendMessageToUi(1);
				break;
			} catch (Exception ex) {
				if (i == 4) {
					mProtocol.mState = 4;
					mProtocol.sendMessageToUi(
							2, ex);
					disconnect();
				} else {
					mProtocol.mState = 2;
				}
			}

			// Skipped on success because of the break; after the fifth failure it still sleeps.
			SystemClock.sleep(1000);
		}
		// Runs whether or not the link was made, so the callback must check mState.
		mProtocol.connectCallBack();
	}
    //关闭蓝牙通信通道
	@Override
	synchronized public void disconnect() {
		// Without a socket, only message 7 is posted and mState is left unchanged.
		if (mBluetoothSocket == null) {
			mProtocol
					.sendMessageToUi(7);
		} else {
			shutdownStream();
			try {
				mBluetoothSocket.close();
				mProtocol
						.sendMessageToUi(7);
			} catch (IOException ex) {
				mProtocol.sendMessageToUi(
						8, ex);
			}
			// Cleared, and state set to 4, even when close threw.
			mBluetoothSocket = null;

			mProtocol.mState = 4;
		}
	}

	public BlueToothCommunication(BaseProtocol protocol) {
		super(protocol);
	}
}
