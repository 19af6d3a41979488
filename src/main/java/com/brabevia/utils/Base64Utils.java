/*
 * Encodes a bitmap as PNG bytes and returns them as a Base64 string, or null when the bitmap is
 * null. When isHaveNewLine is false, it strips the line breaks that Android's DEFAULT flag
 * inserts.
 */
package com.brabevia.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Base64Utils {
	/**
	 * bitmap转为base64
	 */
	public static String bitmapToBase64(Bitmap bitmap,boolean isHaveNewLine) {

		String result = null;
		ByteArrayOutputStream baos = null;
		try {
			if (bitmap != null) {
				baos = new ByteArrayOutputStream();

				// PNG is lossless, so the quality value 100 does not change the bytes.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

				baos.flush();
				baos.close();

				byte[] bitmapBytes = baos.toByteArray();
				result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
				// DEFAULT output breaks long results into lines, and removing the newline
				// characters gives one unbroken string.
				if(!isHaveNewLine){
					result = result.replaceAll("\n", "");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (baos != null) {
					baos.flush();
					baos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

}
