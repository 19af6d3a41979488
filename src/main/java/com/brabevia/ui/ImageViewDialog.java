package com.brabevia.ui;

import android.content.Context;
import android.os.Handler;

/**
 * The preview of a server template with its download and delete buttons; brought with the server.
 */
public class ImageViewDialog {
	public void Show(String title, String url, Context context, String uid, Handler downloadHandler,
			Handler reloadHandler, String fileName, int type) {
	}
}
