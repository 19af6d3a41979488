// Stands in for the Bluetooth (T20) printer SDK of a device; a plain stand-in with no printer behind it: nothing is sent, nothing comes back.
package com.printer.sdk;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.os.Handler;

import com.printer.sdk.utils.PrintUtils;

import java.util.List;

public class PrinterInstance {
	public static PrinterInstance mPrinter;
	public static volatile boolean isstopwritedata = false;
	public static volatile boolean ispausewritedata = false;
	public static Handler receiveCallHandler;
	public static int times2;
	public static int len2;
	public static byte[] data2 = new byte[10];

	public enum T20PrinterSate {
		IsOK, NoPaper, CoverOpened, Other, Timeout
	}

	private BluetoothDevice mDevice;
	private boolean mOpen;

	private PrinterInstance(BluetoothDevice device) {
		mDevice = device;
	}

	// Keeps the instance (and its connection) when called again for the same device.
	public static PrinterInstance getPrinterInstance(BluetoothDevice device, Object port, int type, Handler handler) {
		if (mPrinter == null || !device.equals(mPrinter.mDevice)) {
			if (mPrinter != null)
				mPrinter.closeConnection();
			mPrinter = new PrinterInstance(device);
		}
		receiveCallHandler = handler;
		return mPrinter;
	}

	public static PrinterInstance getConnectDevice() {
		return mPrinter;
	}

	public void close() {
		closeConnection();
	}

	public boolean openConnection() {
		mOpen = true;
		return true;
	}

	public void closeConnection() {
		mOpen = false;
	}

	public void sendBytesData(byte[] data) {
	}

	public void sendBytesData2(List<byte[]> datas) {
		for (byte[] data : datas) {
			if (isstopwritedata)
				return;
			sendBytesData(data);
		}
	}

	public int read(byte[] buffer) {
		return 0;
	}

	public void setPrintDesity(int dens) {
		PrintUtils.setPrintDesity(dens);
	}

	public void setPrintSpeed(int speed) {
		PrintUtils.setPrintSpeed(speed);
	}

	public void setPageType(int type) {
		PrintUtils.setPageType(type);
	}

	public void printT20Label(Bitmap bitmap, int width, int height, int pages, int index, Handler handler) {
		receiveCallHandler = handler;
		PrintUtils.printT20Label(bitmap, width, height, pages, index);
	}

	public void printLabel(Bitmap bitmap, int width, int height, int pages, int index) {
		PrintUtils.printLabel(bitmap, width, height, pages, index);
	}

	public T20PrinterSate getT20PrinterState(int timeout) {
		return mOpen ? T20PrinterSate.IsOK : T20PrinterSate.Timeout;
	}
}
