package com.brabevia.ui;

import android.content.Context;

/**
 * Asks for storage access where a caller finds it missing; brought with the settings issue.
 */
public class fileauthorizationDialog {
	public static void show(Context context) {
	}
}
