package com.brabevia.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the label files of one folder into another.
 */
public class Fileutils {
	/** Copies every file of srcDir into dstDir, making dstDir; a missing srcDir copies nothing. */
	public static void getFiles(String srcDir, String dstDir) {
		File[] files = new File(srcDir).listFiles();
		if (files == null)
			return;
		new File(dstDir).mkdirs();
		for (File file : files) {
			if (!file.isFile())
				continue;
			try {
				InputStream in = new FileInputStream(file);
				OutputStream out = new FileOutputStream(new File(dstDir, file.getName()));
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) > 0)
					out.write(buf, 0, len);
				in.close();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
