package com.brabevia.kmprinter;

import android.app.Activity;

public class SystemActivity extends Activity {
	public static void notifyTextView() {
	}
}
