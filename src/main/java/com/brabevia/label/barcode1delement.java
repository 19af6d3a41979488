/*
 * Renders a one-dimensional barcode element as a bitmap with ZXing, with its content as text above
 * or below the bars, or no text. The constructor records the format as an index into FORMATS and
 * takes the text place from the global 1D defaults. It then sets the box and renders at once. init
 * renders again at the current tempWidth, tempHeight and rate. draw paints the render, then the
 * base selection frame. pixels is shared with barcode2delement.
 */
package com.brabevia.label;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.brabevia.kmprinter.Global;
import com.brabevia.kmprinter.MainActivity;
import com.brabevia.tool.utility;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.File;

// 1D barcode (type 1). The format is kept only as barcodeType (select_barcode1d_barcodetype), which is persisted.
public class barcode1delement extends element {
	private static final long serialVersionUID = -3268150943216875408L;
	/** barcodeType code -> format. */
	public static final BarcodeFormat[] FORMATS = { BarcodeFormat.CODE_128,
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
		textPlace = Global.gloablBarcode1D().barcodePlace;
		// A format not in FORMATS leaves barcodeType at its default of 0, which is CODE_128.
		for (int i = 0; i < FORMATS.length; i++) {
			if (FORMATS[i] == format) {
				barcodeType = i;
				break;
			}
		}
		setBox(x, y, w, h);
		init();
	}

	/** Black for set modules, transparent elsewhere. */
	static int[] pixels(BitMatrix m) {
		// Row-major order: module (x, y) lands at y * width + x, the stride that setPixels and
		// createBitmap are given.
		int[] px = new int[m.getWidth() * m.getHeight()];
		for (int y = 0; y < m.getHeight(); y++)
			for (int x = 0; x < m.getWidth(); x++)
				px[y * m.getWidth() + x] = m.get(x, y) ? Color.BLACK : Color.TRANSPARENT;
		return px;
	}

	/** Bars at tempWidth x tempHeight with the text below or above; nothing when the content is refused. */
	@Override
	public void init() {
		bmp = null;
		int w = (int) tempWidth;
		int h = (int) tempHeight;
		if (w < 1 || h < 1)
			return;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(utility.MM2Px(Global.fontSize[fontIndex]) * scale);
		paint.setFakeBoldText(fontBlod != 0);
		paint.setTextSkewX(fontItalic == 0 ? 0f : -0.5f);
		paint.setUnderlineText(fontUnderline != 0);
		File file = new File(MainActivity.contentPathString
				+ "/BrabeViaPrinter/fonts/" + familyName);
		if (file.isFile())
			paint.setTypeface(Typeface.createFromFile(file));
		Paint.FontMetrics fm = paint.getFontMetrics();
		// The text band is the font's ascent-to-descent span, rounded up. With tempHeight 100 and
		// a span of 24.3 px, textH is 25 and the bars get 75.
		int textH = textPlace == 2 ? 0 : (int) Math.ceil(fm.descent - fm.ascent);
		// Kept at least 1, so a text taller than the box still leaves a one-pixel row of bars.
		int barH = Math.max(1, h - textH);
		BitMatrix m;
		try {
			BarcodeFormat format = barcodeType >= 0 && barcodeType < FORMATS.length
					? FORMATS[barcodeType] : BarcodeFormat.CODE_128;
			m = new MultiFormatWriter().encode(_content, format, w, barH);
		} catch (Exception e) {
			return;
		}
		// ZXing can return a matrix wider than requested when the code needs more room, so the
		// bitmap and the text centre use the matrix width.
		w = m.getWidth();
		// A text wider than the bars is made smaller so that it is not cut off.
		float tw = paint.measureText(_content);
		if (tw > w)
			paint.setTextSize(paint.getTextSize() * w / tw);
		Bitmap temp = Bitmap.createBitmap(w, barH + textH, Bitmap.Config.ARGB_8888);
		// With the text on top (place 1), the bars start at row textH; otherwise they start at row
		// 0, leaving the text band below.
		temp.setPixels(pixels(m), 0, w, 0, textPlace == 1 ? textH : 0, w, barH);
		if (textH > 0) {
			float top = textPlace == 1 ? 0 : barH;
			// Subtracting the negative ascent puts the baseline so that the tops of the glyphs
			// meet the top edge of the band.
			new Canvas(temp).drawText(_content, w / 2f, top - fm.ascent, paint);
		}
		bmp = utility.roteBitmap(temp, rate);
	}

	@Override
	public void draw(Canvas canvas) {
		drawRender(canvas);
		super.draw(canvas);
	}
}
