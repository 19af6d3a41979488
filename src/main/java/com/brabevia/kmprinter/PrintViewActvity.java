/*
 * Shows a bitmap preview of the current label and, when Global.dataSourceList holds rows, steps
 * through them with the previous and next buttons. show copies the row at index into every bound
 * element's _content and redraws through utility.createBitmap. onResume calls show, so the preview
 * is redrawn on returning from the editor. The edit button opens LabelActvity with the label's id,
 * name and path; the print button passes index to PrintActvity.
 */
package com.brabevia.kmprinter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.brabevia.label.element;
import com.brabevia.label.label;
import com.brabevia.tool.utility;

import java.util.Map;

/**
 * The current label drawn as it prints; with a data file bound, one row at a time. Print opens
 * PrintActvity with the 0-based row shown as printviewindex.
 */
public class PrintViewActvity extends Activity implements View.OnClickListener {
	/**
	 * The bounds checks in onClick keep this between 0 and size - 1; with no data source it stays
	 * 0.
	 */
	int index = 0;
	ImageView labelImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_printview);
		labelImage = (ImageView) findViewById(R.id.printviewlabelimage);
		for (int id : new int[] { R.id.reback, R.id.printviewedit, R.id.lastlabel, R.id.nextlabel, R.id.right })
			findViewById(id).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		show();
	}

	/** Fills each element bound to a column with the row's value, then draws the label. */
	void show() {
		label lb = MainActivity.currentLabel.lb;
		// With no data source, or with index past the end, the elements keep their content and the
		// label is drawn as it is.
		if (Global.dataSourceList != null && index < Global.dataSourceList.size()) {
			Map<?, ?> row = (Map<?, ?>) Global.dataSourceList.get(index);
			for (element el : lb.Elements)
				if (el.dataSourceColIndex > -1)
					el._content = (String) row.get(el.dataSourceColName);
		}
		labelImage.setImageBitmap(utility.createBitmap(lb, false));
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.reback:
			finish();
			break;
		case R.id.lastlabel:
			if (index > 0) {
				index--;
				show();
			}
			break;
		case R.id.nextlabel:
			// The size() - 1 limit stops on the last row; with an empty list the index does not
			// move.
			if (Global.dataSourceList != null && index < Global.dataSourceList.size() - 1) {
				index++;
				show();
			}
			break;
		case R.id.printviewedit:
			intent.putExtra("action", "edit");
			intent.putExtra("lid", MainActivity.labelId);
			intent.putExtra("lname", MainActivity.labelName);
			intent.putExtra("xpath", MainActivity.xmlPath);
			intent.setClass(this, LabelActvity.class);
			startActivity(intent);
			break;
		case R.id.right:
			intent.putExtra("printviewindex", index);
			intent.setClass(this, PrintActvity.class);
			startActivity(intent);
			break;
		}
	}
}
