// Stands in for the Bluetooth label-printer SDK of a device (T10/D20 models); a plain stand-in: connect
// takes the name from the Bluetooth device, and each printed page is written as a PNG into the folder the
// system property "printer.out" names (default <external storage>/BrabeViaPrinter/printer), turned by the
// parameter PRINT_DIRECTION (degrees) and PRINT_COPIES times. Factory.paper is the labels left on the
// roll (-1: it never runs out); with none left a page fails with NoPaper.
package com.dothantech.printer;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Factory hands out a single shared Printer, which keeps the connection state: connect moves it to
 * Connected and tells the callback through setState, while print refuses to run while
 * Disconnected. print also does all its work on the caller's thread, then returns the state to
 * Connected and reports Success or Failed to onPrintProgress, passing the PrintFailReason as
 * userData.
 */
public interface IDzPrinter {
	boolean init(Context context, IDzPrinterCallback callback);

	boolean connect(PrinterAddress address);

	void disconnect();

	PrinterState getPrinterState();

	PrinterInfo getPrinterInfo();

	boolean print(Bitmap bitmap, Bundle param);

	void quit();

	enum PrinterState {
		Disconnected, Connected, Connected2, Printing
	}

	enum PrintProgress {
		Success, Failed
	}

	enum PrintFailReason {
		NoPaper, CoverOpened, Other, Timeout
	}

	class ProgressInfo {
	}

	class PrinterAddress {
		public String macAddress;

		public PrinterAddress(String macAddress) {
			this.macAddress = macAddress;
		}
	}

	class PrinterInfo {
		public String deviceName;
		public String deviceAddress;

		public PrinterInfo(String deviceName, String deviceAddress) {
			this.deviceName = deviceName;
			this.deviceAddress = deviceAddress;
		}

		// The stand-in reads no printer details from an intent.
		public static PrinterInfo valueOf(Intent intent) {
			return null;
		}
	}

	interface IDzPrinterCallback {
		void onStateChange(PrinterAddress address, PrinterState state);

		void onPrintProgress(PrinterAddress address, Bitmap bitmap, PrintProgress progress, Object userData);

		void onPrinterDiscovery(PrinterAddress address, PrinterInfo info);

		void onProgressInfo(ProgressInfo info, Object userData);
	}

	class Factory {
		private static final IDzPrinter sPrinter = new Printer();
		public static volatile int paper = -1;

		public static IDzPrinter getInstance() {
			return sPrinter;
		}

		private static class Printer implements IDzPrinter {
			private volatile IDzPrinterCallback mCallback;
			private volatile PrinterState mState = PrinterState.Disconnected;
			private PrinterAddress mAddress;
			private PrinterInfo mInfo;
			private int mPages;

			@Override
			public boolean init(Context context, IDzPrinterCallback callback) {
				mCallback = callback;
				return true;
			}

			@Override
			public boolean connect(PrinterAddress address) {
				mAddress = address;
				mInfo = new PrinterInfo(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address.macAddress).getName(),
						address.macAddress);
				setState(PrinterState.Connected);
				return true;
			}

			@Override
			public void disconnect() {
				if (mState != PrinterState.Disconnected)
					setState(PrinterState.Disconnected);
			}

			@Override
			public PrinterState getPrinterState() {
				return mState;
			}

			@Override
			public PrinterInfo getPrinterInfo() {
				return mInfo;
			}

			@Override
			public boolean print(Bitmap bitmap, Bundle param) {
				if (mState == PrinterState.Disconnected)
					return false;
				mState = PrinterState.Printing;
				boolean ok = true;
				PrintFailReason reason = PrintFailReason.Other;
				Matrix turn = new Matrix();
				turn.postRotate(param == null ? 0 : param.getInt("PRINT_DIRECTION", 0));
				Bitmap page = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), turn, true);
				for (int i = param == null ? 1 : param.getInt("PRINT_COPIES", 1); i > 0 && ok; i--) {
					if (paper == 0) {
						ok = false;
						reason = PrintFailReason.NoPaper;
						break;
					}
					try {
						File dir = new File(System.getProperty("printer.out",
								Environment.getExternalStorageDirectory() + "/BrabeViaPrinter/printer"));
						dir.mkdirs();
						FileOutputStream out = new FileOutputStream(new File(dir, "page" + (++mPages) + ".png"));
						ok = page.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.close();
					} catch (Exception e) {
						ok = false;
					}
					if (paper > 0)
						paper--;
				}
				mState = PrinterState.Connected;
				IDzPrinterCallback callback = mCallback;
				if (callback != null)
					callback.onPrintProgress(mAddress, bitmap, ok ? PrintProgress.Success : PrintProgress.Failed,
							ok ? null : reason);
				return ok;
			}

			@Override
			public void quit() {
				mCallback = null;
				mState = PrinterState.Disconnected;
			}

			private void setState(PrinterState state) {
				mState = state;
				IDzPrinterCallback callback = mCallback;
				if (callback != null)
					callback.onStateChange(mAddress, state);
			}
		}
	}
}
