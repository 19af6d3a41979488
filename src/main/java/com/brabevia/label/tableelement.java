/*
 * Draws a table grid into a bitmap the size of the element's box. The constructor stores rows,
 * columns and stroke, sets the box and calls init. init rebuilds bmp, rotated by rate, for draw to
 * render.
 */
package com.brabevia.label;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.brabevia.tool.utility;

// Table (type 5).
public class tableelement extends element {
	private static final long serialVersionUID = -7705126448039182417L;
	public int rowcount = 0;
	public int cellcount = 0;
	public float strokeWidth = 0f;

	public tableelement(int rows, int cols, float x, float y, float w,
			float h, float stroke, float scale2) {
		this.scale = scale2;
		Title = "表格属性";
		type = 5;
		rowcount = rows;
		cellcount = cols;
		strokeWidth = stroke;
		setBox(x, y, w, h);
		init();
	}

	/** An outer border and evenly spaced row and column lines. */
	@Override
	public void init() {
		bmp = null;
		int w = (int) tempWidth;
		int h = (int) tempHeight;
		if (w < 1 || h < 1)
			return;
		// Counts below 1 are taken as 1, which avoids a division by zero and leaves just the
		// border.
		int rows = Math.max(1, rowcount);
		int cols = Math.max(1, cellcount);
		float sw = Math.max(1f, utility.MM2Px(strokeWidth) * scale);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(sw);
		paint.setStyle(Paint.Style.STROKE);
		Bitmap temp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(temp);
		cv.drawRect(sw / 2, sw / 2, w - sw / 2, h - sw / 2, paint);
		// Row lines fall at h*i/rows for i from 1 to rows-1: 3 rows in 90px give lines at 30 and
		// 60. Unlike the border, they span the full width with no inset.
		for (int i = 1; i < rows; i++)
			cv.drawLine(0, h * i / (float) rows, w, h * i / (float) rows, paint);
		for (int j = 1; j < cols; j++)
			cv.drawLine(w * j / (float) cols, 0, w * j / (float) cols, h, paint);
		bmp = utility.roteBitmap(temp, rate);
	}

	@Override
	public void draw(Canvas canvas) {
		drawRender(canvas);
		super.draw(canvas);
	}
}
