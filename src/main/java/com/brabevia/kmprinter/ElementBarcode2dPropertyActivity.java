package com.brabevia.kmprinter;

import android.app.Activity;

import com.brabevia.label.element;

public class ElementBarcode2dPropertyActivity extends Activity {
	public static element currentSelectElement;
}
