/*
 * Tapping the symbology or text-place row opens PropertySelectActivity with the current code as a
 * string; onActivityResult writes the returned integer to the matching field, calls init, marks
 * the label unsaved and refreshes both captions. currentSelectElement must be set before launch
 * and must be a barcode1delement, since the text place is read through a cast.
 */
package com.brabevia.kmprinter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.label.barcode1delement;
import com.brabevia.label.element;

/**
 * Edits the symbology and the text place of the 1D barcode in currentSelectElement through
 * PropertySelectActivity, and renders the element again after each choice.
 */
public class ElementBarcode1dPropertyActivity extends Activity implements View.OnClickListener {
	/**
	 * Static, set by the caller before this screen starts; every read and write here goes through
	 * it.
	 */
	public static element currentSelectElement;

	TextView typeTextView;
	TextView placeTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_propertyselect);

		String title = getIntent().getStringExtra("title");
		// Without a title extra the layout's own title stays.
		if (title != null)
			((TextView) findViewById(R.id.yuntextView1)).setText(title);
		findViewById(R.id.reback).setOnClickListener(this);

		View view = View.inflate(this, R.layout.view_element1dbarcode_graphical, null);
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		((LinearLayout) findViewById(R.id.content34)).addView(view);

		view.findViewById(R.id.viewelementbarcode1dtype).setOnClickListener(this);
		view.findViewById(R.id.viewelementtextplace).setOnClickListener(this);
		typeTextView = (TextView) view.findViewById(R.id.textView1);
		placeTextView = (TextView) view.findViewById(R.id.textView2);
		refreshText();
	}

	/**
	 * Each caption is the option text for the stored code, looked up by SystemActivity.optionText
	 * in the option layout.
	 */
	void refreshText() {
		typeTextView.setText(SystemActivity.optionText(this, R.layout.select_barcode1d_barcodetype,
				currentSelectElement.barcodeType));
		placeTextView.setText(SystemActivity.optionText(this, R.layout.select_barcode1d_readplace,
				((barcode1delement) currentSelectElement).textPlace));
	}

	@Override
	public void onClick(View v) {
		int rid = v.getId();
		if (rid == R.id.reback) {
			finish();
			return;
		}
		Intent intent = new Intent();
		intent.setClass(this, PropertySelectActivity.class);
		// A non-empty "from" makes PropertySelectActivity return the choice instead of writing the
		// global default.
		intent.putExtra("from", "elementbarcode1d");
		if (rid == R.id.viewelementbarcode1dtype) {
			intent.putExtra("action", "barcode1dtype");
			intent.putExtra("title", getString(R.string.barcode1d_type));
			intent.putExtra("value", String.valueOf(currentSelectElement.barcodeType));
		} else {
			// Reached for any id other than back and the type row, so it serves as the text place
			// row.
			intent.putExtra("action", "barcode1dplace");
			intent.putExtra("title", getString(R.string.visible_character_position));
			intent.putExtra("value", String.valueOf(((barcode1delement) currentSelectElement).textPlace));
		}
		// Request code 1 for both rows; the returned type extra, not the code, tells them apart.
		startActivityForResult(intent, 1);
	}

	/** "type" 0 is the symbology and 1 the text place; "value" is the chosen code. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK)
			return;
		// A missing value gives 0; a missing type gives -1, which falls to the text place branch.
		int value = data.getIntExtra("value", 0);
		if (data.getIntExtra("type", -1) == 0)
			currentSelectElement.barcodeType = value;
		else
			((barcode1delement) currentSelectElement).textPlace = value;
		// Runs after the field is set so it uses the new code; isNotSave then makes leaving the
		// label editor ask about saving.
		currentSelectElement.init();
		MainActivity.currentLabel.lb.isNotSave = true;
		refreshText();
	}
}
