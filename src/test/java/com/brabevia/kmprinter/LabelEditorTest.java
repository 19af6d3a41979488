/*
 * Robolectric tests of the label editor LabelActvity. They cover creating a label through the size
 * dialog, adding each element kind, tap selection, dragging, corner resizing, locking, rotating,
 * aligning, deleting, the save prompt on back, and opening the input and property screens. Touch
 * helpers send synthetic MotionEvents to the editlabel canvas in canvas pixels, and mm turns
 * millimetres into those pixels. edit installs a label as MainActivity.currentLabel.lb, starts the
 * editor with the "edit" action and drains the intents it starts. The editor reports results
 * through MainActivity statics (currentLabel, labelId, labelName, xmlPath, currentBitmap) and
 * LabelSaveActivity.lbLabel.
 */
package com.brabevia.kmprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.brabevia.label.editlabel;
import com.brabevia.label.element;
import com.brabevia.label.label;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LabelEditorTest {

	static void touch(View v, int action, float x, float y) {
		// The event uses time 0 and no meta state. It comes from the shared pool, so it is
		// recycled once dispatched.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	static void drag(View v, float x1, float y1, float x2, float y2) {
		// A drag is a down, a move to the midpoint, a move to the end and an up. When start equals
		// end, this is how tap produces a tap.
		touch(v, MotionEvent.ACTION_DOWN, x1, y1);
		touch(v, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
		touch(v, MotionEvent.ACTION_MOVE, x2, y2);
		touch(v, MotionEvent.ACTION_UP, x2, y2);
	}

	/** Drags el by its middle so that its top left lands on (x, y) mm of the label. */
	static void moveTo(LabelActvity editor, element el, float x, float y) {
		// The drag runs from the element's centre to the centre plus the gap between its left edge
		// and the target. For example, with RectLeft 10, a centre x of 30 and a target of 50 px,
		// the drag ends at 70, so the element shifts 40 and its left edge lands on 50.
		float s = editor.canvas.lb.scale, cx = (el.RectLeft + el.RectRight) / 2, cy = (el.RectTop + el.RectBottom) / 2;
		drag(editor.canvas, cx, cy, cx + mm(x, s) - el.RectLeft, cy + mm(y, s) - el.RectTop);
	}

	static float mm(float mm, float scale) {
		// Millimetres become device pixels through MM2Px, then canvas pixels through the label's
		// scale.
		return com.brabevia.tool.utility.MM2Px(mm) * scale;
	}

	@Test
	public void newLabelGetsEveryKindMovedSavedAndPreviewedOnTheMainScreen() throws Exception {
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class, Start.launcherIntent()).setup();
		MainActivity main = mc.get();
		Start.grantStorage(main);
		ShadowLooper.idleMainLooper();
		// A label id set beforehand shows that a new label clears it to "".
		MainActivity.labelId = "old";
		label before = MainActivity.currentLabel.lb;
		// The new-label button reacts to touch events, so it gets a down and an up rather than a
		// click.
		View newButton = ((ViewGroup) main.findViewById(R.id.bottomtop)).getChildAt(0);
		touch(newButton, MotionEvent.ACTION_DOWN, 1, 1);
		touch(newButton, MotionEvent.ACTION_UP, 1, 1);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals("new", started.getStringExtra("action"));
		LabelActvity editor = Robolectric.buildActivity(LabelActvity.class, started).setup().get();

		// The size dialog sets a 60 by 40 mm label. Confirming it replaces the current label with
		// a new object that the canvas also uses, and the canvas width is round(mm(60, scale)).
		AlertDialog size = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) size.findViewById(R.id.editText1)).setText("60");
		((EditText) size.findViewById(R.id.editText2)).setText("40");
		press(size, AlertDialog.BUTTON_POSITIVE);
		label lb = MainActivity.currentLabel.lb;
		assertNotSame(before, lb);
		assertSame(lb, editor.canvas.lb);
		assertEquals("", MainActivity.labelId);
		float s = lb.scale;
		assertEquals(Math.round(mm(60, s)), editor.canvas.getWidth());

		// Tools and their target top-left positions in mm, paired by index.
		int[] tools = { R.id.tool_barcode1d, R.id.tool_barcode2d, R.id.tool_text, R.id.tool_image, R.id.tool_linerect,
				R.id.tool_table };
		float[][] places = { { 3, 3 }, { 42, 3 }, { 3, 18 }, { 26, 16 }, { 3, 27 }, { 27, 24 } };
		// A 40 by 40 dark grey PNG serves as the answer to the image tool's ACTION_PICK request.
		File png = new File(MainActivity.contentPathString, "picked.png");
		Bitmap picked = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		picked.eraseColor(Color.DKGRAY);
		picked.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
		// Set before the tools run and restored afterwards, so the global setting does not leak
		// into other tests.
		Global.gloablOther().recttype = 1;
		for (int i = 0; i < tools.length; i++) {
			editor.findViewById(tools[i]).performClick();
			if (tools[i] == R.id.tool_image) {
				Intent pick = shadowOf(editor).getNextStartedActivity();
				assertEquals(Intent.ACTION_PICK, pick.getAction());
				shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
			}
			// Each added element is appended at index i and comes out both selected and clicked.
			// After moveTo, its corner must be within half a pixel of the target.
			element el = lb.Elements.get(i);
			assertTrue(el.isselected && el.isclicked);
			moveTo(editor, el, places[i][0], places[i][1]);
			assertEquals(mm(places[i][0], s), el.RectLeft, 0.5f);
			assertEquals(mm(places[i][1], s), el.RectTop, 0.5f);
		}
		Global.gloablOther().recttype = 0;
		// Element type codes in the order added: barcode1d 1, barcode2d 2, text 6, image 3, line
		// or rectangle 4, table 5.
		assertEquals("[1, 2, 6, 3, 4, 5]", types(lb));
		assertTrue(lb.isNotSave);
		Start.save(editor.getWindow().getDecorView(), "editor-new-label.png");

		// Saving starts LabelSaveActivity with the label in LabelSaveActivity.lbLabel. The
		// result's "lid" becomes MainActivity.labelId, and the label stored under that id has the
		// same types.
		editor.findViewById(R.id.tool_save).performClick();
		Intent saving = shadowOf(editor).getNextStartedActivity();
		Intent result = LabelSaveHistoryTest.save(LabelSaveActivity.lbLabel, "shelf tag");
		shadowOf(editor).receiveResult(saving, Activity.RESULT_OK, result);
		String lid = MainActivity.labelId;
		assertEquals(result.getStringExtra("lid"), lid);
		assertEquals("shelf tag", MainActivity.labelName);
		assertEquals(types(lb), types(label.getLabelById(lid)));

		editor.findViewById(R.id.reback).performClick();
		assertTrue(editor.isFinishing());
		// Resuming the main screen redraws its preview as MainActivity.currentBitmap, with a 60 /
		// 40 = 1.5 aspect ratio.
		mc.pause().resume();
		ShadowLooper.idleMainLooper();
		Bitmap shown = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.mainlabelimageview)).getDrawable()).getBitmap();
		assertSame(MainActivity.currentBitmap, shown);
		assertEquals(1.5f, (float) shown.getWidth() / shown.getHeight(), 0.02f);
		Start.save(main.getWindow().getDecorView(), "main-after-editor.png");
		// The label is shown once, as the live view, after the editor and after a fresh launch.
		assertEquals(1, MainActivityTest.labelsShown(main));
		assertEquals(1, MainActivityTest.labelsShown(MainActivityTest.launch(Start.launcherIntent())));
	}

	/** The editor opened on lb as History and the main screen open it. */
	static LabelActvity edit(label lb) {
		MainActivity.currentLabel.lb = lb;
		// The extras match those an edit request carries, and the editor copies lid and xpath into
		// MainActivity.labelId and xmlPath.
		Intent intent = new Intent().putExtra("action", "edit").putExtra("lid", "L7").putExtra("xpath", "/l/L7.xml");
		LabelActvity editor = Robolectric.buildActivity(LabelActvity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		// Every intent started during setup is drained, so a later getNextStartedActivity sees
		// only what the test itself started.
		while (shadowOf(editor).getNextStartedActivity() != null)
			;
		return editor;
	}

	static void tap(View v, element el) {
		// A tap at the element's centre.
		float x = (el.RectLeft + el.RectRight) / 2, y = (el.RectTop + el.RectBottom) / 2;
		drag(v, x, y, x, y);
	}

	static void back(Activity a) {
		// The back key goes straight to onKeyDown.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling lets the dialog's posted handlers run before the test checks their effects.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void tapPicksTopmostDragMovesCornerResizesLockedStays() {
		MainActivityTest.launch(Start.launcherIntent());
		LabelActvity editor = edit(LabelSaveHistoryTest.labelOfEveryKind());
		assertEquals("L7", MainActivity.labelId);
		assertEquals("/l/L7.xml", MainActivity.xmlPath);
		editlabel canvas = editor.canvas;
		label lb = canvas.lb;
		final element[] picked = new element[1];
		// The canvas reports the element a tap selects through this handler as msg.obj, and the
		// test captures it.
		canvas.callbackHandler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				picked[0] = (element) msg.obj;
			}
		};
		element text = lb.Elements.get(0), table = lb.Elements.get(5);
		editor.findViewById(R.id.tool_text).performClick();
		// The text just added is appended at index 6. The point 4 px inside the later of the two
		// top-left corners is assumed to fall on both texts, and the later-added one is picked.
		element top = lb.Elements.get(6);
		float x = Math.max(text.RectLeft, top.RectLeft) + 4, y = Math.max(text.RectTop, top.RectTop) + 4;
		// Tapping the table first shows that the next tap moves the selection off it.
		tap(canvas, table);
		drag(canvas, x, y, x, y);
		ShadowLooper.idleMainLooper();
		assertSame(top, picked[0]);
		assertTrue(top.isselected && top.isclicked);
		assertFalse(text.isselected || text.isclicked || table.isselected);
		// A drag starting 2 px inside the canvas's bottom-right corner clears the selection.
		drag(canvas, canvas.getWidth() - 2, canvas.getHeight() - 2, 0, 0);
		assertFalse(top.isselected);

		// The flag is cleared so the test can see the move set it again.
		lb.isNotSave = false;
		float left = table.RectLeft, w = table.RWidth(), h = table.RHeight();
		drag(canvas, left + w / 2, table.RectTop + h / 2, left + w / 2 - 30, table.RectTop + h / 2);
		assertEquals(left - 30, table.RectLeft, 0.01f);
		assertTrue(lb.isNotSave);
		// The corner handles are placed when the selection is drawn.
		canvas.draw(new Canvas(Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888)));
		// Dragging the bottom-right corner by (20, 10) grows the width by 20 and the height by 10
		// within 1 px. After the up, the resize state is cleared.
		drag(canvas, table.RectRight, table.RectBottom, table.RectRight + 20, table.RectBottom + 10);
		assertEquals(w + 20, table.RWidth(), 1f);
		assertEquals(h + 10, table.RHeight(), 1f);
		assertFalse(table.iszoom);
		assertEquals(0, table.zoomdirect);

		// The lock tool sets isLock to 1. After that, neither a body drag of 40 px nor a corner
		// drag changes the table's left edge or width.
		editor.findViewById(R.id.tool_lock).performClick();
		assertEquals(1, table.isLock);
		assertEquals(editor.getString(R.string.Lock_success), ShadowToast.getTextOfLatestToast());
		left = table.RectLeft;
		w = table.RWidth();
		tap(canvas, table);
		drag(canvas, left + 5, table.RectTop + 5, left + 45, table.RectTop + 5);
		drag(canvas, table.RectRight, table.RectBottom, table.RectRight + 20, table.RectBottom);
		assertEquals(left, table.RectLeft, 0f);
		assertEquals(w, table.RWidth(), 0f);
		// The table is tapped again so it is the selection when the lock tool toggles it back to
		// 0.
		tap(canvas, table);
		editor.findViewById(R.id.tool_lock).performClick();
		assertEquals(0, table.isLock);
		assertEquals(editor.getString(R.string.unLock_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rotateAlignAndDeleteActOnTheSelection() {
		MainActivityTest.launch(Start.launcherIntent());
		LabelActvity editor = edit(LabelSaveHistoryTest.labelOfEveryKind());
		editlabel canvas = editor.canvas;
		label lb = canvas.lb;
		element text = lb.Elements.get(0), shape = lb.Elements.get(4), table = lb.Elements.get(5);
		tap(canvas, text);
		float cx = (text.RectLeft + text.RectRight) / 2, w = text.RWidth(), h = text.RHeight();
		// Rotating by 90 keeps the centre x within 1 px and swaps width and height within 2 px.
		editor.findViewById(R.id.tool_rate).performClick();
		assertEquals(90, text.rate);
		assertEquals(cx, (text.RectLeft + text.RectRight) / 2, 1f);
		assertEquals(h, text.RWidth(), 2f);
		assertEquals(w, text.RHeight(), 2f);

		// Alone, an element aligns to the label.
		float lw = mm(60, lb.scale), lh = mm(40, lb.scale);
		editor.findViewById(R.id.tool_right).performClick();
		assertEquals(lw, text.RectRight, 0.01f);
		editor.findViewById(R.id.tool_center).performClick();
		assertEquals(lw / 2, (text.RectLeft + text.RectRight) / 2, 0.01f);
		assertEquals(lh / 2, (text.RectTop + text.RectBottom) / 2, 0.01f);

		// In multi-select, the selection aligns to the box around it; a locked element stays.
		editor.findViewById(R.id.tool_multiselect).performClick();
		// Each tap in multi-select adds an element to the selection, so text, shape and table are
		// all selected. The table is locked only after it is selected.
		assertEquals(editor.getString(R.string.Open_multiselection_mode), ShadowToast.getTextOfLatestToast());
		tap(canvas, shape);
		tap(canvas, table);
		table.isLock = 1;
		float tableLeft = table.RectLeft, boxBottom = Math.max(text.RectBottom, Math.max(shape.RectBottom, table.RectBottom));
		// Vertical alignment puts the centres on one line. Left alignment moves the text to the
		// shape's left edge, which is also the leftmost edge in the selection, while the locked
		// table keeps its place.
		editor.findViewById(R.id.tool_vertical).performClick();
		editor.findViewById(R.id.tool_left).performClick();
		assertEquals(shape.RectLeft, text.RectLeft, 0.01f);
		assertEquals(Math.min(tableLeft, shape.RectLeft), text.RectLeft, 0.01f);
		assertEquals(tableLeft, table.RectLeft, 0f);
		assertEquals((text.RectTop + text.RectBottom) / 2, (shape.RectTop + shape.RectBottom) / 2, 0.01f);

		// Delete removes all three selected elements, the locked table included, leaving the types
		// 1, 2 and 3.
		editor.findViewById(R.id.tool_delete).performClick();
		assertEquals("[1, 2, 3]", types(lb));
	}

	@Test
	public void leavingWithChangesAsksToSaveGiveUpOrStay() {
		MainActivityTest.launch(Start.launcherIntent());
		label lb = LabelSaveHistoryTest.labelOfEveryKind();
		LabelActvity editor = edit(lb);
		// Back with nothing changed finishes the editor at once.
		back(editor);
		assertTrue(editor.isFinishing());

		editor = edit(lb);
		element text = lb.Elements.get(0);
		// Moving the text marks a change, so back now asks first. The positive button keeps the
		// editor open.
		drag(editor.canvas, text.RectLeft + 5, text.RectTop + 5, text.RectLeft + 25, text.RectTop + 5);
		back(editor);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		press(ask, AlertDialog.BUTTON_POSITIVE);
		assertFalse(editor.isFinishing());
		back(editor);
		// The negative button saves through LabelSaveActivity, and the saved result finishes the
		// editor with the new label id.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		Intent saving = shadowOf(editor).getNextStartedActivity();
		assertEquals(LabelSaveActivity.class.getName(), saving.getComponent().getClassName());
		Intent result = LabelSaveHistoryTest.save(LabelSaveActivity.lbLabel, "leaving");
		shadowOf(editor).receiveResult(saving, Activity.RESULT_OK, result);
		assertTrue(editor.isFinishing());
		assertEquals(result.getStringExtra("lid"), MainActivity.labelId);

		editor = edit(lb);
		drag(editor.canvas, text.RectLeft + 5, text.RectTop + 5, text.RectLeft + 5, text.RectTop + 25);
		// The preview is cleared beforehand so the check shows that giving up redraws it.
		MainActivity.currentBitmap = null;
		back(editor);
		// The neutral button leaves without saving. The label stays marked unsaved, and a 1.5
		// aspect preview is drawn.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		assertTrue(editor.isFinishing());
		assertTrue(lb.isNotSave);
		assertEquals(1.5f, (float) MainActivity.currentBitmap.getWidth() / MainActivity.currentBitmap.getHeight(), 0.02f);
	}

	@Test
	public void editAndPropertiesOpenTheirScreens() {
		MainActivityTest.launch(Start.launcherIntent());
		label lb = LabelSaveHistoryTest.labelOfEveryKind();
		LabelActvity editor = edit(lb);
		// With nothing selected, edit starts no screen.
		editor.findViewById(R.id.tool_edit).performClick();
		assertEquals(null, shadowOf(editor).getNextStartedActivity());
		// In multi-select, the element tapped last is edited.
		editor.findViewById(R.id.tool_multiselect).performClick();
		tap(editor.canvas, lb.Elements.get(0));
		tap(editor.canvas, lb.Elements.get(1));
		editor.findViewById(R.id.tool_edit).performClick();
		// The input screen opens for the element tapped last, e1, and its commit changes only that
		// element's content.
		Intent input = shadowOf(editor).getNextStartedActivity();
		assertEquals(LabelInputActivity.class.getName(), input.getComponent().getClassName());
		assertEquals("e1", input.getStringExtra("id"));
		Activity a = Robolectric.buildActivity(LabelInputActivity.class, input).setup().get();
		EditText content = (EditText) a.findViewById(R.id.editText21);
		assertEquals("12345678", content.getText().toString());
		content.setText("87654321");
		a.findViewById(R.id.button1).performClick();
		assertEquals("Price 12", lb.Elements.get(0)._content);
		assertEquals("87654321", lb.Elements.get(1)._content);
		// The property tool starts LabelPropertyActivity and finishes the editor.
		editor.findViewById(R.id.tool_property).performClick();
		assertEquals(LabelPropertyActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
		assertTrue(editor.isFinishing());
	}

	@Test
	public void sizeThatIsNotAPositiveNumberIsAskedAgain() {
		MainActivityTest.launch(Start.launcherIntent());
		label before = MainActivity.currentLabel.lb;
		LabelActvity editor = Robolectric.buildActivity(LabelActvity.class, new Intent().putExtra("action", "new")).setup().get();
		AlertDialog size = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) size.findViewById(R.id.editText1)).setText("50");
		((EditText) size.findViewById(R.id.editText2)).setText("0");
		// A height of 0 brings up the height_padding_type toast, keeps the current label and opens
		// a new size dialog. Cancelling that dialog finishes the editor.
		press(size, AlertDialog.BUTTON_POSITIVE);
		assertEquals(editor.getString(R.string.height_padding_type), ShadowToast.getTextOfLatestToast());
		assertSame(before, MainActivity.currentLabel.lb);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(size, again);
		press(again, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(editor.isFinishing());
	}

	static String types(label lb) {
		StringBuilder sb = new StringBuilder();
		for (element el : lb.Elements)
			sb.append(sb.length() == 0 ? "[" : ", ").append(el.type);
		return sb.append("]").toString();
	}
}
