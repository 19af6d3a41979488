/*
 * Renders a block of text into a bitmap that a label can place, rotate and draw. The constructor
 * stores the box and spacing, then calls init. init runs drawTxtImage, which measures and paints
 * the characters with drawText, and then derives bmp from tempBitmap and rate through
 * utility.roteBitmap. draw rebuilds both bitmaps when iszoom is set, paints bmp at the box's
 * top-left corner and then resizes the box to match bmp. fontType is loaded lazily from the fonts
 * folder named by familyName, and each drawText call refreshes OneTextHeight.
 */
package com.brabevia.label;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.brabevia.kmprinter.Global;
import com.brabevia.kmprinter.MainActivity;
import com.brabevia.tool.utility;

import java.io.File;

public class txtelement extends element {
	private static final long serialVersionUID = -6414581828298411241L;
	public Bitmap txt = null;
	public Typeface fontType = null;
	public int fontColor = Color.BLACK;
	/**
	 * Copied from the global text mode once, when the element is created.
	 */
	public int textMode = Global.gloablOther().textmode;
	public float OneTextWidth = 0f;
	public float OneTextHeight = 0f;
	public float textRowSpace = 0f;
	/**
	 * Extra horizontal gap added after every character in drawText, and also counted when deciding
	 * whether to wrap.
	 */
	public float textCellSpace = 0f;
	/**
	 * Unrotated text image, tempWidth wide and as tall as the measured text; bmp is derived from
	 * it.
	 */
	public Bitmap tempBitmap;
	Canvas cv;
	Bitmap bmp;

	/**
	 * x and y are added to the inherited corner values and w and h set the box size. tempWidth,
	 * the wrap width, starts as the box width truncated to an int, and init renders at once with
	 * whatever font fields the element holds at that point.
	 */
	public txtelement(String content, float x, float y, float w, float h,
			float xspace, float rowH, float scale2) {
		this.scale = scale2;
		Title = "文本属性";
		type = 6;
		_content = content;
		RectLeft = RectLeft + x;
		RectTop = RectTop + y;
		textRowSpace = rowH;
		textCellSpace = xspace;
		RectRight = RectLeft + w;
		RectBottom = RectTop + h;
		width = this.RWidth();
		height = this.RHeight();
		tempWidth = (int) this.RWidth();
		init();
	}

	/**
	 * Replaces fontType only when a file named by familyName exists; otherwise the previous
	 * typeface stays in place.
	 */
	public void refreshFont() {
		String pathString = MainActivity.contentPathString
				+ "/BrabeViaPrinter/fonts/" + this.familyName;
		File file = new File(pathString);
		if (file.exists()) {
			fontType = Typeface.createFromFile(pathString);

		}
	}

	public void drawTxtImage() {
		// The typeface is loaded only while fontType is null, so later calls reuse it until
		// refreshFont replaces it.
		if (fontType == null) {
			String pathString = MainActivity.contentPathString
					+ "/BrabeViaPrinter/fonts/" + this.familyName;
			File file = new File(pathString);
			if (file.exists()) {
				fontType = Typeface.createFromFile(pathString);
			}
		}
		// First pass only measures the text height, second pass draws into the sized bitmap
		cv = new Canvas();
		cv.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		float TextH = drawText(cv, tempWidth);
		// The measured height is truncated to an int, and Bitmap.createBitmap accepts only sizes
		// of at least one pixel in each direction.
		tempBitmap = Bitmap.createBitmap((int) tempWidth, (int) TextH,
				Bitmap.Config.ARGB_4444);
		cv = new Canvas(tempBitmap);
		drawText(cv, tempWidth);
	}

	@Override
	public void init() {
		drawTxtImage();
		// Must follow drawTxtImage, because it reads the tempBitmap that call has just built.
		bmp = utility.roteBitmap(tempBitmap, rate);
	}

	/**
	 * Rebuilds bmp and recentres the box on its old centre using bmp's size; for a box 0..100 by
	 * 0..40 and a 40 by 100 bmp, the centre (50,20) gives left 30, right 70, top -30 and bottom
	 * 70.
	 */
	void rate() {
		bmp = utility.roteBitmap(tempBitmap, rate);
		int ew = bmp.getWidth();
		int eh = bmp.getHeight();
		PointF centerPoint = new PointF((RectLeft + (RectRight - RectLeft)
				/ 2.0f), RectTop + (RectBottom - RectTop) / 2.0f);
		RectF ds = new RectF(centerPoint.x - ew / 2, centerPoint.y - eh / 2,
				centerPoint.x + ew / 2, centerPoint.y + eh / 2);
		RectLeft = ds.left;
		RectRight = ds.right;
		RectTop = ds.top;
		RectBottom = ds.bottom;
	}

	/**
	 * Paints one character at a time, wrapping when a character would pass width w, and returns
	 * the total height used, so a canvas without a bitmap can serve purely for measuring.
	 */
	float drawText(Canvas canvas, float w) {
		float fz = Global.fontSize[this.fontIndex];
		Paint paint = new Paint();
		paint.setTypeface(this.fontType);
		paint.setAntiAlias(true);
		paint.setTextSize(utility.MM2Px(fz) * scale);
		paint.setFakeBoldText(this.fontBlod == 0 ? false : true);
		paint.setTextSkewX(this.fontItalic == 0 ? 0f : -0.5f);
		paint.setUnderlineText(this.fontUnderline == 0 ? false : true);
		paint.setColor(this.fontColor);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setLinearText(true);
		float x = 0.0f;
		float y = 0.0f;
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		float fontTotalHeight = fontMetrics.descent - fontMetrics.ascent;
		OneTextHeight = fontTotalHeight;
		// An empty string still splits into one row, so the result is never below one row height.
		String[] arraysStrings = this._content.split("\n");
		for (int k = 0; k < arraysStrings.length; k++) {
			char[] arr = arraysStrings[k].toCharArray();
			int len = arr.length;
			if (k > 0) {
				y += fontTotalHeight;
			}
			for (int i = 0; i < len; i++) {
				String vString = String.valueOf(arr[i]);
				float tw = paint.measureText(vString);
				// Wrap to the next row when the character would exceed the width
				if (x + tw + textCellSpace > w) {
					x = 0.0f;
					y += fontTotalHeight;
				}
				// The baseline sits four fifths of the way down the row.
				canvas.drawText(vString, x,
						y + fontTotalHeight - fontTotalHeight / 5f, paint);
				x += tw + textCellSpace;
			}
			x = 0.0f;
		}
		// Adds the last row, so two unwrapped lines return twice fontTotalHeight.
		y += fontTotalHeight;
		return y;
	}

	@Override
	public void draw(Canvas canvas) {
		if (this.iszoom) {
			// A rate of 90 or 270 gives an odd quotient, so the box's height becomes the wrap
			// width to match the turned text.
			int rt = this.rate / 90;
			if (rt % 2 == 0) {
				this.tempWidth = this.RWidth();
				this.tempHeight = this.RHeight();
			} else {
				this.tempWidth = this.RHeight();
				this.tempHeight = this.RWidth();
			}
			init();
		}
		canvas.drawBitmap(bmp, RectLeft, RectTop, null);
		// The box is resized to bmp after drawing, so later hit tests and sizes follow the
		// rendered image.
		RectRight = RectLeft + bmp.getWidth();
		RectBottom = RectTop + bmp.getHeight();
		width = RWidth();
		height = RHeight();
		super.draw(canvas);
	}
}
