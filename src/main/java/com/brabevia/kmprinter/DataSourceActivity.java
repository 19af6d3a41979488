/*
 * Takes the column names from the current label, or from the keys of the first data row when the
 * label has none, and inflates one tappable row per name with the row's position as its tag.
 */
package com.brabevia.kmprinter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

/**
 * Lists the column names of the bound data file with the current one ("value", -1 for none)
 * marked. A tap returns the column's "index" and "name".
 */
public class DataSourceActivity extends Activity {

	String[] names;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_propertyselect);
		((TextView) findViewById(R.id.yuntextView1)).setText(R.string.Select_Datasource);
		findViewById(R.id.reback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		names = MainActivity.currentLabel.lb.colNameStrings;
		// This fallback needs dataSourceList to hold at least one row, a Map keyed by column name.
		if (names == null)
			names = ((Map<?, ?>) Global.dataSourceList.get(0)).keySet().toArray(new String[0]);
		// -1 matches no position, so no row is marked.
		int current = getIntent().getIntExtra("value", -1);

		LinearLayout content = (LinearLayout) findViewById(R.id.content34);
		for (int i = 0; i < names.length; i++) {
			LinearLayout row = (LinearLayout) getLayoutInflater().inflate(R.layout.select_datasouce, content, false);
			((TextView) row.findViewById(R.id.textView1)).setText(names[i]);
			if (i == current) {
				// Padding of 9 dp in pixels, e.g. 27 at density 3.
				int p = (int) (9f * getResources().getDisplayMetrics().density);
				ImageView iv = (ImageView) row.findViewById(R.id.imageView1);
				iv.setImageResource(R.drawable.circle_teal);
				iv.setPadding(p, p, p, p);
			}
			row.setTag(i);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag set when the row was built gives the position, so names[index] is
					// the tapped column.
					int index = (Integer) v.getTag();
					Intent intent = new Intent();
					intent.putExtra("index", index);
					intent.putExtra("name", names[index]);
					setResult(RESULT_OK, intent);
					finish();
				}
			});
			content.addView(row);
		}
	}
}
