package com.brabevia.label;

import java.io.Serializable;

// Defaults for new 1D barcodes (codes: select_barcode1d_barcodetype, select_barcode1d_readplace).
public class barcode1d implements Serializable {
	private static final long serialVersionUID = 2214790534165520389L;
	public int barcodeType = 0;
	public int barcodePlace = 0;
}
