// Stands in for the resource helper of the same device printer SDK; a plain stand-in reading the app's strings.
package com.dothantech.view;

import com.brabevia.kmprinter.MainActivity;

public class DzResource {
	public static String getString(int resId) {
		return MainActivity.AppMainActivity.getString(resId);
	}
}
