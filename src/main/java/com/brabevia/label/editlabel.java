package com.brabevia.label;

import android.app.Activity;
import android.os.Handler;
import android.widget.EditText;

// The editing canvas: a baselabel that works on the shared label itself.
public class editlabel extends baselabel {
	public boolean isEditMode = false;
	public EditText editmodeEditText;
	public Handler callbackHandler;
	public boolean MulSelectMode = false;

	public editlabel(Activity activity, label lb) {
		super(activity, lb);
	}

	public void init(label lb) {
		this.lb = lb;
	}

	public void refresh(boolean b) {
		invalidate();
	}
}
