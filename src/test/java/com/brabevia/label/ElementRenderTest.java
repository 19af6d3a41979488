package com.brabevia.label;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.brabevia.kmprinter.MainActivity;
import com.google.zxing.BarcodeFormat;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each element kind drawn onto a white 400x300 bitmap, as the label renderer does. */
@RunWith(RobolectricTestRunner.class)
public class ElementRenderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static Bitmap render(element el) {
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.WHITE);
		el.draw(new Canvas(b));
		return b;
	}

	static boolean dark(Bitmap b, int x, int y) {
		return Color.red(b.getPixel(x, y)) < 128;
	}

	/** Rows top..bottom-1 as 0/1 text, 1 for dark. */
	static String rows(Bitmap b, int top, int bottom) {
		StringBuilder s = new StringBuilder();
		for (int y = top; y < bottom; y++)
			for (int x = 0; x < b.getWidth(); x++)
				s.append(dark(b, x, y) ? '1' : '0');
		return s.toString();
	}

	static boolean anyDark(Bitmap b, int top, int bottom) {
		return rows(b, top, bottom).contains("1");
	}

	@Test
	public void readerConstructorsDoNotThrowAndEmptyElementsDrawNothing() {
		imageelement missing = new imageelement(null, 0, 0);
		missing.imageUrlString = "/none.png";
		missing.tempWidth = 50;
		element[] els = { new element(), new barcode1delement("", BarcodeFormat.CODE_128, 0, 0, 0, 0, 1),
				new barcode2delement("", new Property(), 0, 0, 0, 0, 1), new imageelement(null, 0, 0),
				new lineelement(0, 0, 0, 0, 0, 0, 1f), new tableelement(0, 0, 0, 0, 0, 0, 0, 1f), missing,
				// Content the symbology refuses (EAN-13 takes digits only).
				new barcode1delement("abc", BarcodeFormat.EAN_13, 10, 10, 300, 100, 1f) };
		for (element el : els) {
			el.init();
			assertFalse(anyDark(render(el), 0, 300));
		}
	}

	@Test
	public void barcode1dFollowsBarcodeTypeAndTextPlace() {
		barcode1delement el = new barcode1delement("12345670", BarcodeFormat.CODE_128, 0, 0, 300, 100, 1f);
		el.textPlace = 2;
		Set<String> bars = new HashSet<String>();
		for (int code : new int[] { 0, 1, 2, 4, 7 }) {
			el.barcodeType = code;
			el.init();
			Bitmap b = render(el);
			assertTrue(anyDark(b, 50, 51));
			assertEquals(rows(b, 5, 6), rows(b, 95, 96));
			bars.add(rows(b, 50, 51));
		}
		assertEquals(5, bars.size());
		// The text takes the bottom (0) or top (1) rows instead of the bars.
		el.barcodeType = 0;
		for (int place = 0; place < 2; place++) {
			el.textPlace = place;
			el.init();
			Bitmap b = render(el);
			int bar = place == 0 ? 15 : 85, text = 100 - bar;
			assertTrue(anyDark(b, bar, bar + 1));
			assertNotEquals(rows(b, bar, bar + 1), rows(b, text, text + 1));
			assertTrue(anyDark(b, text - 15, text + 15));
		}
	}

	@Test
	public void barcode2dFollowsTypeAndErrorLevel() {
		// Four types at level L, then QR at level H. L is also zxing's QR default, so a type wrongly
		// rendered as QR would repeat code 0.
		Property p = new Property();
		Set<String> codes = new HashSet<String>();
		for (int t = 0; t < 5; t++) {
			p.barcodeType = t % 4;
			p.errorCorrectionLevel = t / 4 * 3;
			barcode2delement el = new barcode2delement("HELLO 2D", p, 10, 10, 120, 60, 1f);
			Bitmap b = render(el);
			assertTrue(anyDark(b, 0, 300));
			codes.add(rows(b, 0, 300));
			// QR, Data Matrix and Aztec are square at tempWidth.
			if (t != 2)
				assertEquals(120f, el.RHeight(), 0f);
		}
		assertEquals(5, codes.size());
	}

	static Bitmap line(lineelement el, int lineType, int fillRect, int rate) {
		el.lineType = lineType;
		el.fillRect = fillRect;
		el.rate = rate;
		el.init();
		return render(el);
	}

	@Test
	public void lineTypeFillAndRate() {
		lineelement el = new lineelement(10, 10, 100, 60, 0.5f, 2f, 1f);
		Bitmap b = line(el, 1, 0, 0);
		assertTrue(dark(b, 11, 40));
		assertFalse(dark(b, 60, 40));
		assertTrue(dark(line(el, 1, 1, 0), 60, 40));
		// A line runs across the middle of the box; at 90 degrees the box turns upright.
		b = line(el, 0, 0, 0);
		assertTrue(dark(b, 60, 40));
		assertFalse(dark(b, 60, 15));
		assertTrue(dark(line(el, 0, 0, 90), 40, 60));
		assertEquals(60f, el.RWidth(), 0f);
		assertEquals(100f, el.RHeight(), 0f);
	}

	@Test
	public void tableDrawsBorderRowAndColumnLines() {
		// 2 rows x 3 columns in 300x200 at (10, 10): lines at y 110 and x 110, 210.
		Bitmap b = render(new tableelement(2, 3, 10, 10, 300, 200, 0.3f, 1f));
		assertTrue(dark(b, 60, 110));
		assertTrue(dark(b, 110, 60));
		assertTrue(dark(b, 60, 10));
		assertFalse(dark(b, 60, 60));
	}

	@Test
	public void imageIsKeptAsFileAndReloadsFromItsPath() {
		MainActivity.contentPathString = tmp.getRoot().getPath();
		Bitmap red = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		String path = new imageelement(red, 0, 0).imageUrlString;
		assertTrue(path.startsWith(MainActivity.contentPathString + "/BrabeViaPrinter/temps/"));
		assertTrue(new File(path).isFile());
		imageelement el = new imageelement(null, 0, 0);
		el.imageUrlString = path;
		el.RectLeft = el.RectTop = 5;
		el.tempWidth = el.tempHeight = 40;
		el.init();
		Bitmap b = render(el);
		assertEquals(Color.RED, b.getPixel(25, 25));
		assertEquals(Color.WHITE, b.getPixel(50, 50));
		assertEquals(45f, el.RectRight, 0f);
	}
}
