package com.brabevia.label;

import android.graphics.Canvas;

// Line or shape (type 4). lineType and fillRect use the codes of select_linerecttype and other.fill.
public class lineelement extends element {
	private static final long serialVersionUID = 8843029150377216624L;
	public int lineType = 0;
	public float rectRound = 0f;
	public float lineStrokeWidth = 0f;
	public int fillRect = 0;

	public lineelement(float x, float y, float w, float h,
			float strokeWidth, float round, float scale2) {
		this.scale = scale2;
		Title = "线条属性";
		type = 4;
		lineStrokeWidth = strokeWidth;
		rectRound = round;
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
