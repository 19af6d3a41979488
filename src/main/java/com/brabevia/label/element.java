package com.brabevia.label;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.brabevia.kmprinter.Global;
import com.brabevia.kmprinter.MainActivity;
import com.brabevia.tool.utility;

import java.io.Serializable;

// Base of every label item. Public fields are the XML tags of <element>, so names and int/float types are fixed.
public class element implements Serializable {
	private static final long serialVersionUID = 4125931570262215838L;
	public int type = 0;
	public String id = "";
	public String _content = "";
	public String Title = "";
	public boolean isselected = false;
	public boolean isclicked = false;
	public boolean iszoom = false;
	public float RectLeft = 0f;
	public float RectTop = 0f;
	public float RectRight = 0f;
	public float RectBottom = 0f;
	public float width = 0f;
	public float height = 0f;
	public float left = 0f;
	public float top = 0f;
	public float tempWidth = 0f;
	public float tempHeight = 0f;
	public float scale = 1f;
	public int rate = 0;
	public int fontIndex = Global.gloablFont().FontSize;
	public int fontBlod = 0;
	public int fontItalic = 0;
	public int fontUnderline = 0;
	public String familyName = "";
	public int dataSourceColIndex = -1;
	public String dataSourceColName = "";
	public int datamode = 0;
	public int zoomdirect = 0;
	public int isLock = 0;
	public int isPrinter = 1;
	public int barckgroundTransparency = Global.gloablOther().barckgroundTransparency;
	public int barcodeType = 0;
	public int encoding = 0;
	public int errorCorrectionLevel = 0;
	public int blankSpaceWidth = 0;
	public float LtSelectRectLeft;
	public float LtSelectRectTop;
	public float LtSelectRectRight;
	public float LtSelectRectBottom;
	public float RtSelectRectLeft;
	public float RtSelectRectTop;
	public float RtSelectRectRight;
	public float RtSelectRectBottom;
	public float RbSelectRectLeft;
	public float RbSelectRectTop;
	public float RbSelectRectRight;
	public float RbSelectRectBottom;
	public float LbSelectRectLeft;
	public float LbelectRectTop;
	public float LbelectRectRight;
	public float LbSelectRectBottom;

	/** The render that drawRender shows; init() of each kind but text makes it. */
	Bitmap bmp;

	public element() {
	}

	public void init() {
	}

	public void draw(Canvas canvas) {
		if (!isselected)
			return;
		float hs = utility.MM2Px(1f);
		LtSelectRectLeft = RectLeft - hs;
		LtSelectRectTop = RectTop - hs;
		LtSelectRectRight = RectLeft + hs;
		LtSelectRectBottom = RectTop + hs;
		RtSelectRectLeft = RectRight - hs;
		RtSelectRectTop = RectTop - hs;
		RtSelectRectRight = RectRight + hs;
		RtSelectRectBottom = RectTop + hs;
		RbSelectRectLeft = RectRight - hs;
		RbSelectRectTop = RectBottom - hs;
		RbSelectRectRight = RectRight + hs;
		RbSelectRectBottom = RectBottom + hs;
		LbSelectRectLeft = RectLeft - hs;
		LbelectRectTop = RectBottom - hs;
		LbelectRectRight = RectLeft + hs;
		LbSelectRectBottom = RectBottom + hs;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLUE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1f);
		canvas.drawRect(RectLeft, RectTop, RectRight, RectBottom, paint);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(LtSelectRectLeft, LtSelectRectTop, LtSelectRectRight, LtSelectRectBottom, paint);
		canvas.drawRect(RtSelectRectLeft, RtSelectRectTop, RtSelectRectRight, RtSelectRectBottom, paint);
		canvas.drawRect(RbSelectRectLeft, RbSelectRectTop, RbSelectRectRight, RbSelectRectBottom, paint);
		canvas.drawRect(LbSelectRectLeft, LbelectRectTop, LbelectRectRight, LbSelectRectBottom, paint);
	}

	/** Places the box at x, y with the size w x h, which is also the size rendered. */
	void setBox(float x, float y, float w, float h) {
		RectLeft = RectLeft + x;
		RectTop = RectTop + y;
		RectRight = RectLeft + w;
		RectBottom = RectTop + h;
		width = this.RWidth();
		height = this.RHeight();
		tempWidth = w;
		tempHeight = h;
	}

	/**
	 * Draws the render at the box, rendered again at the box size while it is resized (the box is
	 * swapped at 90 or 270 degrees); the box then follows the render.
	 */
	void drawRender(Canvas canvas) {
		if (this.iszoom) {
			if (this.rate / 90 % 2 == 0) {
				this.tempWidth = this.RWidth();
				this.tempHeight = this.RHeight();
			} else {
				this.tempWidth = this.RHeight();
				this.tempHeight = this.RWidth();
			}
			init();
		}
		if (bmp != null) {
			canvas.drawBitmap(bmp, RectLeft, RectTop, null);
			RectRight = RectLeft + bmp.getWidth();
			RectBottom = RectTop + bmp.getHeight();
			width = RWidth();
			height = RHeight();
		}
	}

	/**
	 * Rescales the box from this element's scale to the current label's scale, then renders again.
	 * A scale of 0 (view not laid out yet) is ignored.
	 */
	public void reset() {
		float ns = MainActivity.currentLabel.lb.scale;
		if (ns > 0 && scale > 0 && ns != scale) {
			float r = ns / scale;
			RectLeft *= r;
			RectTop *= r;
			RectRight *= r;
			RectBottom *= r;
			left *= r;
			top *= r;
			tempWidth *= r;
			tempHeight *= r;
			width = RWidth();
			height = RHeight();
			scale = ns;
		}
		init();
	}

	public float RWidth() {
		return RectRight - RectLeft;
	}

	public float RHeight() {
		return RectBottom - RectTop;
	}
}
