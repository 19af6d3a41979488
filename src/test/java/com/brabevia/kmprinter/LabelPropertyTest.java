/*
 * Tests LabelPropertyActivity, the screen that edits a label's name, size, page type, print
 * direction, data file and background image. Each test launches the main screen, installs a fresh
 * label of every element kind as MainActivity.currentLabel.lb and builds the property screen over
 * it, so every change the screen makes shows up on the test's own lb. Screens it starts are
 * handled while it sits paused and stopped by leave(), and back() then restarts and resumes it
 * before the checks.
 */
package com.brabevia.kmprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.brabevia.label.label;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** LabelPropertyActivity's rows, as the editor opens it. */
@RunWith(RobolectricTestRunner.class)
public class LabelPropertyTest {
	/**
	 * The label under edit, the same object the activity changes, so assertions read the results
	 * straight from it.
	 */
	label lb;
	/**
	 * Drives the property screen's lifecycle; leave() and back() send it to the background and
	 * bring it back.
	 */
	ActivityController<LabelPropertyActivity> c;
	LabelPropertyActivity a;

	@Before
	public void start() {
		// Launching the main screen first sets up MainActivity's statics, including currentLabel,
		// which the lines below write into.
		MainActivityTest.launch(Start.launcherIntent());
		lb = LabelSaveHistoryTest.labelOfEveryKind();
		MainActivity.currentLabel.lb = lb;
		// A static, so it is cleared before each test rather than carried over from an earlier
		// one.
		MainActivity.labelName = "";
		c = Robolectric.buildActivity(LabelPropertyActivity.class).setup();
		a = c.get();
	}

	EditText edit(int id) {
		return (EditText) a.findViewById(id);
	}

	String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	View row(String tag) {
		// Rows are found by tag inside the layout two levels above the name field; the tests use
		// tag "1" for the data file, "2" for page type and "3" for print direction.
		return ((View) a.findViewById(R.id.editText21).getParent().getParent()).findViewWithTag(tag);
	}

	/** Clicks the view; the screen then sits in the background until back(). */
	void leave(View v) {
		v.performClick();
		c.pause().stop();
	}

	void back() {
		// Restart then resume, as Android does when a started screen closes, so the checks after
		// it see the screen as the user returns to it.
		c.restart().resume();
	}

	@Test
	public void nameAndSizeAreWrittenOnLeavingAndTheEditorReopens() {
		edit(R.id.editText21).setText("shelf");
		edit(R.id.EditText01).setText("70");
		// The letter O makes the height unreadable, so the reback click shows the height type
		// toast, keeps the screen open and leaves Height at the label's 40.
		edit(R.id.EditText013).setText("3O");
		a.findViewById(R.id.reback).performClick();
		assertEquals(a.getString(R.string.height_padding_type), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		assertEquals(40f, lb.Height, 0f);

		// With valid values the reback click writes width, height and name into lb, marks it
		// unsaved, starts the editor in "edit" mode with the new name and finishes.
		edit(R.id.EditText013).setText("30");
		a.findViewById(R.id.reback).performClick();
		assertEquals(70f, lb.Width, 0f);
		assertEquals(30f, lb.Height, 0f);
		assertEquals("shelf", lb.LabelName);
		assertTrue(lb.isNotSave);
		Intent editor = shadowOf(a).getNextStartedActivity();
		assertEquals(LabelActvity.class.getName(), editor.getComponent().getClassName());
		assertEquals("edit", editor.getStringExtra("action"));
		assertEquals("shelf", editor.getStringExtra("lname"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void pageTypeAndDirectionComeFromPropertySelect() {
		edit(R.id.editText21).setText("shelf");
		edit(R.id.EditText01).setText("70");
		leave(row("2"));
		// The started select screen carries action "pagetype2" and the page-type title; choosing
		// "3" and handing its answer back to a sets PageType to 3, shown as black label paper.
		Activity select = ElementEditTest.started(a);
		assertEquals("pagetype2", select.getIntent().getStringExtra("action"));
		assertEquals(a.getString(R.string.label_page_type), ((TextView) select.findViewById(R.id.yuntextView1)).getText().toString());
		ElementEditTest.choose(select, "3");
		ElementEditTest.answer(a, select);
		back();
		assertEquals(3, lb.Printinfo.PageType);
		assertEquals(a.getString(R.string.Black_label_paper), text(R.id.textView07));

		leave(row("3"));
		select = ElementEditTest.started(a);
		ElementEditTest.choose(select, "1");
		ElementEditTest.answer(a, select);
		back();
		assertEquals(1, lb.Printinfo.PrintDirect);
		assertEquals(a.getString(R.string.Turn_right_90_degrees), text(R.id.TextView06));
		// The typed name and width survive both trips to other screens.
		assertEquals("shelf", text(R.id.editText21));
		assertEquals("70", text(R.id.EditText01));
	}

	@Test
	public void dataFileIsLoadedThroughExportAndCleared() throws Exception {
		// A real xls with a header row and two data rows, written with jxl into the data folder
		// that the export screen lists.
		File xls = new File(MainActivity.contentPathString + "/BrabeViaPrinter/data/goods.xls");
		xls.getParentFile().mkdirs();
		WritableWorkbook book = Workbook.createWorkbook(xls);
		WritableSheet sheet = book.createSheet("goods", 0);
		String[][] cells = { { "name", "price" }, { "Tea", "3.50" }, { "Rice", "2" } };
		for (int r = 0; r < cells.length; r++)
			for (int k = 0; k < 2; k++)
				sheet.addCell(new Label(k, r, cells[r][k]));
		book.write();
		book.close();

		leave(row("1"));
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals("SELECT_FILE", sent.getStringExtra("action"));
		ExportActvity export = Robolectric.buildActivity(ExportActvity.class, sent).setup().get();
		// Group 1 of the export list holds the data files; the loop finds goods.xls among its
		// children and runs past the end if it is absent.
		Object[] files = export.eelv.generals[1];
		int child = 0;
		while (!"goods.xls".equals(((Map<?, ?>) files[child]).get("fileName")))
			child++;
		ExpandableListView list = (ExpandableListView) export.findViewById(R.id.list);
		// Clicking the child at its flat list position picks the file and finishes the export
		// screen; back() then lets the property screen load it.
		list.performItemClick(export.eelv.adapter.getChildView(1, child, false, null, null),
				list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, child)), child);
		assertTrue(export.isFinishing());
		back();

		// The header row becomes the column names and the two rows below it the data source, with
		// cells kept as text such as "3.50".
		assertEquals(Arrays.asList("name", "price"), Arrays.asList(lb.colNameStrings));
		assertEquals(2, Global.dataSourceList.size());
		assertEquals("3.50", ((Map<?, ?>) Global.dataSourceList.get(0)).get("price"));
		assertEquals(xls.getAbsolutePath(), lb.DataSourcePath);
		assertEquals("goods.xls", text(R.id.TextView10));

		// ImageView05 clears the data source: the global rows become null and the path empty.
		a.findViewById(R.id.ImageView05).performClick();
		assertNull(Global.dataSourceList);
		assertEquals("", lb.DataSourcePath);
	}

	@Test
	public void backgroundImageIsPickedCopiedAndDeleted() throws Exception {
		File png = new File(MainActivity.contentPathString, "photo.png");
		Bitmap bmp = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(png);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		leave(a.findViewById(R.id.LinearLayout03));
		Intent sent = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, sent.getAction());
		// A picked file that does not exist leaves the background name empty; a real one is copied
		// into BrabeViaPrinter/temps and the copy's name is shown.
		shadowOf(a).receiveResult(sent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(png.getParent(), "gone.png"))));
		back();
		assertEquals("", text(R.id.TextView09));
		leave(a.findViewById(R.id.LinearLayout03));
		shadowOf(a).receiveResult(sent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		back();
		File copy = new File(lb.backGroundImageUrl);
		assertEquals(MainActivity.contentPathString + "/BrabeViaPrinter/temps", copy.getParent());
		assertTrue(copy.exists());
		assertEquals(copy.getName(), text(R.id.TextView09));

		a.findViewById(R.id.imageView1).performClick();
		// The dialog's negative button is the one that deletes; idling the main looper runs what
		// the click posts before the checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("", lb.backGroundImageUrl);
		assertEquals(View.GONE, a.findViewById(R.id.imageView1).getVisibility());
	}
}
