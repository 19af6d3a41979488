package com.brabevia.core;

import android.os.Bundle;

import com.android.generalprint.ConstantValue;
import com.brabevia.label.label;

// Print settings of a label as the Bundle the printer back ends take.
public class printerparameter {
	public static Bundle GetBundle(label lb) {
		Bundle bundle = new Bundle();
		bundle.putFloat(ConstantValue.GAP_TYPE, lb.gap);
		bundle.putInt(ConstantValue.PRINT_DENSITY, lb.Printinfo.PrintDestiny);
		bundle.putInt(ConstantValue.PRINT_SPEED, lb.Printinfo.PrintSpeed);
		bundle.putInt(ConstantValue.PRINT_QUALITY, lb.Printinfo.PrintQuantity);
		bundle.putInt(ConstantValue.PRINT_COPIES, lb.printCopies);
		// Turned right in degrees; the T10/D20 SDK turns the page itself (KMPrinter does not).
		bundle.putInt("PRINT_DIRECTION", 90 * lb.Printinfo.PrintDirect);
		return bundle;
	}
}
