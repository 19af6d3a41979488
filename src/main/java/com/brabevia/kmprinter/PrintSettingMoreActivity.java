/*
 * Lets the user change the print density, speed and quality of the current label. onCreate wires
 * the back button and every child row of content34 to onClick. onClick uses the row's tag to pick
 * the action and title, then starts PropertySelectActivity for a result, with the tag as request
 * code. onActivityResult writes the returned type into the shared printinfo of
 * MainActivity.currentLabel, and onResume then shows the three values again through show.
 */
package com.brabevia.kmprinter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.label.printinfo;

/**
 * Density, speed and quality of the current label, each chosen in PropertySelectActivity; rows
 * tagged 0, 1 and 2, and the request codes match.
 */
public class PrintSettingMoreActivity extends Activity implements View.OnClickListener {
	/**
	 * Indexed by row tag, which is also the request code, so positions 0, 1 and 2 must match the
	 * branches in onActivityResult.
	 */
	static final String[] ACTIONS = { "printdestiny2", "printspeed2", "printquantity2" };
	static final int[] TITLES = { R.string.print_density, R.string.print_speed, R.string.print_quality };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_printsettingmore);
		findViewById(R.id.reback).setOnClickListener(this);
		LinearLayout rows = (LinearLayout) findViewById(R.id.content34);
		for (int i = 0; i < rows.getChildCount(); i++)
			rows.getChildAt(i).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		show(findViewById(R.id.content34));
	}

	/** Shows the current label's density, speed and quality in the rows under root. */
	static void show(View root) {
		Context c = root.getContext();
		// The live printinfo is read each time, so a value stored by onActivityResult appears on
		// the next onResume.
		printinfo p = MainActivity.currentLabel.lb.Printinfo;
		((TextView) root.findViewById(R.id.printdestinytext)).setText(String.valueOf(p.PrintDestiny));
		((TextView) root.findViewById(R.id.printspeedtext)).setText(name(c, R.layout.select_printspeed, p.PrintSpeed));
		((TextView) root.findViewById(R.id.printquantitytext)).setText(name(c, R.layout.select_printquantity, p.PrintQuantity));
	}

	/** The value's name as PropertySelectActivity lists it in layout, or the number when it has none. */
	static String name(Context c, int layout, int value) {
		String text = SystemActivity.optionText(c, layout, value);
		// An empty string from optionText means no option row carries that value as its tag; a
		// speed of 7 with no row tagged 7 shows "7".
		return text.length() > 0 ? text : String.valueOf(value);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.reback) {
			finish();
			return;
		}
		// Every row's tag must be an integer from 0 to 2; any other tag throws here or in the
		// array lookups below.
		int tag = Integer.parseInt(v.getTag().toString());
		printinfo p = MainActivity.currentLabel.lb.Printinfo;
		int[] values = { p.PrintDestiny, p.PrintSpeed, p.PrintQuantity };
		Intent intent = new Intent(this, PropertySelectActivity.class);
		intent.putExtra("action", ACTIONS[tag]);
		intent.putExtra("title", getString(TITLES[tag]));
		// The value goes as a string, the same form as the option tags that optionText compares
		// against.
		intent.putExtra("value", String.valueOf(values[tag]));
		startActivityForResult(intent, tag);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK)
			return;
		// With no type extra, -1 is stored in the chosen field.
		int type = data.getIntExtra("type", -1);
		printinfo p = MainActivity.currentLabel.lb.Printinfo;
		if (requestCode == 0)
			p.PrintDestiny = type;
		else if (requestCode == 1)
			p.PrintSpeed = type;
		else if (requestCode == 2)
			p.PrintQuantity = type;
	}
}
