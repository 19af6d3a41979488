/*
 * Sets up the header label area. A click on headercontent opens LabelActvity in "edit" mode, but
 * only when the current label has content. A new baselabel built from an empty label is added to
 * the same layout and kept in the static currentLabel.
 */
package com.brabevia.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.brabevia.kmprinter.LabelActvity;
import com.brabevia.kmprinter.MainActivity;
import com.brabevia.kmprinter.R;
import com.brabevia.label.baselabel;
import com.brabevia.label.label;

public class labelview {
	public static baselabel currentLabel = null;
	public static void mainlabelview(Activity ac){
		LinearLayout ll = (LinearLayout)ac.findViewById(R.id.headercontent);
		ll.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// currentLabel is assigned below, after this listener is set, but it is already
				// non-null by the time a click arrives.
				if(currentLabel.lb != null){
					Intent intent = new Intent();
					intent.putExtra("action","edit");
					intent.setClass(MainActivity.AppMainActivity,LabelActvity.class);
					MainActivity.AppMainActivity.startActivity(intent);
				}
			}
			
		});
		currentLabel = new baselabel(ac,new label("",0,0));
		ll.addView(currentLabel);
	}
}
