/*
 * Renders a two-dimensional barcode element (QR, Data Matrix, PDF417 or Aztec) with ZXing. The
 * constructor copies the Property settings into the element's own fields before calling init, so
 * init reads only those fields. init builds the encoding hints, encodes the content, converts the
 * matrix with barcode1delement.pixels and rotates the result by rate. draw paints the render and
 * then the base selection frame.
 */
package com.brabevia.label;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.brabevia.tool.utility;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;

// 2D barcode (type 2). The Property values are copied into the persisted base fields; init() reads those.
public class barcode2delement extends element {
	private static final long serialVersionUID = 6021877419360453105L;
	/** barcodeType code (select_barcode2d_barcodetype) -> format. */
	static final BarcodeFormat[] FORMATS = { BarcodeFormat.QR_CODE,
			BarcodeFormat.DATA_MATRIX, BarcodeFormat.PDF_417, BarcodeFormat.AZTEC };
	static final String[] CHARSETS = { "UTF-8", "GBK", "ISO-8859-1" };
	static final ErrorCorrectionLevel[] LEVELS = { ErrorCorrectionLevel.L,
			ErrorCorrectionLevel.M, ErrorCorrectionLevel.Q, ErrorCorrectionLevel.H };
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
		setBox(x, y, w, h);
		init();
	}

	/** The code at tempWidth (square except PDF417); nothing when the content is refused. */
	@Override
	public void init() {
		bmp = null;
		// An unknown type code falls back to 0, QR; the encoding and error-correction codes below
		// are clamped to index 0 in the same way.
		int bt = barcodeType >= 0 && barcodeType < FORMATS.length ? barcodeType : 0;
		int w = (int) tempWidth;
		// Only PDF417 (code 2) uses the box height; the other formats ask for a square of
		// tempWidth, such as 120 x 120.
		int h = bt == 2 ? (int) tempHeight : w;
		if (w < 1 || h < 1)
			return;
		HashMap<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, CHARSETS[encoding >= 0 && encoding < 3 ? encoding : 0]);
		hints.put(EncodeHintType.MARGIN, blankSpaceWidth);
		// Error correction is set only for QR, with codes 0 to 3 mapping to L, M, Q and H.
		if (bt == 0)
			hints.put(EncodeHintType.ERROR_CORRECTION,
					LEVELS[errorCorrectionLevel >= 0 && errorCorrectionLevel < 4 ? errorCorrectionLevel : 0]);
		BitMatrix m;
		try {
			m = new MultiFormatWriter().encode(_content, FORMATS[bt], w, h, hints);
		} catch (Exception e) {
			return;
		}
		// The bitmap takes the matrix size, which can differ from the w x h requested.
		Bitmap temp = Bitmap.createBitmap(barcode1delement.pixels(m),
				m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
		bmp = utility.roteBitmap(temp, rate);
	}

	@Override
	public void draw(Canvas canvas) {
		drawRender(canvas);
		super.draw(canvas);
	}
}
