package com.brabevia.label;

import android.graphics.Canvas;

import com.google.zxing.BarcodeFormat;

// 1D barcode (type 1). The format is kept only as barcodeType (select_barcode1d_barcodetype), which is persisted.
public class barcode1delement extends element {
	private static final long serialVersionUID = -3268150943216875408L;
	/** barcodeType code -> format. */
	static final BarcodeFormat[] FORMATS = { BarcodeFormat.CODE_128,
			BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.EAN_13,
			BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.ITF,
			BarcodeFormat.CODABAR };
	/** Text place, select_barcode1d_readplace: 0 bottom, 1 top, 2 none. */
	public int textPlace = 0;

	public barcode1delement(String content, BarcodeFormat format, float x,
			float y, float w, float h, float scale2) {
		this.scale = scale2;
		Title = "一维码属性";
		type = 1;
		_content = content;
		for (int i = 0; i < FORMATS.length; i++) {
			if (FORMATS[i] == format) {
				barcodeType = i;
				break;
			}
		}
		RectLeft = RectLeft + x;
		RectTop = RectTop + y;
		RectRight = RectLeft + w;
		RectBottom = RectTop + h;
		width = this.RWidth();
		height = this.RHeight();
		tempWidth = w;
		tempHeight = h;
		init();
	}

	@Override
	public void init() {
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}
}
