// Stands in for the Bluetooth label-printer SDK of a device (T10/D20 models); a plain stand-in with no printer behind it.
package com.dothantech.printer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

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

		public static IDzPrinter getInstance() {
			return sPrinter;
		}

		// connect always succeeds and print always reports Success while connected.
		private static class Printer implements IDzPrinter {
			private final Handler mHandler = new Handler(Looper.getMainLooper());
			private volatile IDzPrinterCallback mCallback;
			private volatile PrinterState mState = PrinterState.Disconnected;
			private PrinterAddress mAddress;
			private PrinterInfo mInfo;

			@Override
			public boolean init(Context context, IDzPrinterCallback callback) {
				mCallback = callback;
				return true;
			}

			@Override
			public boolean connect(PrinterAddress address) {
				mAddress = address;
				mInfo = new PrinterInfo(address.macAddress, address.macAddress);
				setState(PrinterState.Connected);
				return true;
			}

			@Override
			public void disconnect() {
				mInfo = null;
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
			public boolean print(final Bitmap bitmap, Bundle param) {
				final boolean ok = mState != PrinterState.Disconnected;
				final PrinterAddress address = mAddress;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						IDzPrinterCallback callback = mCallback;
						if (callback != null)
							callback.onPrintProgress(address, bitmap, ok ? PrintProgress.Success : PrintProgress.Failed,
									ok ? null : PrintFailReason.Other);
					}
				});
				return ok;
			}

			@Override
			public void quit() {
				mHandler.removeCallbacksAndMessages(null);
				mCallback = null;
				mState = PrinterState.Disconnected;
				mAddress = null;
				mInfo = null;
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
