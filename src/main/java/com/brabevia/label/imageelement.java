package com.brabevia.label;

import android.graphics.Bitmap;
import android.graphics.Canvas;

// Image (type 3). Only imageUrlString is persisted; img is decoded from it by the readers.
public class imageelement extends element {
	private static final long serialVersionUID = -1597303820738326174L;
	public String imageUrlString = "";
	public Bitmap img;

	public imageelement(Bitmap bmp, float x, float y) {
		Title = "图片属性";
		type = 3;
		img = bmp;
		float w = bmp == null ? 0f : bmp.getWidth();
		float h = bmp == null ? 0f : bmp.getHeight();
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
