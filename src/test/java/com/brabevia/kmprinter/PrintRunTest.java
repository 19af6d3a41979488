/*
 * Robolectric tests of the print path, from the main screen's print button through the preview to
 * the print screen, and of the SDK entry points. start() writes a jxl workbook with a header row
 * and three data rows. It binds a 48x48 label's text and 1D barcode to its two columns, saves the
 * label, and restarts MainActivity so the saved label is the current one. preview() and
 * printScreen() walk the screens by recorded intents, and each printed page is checked by filling
 * the label with one row's values and measuring printers.mismatch against it. The
 * PrinterConnectTest instance supplies pairing, connection, waiting and page decoding; its main
 * and lb fields are replaced during start().
 */
package com.brabevia.kmprinter;

import static com.brabevia.kmprinter.PrinterConnectTest.failure;
import static com.brabevia.kmprinter.PrinterConnectTest.read;
import static com.brabevia.kmprinter.PrinterConnectTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevia.label.barcode1delement;
import com.brabevia.label.element;
import com.brabevia.label.label;
import com.brabevia.label.txtelement;
import com.brabevia.sdk.Print;
import com.brabevia.ui.MyDialog;
import com.brabevia.ui.PrintExpandableListView;
import com.dothantech.printer.IDzPrinter;
import com.google.zxing.BarcodeFormat;
import com.printer.sdk.PrinterInstance;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


/** The print button's preview, the print screen's runs over the rows of a data file, and the SDK. */
@RunWith(RobolectricTestRunner.class)
public class PrintRunTest {
	/**
	 * Row 0 is the header written as the sheet's first row, so data rows are 1 to 3 and the tests
	 * name rows by these indices; column 0 feeds element e0 and column 1 feeds e1.
	 */
	static final String[][] ROWS = { { "name", "code" }, { "Tea", "11111111" }, { "Rice", "22222222" }, { "Salt", "33333333" } };
	PrinterConnectTest printers = new PrinterConnectTest();
	/**
	 * Set by printScreen(); moreSettingsAreChosenAndShownOnTheReturn pauses and restarts it around
	 * the settings screen.
	 */
	ActivityController<PrintActvity> print;

	/** Paired printers as PrinterConnectTest has them, and a 48x48 mm label whose text and 1D barcode
	 * take the columns of a three-row file, saved and opened at the next start. */
	@Before
	public void start() throws Exception {
		// Pairs the printers, starts a MainActivity and installs a 48x30 label; the MainActivity
		// and label are both replaced further down.
		printers.start();
		// These paper fields are static, so a value set by a paper test is reset here before it
		// can reach the next test.
		IDzPrinter.Factory.paper = -1;
		PrinterInstance.paper = -1;
		File xls = new File(MainActivity.contentPathString + "/BrabeViaPrinter/data/goods.xls");
		// createWorkbook needs the data directory to exist.
		xls.getParentFile().mkdirs();
		WritableWorkbook book = Workbook.createWorkbook(xls);
		WritableSheet sheet = book.createSheet("goods", 0);
		// jxl's Label takes column then row, so ROWS[r][k] lands at row r, column k of the sheet.
		for (int r = 0; r < ROWS.length; r++)
			for (int k = 0; k < 2; k++)
				sheet.addCell(new Label(k, r, ROWS[r][k]));
		// write() puts the cells into the workbook and close() finishes the file; the label reads
		// it only after both.
		book.write();
		book.close();
		label lb = new label("", 48, 48);
		element[] elements = { new txtelement("name", 5, 5, 200, 40, 0, 1, lb.scale),
				new barcode1delement("12345678", BarcodeFormat.CODE_39, 5, 60, 200, 60, lb.scale) };
		// Element i gets id "e"+i, column i and that column's header name, so e0 takes "name" and
		// e1 takes "code".
		for (int i = 0; i < 2; i++) {
			elements[i].id = "e" + i;
			elements[i].dataSourceColIndex = i;
			elements[i].dataSourceColName = ROWS[0][i];
			lb.AddElement(elements[i].id, elements[i]);
		}
		lb.DataSourcePath = xls.getAbsolutePath();
		LabelSaveHistoryTest.save(lb, "goods");
		// The first MainActivity is torn down and a fresh one started, so the saved label is the
		// one opened, as the javadoc says.
		printers.main.pause().stop().destroy();
		printers.main = Robolectric.buildActivity(MainActivity.class, Start.launcherIntent()).setup();
		Start.grantStorage(printers.main.get());
		// Runs the work the new start posted to the main looper before the label is read.
		ShadowLooper.idleMainLooper();
		// mismatch and t20Pages draw printers.lb, so it must be the label the app actually opened.
		printers.lb = MainActivity.currentLabel.lb;
	}

	/** The main screen's print button (bottom bar tag 4) opens the preview. */
	PrintViewActvity preview() {
		MainActivity main = printers.main.get();
		View button = main.findViewById(R.id.bottombottom).findViewWithTag("4");
		// The button gets a DOWN then an UP touch at (1,1), the way a tap arrives, rather than a
		// performClick.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
		// Robolectric records the started intent instead of launching it; this pops it so the
		// preview can be built from it with its extras.
		Intent sent = shadowOf(main).getNextStartedActivity();
		// The main screen is paused and stopped as it would be once covered by the preview.
		printers.main.pause().stop();
		return Robolectric.buildActivity(PrintViewActvity.class, sent).setup().get();
	}

	/** The print screen as the preview's print opens it on the first row. */
	PrintActvity printScreen() {
		PrintViewActvity view = preview();
		// The preview's right button starts the print screen; its intent carries the shown row as
		// printviewindex.
		view.findViewById(R.id.right).performClick();
		print = Robolectric.buildActivity(PrintActvity.class, shadowOf(view).getNextStartedActivity()).setup();
		return print.get();
	}

	/** Gives the label the row's values: what a page of the row must show. */
	void fill(int r) {
		// Each element takes the cell of its own column from row r; for r = 2, e0 gets "Rice" and
		// e1 gets "22222222".
		for (element el : printers.lb.Elements)
			el._content = ROWS[r][el.dataSourceColIndex];
	}

	/** The print screen's row that holds the view. */
	static View rowOf(Activity a, int id) {
		// Returns the view's parent, so a test clicks the whole row rather than the view inside
		// it.
		return (View) a.findViewById(id).getParent();
	}

	static Bitmap shown(PrintViewActvity view) {
		// Assumes the preview's image view holds a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) view.findViewById(R.id.printviewlabelimage)).getDrawable()).getBitmap();
	}

	/** The PNG pages the T10 printer stand-in wrote, in order. */
	static List<Bitmap> pngPages() {
		File[] files = PrinterConnectTest.OUT.listFiles((dir, name) -> name.endsWith(".png"));
		// Sorts by the number in the name rather than as text, which would put a name ending 10
		// before one ending 2.
		Arrays.sort(files, (a, b) -> Integer.compare(number(a), number(b)));
		List<Bitmap> pages = new ArrayList<Bitmap>();
		for (File f : files)
			pages.add(BitmapFactory.decodeFile(f.getPath()));
		return pages;
	}

	static int number(File f) {
		// Drops every non-digit and parses the rest; a name with no digits throws
		// NumberFormatException.
		return Integer.parseInt(f.getName().replaceAll("\\D", ""));
	}

	/**
	 * Connects the T10 and deletes old PNG pages from OUT, so page counts in a test start at zero.
	 */
	void pickT10() throws Exception {
		printers.pickBluetooth("T10-44:10");
		PrinterConnectTest.OUT.mkdirs();
		for (File f : PrinterConnectTest.OUT.listFiles((dir, name) -> name.endsWith(".png")))
			f.delete();
	}

	void assertRowsPrinted(List<Bitmap> pages, int... rows) {
		// There must be one page per expected row; page i is then compared with the label filled
		// from rows[i], and no pixel may differ.
		assertEquals(rows.length, pages.size());
		for (int i = 0; i < rows.length; i++) {
			fill(rows[i]);
			assertEquals(0, printers.mismatch(pages.get(i)));
		}
	}

	@Test
	public void previewPagesThroughTheRowsAndPrintsTheRowShown() {
		PrintViewActvity view = preview();
		txtelement text = (txtelement) printers.lb.Elements.get(0);
		assertEquals("Tea", text._content);
		Bitmap first = shown(view);
		// Stepping back from the first row leaves it on the first row.
		view.findViewById(R.id.lastlabel).performClick();
		assertEquals("Tea", text._content);
		view.findViewById(R.id.nextlabel).performClick();
		assertEquals("Rice", text._content);
		assertEquals("22222222", printers.lb.Elements.get(1)._content);
		assertFalse(first.sameAs(shown(view)));

		view.findViewById(R.id.right).performClick();
		Intent print = shadowOf(view).getNextStartedActivity();
		assertEquals(PrintActvity.class.getName(), print.getComponent().getClassName());
		// After one step forward, to Rice, the print intent carries index 1.
		assertEquals(1, print.getIntExtra("printviewindex", -1));

		view.findViewById(R.id.printviewedit).performClick();
		assertEquals("edit", shadowOf(view).getNextStartedActivity().getStringExtra("action"));
	}

	@Test
	public void threeRowsPrintThreeLabelsTurnedOnceThroughTheWifiPrinter() throws Exception {
		File file = new File("target/wifi-rows.bin");
		// Deleted first so the page count read from it covers this run only.
		file.delete();
		int port = PrinterConnectTest.startWifiPrinter(file);
		printers.connectWifi(port);

		PrintActvity p = printScreen();
		// The TextView03 row opens a choice screen titled with the print direction; value "1" is
		// chosen and returned to the print screen.
		rowOf(p, R.id.TextView03).performClick();
		Activity select = ElementEditTest.started(p);
		assertEquals(p.getString(R.string.newlabel_print_direction), ((TextView) select.findViewById(R.id.yuntextView1)).getText().toString());
		ElementEditTest.choose(select, "1");
		ElementEditTest.answer(p, select);
		p.findViewById(R.id.right).performClick();
		// Waits until the run has ended and the file holds three T10 pages.
		waitFor(() -> PrintActvity.currentPrintCount == 0 && PrinterConnectTest.t10Pages(read(file)).size() == 3);
		assertNull(MyDialog._builder);
		// The connecting and progress dialogs have left the window, not only been hidden.
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertTrue(d.findViewById(R.id.tv_cancel_print) == null || !d.getWindow().getDecorView().isAttachedToWindow());
		List<Bitmap> pages = new ArrayList<Bitmap>();
		// Direction 1 sends the pages turned, so each decoded page is rotated by -90 degrees back
		// to the label's orientation before comparing.
		Matrix back = new Matrix();
		back.postRotate(-90);
		for (Bitmap page : PrinterConnectTest.t10Pages(read(file)))
			pages.add(Bitmap.createBitmap(page, 0, 0, page.getWidth(), page.getHeight(), back, true));
		assertRowsPrinted(pages, 1, 2, 3);
	}

	@Test
	public void chosenPagesRefuseAPageOutOfRangeAndPrintInRowOrder() throws Exception {
		pickT10();
		PrintActvity p = printScreen();
		// Clicking the page-range row enables its text field.
		rowOf(p, R.id.editText1).performClick();
		EditText pages = (EditText) p.findViewById(R.id.editText1);
		assertTrue(pages.isEnabled());
		// Page 4 is past the three rows, so the out-of-range toast is expected; "1.5" then gets
		// the type toast, and neither prints a page.
		pages.setText("3,4");
		p.findViewById(R.id.right).performClick();
		waitFor(() -> p.getString(R.string.the_page_range_out).equals(ShadowToast.getTextOfLatestToast()));
		pages.setText("1.5");
		p.findViewById(R.id.right).performClick();
		waitFor(() -> p.getString(R.string.The_page_range_type).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, pngPages().size());

		// A range written out of order and with a space prints rows 1 and 3 in row order.
		pages.setText("3, 1");
		p.findViewById(R.id.right).performClick();
		waitFor(() -> PrintActvity.currentPrintCount == 0 && pngPages().size() == 2);
		assertRowsPrinted(pngPages(), 1, 3);
	}

	@Test
	public void copiesRepeatEachLabelOrTheWholeRunByPage() throws Exception {
		pickT10();
		PrintActvity p = printScreen();
		// One click on imageView3 is expected to make two copies: six pages, each pair identical.
		p.findViewById(R.id.imageView3).performClick();
		p.findViewById(R.id.right).performClick();
		waitFor(() -> PrintActvity.currentPrintCount == 0 && pngPages().size() == 6);
		List<Bitmap> each = pngPages();
		for (int i = 0; i < 6; i += 2)
			assertTrue(each.get(i).sameAs(each.get(i + 1)));
		assertRowsPrinted(Arrays.asList(each.get(0), each.get(2), each.get(4)), 1, 2, 3);

		// The imageView09 row switches to by-page copies, so the whole run repeats: rows 1, 2, 3,
		// 1, 2, 3.
		rowOf(p, R.id.imageView09).performClick();
		p.findViewById(R.id.right).performClick();
		waitFor(() -> PrintActvity.currentPrintCount == 0 && pngPages().size() == 12);
		List<Bitmap> byPage = pngPages().subList(6, 12);
		// Page i of the by-page run matches page (i % 3) * 2 of the first run; for i = 4 that is
		// page 2, row 2's first copy.
		for (int i = 0; i < 6; i++)
			assertTrue(byPage.get(i).sameAs(each.get(i % 3 * 2)));
	}

	@Test
	public void pageFailedForWantOfPaperIsRetriedOnceLoaded() throws Exception {
		pickT10();
		// The test expects this to fail a page for want of paper; the failure message must hold
		// "2" and the NoPaper reason name.
		IDzPrinter.Factory.paper = 1;
		printScreen().findViewById(R.id.right).performClick();
		waitFor(() -> failure() != null);
		String message = shadowOf(failure()).getMessage().toString();
		assertTrue(message, message.contains("2") && message.contains(IDzPrinter.PrintFailReason.NoPaper.name()));

		// Paper is restored before pressing retry, so the retried run succeeds; the three rows
		// appear once each in the PNG pages.
		IDzPrinter.Factory.paper = -1;
		failure().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> PrintActvity.currentPrintCount == 0 && pngPages().size() == 3);
		assertRowsPrinted(pngPages(), 1, 2, 3);
	}

	@Test
	public void t20ReprintsFromTheFailedPageOnceLoaded() throws Exception {
		// The T20 output file is named after the printer's address with ':' replaced by '-'.
		File file = new File(PrinterConnectTest.OUT, PrinterConnectTest.T20.replace(':', '-') + ".bin");
		file.delete();
		printers.pickBluetooth("T20-44:20");
		PrinterInstance.paper = 1;
		printScreen().findViewById(R.id.right).performClick();
		waitFor(() -> failure() != null);
		String message = shadowOf(failure()).getMessage().toString();
		assertTrue(message, message.contains("2") && message.contains(IDzPrinter.PrintFailReason.NoPaper.name()));
		// Retry on the T20 opens a second dialog whose editText4 is expected to hold the failed
		// page, 2.
		failure().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog from = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("2", ((EditText) from.findViewById(R.id.editText4)).getText().toString());

		PrinterInstance.paper = -1;
		// Confirming reprints from page 2, so row 2 appears twice among the decoded pages.
		from.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> PrintActvity.currentPrintCount == 0);
		assertNull(MyDialog._builder);
		// The page that met the empty roll was sent, then sent again.
		assertRowsPrinted(printers.t20Pages(read(file)), 1, 2, 2, 3);
	}

	@Test
	public void moreSettingsAreChosenAndShownOnTheReturn() {
		PrintActvity p = printScreen();
		// The left button opens the more-settings screen; the print screen is stopped behind it.
		p.findViewById(R.id.left).performClick();
		print.pause().stop();
		PrintSettingMoreActivity more = (PrintSettingMoreActivity) Robolectric
				.buildActivity(PrintSettingMoreActivity.class, shadowOf(p).getNextStartedActivity()).setup().get();
		// Row tag, the label's value shown as selected, the value chosen.
		String[][] choices = { { "0", "6", "8" }, { "1", "3", "5" }, { "2", "2", "3" } };
		// Each row is found by its tag; the choice screen must receive the label's current value,
		// then gets the new one.
		for (String[] c : choices) {
			more.findViewById(R.id.content34).findViewWithTag(c[0]).performClick();
			Activity select = ElementEditTest.started(more);
			assertEquals(c[1], select.getIntent().getStringExtra("value"));
			ElementEditTest.choose(select, c[2]);
			ElementEditTest.answer(more, select);
		}
		// The choices are written into the label's Printinfo: density 8, speed 5, quantity 3.
		assertEquals(8, printers.lb.Printinfo.PrintDestiny);
		assertEquals(5, printers.lb.Printinfo.PrintSpeed);
		assertEquals(3, printers.lb.Printinfo.PrintQuantity);
		more.findViewById(R.id.reback).performClick();
		assertTrue(more.isFinishing());
		// Restarting the print screen makes it show the new values; speed 5 is expected to read as
		// fastest and quantity 3 as high.
		print.restart().resume();
		assertEquals("8", ((TextView) p.findViewById(R.id.printdestinytext)).getText().toString());
		assertEquals(p.getString(R.string.fastest), ((TextView) p.findViewById(R.id.printspeedtext)).getText().toString());
		assertEquals(p.getString(R.string.high), ((TextView) p.findViewById(R.id.printquantitytext)).getText().toString());
	}

	@Test
	public void printSettingsListOpensEveryGroup() {
		// expandGroup returns true for a group that was not expanded yet, so all five groups 0 to
		// 4 must open.
		ExpandableListView list = new ExpandableListView(printers.main.get());
		list.setAdapter(new PrintExpandableListView(printers.main.get()).adapter);
		for (int g = 0; g < 5; g++)
			assertTrue(list.expandGroup(g));
		// Measuring and laying out builds every expanded child view; the test passes if none of
		// this throws.
		list.measure(0, 0);
		list.layout(0, 0, 320, 4000);
	}

	@Test
	public void sdkPrintsTextAndBarcodeOnAPairedPrinterFoundByName() throws Exception {
		File file = new File(PrinterConnectTest.OUT, PrinterConnectTest.T20.replace(':', '-') + ".bin");
		file.delete();
		SDKtest demo = Robolectric.buildActivity(SDKtest.class).setup().get();
		Print sdk = Print.GetInstance(demo);
		label lb = sdk.createLabel(48, 30);
		sdk.createTXT(lb, "Tea 3.50", 2, 2, 40, 8);
		sdk.createBarcode1d(lb, "12345678", 2, 12, 40, 14);
		// Found among the paired devices by name, in any case.
		sdk.PintLabel("t20-44:20", lb);
		// Waits for the last byte written to be 0x0C, the end byte that t20Pages accepts.
		waitFor(() -> file.length() > 0 && read(file)[(int) file.length() - 1] == 0x0C);
		// t20Pages derives page height from printers.lb, and mismatch draws it, so it must be the
		// SDK's label.
		printers.lb = lb;
		List<Bitmap> pages = printers.t20Pages(read(file));
		assertEquals(1, pages.size());
		assertEquals(0, printers.mismatch(pages.get(0)));

		// The demo screen's image print: a mistyped address is refused, a paired one gets five copies.
		EditText address = (EditText) demo.findViewById(R.id.editText);
		// Only part of the address, so the demo is expected to show the toast below and print
		// nothing.
		address.setText("44:20");
		demo.findViewById(R.id.button).performClick();
		waitFor(() -> "\u6253\u5370\u673a\u8fde\u63a5\u5931\u8d25\uff01".equals(ShadowToast.getTextOfLatestToast()));
		address.setText(PrinterConnectTest.T20.toLowerCase());
		demo.findViewById(R.id.button).performClick();
		// t20Pages sizes each page from this label's height-to-width ratio; 1 by 100 makes pages
		// tall enough for the image rows.
		printers.lb = sdk.createLabel(1, 100); // pages tall enough for the image, only counted
		// Six pages: the SDK label printed earlier plus the image's five copies.
		waitFor(() -> printers.t20Pages(read(file)).size() == 6);
	}
}
