package com.brabevia.label;

import android.graphics.Canvas;

// 2D barcode (type 2). The Property values are copied into the persisted base fields; init() must read those.
public class barcode2delement extends element {
	private static final long serialVersionUID = 6021877419360453105L;
	public Property property;

	public barcode2delement(String content, Property property, float x,
			float y, float w, float h, float scale2) {
		this.scale = scale2;
		Title = "二维码属性";
		type = 2;
		_content = content;
		this.property = property;
		if (property != null) {
			barcodeType = property.barcodeType;
			encoding = property.encoding;
			errorCorrectionLevel = property.errorCorrectionLevel;
			blankSpaceWidth = property.blankSpaceWidth;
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
