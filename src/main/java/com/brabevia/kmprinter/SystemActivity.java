package com.brabevia.kmprinter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.label.printinfo;
import com.brabevia.tool.utility;
import com.brabevia.ui.ChooseDialog;
import com.brabevia.ui.DisconnectDialog;
import com.brabevia.ui.LanguageSelectDialog;
import com.brabevia.ui.Receiver;
import com.brabevia.ui.mainheader;

/**
 * Settings: the printer, the defaults that new labels and elements take (through
 * PropertySelectActivity's plain actions, which write into Global), the language, the version
 * check and the font manager.
 */
public class SystemActivity extends Activity implements View.OnClickListener {
	/** The option layout of each default row, in the rows' order in activity_system. */
	static final int[] OPTIONS = { R.layout.select_pagetype, R.layout.select_printdirect,
			R.layout.select_printquantity, R.layout.select_printdestiny, R.layout.select_printspeed,
			R.layout.select_barcode1d_barcodetype, R.layout.select_barcode1d_readplace,
			R.layout.select_barcode2d_barcodetype, R.layout.select_barcode2d_encoding, R.layout.select_fontsize,
			R.layout.select_textmode, R.layout.select_recttype };
	private static SystemActivity mActivity;
	TextView printTextView;
	LinearLayout defaultsLayout;
	Receiver myReceiver;
	/** Shows the printer's name again once a connect or a Bluetooth disconnect has changed printinfo. */
	final Handler refreshHandler = new Handler() {
		public void handleMessage(Message msg) {
			notifyTextView();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system);
		mActivity = this;
		printTextView = (TextView) findViewById(R.id.textViewprintname);
		defaultsLayout = (LinearLayout) findViewById(R.id.systemdefaults);
		for (int i = 0; i < defaultsLayout.getChildCount(); i++)
			defaultsLayout.getChildAt(i).setOnClickListener(this);
		for (int id : new int[] { R.id.reback, R.id.systemprinter, R.id.changelanguage, R.id.checkversion,
				R.id.fontmanger })
			findViewById(id).setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A Bluetooth connect reports the printer's name to this Receiver, registered while Settings is shown.
		myReceiver = new Receiver(refreshHandler);
		registerReceiver(myReceiver, new IntentFilter("NFC_DESCOVERED"));
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(myReceiver);
	}

	/** Shows the connected printer's name, after a connect as well. */
	public static void notifyTextView() {
		if (mActivity != null) {
			String name = Global.gloablOther().printinfo[0];
			mActivity.printTextView.setText(name.length() == 0
					? mActivity.getString(R.string.Did_not_select_the_printer) : name.toUpperCase());
		}
	}

	/** PropertySelectActivity writes the chosen default into Global itself, so every row is read again here. */
	@Override
	protected void onResume() {
		super.onResume();
		notifyTextView();
		for (int i = 0; i < defaultsLayout.getChildCount(); i++) {
			LinearLayout row = (LinearLayout) defaultsLayout.getChildAt(i);
			((TextView) row.getChildAt(1)).setText(optionText(this, OPTIONS[i], value(row.getTag().toString())));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mActivity == this)
			mActivity = null;
	}

	static int value(String action) {
		printinfo p = Global.globalPrintInfo();
		switch (action) {
		case "pagetype":
			return p.PageType;
		case "printdirect":
			return p.PrintDirect;
		case "printquantity":
			return p.PrintQuantity;
		case "printdestiny":
			return p.PrintDestiny;
		case "printspeed":
			return p.PrintSpeed;
		case "barcode1dtype":
			return Global.gloablBarcode1D().barcodeType;
		case "barcode1dplace":
			return Global.gloablBarcode1D().barcodePlace;
		case "barcode2dtype":
			return Global.gloablBarcode2D().barcodeType;
		case "barcode2dencoding":
			return Global.gloablBarcode2D().encoding;
		case "fontsize":
			return Global.gloablFont().FontSize;
		case "textmode":
			return Global.gloablOther().textmode;
		default:
			return Global.gloablOther().recttype;
		}
	}

	/** The text of the option row whose tag is the value, as PropertySelectActivity lists it. */
	static String optionText(Context context, int layout, int value) {
		LinearLayout options = (LinearLayout) LayoutInflater.from(context).inflate(layout, null);
		for (int i = 0; i < options.getChildCount(); i++) {
			View row = options.getChildAt(i);
			if (String.valueOf(value).equals(row.getTag()))
				return ((TextView) ((LinearLayout) row).getChildAt(0)).getText().toString();
		}
		return "";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reback:
			finish();
			break;
		case R.id.systemprinter:
			if (mainheader.mConnectType == 0) {
				ChooseDialog.show(this);
			} else {
				DisconnectDialog.show(this, refreshHandler);
			}
			break;
		case R.id.changelanguage:
			LanguageSelectDialog.show(this,
					getSharedPreferences("language", Context.MODE_PRIVATE).getString("language", ""));
			break;
		case R.id.checkversion:
			utility.CheckVersion(this, true);
			break;
		case R.id.fontmanger:
			startActivity(new Intent(this, FontActivity.class));
			break;
		default:
			String action = v.getTag().toString();
			Intent intent = new Intent(this, PropertySelectActivity.class);
			intent.putExtra("action", action);
			intent.putExtra("title", ((TextView) ((LinearLayout) v).getChildAt(0)).getText().toString());
			intent.putExtra("value", String.valueOf(value(action)));
			startActivity(intent);
			break;
		}
	}
}
