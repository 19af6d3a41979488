/*
 * Each row opens PropertySelectActivity through open with an action name, a title and the current
 * value as a string; onActivityResult stores the returned integer in the field picked by the
 * request code, calls init, marks the label unsaved and refreshes all four captions.
 */
package com.brabevia.kmprinter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.label.element;

/**
 * Edits the type, encoding, error correction level and quiet zone of the 2D barcode in
 * currentSelectElement through PropertySelectActivity, and renders the element again after each
 * choice. The request code says which of the four the returned "type" is.
 */
public class ElementBarcode2dPropertyActivity extends Activity implements View.OnClickListener {
	/**
	 * Static, set by the caller before launch; captions and results both read it.
	 */
	public static element currentSelectElement;

	TextView typeTextView;
	TextView encodingTextView;
	TextView levelTextView;
	TextView blankTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_propertyselect);

		String title = getIntent().getStringExtra("title");
		if (title != null)
			((TextView) findViewById(R.id.yuntextView1)).setText(title);
		findViewById(R.id.reback).setOnClickListener(this);

		View view = View.inflate(this, R.layout.view_element2dbarcode_graphical, null);
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		((LinearLayout) findViewById(R.id.content34)).addView(view);

		view.findViewById(R.id.viewelementbarcode2dtype).setOnClickListener(this);
		view.findViewById(R.id.viewelementencoding).setOnClickListener(this);
		view.findViewById(R.id.viewelementerrorconrrectionlevel).setOnClickListener(this);
		view.findViewById(R.id.viewelementblankarea).setOnClickListener(this);
		typeTextView = (TextView) view.findViewById(R.id.textView1);
		encodingTextView = (TextView) view.findViewById(R.id.textView2);
		levelTextView = (TextView) view.findViewById(R.id.textView3);
		blankTextView = (TextView) view.findViewById(R.id.textView4);
		refreshText();
	}

	void refreshText() {
		element e = currentSelectElement;
		typeTextView.setText(SystemActivity.optionText(this, R.layout.select_barcode2d_barcodetype, e.barcodeType));
		encodingTextView.setText(SystemActivity.optionText(this, R.layout.select_barcode2d_encoding, e.encoding));
		levelTextView.setText(SystemActivity.optionText(this, R.layout.select_elementbarcode2d_errorcorrectionlevel,
				e.errorCorrectionLevel));
		// The quiet zone is shown as its bare number, not an option caption, e.g. 2 shows "2".
		blankTextView.setText(String.valueOf(e.blankSpaceWidth));
	}

	@Override
	public void onClick(View v) {
		int rid = v.getId();
		if (rid == R.id.reback) {
			finish();
			return;
		}
		element e = currentSelectElement;
		Intent intent = new Intent();
		intent.setClass(this, PropertySelectActivity.class);
		if (rid == R.id.viewelementbarcode2dtype) {
			open(intent, "elementbarcode2dtype", R.string.barcode2d_type, e.barcodeType, 1);
		} else if (rid == R.id.viewelementencoding) {
			open(intent, "elementbarcode2dencoding", R.string.encoding, e.encoding, 2);
		} else if (rid == R.id.viewelementerrorconrrectionlevel) {
			open(intent, "errorcorrectionlevel", R.string.error_correct_level, e.errorCorrectionLevel, 3);
		} else {
			// Any id other than back and the first three rows opens the quiet zone choice.
			open(intent, "blankspacewidth", R.string.white_space, e.blankSpaceWidth, 4);
		}
	}

	/**
	 * The value is passed as a string, e.g. error correction level 2 as "2"; the request code
	 * comes back unchanged in onActivityResult.
	 */
	void open(Intent intent, String action, int title, int value, int requestCode) {
		intent.putExtra("action", action);
		intent.putExtra("title", getString(title));
		intent.putExtra("value", String.valueOf(value));
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK)
			return;
		// The result comes in "type" whichever field it is for; a missing extra gives 0.
		int type = data.getIntExtra("type", 0);
		element e = currentSelectElement;
		// Codes 1 to 3 pick type, encoding and level; 4, or any other code, sets the quiet zone
		// width.
		if (requestCode == 1)
			e.barcodeType = type;
		else if (requestCode == 2)
			e.encoding = type;
		else if (requestCode == 3)
			e.errorCorrectionLevel = type;
		else
			e.blankSpaceWidth = type;
		// Runs after the field is set so it uses the new value; isNotSave then makes leaving the
		// label editor ask about saving.
		e.init();
		MainActivity.currentLabel.lb.isNotSave = true;
		refreshText();
	}
}
