package com.brabevia.tool;

import com.brabevia.kmprinter.MainActivity;

import java.io.FileWriter;

/**
 * Appends a line to the print log, BrabeViaPrinter/log.txt; never throws.
 */
public class TXT {
	public static void writeTxt(String line) {
		try {
			FileWriter writer = new FileWriter(MainActivity.contentPathString + "/BrabeViaPrinter/log.txt", true);
			writer.write(line + "\r\n");
			writer.close();
		} catch (Exception e) {
		}
	}
}
