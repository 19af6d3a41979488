/*
 * Robolectric tests for LabelInputActivity and the property, font and data-column screens it
 * opens, run on a label from LabelSaveHistoryTest.labelOfEveryKind that becomes
 * MainActivity.currentLabel.lb before each test. The helpers chain together: input builds the
 * input screen for one element id, open clicks a view and builds whatever activity that click
 * started for a result, choose taps a tagged option, and answer hands the finished screen's result
 * back to its opener. pick runs all three steps for one option. The tests share static state
 * (MainActivity.currentLabel, Global.dataSourceList and the property screens'
 * currentSelectElement), so start resets the label and the data rows each time.
 */
package com.brabevia.kmprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brabevia.label.barcode1delement;
import com.brabevia.label.element;
import com.brabevia.label.label;
import com.brabevia.label.txtelement;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** LabelInputActivity and the screens it opens, reached as the editor opens them. */
@RunWith(RobolectricTestRunner.class)
public class ElementEditTest {
	/**
	 * The label under test. Tests read its elements by index (0 text, 1 one-dimensional barcode, 2
	 * two-dimensional barcode) and open them by the ids e0, e1 and e2.
	 */
	label lb;

	@Before
	public void start() {
		// The main screen is launched first so the app's static state exists, and then the fresh
		// label replaces its current label. The data rows are cleared so each test starts with no
		// data source.
		MainActivityTest.launch(Start.launcherIntent());
		lb = LabelSaveHistoryTest.labelOfEveryKind();
		MainActivity.currentLabel.lb = lb;
		Global.dataSourceList = null;
	}

	/**
	 * Only the element whose id matches is left clicked, and every other element is cleared, as a
	 * tap in the editor would leave them.
	 */
	static LabelInputActivity input(String id) {
		// The editor's tap marks the element it opens this screen for.
		for (element e : MainActivity.currentLabel.lb.Elements)
			e.isclicked = e.id.equals(id);
		// setup runs the full create, start and resume sequence with the element id as the "id"
		// extra.
		LabelInputActivity a = Robolectric.buildActivity(LabelInputActivity.class,
				new Intent().putExtra("id", id)).setup().get();
		// Work the screen posts during setup has run before the test makes its checks.
		ShadowLooper.idleMainLooper();
		return a;
	}

	/** Starts the screen that from opened last for a result. */
	static Activity started(Activity from) {
		// peek leaves the intent in the queue so that answer can later take it with getNext. The
		// component's class name picks the activity class to build.
		Intent next = shadowOf(from).peekNextStartedActivityForResult().intent;
		try {
			return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
		} catch (ClassNotFoundException e) {
			// A missing class fails the test rather than forcing callers to declare a checked
			// exception.
			throw new AssertionError(e);
		}
	}

	/**
	 * The view is clicked and the screen that click started for a result is built.
	 */
	static Activity open(Activity from, int id) {
		from.findViewById(id).performClick();
		return started(from);
	}

	/** Taps the option tagged tag in PropertySelectActivity. */
	static void choose(Activity select, String tag) {
		// Options are found by their string tag under content34, so tag "2" is the option with
		// value 2.
		select.findViewById(R.id.content34).findViewWithTag(tag).performClick();
	}

	/** Hands the result of the screen opened last by from back to it. */
	static void answer(Activity from, Activity screen) {
		// This takes the intent that started already peeked at. The child must have finished, and
		// its result code and data are then delivered to the opener.
		Intent sent = shadowOf(from).getNextStartedActivityForResult().intent;
		assertTrue(screen.isFinishing());
		shadowOf(from).receiveResult(sent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** Opens PropertySelectActivity through the row and picks the option tagged tag. */
	static Intent pick(Activity from, int row, String tag) {
		// The selection screen's own intent is returned so tests can check what the opener sent to
		// it.
		Activity select = open(from, row);
		choose(select, tag);
		answer(from, select);
		return select.getIntent();
	}

	@Test
	public void inputChangesTextContentAndFontSize() {
		txtelement text = (txtelement) lb.Elements.get(0);
		// The starting font index, so the steps below can be checked relative to it.
		int size = text.fontIndex;
		LabelInputActivity a = input("e0");
		// The canvas fits the label, and the elements follow its scale.
		assertEquals(lb.scale, text.scale, 0f);
		// Height of the rendered text before the font grows, to compare against after the
		// increase.
		int height = text.tempBitmap.getHeight();
		assertEquals("Price 12", ((EditText) a.findViewById(R.id.editText21)).getText().toString());

		((EditText) a.findViewById(R.id.editText21)).setText("Sale 9");
		// One increase and then two decreases leave the index at size + 1 - 2 = size - 1. The tip
		// text shows the Global.fontTip entry for the new index.
		a.findViewById(R.id.fontin).performClick();
		assertEquals(size + 1, text.fontIndex);
		assertEquals(Global.fontTip[size + 1], ((TextView) a.findViewById(R.id.textView2)).getText().toString());
		assertTrue(text.tempBitmap.getHeight() > height);
		a.findViewById(R.id.fontd).performClick();
		a.findViewById(R.id.fontd).performClick();
		assertEquals(size - 1, text.fontIndex);

		// button1 writes the edited text into the element and closes the screen.
		a.findViewById(R.id.button1).performClick();
		assertEquals("Sale 9", text._content);
		assertTrue(a.isFinishing());
	}

	@Test
	public void barcode1dRefusesChineseAndKeepsTheScreenOpen() {
		// Text the one-dimensional barcode refuses brings up a toast, leaves the element's content
		// at "12345678" and keeps the screen open.
		LabelInputActivity a = input("e1");
		((EditText) a.findViewById(R.id.editText21)).setText("价格");
		a.findViewById(R.id.button1).performClick();
		assertEquals(a.getString(R.string.content_not_support_chinese), ShadowToast.getTextOfLatestToast());
		assertEquals("12345678", lb.Elements.get(1)._content);
		assertFalse(a.isFinishing());
	}

	@Test
	public void fontPickedInFontActivityIsAppliedToTheText() throws Exception {
		// A TrueType file copied into the fonts folder under the content path gives the font list
		// one entry. The copy reads from the host's font directory, so the test needs that file to
		// exist there.
		File fonts = new File(MainActivity.contentPathString + "/BrabeViaPrinter/fonts");
		fonts.mkdirs();
		Files.copy(new File("/usr/share/fonts/truetype/dejavu/DejaVuSerif.ttf").toPath(),
				new File(fonts, "DejaVuSerif.ttf").toPath(), StandardCopyOption.REPLACE_EXISTING);
		txtelement text = (txtelement) lb.Elements.get(0);
		LabelInputActivity a = input("e0");

		// The font screen is told it was opened from the input screen through the "from" extra.
		Activity font = open(a, R.id.fontselect);
		assertEquals("labelinput", font.getIntent().getStringExtra("from"));
		// A ListView creates its row views only once it has been measured and laid out. The 320 by
		// 2000 layout makes row 0 exist so it can be clicked.
		ListView list = (ListView) ((LinearLayout) font.findViewById(R.id.scontentlist)).getChildAt(0);
		list.measure(0, 0);
		list.layout(0, 0, 320, 2000);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The chosen file name travels back in the "font" extra and sets familyName and a loaded
		// typeface on the text.
		assertEquals("DejaVuSerif.ttf", shadowOf(font).getResultIntent().getStringExtra("font"));
		answer(a, font);

		assertEquals("DejaVuSerif.ttf", text.familyName);
		assertNotNull(text.fontType);
	}

	@Test
	public void dataColumnIsBoundThroughDataSourceActivity() {
		LabelInputActivity a = input("e0");
		// With no data rows loaded, opening the column list only shows a toast.
		a.findViewById(R.id.LinearLayout01).performClick();
		assertEquals(a.getString(R.string.No_available_data), ShadowToast.getTextOfLatestToast());

		// One data row with two columns. Column index 1 is preselected so the "price" row is drawn
		// with the circle_teal marker.
		List<Object> rows = new ArrayList<Object>();
		Map<String, String> row = new HashMap<String, String>();
		row.put("name", "Tea");
		row.put("price", "3.50");
		rows.add(row);
		Global.dataSourceList = rows;
		lb.colNameStrings = new String[] { "name", "price" };
		element text = lb.Elements.get(0);
		text.dataSourceColIndex = 1;

		Activity columns = open(a, R.id.LinearLayout01);
		LinearLayout list = (LinearLayout) columns.findViewById(R.id.content34);
		assertEquals(2, list.getChildCount());
		assertEquals("price", ((TextView) list.getChildAt(1).findViewById(R.id.textView1)).getText().toString());
		assertEquals(R.drawable.circle_teal, shadowOf(((ImageView) list.getChildAt(1).findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId());
		// Tapping the "name" row binds column 0, and the text takes that column's value from the
		// first row, "Tea".
		list.getChildAt(0).performClick();
		answer(a, columns);

		assertEquals(0, text.dataSourceColIndex);
		assertEquals("name", text.dataSourceColName);
		assertEquals("Tea", text._content);
	}

	@Test
	public void barcode1dScreenChangesTypeAndTextPlace() {
		barcode1delement code = (barcode1delement) lb.Elements.get(1);
		LabelInputActivity a = input("e1");
		Activity screen = open(a, R.id.property);
		// The property screen edits the label's own element object through a static field, not a
		// copy.
		assertSame(code, ElementBarcode1dPropertyActivity.currentSelectElement);
		assertEquals(a.getString(R.string.barcode1d_attributes), ((TextView) screen.findViewById(R.id.yuntextView1)).getText().toString());

		// The selection screen receives "1" as its value extra. Tag "0" sets barcodeType to 0,
		// which the screen shows as CODE 128.
		Intent sent = pick(screen, R.id.viewelementbarcode1dtype, "0");
		assertEquals("1", sent.getStringExtra("value"));
		assertEquals(0, code.barcodeType);
		assertEquals("CODE 128", ((TextView) screen.findViewById(R.id.textView1)).getText().toString());

		// Text place 2 is shown as barcode_none, and any change marks the label as unsaved.
		pick(screen, R.id.viewelementtextplace, "2");
		assertEquals(2, code.textPlace);
		assertEquals(a.getString(R.string.barcode_none), ((TextView) screen.findViewById(R.id.textView2)).getText().toString());
		assertTrue(lb.isNotSave);
	}

	@Test
	public void barcode2dScreenChangesTypeEncodingLevelAndQuietZone() {
		element code = lb.Elements.get(2);
		LabelInputActivity a = input("e2");
		Activity screen = open(a, R.id.property);
		assertSame(code, ElementBarcode2dPropertyActivity.currentSelectElement);

		// Each tag becomes the field value directly: type 0, encoding 2, error level 3 and quiet
		// zone 4. Type 0 reads as QR Code and level 3 as d2_strong.
		pick(screen, R.id.viewelementbarcode2dtype, "0");
		pick(screen, R.id.viewelementencoding, "2");
		pick(screen, R.id.viewelementerrorconrrectionlevel, "3");
		pick(screen, R.id.viewelementblankarea, "4");
		assertEquals(0, code.barcodeType);
		assertEquals(2, code.encoding);
		assertEquals(3, code.errorCorrectionLevel);
		assertEquals(4, code.blankSpaceWidth);
		assertEquals("QR Code", ((TextView) screen.findViewById(R.id.textView1)).getText().toString());
		assertEquals(a.getString(R.string.d2_strong), ((TextView) screen.findViewById(R.id.textView3)).getText().toString());
		assertTrue(lb.isNotSave);
	}
}
