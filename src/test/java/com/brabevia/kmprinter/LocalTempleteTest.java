/*
 * Tests opening local templates: the file is moved under templetes/Shop, the templates screen is
 * opened through the main screen's templates button, and the first template row's imageView2 is
 * clicked. Either an xlsd exported from a saved label or a png whose name carries size and
 * settings becomes MainActivity.currentLabel's label as a new label with its data source cleared,
 * and the returned "edit" intent starts the editor on it. The last test covers the permission
 * prompt when storage was never granted.
 */
package com.brabevia.kmprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brabevia.label.label;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocalTempleteTest {

	/** Lays out the ListView a screen added to this layout and returns its first row. */
	static View firstRow(View layout) {
		// ListView rows exist only after layout; 320 by 2000 leaves room for the rows the tests
		// read.
		ListView list = (ListView) ((LinearLayout) layout).getChildAt(0);
		list.measure(0, 0);
		list.layout(0, 0, 320, 2000);
		return list.getChildAt(0);
	}

	/** Puts the file under templetes/Shop/, opens the templates screen from the main one and uses the file. */
	static Intent useLocalTemplete(Activity main, File file, String name) throws Exception {
		File category = new File(MainActivity.contentPathString + "/BrabeViaPrinter/templetes/Shop");
		category.mkdirs();
		// The templates screen lists what lies under templetes, so the file is moved there before
		// the screen opens; renameTo's result is not checked.
		file.renameTo(new File(category, name));
		Activity templetes = Robolectric.buildActivity(TempleteActivity.class, SystemActivityTest.press(main, 1))
				.setup().get();
		// Idling 20 ms of main looper time lets delayed work on the templates screen finish before
		// the rows are read.
		shadowOf(templetes.getMainLooper()).idleFor(Duration.ofMillis(20));
		Start.save(templetes.getWindow().getDecorView(), "templetes-local.png");
		// The first category row holds its own ctempletelist, whose first row is the template.
		View row = firstRow(firstRow(templetes.findViewById(R.id.localcontentlist)).findViewById(R.id.ctempletelist));
		// A non-empty labelId lets the tests see it cleared once the template opens as a new
		// label.
		MainActivity.labelId = "open";
		row.findViewById(R.id.imageView2).performClick();
		Intent edit = shadowOf(templetes).getNextStartedActivity();
		assertEquals("edit", edit.getStringExtra("action"));
		return edit;
	}

	@Test
	public void aLocalXlsdTemplateOpensInTheEditorAsANewLabelWithItsElements() throws Exception {
		Activity main = MainActivityTest.launch(Start.launcherIntent());
		label every = LabelSaveHistoryTest.labelOfEveryKind();
		// The data source points at a missing file and dataSourceList is made non-null, so the
		// null after opening shows the template cleared it.
		every.DataSourcePath = MainActivity.contentPathString + "/gone.xls";
		label saved = label.getLabelById(LabelSaveHistoryTest.save(every, "shelf").getStringExtra("lid"));
		Global.dataSourceList = new ArrayList<Object>();
		Intent edit = useLocalTemplete(main, label.labelToXlsd(saved), "shelf.xlsd");
		assertNull(Global.dataSourceList);
		LabelSaveHistoryTest.assertSameElements(saved.Elements, MainActivity.currentLabel.lb.Elements);

		LabelActvity editor = Robolectric.buildActivity(LabelActvity.class, edit).setup().get();
		assertSame(MainActivity.currentLabel.lb, editor.canvas.lb);
		assertEquals(6, editor.canvas.lb.Elements.size());
		assertEquals("", MainActivity.labelId);
		Start.save(editor.getWindow().getDecorView(), "templete-in-editor.png");
	}

	@Test
	public void anImageTemplateOpensAsANewLabelOfTheSizeAndSettingsInItsName() throws Exception {
		Activity main = MainActivityTest.launch(Start.launcherIntent());
		File png = new File(MainActivity.contentPathString, "t.png");
		Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
				new FileOutputStream(png));
		Global.dataSourceList = new ArrayList<Object>();
		// From this name the test expects width 40, height 30, print direction 1 and page type 1,
		// with the png itself as background and "tag" as the label name.
		Intent edit = useLocalTemplete(main, png, "tag@40_30_90_1_5_3_2_2.png");
		label lb = MainActivity.currentLabel.lb;
		assertEquals(40f, lb.Width, 0.01f);
		assertEquals(30f, lb.Height, 0.01f);
		assertEquals(1, lb.Printinfo.PrintDirect);
		assertEquals(1, lb.Printinfo.PageType);
		assertTrue(lb.backGroundImageUrl.endsWith("/Shop/tag@40_30_90_1_5_3_2_2.png"));
		assertNull(Global.dataSourceList);
		Robolectric.buildActivity(LabelActvity.class, edit).setup();
		assertEquals("", MainActivity.labelId);
		assertEquals("tag", MainActivity.labelName);
	}

	@Test
	public void withoutStorageTheTemplatesScreenAsksForItWithRequestCode1() {
		// Built without MainActivityTest.launch, no storage is granted, so the screen shows a
		// dialog whose positive button requests permission with code 1.
		Activity templetes = Robolectric.buildActivity(TempleteActivity.class).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, shadowOf(templetes).getLastRequestedPermission().requestCode);
	}
}
