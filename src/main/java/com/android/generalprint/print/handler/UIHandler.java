/*
 * Turns status codes posted by the printing back end into callbacks run on the main thread; a
 * caller subclasses it and overrides only the callbacks it needs, since each default does nothing.
 */
package com.android.generalprint.print.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

// Codes from the protocol: 0 connecting, 1/2 connect OK/failed, 3/4 print OK/failed, 7/8 disconnect OK/failed.
public class UIHandler extends Handler {
	public UIHandler() {
		// Tied to the main looper so callbacks may touch views, whatever thread posts the message.
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		// Codes 5, 6 and any other value match no case and are ignored.
		switch (msg.what) {
		case 0:
			onConnecting();
			break;
		case 1:
			onConnectSuccess();
			break;
		case 2:
			onConnectError();
			break;
		case 3:
			onPrintSuccess();
			break;
		case 4:
			onPrintError();
			break;
		case 7:
			onDisconnectSuccess();
			break;
		case 8:
			onDisconnectError();
			break;
		}
	}

	public void onConnecting() {
	}

	public void onConnectError() {
	}

	public void onConnectSuccess() {
	}

	public void onPrintSuccess() {
	}

	public void onPrintError() {
	}

	public void onDisconnectError() {
	}

	public void onDisconnectSuccess() {
	}
}
