/*
 * Holds one printer link: the constructor picks a Bluetooth or Wi-Fi communication object from the
 * connect type and starts a HandlerThread whose handler runs the queued work. Callers post work
 * with sendMessage and get status codes through the UIHandler given to setMessageHandler; with
 * none set, status goes nowhere. Subclasses supply only print, which runs on the worker thread.
 * mState and mUIHandler are volatile so a write on one thread is seen by the others.
 */
package com.android.generalprint.print.protocol;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.android.generalprint.print.communication.BaseCommunication;
import com.android.generalprint.print.communication.BlueToothCommunication;
import com.android.generalprint.print.communication.WifiCommunication;
import com.android.generalprint.print.entity.PrinterAddress;
import com.android.generalprint.print.handler.UIHandler;
import com.android.generalprint.print.iprint.IProtocol;

// Runs open (0), print (1) and close (2) on a worker thread; results go to the UIHandler.
public abstract class BaseProtocol {
	// 1 connected, 2 retrying, 4 disconnected
	public volatile int mState = 4;
	protected Context mContext;
	protected PrinterAddress mAddress;
	protected BaseCommunication mCommunication;
	protected Bundle mParam;
	private volatile UIHandler mUIHandler;
	private HandlerThread mThread;
	private Handler mWorker;

	public BaseProtocol(Context context, IProtocol.ConnectType connectType, PrinterAddress address) {
		mContext = context;
		mAddress = address;
		if (connectType == IProtocol.ConnectType.BLUETOOTH)
			mCommunication = new BlueToothCommunication(this);
		else
			mCommunication = new WifiCommunication(this);
		mThread = new HandlerThread("protocol");
		mThread.start();
		// Messages run one at a time in posting order, so a print waits until an earlier connect
		// call has returned.
		mWorker = new Handler(mThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					sendMessageToUi(0);
					mCommunication.connect(mAddress);
					break;
				case 1:
					Bitmap bitmap = (Bitmap) msg.obj;
					// Code 3 needs link state 1, a bitmap and a true print; anything else sends 4.
					// Short-circuiting means print never runs while unconnected or with a null
					// bitmap.
					sendMessageToUi(mState == 1 && bitmap != null && print(bitmap) ? 3 : 4);
					break;
				case 2:
					mCommunication.disconnect();
					break;
				}
			}
		};
	}

	// Sends one page; returns true when it was printed.
	protected abstract boolean print(Bitmap bitmap);

	/**
	 * Bit test on mState, e.g. checkIncludeState(1 | 2) is true while connected or retrying and
	 * false at 4.
	 */
	public boolean checkIncludeState(int state) {
		return (mState & state) != 0;
	}

	public void sendMessage(int what, Object obj) {
		mWorker.obtainMessage(what, obj).sendToTarget();
	}

	public void sendMessageToUi(int what) {
		sendMessageToUi(what, null);
	}

	public void sendMessageToUi(int what, Exception ex) {
		// Copied to a local so a quit on another thread that nulls the field cannot land between
		// the check and the send.
		UIHandler handler = mUIHandler;
		if (handler != null)
			handler.obtainMessage(what, ex).sendToTarget();
	}

	public void connectCallBack() {
	}

	/**
	 * Reads only the first len bytes, e.g. bytes 0x0A and -1 give "0AFF"; the 0xFF mask turns each
	 * signed byte into 0 to 255 first.
	 */
	public String byteToString(byte[] buf, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++)
			sb.append(String.format("%02X", buf[i] & 0xFF));
		return sb.toString();
	}

	public void setMessageHandler(UIHandler handler) {
		mUIHandler = handler;
	}

	public void setPrinterParam(Bundle bundle) {
		mParam = bundle;
	}

	public void abortConnect() {
		mWorker.removeCallbacksAndMessages(null);
	}

	public void quit() {
		// Clearing the handler first keeps any later status from reaching the UI; pending work is
		// dropped, a disconnect is queued, and quitSafely lets that message run before the looper
		// stops.
		mUIHandler = null;
		mWorker.removeCallbacksAndMessages(null);
		sendMessage(2, null);
		mThread.quitSafely();
	}
}
