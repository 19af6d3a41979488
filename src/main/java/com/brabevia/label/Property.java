package com.brabevia.label;

import java.io.Serializable;

// 2D barcode settings (codes: select_barcode2d_barcodetype, _encoding, errorcorrectionlevel, blankwidth).
public class Property implements Serializable {
	private static final long serialVersionUID = 7390516613862941297L;
	public int barcodeType = 0;
	public int encoding = 0;
	public int errorCorrectionLevel = 1;
	public int blankSpaceWidth = 0;
}
