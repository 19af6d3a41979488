package com.brabevia.label;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.brabevia.kmprinter.MainActivity;
import com.brabevia.tool.utility;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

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
		if (bmp != null) {
			// Kept as a file, since only the path survives a save and reload.
			File dir = new File(MainActivity.contentPathString + "/BrabeViaPrinter/temps");
			dir.mkdirs();
			File file = new File(dir, UUID.randomUUID().toString() + ".png");
			try {
				FileOutputStream out = new FileOutputStream(file);
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				imageUrlString = file.getAbsolutePath();
			} catch (Exception e) {
			}
		}
		setBox(x, y, w, h);
		init();
	}

	/** img (decoded from imageUrlString if missing) at tempWidth x tempHeight, or its own size. */
	@Override
	public void init() {
		bmp = null;
		if (img == null && imageUrlString != null && new File(imageUrlString).isFile())
			img = BitmapFactory.decodeFile(imageUrlString);
		if (img == null)
			return;
		int w = tempWidth >= 1 ? (int) tempWidth : img.getWidth();
		int h = tempHeight >= 1 ? (int) tempHeight : img.getHeight();
		bmp = utility.roteBitmap(Bitmap.createScaledBitmap(img, w, h, true), rate);
	}

	@Override
	public void draw(Canvas canvas) {
		drawRender(canvas);
		super.draw(canvas);
	}
}
