/*
 * Tests that a label holding one element of each kind survives saving through LabelSaveActivity
 * and reading back by id, from History and on the main screen after a restart, and that History
 * lists, opens and deletes saved labels. labelOfEveryKind and save are helpers that other tests
 * call too; persisted and assertSameElements compare elements by runtime class and by their public
 * number and text fields. Each test starts from a launched main screen with labelId and labelName
 * cleared, so save() makes a new label unless a test sets labelId first.
 */
package com.brabevia.kmprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brabevia.core.SqliteHelper;
import com.brabevia.label.Property;
import com.brabevia.label.barcode1delement;
import com.brabevia.label.barcode2delement;
import com.brabevia.label.element;
import com.brabevia.label.imageelement;
import com.brabevia.label.label;
import com.brabevia.label.lineelement;
import com.brabevia.label.tableelement;
import com.brabevia.label.txtelement;
import com.brabevia.tool.utility;
import com.google.zxing.BarcodeFormat;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LabelSaveHistoryTest {

	@Before
	public void start() {
		MainActivityTest.launch(Start.launcherIntent());
		// An empty labelId makes the next save a new label; one test sets it to a saved id to
		// overwrite that label.
		MainActivity.labelId = "";
		MainActivity.labelName = "";
	}

	/** A 60x40 mm label holding one element of each kind. */
	static label labelOfEveryKind() {
		label lb = new label("", 60, 40);
		// Each element that takes a scale gets the label's own, so it matches the label it joins;
		// the image element takes none.
		float s = lb.scale;
		Bitmap bmp = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.BLACK);
		Property property = new Property();
		property.barcodeType = 1;
		element[] elements = { new txtelement("Price 12", 5, 5, 200, 40, 0, 1, s),
				new barcode1delement("12345678", BarcodeFormat.CODE_39, 5, 60, 200, 60, s),
				new barcode2delement("https://example.com", property, 220, 5, 80, 80, s),
				new imageelement(bmp, 220, 100),
				new lineelement(5, 130, 100, 30, 0.4f, 2f, s),
				new tableelement(2, 3, 120, 130, 90, 40, 0.3f, s) };
		for (int i = 0; i < elements.length; i++) {
			// Ids e0 to e5 are set before AddElement, which receives the id together with the
			// element.
			elements[i].id = "e" + i;
			lb.AddElement(elements[i].id, elements[i]);
		}
		return lb;
	}

	/** Saves through LabelSaveActivity as the editor does; returns its result, or null. */
	static Intent save(label lb, String name) {
		// Both statics are set before setup so they are in place when the activity is created; the
		// preview bitmap is rendered from the label itself.
		LabelSaveActivity.lbLabel = lb;
		LabelSaveActivity.bmpBitmap = utility.createBitmap(lb, false);
		ActivityController<LabelSaveActivity> c = Robolectric.buildActivity(LabelSaveActivity.class).setup();
		((EditText) c.get().findViewById(R.id.editText21)).setText(name);
		c.get().findViewById(R.id.left).performClick();
		// Save is the left button; a refused save leaves the result code other than RESULT_OK, so
		// null tells the caller the save failed.
		return shadowOf(c.get()).getResultCode() == Activity.RESULT_OK ? shadowOf(c.get()).getResultIntent() : null;
	}

	/** The persisted (Integer, Float, String) public fields by name. */
	static TreeMap<String, Object> persisted(Object o) throws Exception {
		TreeMap<String, Object> map = new TreeMap<String, Object>();
		// getFields yields public fields, inherited ones included, and Field.get boxes primitives,
		// so int and float fields arrive as Integer and Float; null values and other types such as
		// lists or bitmaps are skipped, and the TreeMap's name order makes two maps equal whatever
		// order the fields come in.
		for (Field f : o.getClass().getFields()) {
			Object v = f.get(o);
			if (v instanceof Integer || v instanceof Float || v instanceof String)
				map.put(f.getName(), v);
		}
		return map;
	}

	static void assertSameElements(List<element> expected, List<element> actual) throws Exception {
		// Elements are compared position by position, so order matters as well as count, runtime
		// class and persisted fields.
		assertEquals(expected.size(), actual.size());
		for (int i = 0; i < expected.size(); i++) {
			assertSame(expected.get(i).getClass(), actual.get(i).getClass());
			assertEquals(persisted(expected.get(i)), persisted(actual.get(i)));
		}
	}

	/** The descriptors this process holds open on the file. */
	static long openOn(File f) throws Exception {
		// toRealPath resolves links and throws if the file is absent; each entry in /proc/self/fd
		// is a symlink to what that descriptor holds, and entries that cannot be read count as no
		// match, so this needs a system with /proc such as Linux.
		Path file = f.toPath().toRealPath();
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(file);
				} catch (Exception e) {
					return false;
				}
			}).count();
		}
	}

	@Test
	public void everyKindSurvivesSaveAndEachReader() throws Exception {
		label lb = labelOfEveryKind();
		Intent result = save(lb, "shelf");
		assertNotNull(result);
		String lid = result.getStringExtra("lid");
		assertTrue(new File(MainActivity.contentPathString + "/BrabeViaPrinter/labels/" + lid + ".png").exists());
		// The stored size reads width×height, here "60×40".
		assertEquals("60×40", SqliteHelper.GetLabelInfoById(lid)[2]);

		File xml = new File(MainActivity.contentPathString + "/BrabeViaPrinter/labels/" + lid + ".xml");
		// Counting descriptors before and after getLabelById shows the read leaves none of its own
		// open on the xml.
		long open = openOn(xml);
		assertSameElements(lb.Elements, label.getLabelById(lid).Elements);
		assertEquals(open, openOn(xml));

		// History's last label opens in the editor through MainActivity.currentLabel.
		HistoryActivty history = Robolectric.buildActivity(HistoryActivty.class).setup().get();
		// imageView1 on History opens the last saved label in the editor, passing its id and name.
		history.findViewById(R.id.imageView1).performClick();
		Intent editor = shadowOf(history).getNextStartedActivity();
		assertEquals(LabelActvity.class.getName(), editor.getComponent().getClassName());
		assertEquals(lid, editor.getStringExtra("lid"));
		assertEquals("shelf", editor.getStringExtra("lname"));
		assertSameElements(lb.Elements, MainActivity.currentLabel.lb.Elements);

		// After a restart the main screen shows the saved label.
		MainActivityTest.launch(Start.launcherIntent());
		assertEquals(lid, MainActivity.labelId);
		// There the elements follow the screen's scale.
		List<element> shown = MainActivity.currentLabel.lb.Elements;
		assertEquals(lb.Elements.size(), shown.size());
		for (int i = 0; i < shown.size(); i++) {
			element e = lb.Elements.get(i), s = shown.get(i);
			assertEquals(e._content, s._content);
			assertEquals(e.RectLeft / e.scale, s.RectLeft / s.scale, 1f);
			assertEquals(e.RWidth() / e.scale, s.RWidth() / s.scale, 1f);
		}
		assertSame(MainActivity.currentLabel, ((LinearLayout) MainActivity.AppMainActivity.findViewById(R.id.headercontent)).getChildAt(0));
	}

	@Test
	public void saveOverwritesItsLabelAndRefusesEmptyAndTakenNames() {
		label lb = labelOfEveryKind();
		String lid = save(lb, "first").getStringExtra("lid");
		MainActivity.labelId = lid;
		// With labelId set to the saved id the next save overwrites it; the first element removed
		// leaves the stored label with 5.
		lb.Elements.remove(0);
		assertEquals(lid, save(lb, "first").getStringExtra("lid"));
		assertEquals(5, label.getLabelById(lid).Elements.size());

		// A name of blanks is refused; with labelId cleared again, reusing "first" is refused as
		// already taken.
		assertNull(save(lb, "  "));
		assertEquals(getString(R.string.Please_enter_a_label_name), ShadowToast.getTextOfLatestToast());

		MainActivity.labelId = "";
		assertNull(save(labelOfEveryKind(), "first"));
		assertEquals(getString(R.string.label_name_already_exists), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void historyListsOpensAndDeletesCheckedLabels() {
		String keep = save(labelOfEveryKind(), "keep").getStringExtra("lid");
		String gone = save(labelOfEveryKind(), "gone").getStringExtra("lid");

		HistoryActivty history = Robolectric.buildActivity(HistoryActivty.class).setup().get();
		history.findViewById(R.id.logincontent).performClick();
		ListView list = (ListView) ((LinearLayout) history.findViewById(R.id.scontentlist)).getChildAt(0);
		// A ListView creates row views only on layout, so it is measured and laid out at 320 by
		// 2000 before rows are read.
		list.measure(0, 0);
		list.layout(0, 0, 320, 2000);
		assertEquals(2, list.getAdapter().getCount());

		// The last saved comes first; its share/delete toggle marks it, the left button deletes.
		list.getChildAt(0).findViewById(R.id.imageView1).performClick();
		history.findViewById(R.id.left).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Idling after the confirm dialog's negative button runs the posted deletion, after which
		// the row, the xml and the database entry are gone.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(SqliteHelper.GetLabelInfoById(gone));
		assertFalse(new File(MainActivity.contentPathString + "/BrabeViaPrinter/labels/" + gone + ".xml").exists());
		assertEquals(1, list.getAdapter().getCount());

		// Clicking the remaining row opens keep and makes it the label of
		// MainActivity.currentLabel.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(keep, shadowOf(history).getNextStartedActivity().getStringExtra("lid"));
		assertEquals(keep, MainActivity.currentLabel.lb.LabelId);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void historyRowShowsItsItemsShareFlagAndThumbnail() {
		save(labelOfEveryKind(), "drawn");
		String bare = save(labelOfEveryKind(), "bare").getStringExtra("lid");
		new File(MainActivity.contentPathString + "/BrabeViaPrinter/labels/" + bare + ".png").delete();
		HistoryActivty history = Robolectric.buildActivity(HistoryActivty.class).setup().get();
		history.findViewById(R.id.logincontent).performClick();
		ListView list = (ListView) ((LinearLayout) history.findViewById(R.id.scontentlist)).getChildAt(0);
		ListAdapter adapter = list.getAdapter();
		// A new row for "drawn", marked; then that row recycled for "bare", unmarked and without a thumbnail.
		((Map<String, Object>) adapter.getItem(1)).put("delete", 1);
		View row = adapter.getView(1, null, list);
		assertEquals(1, row.findViewById(R.id.imageView1).getTag());
		assertNotNull(((ImageView) row.findViewById(R.id.imageView2)).getDrawable());
		assertSame(row, adapter.getView(0, row, list));
		assertEquals(0, row.findViewById(R.id.imageView1).getTag());
		assertNull(((ImageView) row.findViewById(R.id.imageView2)).getDrawable());
	}

	/**
	 * Strings come from the launched main activity, so start() must have run first.
	 */
	static String getString(int id) {
		return MainActivity.AppMainActivity.getString(id);
	}
}
