package com.brabevia.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brabevia.kmprinter.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class Xlsd {
	static public String ConvertXlsd(String labelId) {
		String filename = MainActivity.contentPathString
				+ "/BrabeViaPrinter/labels/" + labelId;
		File newFile;
		newFile = new File(filename + ".xml");
		if (!newFile.exists()) {
			return "";
		}
		StringBuilder xml = new StringBuilder();
		// A read error is logged and gives "", as a missing file does.
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(newFile));
			String temp = null;
			// Lines are joined without separators, so the appended newline is the only split point
			// between XML and image.
			while ((temp = br.readLine()) != null) {
				xml.append(temp);
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (br != null) try { br.close(); } catch (Exception e) { }
		}
		// XML content, a newline, then the label preview as Base64 PNG
		xml.append("\n");
		Bitmap bmp = BitmapFactory.decodeFile(filename + ".png");
		String base64 = utility.bitmapToBase64(bmp, Bitmap.CompressFormat.PNG);
		xml.append(base64);
		return xml.toString();
	}
}
