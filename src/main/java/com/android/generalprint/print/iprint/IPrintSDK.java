/*
 * Declares what a printer back end offers: setup with an address, port, command protocol and link
 * type, opening, closing and aborting the printer, parameters passed as a Bundle, and drawing of
 * barcodes, QR codes, bitmaps, text and lines inside a job of given width, height and rotation.
 */
package com.android.generalprint.print.iprint;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;

public interface IPrintSDK {
	void initPrinter(Context context, String address, int port, IProtocol.ProtocolType protocol,
			IProtocol.ConnectType connectType);

	void openPrinter();

	void closePrinter();

	void abortPrinter();

	void setPrintParam(Bundle bundle);

	void startJob(double width, double height, int rotation);

	void commitJob();

	void rotate(float angle);

	void draw1DBarCode(String text, BarcodeFormat type, double x, double y, double w, double h,
			double fontH);

	void draw2DQRCode(String text, double x, double y, double w, double h);

	void drawBitmap(Bitmap bitmap, double x, double y);

	void drawBitmap(Bitmap bitmap, double x, double y, double dstWidth, double dstHeight);

	void drawText(String text, double x, double y, double width, double height, double fontSize,
			int fontStyle);

	void drawLine(double x, double y, double width, double height, int angle);
}
