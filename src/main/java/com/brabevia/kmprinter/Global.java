package com.brabevia.kmprinter;

import com.brabevia.label.Property;
import com.brabevia.label.barcode1d;
import com.brabevia.label.font;
import com.brabevia.label.label;
import com.brabevia.label.other;
import com.brabevia.label.printinfo;

import java.util.List;

/**
 * The settings shared by every screen: the defaults for new labels and elements, the font-size
 * table and the rows of the bound data file.
 */
public class Global {
	/** Names of the font-size steps; MainActivity fills indexes 0 to 16. */
	public static String[] fontTip = new String[17];
	/** Font sizes in mm by element.fontIndex (1..16 grow; 0 is the extra large size). */
	public static float[] fontSize = { 16f, 2f, 2.5f, 3f, 3.5f, 4f, 4.5f, 5f, 5.5f, 6f, 7f, 8f, 9f, 10f, 11f, 12f, 14f };
	/** Rows of the data file, each a Map from column name to cell text; null when none is bound. */
	public static List<Object> dataSourceList = null;
	public static printinfo _pinfo = new printinfo();
	public static label _label = null;

	private static other _other;
	private static printinfo _printinfo;
	private static barcode1d _barcode1d;
	private static Property _barcode2d;
	private static font _font;

	public static other gloablOther() {
		if (_other == null)
			_other = new other();
		return _other;
	}

	public static printinfo globalPrintInfo() {
		if (_printinfo == null)
			_printinfo = new printinfo();
		return _printinfo;
	}

	public static barcode1d gloablBarcode1D() {
		if (_barcode1d == null)
			_barcode1d = new barcode1d();
		return _barcode1d;
	}

	public static Property gloablBarcode2D() {
		if (_barcode2d == null)
			_barcode2d = new Property();
		return _barcode2d;
	}

	public static font gloablFont() {
		if (_font == null)
			_font = new font();
		return _font;
	}
}
