/*
 * Offers a single shared entry point for building labels and sending them to a printer.
 * GetInstance stores the Activity, its display metrics and the printer callback in static fields
 * that later calls rely on, so it must run first. The create methods convert millimetre positions
 * and sizes to pixels with utility.MM2Px, scale them by lb.scale and add elements under random
 * UUID ids. The print methods pick a printer by paired Bluetooth name or by MAC address, write it
 * into Global.gloablOther().printinfo and hand the label to KMPrinter.print with the stored
 * context.
 */
package com.brabevia.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.dothantech.printer.IDzPrinter;
import com.google.zxing.BarcodeFormat;
import com.brabevia.core.KMPrinter;
import com.brabevia.kmprinter.Global;
import com.brabevia.label.Property;
import com.brabevia.label.barcode1delement;
import com.brabevia.label.barcode2delement;
import com.brabevia.label.imageelement;
import com.brabevia.label.label;
import com.brabevia.label.txtelement;
import com.brabevia.tool.utility;

import java.util.Set;
import java.util.UUID;

@SuppressLint("DefaultLocale")
public class Print {
	static DisplayMetrics _displaysMetrics;
	static Context _context;
	/**
	 * Cached instance; once set, later GetInstance calls return it and ignore their context
	 * argument.
	 */
	static Print _print;
	static IDzPrinter.PrinterInfo _lastPrinterInfo;

	/**
	 * The context must be an Activity, since it is cast to one to read the default display
	 * metrics.
	 */
	public static Print GetInstance(Context context) {
		if (_print != null) {
			return _print;
		}
		_print = new Print();
		_context = context;
		_displaysMetrics = new DisplayMetrics();
		((Activity) _context).getWindowManager().getDefaultDisplay()
				.getMetrics(_displaysMetrics);
		// Shares the metrics with utility, which the millimetre conversions in this class go
		// through.
		utility.displaysMetrics = _displaysMetrics;

		// Registers the callback with the IDzPrinter factory when the instance is first created.
		IDzPrinter.Factory.getInstance().init(context, mCallback);
		return _print;
	}

	public label createLabel(int width, int height) {
		label lb = new label("", width, height);
		return lb;
	}

	public void createTXT(label lb, String content, float x, float y, float w,
			float h) {

		// For example, with MM2Px(w) giving 80 and a label scale of 2, the stored width becomes
		// 160.
		w = utility.MM2Px(w) * lb.scale;
		h = utility.MM2Px(h) * lb.scale;
		x = utility.MM2Px(x) * lb.scale;
		y = utility.MM2Px(y) * lb.scale;

		// Passes a cell spacing of 0 and a row value of 1 to txtelement.
		txtelement el = new txtelement(content, x, y, w, h, 0, 1, lb.scale);
		el.id = UUID.randomUUID().toString();
		lb.AddElement(el.id, el);
		// ElementCount is raised by hand after each AddElement in every create method.
		lb.ElementCount++;
	}

	public void createBarcode2d(label lb, String content, float x, float y,
			float size) {
		Property property = new Property();
		// The code is square, size millimetres on each side.
		float w = utility.MM2Px(size) * lb.scale;
		float h = w;
		x = utility.MM2Px(x) * lb.scale;
		y = utility.MM2Px(y) * lb.scale;
		barcode2delement el = new barcode2delement(content, property, x, y, w,
				h, lb.scale);
		el.id = UUID.randomUUID().toString();
		lb.AddElement(el.id, el);
		lb.ElementCount++;
	}

	public void createBarcode1d(label lb, String content, float x, float y,
			float w, float h) {
		w = utility.MM2Px(w) * lb.scale;
		h = utility.MM2Px(h) * lb.scale;
		x = utility.MM2Px(x) * lb.scale;
		y = utility.MM2Px(y) * lb.scale;
		// One-dimensional codes are always created as CODE_128.
		barcode1delement el = new barcode1delement(content,
				BarcodeFormat.CODE_128, x, y, w, h, lb.scale);
		el.id = UUID.randomUUID().toString();
		lb.AddElement(el.id, el);
		lb.ElementCount++;
	}

	/**
	 * Only the position is converted; the bitmap is passed through as given.
	 */
	public void createImage(label lb, Bitmap bitmap, float x, float y) {
		x = utility.MM2Px(x) * lb.scale;
		y = utility.MM2Px(y) * lb.scale;
		imageelement el = new imageelement(bitmap, x, y);
		el.id = UUID.randomUUID().toString();
		lb.AddElement(el.id, el);
		lb.ElementCount++;
	}

	/**
	 * Compares names in lower case, skips devices without a name and prints only on the first
	 * paired device whose name matches; with no Bluetooth adapter or no match nothing is printed.
	 */
	public void PintLabel(String prname, label lb) {
		BluetoothAdapter adapter = BluetoothAdapter
				.getDefaultAdapter();
		if (adapter == null) return;
		Set<BluetoothDevice> pairedDevices = adapter
				.getBondedDevices();
		for (BluetoothDevice device : pairedDevices) {
			String deviceName = device.getName();
			String macAdrress = device.getAddress();
			if (deviceName == null
					|| !deviceName.toLowerCase().equals(prname.toLowerCase())) {
				continue;
			}
			// Slot 0 is cleared and slot 1 holds the chosen device's MAC, which KMPrinter.print is
			// handed through Global.
			Global.gloablOther().printinfo[0] = "";
			Global.gloablOther().printinfo[1] = macAdrress;
			KMPrinter.print(_context, lb, null, null, 1, 1, 0);
			break;
		}
	}

	/**
	 * Skips the Bluetooth lookup and prints straight to the given MAC address.
	 */
	public void PintLabel2(String printMacAddress, label lb) {
		Global.gloablOther().printinfo[0] = "";
		Global.gloablOther().printinfo[1] = printMacAddress;
		KMPrinter.print(_context, lb, null, null, 1, 1, 0);
	}

	@SuppressLint("DefaultLocale")
	public void PrintBitmap(String prname, int labelWidth, int labelHeight,
			int printDirect, Bitmap bmp) {
		BluetoothAdapter adapter = BluetoothAdapter
				.getDefaultAdapter();
		if (adapter == null) return;
		Set<BluetoothDevice> pairedDevices = adapter
				.getBondedDevices();
		for (BluetoothDevice device : pairedDevices) {
			String deviceName = device.getName();
			String macAdrress = device.getAddress();
			if (deviceName == null
					|| !deviceName.toLowerCase().equals(prname.toLowerCase())) {
				continue;
			}
			// Delegates to the MAC-based overload for the first matching paired device.
			PrintBitmap(labelWidth, labelHeight, printDirect, bmp, macAdrress);
			break;
		}
	}

	/**
	 * Wraps bmp in a fresh label of the given size, stretched from (0,0) to the full label size,
	 * and prints it.
	 */
	public void PrintBitmap(int labelWidth, int labelHeight, int printDirect,
			Bitmap bmp, String printMacAddress) {
		Global.gloablOther().printinfo[0] = "";
		Global.gloablOther().printinfo[1] = printMacAddress;
		label lb = new label("", labelWidth, labelHeight);
		imageelement imgImageelement = new imageelement(bmp, 0, 0);
		imgImageelement.RectLeft = 0;
		imgImageelement.RectTop = 0;
		imgImageelement.RectRight = utility
				.MM2Px(labelWidth * lb.scale);
		imgImageelement.RectBottom = utility.MM2Px(labelHeight
				* lb.scale);
		// The temp sizes must be set before init, because init builds the image at that size.
		imgImageelement.tempWidth = imgImageelement.RWidth();
		imgImageelement.tempHeight = imgImageelement.RHeight();
		imgImageelement.init();
		// Added straight to Elements, with no id and no change to ElementCount.
		lb.Elements.add(imgImageelement);
		// Applies the caller's printDirect to this label's print settings.
		lb.Printinfo.PrintDirect = printDirect;
		KMPrinter.print(_context, lb, null, null, 1, 1, 0);
	}

	/**
	 * Registered with the IDzPrinter factory in GetInstance, so it receives that library's state,
	 * progress and discovery events.
	 */
	final static IDzPrinter.IDzPrinterCallback mCallback = new IDzPrinter.IDzPrinterCallback() {

		@Override
		public void onStateChange(IDzPrinter.PrinterAddress printerAddress,
				IDzPrinter.PrinterState printerState) {
			String addr = printerAddress.macAddress;
			switch (printerState) {
			default:
				break;
			}
		}

		@Override
		public void onPrintProgress(IDzPrinter.PrinterAddress printerAddress,
				Bitmap printData, IDzPrinter.PrintProgress printProgress,
				Object userData) {
			switch (printProgress) {
			default:
				break;
			}
		}

		@Override
		public void onPrinterDiscovery(IDzPrinter.PrinterAddress printerAddress,
				IDzPrinter.PrinterInfo printerInfo) {
			String addr = printerAddress.macAddress;
			String name = printerInfo.deviceName;
			if (!IDzPrinter.Factory.getInstance().getPrinterState()
					.equals(IDzPrinter.PrinterState.Printing)) {
			}
		}

		@Override
		public void onProgressInfo(IDzPrinter.ProgressInfo progressInfo,
				Object userData) {
		}
	};

}
