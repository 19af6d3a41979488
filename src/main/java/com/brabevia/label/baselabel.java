package com.brabevia.label;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.brabevia.tool.utility;

import java.io.File;
import java.util.List;

/**
 * The view that shows a label at lb.scale: white ground, the background image, then every element.
 */
public class baselabel extends View {
	public label lb;
	String bgPath;
	Bitmap bg;

	public baselabel(Context context, label lb) {
		super(context);
		this.lb = lb;
		if (lb != null) {
			lb.ElementHandler = new Handler() {
				public void handleMessage(Message msg) {
					refresh();
				}
			};
		}
	}

	public void refresh() {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (lb == null)
			return;
		canvas.drawColor(0xffffffff);
		if (lb.backGroundImageUrl != null && !lb.backGroundImageUrl.equals(bgPath)) {
			// Decoded once per image, not on every draw (the editor redraws while dragging).
			bgPath = lb.backGroundImageUrl;
			bg = new File(bgPath).exists() ? BitmapFactory.decodeFile(bgPath) : null;
		}
		if (bg != null && lb.backGroundImageUrl != null)
			canvas.drawBitmap(bg, null, new Rect(0, 0, (int) utility.MM2Px(lb.Width * lb.scale),
					(int) utility.MM2Px(lb.Height * lb.scale)), null);
		List<element> list = lb.GetElements();
		for (int i = 0; i < list.size(); i++) {
			list.get(i).draw(canvas);
		}
	}
}
