// Stands in for the Bluetooth (T20) printer SDK of a device; a plain stand-in: every byte sent is kept in
// <address>.bin in the folder the system property "printer.out" names (default
// <external storage>/BrabeViaPrinter/printer). Only a device whose name starts with "T20" answers, as a T20
// does: a status request (10 04 n) gets one status byte, and each page's end (0C) reports progress
// 1E 01 <page> 00. A reply goes to the handler as the Bundle "result", or to read() when there is none; a
// status byte goes to read() as well. paper is the labels left on the roll (-1: it never runs out); with
// none left the status has the paper-end bits set and a page's end reports 1E 02 01 00 (no paper).
package com.printer.sdk;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.printer.sdk.utils.PrintUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PrinterInstance {
	public static PrinterInstance mPrinter;
	public static volatile boolean isstopwritedata = false;
	public static volatile boolean ispausewritedata = false;
	public static Handler receiveCallHandler;
	public static int times2;
	public static int len2;
	public static byte[] data2 = new byte[10];

	// The status byte of a ready printer: only the two fixed bits set.
	private static final byte STATUS_READY = 0x12;
	private static final byte PAPER_END = 0x60;
	public static volatile int paper = -1;

	public enum T20PrinterSate {
		IsOK, NoPaper, CoverOpened, Other, Timeout
	}

	private BluetoothDevice mDevice;
	private OutputStream mOut;
	private final ConcurrentLinkedQueue<byte[]> mReplies = new ConcurrentLinkedQueue<byte[]>();
	private int mPage;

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

	public synchronized boolean openConnection() {
		if (mOut == null) {
			try {
				File dir = new File(System.getProperty("printer.out",
						Environment.getExternalStorageDirectory() + "/BrabeViaPrinter/printer"));
				dir.mkdirs();
				mOut = new FileOutputStream(new File(dir, mDevice.getAddress().replace(':', '-') + ".bin"), true);
			} catch (IOException e) {
				return false;
			}
		}
		return true;
	}

	public synchronized void closeConnection() {
		try {
			if (mOut != null)
				mOut.close();
		} catch (IOException e) {
		}
		mOut = null;
	}

	public synchronized void sendBytesData(byte[] data) {
		if (mOut == null)
			return;
		try {
			mOut.write(data);
			mOut.flush();
		} catch (IOException e) {
			return;
		}
		String name = mDevice.getName();
		if (name == null || !name.startsWith("T20"))
			return;
		if (data.length == 3 && data[0] == 0x10 && data[1] == 0x04) {
			byte[] status = { (byte) (paper == 0 ? STATUS_READY | PAPER_END : STATUS_READY) };
			if (receiveCallHandler != null)
				mReplies.add(status);
			reply(status);
		} else if (data.length == 13 && data[0] == 0x17)
			mPage = data[8];
		else if (data.length == 1 && data[0] == 0x0C && paper == 0)
			reply(new byte[] { 0x1E, 0x02, 0x01, 0x00 });
		else if (data.length == 1 && data[0] == 0x0C) {
			if (paper > 0)
				paper--;
			reply(new byte[] { 0x1E, 0x01, (byte) mPage, 0x00 });
		}
	}

	public void sendBytesData2(List<byte[]> datas) {
		for (byte[] data : datas) {
			while (ispausewritedata && !isstopwritedata)
				Thread.yield();
			if (isstopwritedata)
				return;
			sendBytesData(data);
		}
	}

	public int read(byte[] buffer) {
		byte[] reply = mReplies.poll();
		if (reply == null)
			return 0;
		int len = Math.min(reply.length, buffer.length);
		System.arraycopy(reply, 0, buffer, 0, len);
		return len;
	}

	private void reply(byte[] bytes) {
		Handler handler = receiveCallHandler;
		if (handler == null) {
			mReplies.add(bytes);
			return;
		}
		Message msg = handler.obtainMessage();
		Bundle data = new Bundle();
		data.putByteArray("result", bytes);
		msg.setData(data);
		handler.sendMessage(msg);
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
		int status = PrintUtils.getPrinterStatus(1);
		if (status == -1)
			return T20PrinterSate.Timeout;
		if ((status & PAPER_END) != 0)
			return T20PrinterSate.NoPaper;
		return status == STATUS_READY ? T20PrinterSate.IsOK : T20PrinterSate.Other;
	}
}
