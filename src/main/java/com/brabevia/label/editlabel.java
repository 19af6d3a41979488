package com.brabevia.label;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.EditText;

import com.brabevia.tool.utility;

import java.util.ArrayList;
import java.util.List;

// The editing canvas: a baselabel that works on the shared label itself. A tap picks the topmost
// element, a drag moves the selection, a drag from a corner handle resizes.
public class editlabel extends baselabel {
	public boolean isEditMode = false;
	public EditText editmodeEditText;
	public Handler callbackHandler;
	public boolean MulSelectMode = false;
	element dragged;
	float lastX, lastY;

	public editlabel(Activity activity, label lb) {
		super(activity, lb);
	}

	public void init(label lb) {
		this.lb = lb;
	}

	/** Redraws; true means the label was changed. */
	public void refresh(boolean b) {
		if (b)
			lb.isNotSave = true;
		invalidate();
	}

	public List<element> selected() {
		List<element> list = new ArrayList<element>();
		for (element el : lb.GetElements())
			if (el.isselected)
				list.add(el);
		return list;
	}

	/** Makes el the clicked element; the others lose the selection unless in multi-select (null clears it). */
	public void select(element el) {
		for (element e : lb.GetElements()) {
			e.isclicked = e == el;
			e.isselected = e == el || (MulSelectMode && el != null && e.isselected);
		}
		if (el != null && callbackHandler != null)
			callbackHandler.obtainMessage(0, el).sendToTarget();
		if (el != null && isEditMode && editmodeEditText != null)
			editmodeEditText.setText(el._content);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			dragged = null;
			List<element> list = lb.GetElements();
			for (int i = list.size() - 1; i >= 0 && dragged == null; i--) {
				element el = list.get(i);
				if (el.isselected && el.isLock != 1) {
					el.zoomdirect = hit(x, y, el.LtSelectRectLeft, el.LtSelectRectTop, el.LtSelectRectRight, el.LtSelectRectBottom) ? 1
							: hit(x, y, el.RtSelectRectLeft, el.RtSelectRectTop, el.RtSelectRectRight, el.RtSelectRectBottom) ? 2
							: hit(x, y, el.RbSelectRectLeft, el.RbSelectRectTop, el.RbSelectRectRight, el.RbSelectRectBottom) ? 3
							: hit(x, y, el.LbSelectRectLeft, el.LbelectRectTop, el.LbelectRectRight, el.LbSelectRectBottom) ? 4 : 0;
					if (el.zoomdirect > 0)
						dragged = el;
				}
			}
			for (int i = list.size() - 1; i >= 0 && dragged == null; i--) {
				element el = list.get(i);
				if (hit(x, y, el.RectLeft, el.RectTop, el.RectRight, el.RectBottom)) {
					dragged = el;
					select(el);
				}
			}
			if (dragged == null && !MulSelectMode)
				select(null);
			else if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
		} else if (event.getAction() == MotionEvent.ACTION_MOVE && dragged != null) {
			float dx = x - lastX;
			float dy = y - lastY;
			if (dragged.zoomdirect > 0) {
				resize(dragged, dx, dy);
			} else {
				for (element el : selected())
					shift(el, dx, dy);
			}
			refresh(true);
		} else if (event.getAction() == MotionEvent.ACTION_UP && dragged != null) {
			// Renders once more at the final box, after which the box follows the rendered size.
			if (dragged.iszoom)
				dragged.draw(new Canvas());
			dragged.iszoom = false;
			dragged.zoomdirect = 0;
			invalidate();
		}
		lastX = x;
		lastY = y;
		return true;
	}

	static boolean hit(float x, float y, float left, float top, float right, float bottom) {
		return x >= left && x <= right && y >= top && y <= bottom;
	}

	/** Moves the corner zoomdirect (1 left-top, 2 right-top, 3 right-bottom, 4 left-bottom); a box keeps at least 2 mm. */
	void resize(element el, float dx, float dy) {
		int c = el.zoomdirect;
		float min = utility.MM2Px(2f) * lb.scale;
		float l = el.RectLeft + (c == 1 || c == 4 ? dx : 0);
		float r = el.RectRight + (c == 2 || c == 3 ? dx : 0);
		float t = el.RectTop + (c <= 2 ? dy : 0);
		float b = el.RectBottom + (c >= 3 ? dy : 0);
		if (r - l >= min) {
			el.RectLeft = l;
			el.RectRight = r;
		}
		if (b - t >= min) {
			el.RectTop = t;
			el.RectBottom = b;
		}
		el.iszoom = true;
	}

	/** A quarter turn clockwise for each selected element; a text keeps its centre. */
	public void rotate() {
		for (element el : selected()) {
			el.rate = (el.rate + 90) % 360;
			el.init();
			if (el instanceof txtelement)
				((txtelement) el).rate();
		}
		refresh(true);
	}

	/**
	 * Aligns the selected elements (locked ones stay): 0 left edges, 1 right edges, 2 centres across, 3 centres
	 * up and down, 4 both centres. One element aligns to the label, several to the box around them.
	 */
	public void align(int how) {
		List<element> sel = selected();
		RectF ref = new RectF();
		if (sel.size() > 1) {
			for (element el : sel)
				ref.union(el.RectLeft, el.RectTop, el.RectRight, el.RectBottom);
		} else {
			ref.set(0, 0, utility.MM2Px(lb.Width) * lb.scale, utility.MM2Px(lb.Height) * lb.scale);
		}
		for (element el : sel) {
			float dx = how == 0 ? ref.left - el.RectLeft : how == 1 ? ref.right - el.RectRight
					: how == 3 ? 0 : ref.centerX() - (el.RectLeft + el.RectRight) / 2;
			float dy = how >= 3 ? ref.centerY() - (el.RectTop + el.RectBottom) / 2 : 0;
			shift(el, dx, dy);
		}
		refresh(true);
	}

	/** Moves el unless it is locked. */
	static void shift(element el, float dx, float dy) {
		if (el.isLock == 1)
			return;
		el.RectLeft += dx;
		el.RectRight += dx;
		el.RectTop += dy;
		el.RectBottom += dy;
	}
}
