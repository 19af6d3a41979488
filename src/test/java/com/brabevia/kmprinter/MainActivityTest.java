/*
 * Tests the main screen and provides launch(), which other tests use to start MainActivity with
 * storage granted and the main looper idled. One test checks the label area and the six bottom
 * buttons tagged "0" to "5", including that a cancelled press leaves another button working; the
 * other stores a first-start language choice and relaunches the app in it.
 */
package com.brabevia.kmprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static Activity launch(Intent intent) {
		Activity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Storage is granted after setup, then idling runs the work posted meanwhile, so callers
		// get a settled main screen.
		Start.grantStorage(main);
		ShadowLooper.idleMainLooper();
		return main;
	}

	/** The views in the main screen's label area that take room. */
	static int labelsShown(Activity main) {
		// Children of zero height are present but take no room, so only those taller than zero
		// count.
		ViewGroup area = (ViewGroup) main.findViewById(R.id.maincontentlist);
		int shown = 0;
		for (int i = 0; i < area.getChildCount(); i++)
			if (area.getChildAt(i).getHeight() > 0)
				shown++;
		return shown;
	}

	@Test
	public void launcherOpensMainScreenWithLabelAreaAndSixButtons() {
		Activity main = launch(Start.launcherIntent());

		assertNotNull(main.findViewById(R.id.headertoolbluetooth));
		LinearLayout area = (LinearLayout) main.findViewById(R.id.headercontent);
		assertSame(MainActivity.currentLabel, area.getChildAt(0));
		// The blank 100x50 mm label is fitted into the area at its scale, twice as wide as high.
		assertTrue(MainActivity.currentLabel.lb.scale > 0);
		// Width over height of the area is 100/50 = 2, with 0.05 allowed for rounding to pixels.
		assertEquals(2f, (float) area.getLayoutParams().width / area.getLayoutParams().height, 0.05f);

		List<String> tags = new ArrayList<String>();
		// Tags are read top row then bottom row, left to right, and must run "0" to "5".
		for (int id : new int[] { R.id.bottomtop, R.id.bottombottom }) {
			LinearLayout row = (LinearLayout) main.findViewById(id);
			for (int i = 0; i < row.getChildCount(); i++)
				tags.add(row.getChildAt(i).getTag().toString());
		}
		assertEquals(Arrays.asList("0", "1", "2", "3", "4", "5"), tags);

		// A press that ends in a cancel leaves the other buttons answering.
		View templates = main.getWindow().getDecorView().findViewWithTag("1");
		// Tag "1" gets a down then a cancel; tag "5" then gets a full down and up and must still
		// start SystemActivity.
		templates.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		templates.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			main.getWindow().getDecorView().findViewWithTag("5").dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
		assertEquals(new ComponentName(main, SystemActivity.class), shadowOf(main).getNextStartedActivity().getComponent());
	}

	@Test
	public void firstStartLanguageChoiceIsStoredAndTheAppRestartsInIt() {
		Activity main = launch(Start.launcherIntent());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		// Choosing Chinese then OK stores "chinese" under "language" in the "language" preferences
		// and starts MainActivity again; relaunched with that intent, the app returns the Chinese
		// main_setting string.
		dialog.findViewById(R.id.language_chinese).performClick();
		dialog.findViewById(R.id.ok).performClick();
		assertEquals("chinese", main.getSharedPreferences("language", Context.MODE_PRIVATE).getString("language", ""));

		Intent restart = shadowOf(main).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		Activity again = launch(restart);
		assertEquals("设置", again.getString(R.string.main_setting));
	}
}
