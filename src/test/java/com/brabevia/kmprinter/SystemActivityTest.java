package com.brabevia.kmprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.label.txtelement;
import com.brabevia.ui.mainheader;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SystemActivityTest {

	/** Presses the main screen's bottom button with this tag and returns the screen it starts. */
	static Intent press(Activity main, int tag) {
		for (int id : new int[] { R.id.bottomtop, R.id.bottombottom }) {
			View button = ((ViewGroup) main.findViewById(id)).findViewWithTag(String.valueOf(tag));
			if (button != null) {
				LabelEditorTest.touch(button, MotionEvent.ACTION_DOWN, 1, 1);
				LabelEditorTest.touch(button, MotionEvent.ACTION_UP, 1, 1);
			}
		}
		return shadowOf(main).getNextStartedActivity();
	}

	/** Picks the option with this tag for the default row with this action, as a user does. */
	static void choose(SystemActivity settings, String action, String option) {
		settings.findViewById(R.id.systemdefaults).findViewWithTag(action).performClick();
		Intent pick = shadowOf(settings).getNextStartedActivity();
		assertEquals(action, pick.getStringExtra("action"));
		Activity select = Robolectric.buildActivity(PropertySelectActivity.class, pick).setup().get();
		select.findViewById(R.id.content34).findViewWithTag(option).performClick();
		assertTrue(select.isFinishing());
	}

	static String shown(SystemActivity settings, String action) {
		LinearLayout row = (LinearLayout) settings.findViewById(R.id.systemdefaults).findViewWithTag(action);
		return ((TextView) row.getChildAt(1)).getText().toString();
	}

	@After
	public void restoreDefaults() {
		Global.globalPrintInfo().PageType = 2;
		Global.gloablFont().FontSize = 8;
		Global.gloablOther().textmode = 0;
		Global.gloablOther().printinfo = new String[] { "", "", "" };
		mainheader.mConnectType = 0;
	}

	@Test
	public void defaultsChangedInSettingsAreTakenByTheNextNewLabelAndText() throws Exception {
		Activity main = MainActivityTest.launch(Start.launcherIntent());
		ActivityController<SystemActivity> c = Robolectric.buildActivity(SystemActivity.class, press(main, 5)).setup();
		SystemActivity settings = c.get();
		assertEquals(main.getString(R.string.font_size_8), shown(settings, "fontsize"));
		TextView printer = (TextView) settings.findViewById(R.id.textViewprintname);
		assertEquals(main.getString(R.string.Did_not_select_the_printer), printer.getText().toString());
		mainheader.mIpAddress = "127.0.0.1";
		MainActivity.mUIHandler.onConnectSuccess();
		assertEquals("127.0.0.1", printer.getText().toString());

		choose(settings, "pagetype", "0");
		choose(settings, "fontsize", "12");
		choose(settings, "textmode", "1");
		c.pause().resume();
		assertEquals(main.getString(R.string.Continuous_paper), shown(settings, "pagetype"));
		assertEquals(main.getString(R.string.font_size_12), shown(settings, "fontsize"));
		assertEquals(main.getString(R.string.multiple), shown(settings, "textmode"));
		ShadowLooper.idleMainLooper();
		Start.save(settings.getWindow().getDecorView(), "settings.png");
		((View) settings.findViewById(R.id.fontmanger).getParent().getParent()).scrollTo(0, 10000);
		Start.save(settings.getWindow().getDecorView(), "settings-bottom.png");

		LabelActvity editor = Robolectric.buildActivity(LabelActvity.class, press(main, 0)).setup().get();
		AlertDialog size = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) size.findViewById(R.id.editText1)).setText("60");
		((EditText) size.findViewById(R.id.editText2)).setText("40");
		LabelEditorTest.press(size, AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, MainActivity.currentLabel.lb.Printinfo.PageType);
		editor.findViewById(R.id.tool_text).performClick();
		txtelement text = (txtelement) MainActivity.currentLabel.lb.Elements.get(0);
		assertEquals(12, text.fontIndex);
		assertEquals(1, text.textMode);
	}

	@Test
	public void printerPickedInSettingsConnectsAndItsDisconnectClearsTheRow() throws Exception {
		PrinterConnectTest.pairPrinters();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, Start.launcherIntent()).setup();
		Start.grantStorage(main.get());
		ShadowLooper.idleMainLooper();
		SystemActivity settings = Robolectric.buildActivity(SystemActivity.class, press(main.get(), 5)).setup().get();
		// Settings covers the main screen, which unregisters its receivers.
		main.pause().stop();
		View row = settings.findViewById(R.id.systemprinter);
		TextView printer = (TextView) settings.findViewById(R.id.textViewprintname);
		String none = settings.getString(R.string.Did_not_select_the_printer);
		for (String name : new String[] { "T10-44:10", "T20-44:20" }) {
			PrinterConnectTest.pickBluetooth(row, name);
			assertEquals(name.toUpperCase(), printer.getText().toString());
			PrinterConnectTest.disconnect(row);
			assertEquals(none, printer.getText().toString());
		}

		PrinterConnectTest.connectWifi(row, PrinterConnectTest.startWifiPrinter(new File("target/settings-printer.bin")));
		assertEquals("127.0.0.1", printer.getText().toString());
		PrinterConnectTest.disconnect(row);
		assertEquals(none, printer.getText().toString());
	}

	@Test
	public void languageChosenInSettingsRestartsTheAppInIt() throws Exception {
		Activity main = MainActivityTest.launch(Start.launcherIntent());
		SystemActivity settings = Robolectric.buildActivity(SystemActivity.class, press(main, 5)).setup().get();
		settings.findViewById(R.id.changelanguage).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.language_chinese).performClick();
		dialog.findViewById(R.id.ok).performClick();

		Activity again = MainActivityTest.launch(shadowOf(settings).getNextStartedActivity());
		assertEquals("设置", again.getString(R.string.main_setting));
		settings = Robolectric.buildActivity(SystemActivity.class, press(again, 5)).setup().get();
		Start.save(settings.getWindow().getDecorView(), "settings-chinese.png");
	}
}
