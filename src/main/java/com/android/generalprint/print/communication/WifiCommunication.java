/*
 * Opens a TCP socket to the printer's host and port, trying up to five times one second apart, and
 * sets mState and posts UI messages as the Bluetooth link does. connectCallBack runs after every
 * attempt sequence, and disconnect closes the streams and socket and marks state 4.
 */
package com.android.generalprint.print.communication;

import android.os.SystemClock;

import com.android.generalprint.print.entity.PrinterAddress;
import com.android.generalprint.print.protocol.BaseProtocol;

import java.io.IOException;
import java.net.Socket;

public class WifiCommunication extends BaseCommunication {
	private Socket mSocket;

	// 建立socket连接，最多尝试5次
	@Override
	public void connect(PrinterAddress address) {
		// Each attempt makes a fresh socket; the fifth failure sets state 4, posts message 2 and
		// disconnects.
		for (int i = 0; i < 5; i++) {
			try {
				mSocket = new Socket(address.address, address.port);
				mOutputStream = mSocket.getOutputStream();
				mInputStream = mSocket.getInputStream();
				mProtocol.mState = 1;
				mProtocol
						.sendMessageToUi(1);
				break;
			} catch (IOException ex) {
				if (i == 4) {
					mProtocol.mState = 4;
					mProtocol.sendMessageToUi(
							2, ex);
					disconnect();
				} else {
					mProtocol.mState = 2;
				}
			}
			SystemClock.sleep(1000);
		}
		mProtocol.connectCallBack();
	}

	@Override
	synchronized public void disconnect() {
		if (mSocket == null) {
			mProtocol
					.sendMessageToUi(7);
		} else {
			shutdownStream();
			try {
				mSocket.close();
				mProtocol
						.sendMessageToUi(7);
			} catch (IOException ex) {
				mProtocol.sendMessageToUi(
						8, ex);
			}

			// Cleared, and state set to 4, even if close failed.
			mSocket = null;
			mProtocol.mState = 4;
		}
	}

	public WifiCommunication(BaseProtocol protocol) {
		super(protocol);
	}
}
