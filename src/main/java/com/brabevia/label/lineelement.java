/*
 * Draws a line or shape into a bitmap the size of the element's box. The constructor takes the
 * shape and fill codes from the global settings, sets the box and calls init. init rebuilds bmp,
 * rotated by rate, and draw then renders it.
 */
package com.brabevia.label;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.brabevia.kmprinter.Global;
import com.brabevia.tool.utility;

// Line or shape (type 4). lineType and fillRect use the codes of select_linerecttype and other.fill.
public class lineelement extends element {
	private static final long serialVersionUID = 8843029150377216624L;
	public int lineType = 0;
	public float rectRound = 0f;
	public float lineStrokeWidth = 0f;
	public int fillRect = 0;

	/**
	 * lineType and fillRect come from Global.gloablOther(), not from the arguments. scale is set
	 * before init because init multiplies the stroke and the radius by it.
	 */
	public lineelement(float x, float y, float w, float h,
			float strokeWidth, float round, float scale2) {
		this.scale = scale2;
		Title = "线条属性";
		type = 4;
		lineType = Global.gloablOther().recttype;
		fillRect = Global.gloablOther().fill;
		lineStrokeWidth = strokeWidth;
		rectRound = round;
		setBox(x, y, w, h);
		init();
	}

	/** 0 line across the middle, 1 rectangle, 2 rounded rectangle, 3 ellipse, 4 circle; the stroke stays inside. */
	@Override
	public void init() {
		// Cleared first so that a box under 1px leaves no stale bitmap behind.
		bmp = null;
		int w = (int) tempWidth;
		int h = (int) tempHeight;
		if (w < 1 || h < 1)
			return;
		// The stroke is at least 1px: for example, 0.5 mm at 160 dpi and scale 1 gives about
		// 3.15px.
		float sw = Math.max(1f, utility.MM2Px(lineStrokeWidth) * scale);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(sw);
		paint.setStyle(fillRect == 1 ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
		Bitmap temp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(temp);
		// The rectangle is inset by half the stroke, so the stroke, which is centred on the edge,
		// is not clipped by the bitmap.
		RectF r = new RectF(sw / 2, sw / 2, w - sw / 2, h - sw / 2);
		if (lineType == 1) {
			cv.drawRect(r, paint);
		} else if (lineType == 2) {
			float rd = utility.MM2Px(rectRound) * scale;
			cv.drawRoundRect(r, rd, rd, paint);
		} else if (lineType == 3) {
			cv.drawOval(r, paint);
		} else if (lineType == 4) {
			// The radius leaves room for the stroke: a 100x60 box with a 4px stroke gives radius
			// 28, centred at (50,30).
			cv.drawCircle(w / 2f, h / 2f, (Math.min(w, h) - sw) / 2, paint);
		} else {
			cv.drawLine(0, h / 2f, w, h / 2f, paint);
		}
		bmp = utility.roteBitmap(temp, rate);
	}

	@Override
	public void draw(Canvas canvas) {
		drawRender(canvas);
		super.draw(canvas);
	}
}
