/*
 * Tests for ExportActvity, a screen listing spreadsheet files that can either delete a chosen file
 * or, when opened to pick one, load it as the label's data source. xls writes .xls files with jxl,
 * rows builds each file row's view straight from the expandable list adapter, and click performs
 * an item click at that row's flat list position. Group 1 holds the files in BrabeViaPrinter/data.
 * Loading a file fills MainActivity.currentLabel.lb.colNameStrings, DataSourcePath and
 * Global.dataSourceList, which later tests also see.
 */
package com.brabevia.kmprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ExportActvityTest {

	/** Writes an .xls into BrabeViaPrinter/data/ whose first sheet holds these rows. */
	static File xls(String name, String[][] rows) throws Exception {
		// The data folder is not created here. Every test launches the main screen before calling
		// this.
		File file = new File(MainActivity.contentPathString + "/BrabeViaPrinter/data/" + name);
		WritableWorkbook book = Workbook.createWorkbook(file);
		WritableSheet sheet = book.createSheet("data", 0);
		// Every cell is written as a text Label at column c and row r, so numbers are stored as
		// strings.
		for (int r = 0; r < rows.length; r++)
			for (int c = 0; c < rows[r].length; c++)
				sheet.addCell(new Label(c, r, rows[r][c]));
		// The workbook reaches the file only on write, and close releases it.
		book.write();
		book.close();
		return file;
	}

	/** The file rows the screen shows in a group (0 the storage root, 1 the data folder). */
	static List<View> rows(Activity export, int group) {
		// Row views come straight from the adapter with no convert view or parent, so the list
		// needs no layout to be read.
		ExpandableListAdapter adapter = ((ExpandableListView) export.findViewById(R.id.list)).getExpandableListAdapter();
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < adapter.getChildrenCount(group); i++)
			rows.add(adapter.getChildView(group, i, false, null, null));
		return rows;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static void click(Activity export, int group, int child) {
		ExpandableListView list = (ExpandableListView) export.findViewById(R.id.list);
		// performItemClick takes a flat position that counts group headers and expanded children,
		// so the group and child pair is packed and then converted.
		int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(rows(export, group).get(child), position, child);
	}

	@Test
	public void exportListsTheDataFilesAndDeletesTheChosenOne() throws Exception {
		Activity main = MainActivityTest.launch(Start.launcherIntent());
		xls("a.xls", new String[][] { { "name" }, { "tea" } });
		xls("b.xls", new String[][] { { "name" }, { "rice" } });
		// The export screen is built from the intent that SystemActivityTest.press gets from the
		// main screen.
		Activity export = Robolectric.buildActivity(ExportActvity.class, SystemActivityTest.press(main, 3)).setup().get();
		List<View> shown = rows(export, 1);
		assertEquals(2, shown.size());
		// Each row shows the file's time as yyyy-MM-dd HH:mm:ss and its size in KB.
		assertTrue(text(shown.get(0), R.id.textViewprintname).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertTrue(text(shown.get(0), R.id.textView3).endsWith("KB"));
		// Names are captured before the delete so the test can check which file went and which
		// stayed, whatever order the list uses.
		String gone = text(shown.get(0), R.id.textView1), kept = text(shown.get(1), R.id.textView1);
		Start.save(export.getWindow().getDecorView(), "export.png");

		// The row is selected first, and then the left button asks for confirmation before
		// deleting.
		click(export, 1, 0);
		export.findViewById(R.id.left).performClick();

		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The list is refreshed only once the posted work has run.
		ShadowLooper.idleMainLooper();
		assertFalse(new File(MainActivity.contentPathString + "/BrabeViaPrinter/data/" + gone).exists());
		shown = rows(export, 1);
		assertEquals(1, shown.size());
		assertEquals(kept, text(shown.get(0), R.id.textView1));
	}

	@Test
	public void aDataFileChosenForTheLabelFillsItsRowsUpToTheFirstShortRow() throws Exception {
		MainActivityTest.launch(Start.launcherIntent());
		// Reading stops at the first row with fewer cells than the header. Here that is the
		// one-cell "note" row, so tea and rice are loaded, salt is not, and the size is 2.
		xls("goods.xls", new String[][] { { "name", "price" }, { "tea", "3" }, { "rice", "5" }, { "note" },
				{ "salt", "2" } });
		Global.dataSourceList = null;
		ActivityController<LabelPropertyActivity> property = Robolectric.buildActivity(LabelPropertyActivity.class)
				.setup();
		// Option "1" on the label property screen starts the export screen in picking mode, where
		// the bottom toolbar is hidden.
		property.get().findViewById(R.id.content34).findViewWithTag("1").performClick();
		Intent pick = shadowOf(property.get()).getNextStartedActivity();
		Activity export = Robolectric.buildActivity(ExportActvity.class, pick).setup().get();
		assertEquals(View.GONE, export.findViewById(R.id.bottomtool).getVisibility());

		click(export, 1, 0);
		// Picking a file closes the screen. The header row becomes the column names, and each
		// later row becomes a map keyed by those names.
		assertTrue(export.isFinishing());
		assertArrayEquals(new String[] { "name", "price" }, MainActivity.currentLabel.lb.colNameStrings);
		assertEquals(2, Global.dataSourceList.size());
		assertEquals("5", ((Map<?, ?>) Global.dataSourceList.get(1)).get("price"));
		// The property screen shows the chosen file's name only after it resumes.
		property.pause().resume();
		assertEquals("goods.xls", ((TextView) property.get().findViewById(R.id.TextView10)).getText().toString());
		// The static data source is reset so other tests start without it.
		Global.dataSourceList = null;
		MainActivity.currentLabel.lb.DataSourcePath = "";
	}

	@Test
	public void anXlsxDataFileIsReadAsItShows() throws Exception {
		MainActivityTest.launch(Start.launcherIntent());
		XSSFWorkbook book = new XSSFWorkbook();
		Sheet sheet = book.createSheet("data");
		sheet.createRow(0).createCell(0).setCellValue("name");
		sheet.getRow(0).createCell(1).setCellValue("price");
		sheet.createRow(1).createCell(0).setCellValue("tea");
		// The price cell is numeric here, and it comes back as the string "3.5".
		sheet.getRow(1).createCell(1).setCellValue(3.5);
		FileOutputStream out = new FileOutputStream(MainActivity.contentPathString + "/BrabeViaPrinter/data/goods.xlsx");
		book.write(out);
		out.close();
		// The "SELECT_FILE" action opens the screen straight into picking mode.
		Activity export = Robolectric.buildActivity(ExportActvity.class, new Intent().putExtra("action", "SELECT_FILE")).setup().get();
		click(export, 1, 0);
		assertArrayEquals(new String[] { "name", "price" }, MainActivity.currentLabel.lb.colNameStrings);
		assertEquals("3.5", ((Map<?, ?>) Global.dataSourceList.get(0)).get("price"));
		assertTrue(MainActivity.currentLabel.lb.DataSourcePath.endsWith("goods.xlsx"));
	}
}
