package com.brabevia.label;

import android.graphics.Canvas;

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
