/*
 * Gives each button of the bottom bar a touch handler. A button's integer tag selects its action.
 * The pressed colour is shown on touch down and the normal colour comes back on up or cancel.
 * Lifting the finger opens the activity for that tag; tag 4 first checks that a template is
 * selected. The static lasttag is shared by all buttons and locks the bar to one button at a time.
 */
package com.brabevia.ui;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brabevia.kmprinter.ExportActvity;
import com.brabevia.kmprinter.HistoryActivty;
import com.brabevia.kmprinter.LabelActvity;
import com.brabevia.kmprinter.MainActivity;
import com.brabevia.kmprinter.PrintViewActvity;
import com.brabevia.kmprinter.R;
import com.brabevia.kmprinter.SystemActivity;
import com.brabevia.kmprinter.TempleteActivity;

public class mainbottom {
	static boolean istouchdowning = false;
	/**
	 * -1 means no button is pressed; otherwise it holds the tag of the button that took
	 * ACTION_DOWN.
	 */
	static int lasttag = -1;
	public static void mainBottomBindTouchEvent(LinearLayout ll){
		if(ll != null){
			int len = ll.getChildCount();
			for(int i = 0; i < len ; i++ ){
				// Every child of the bar must be a LinearLayout, or the cast throws.
				LinearLayout cll = (LinearLayout) ll.getChildAt(i);
				if(cll != null){
					cll.setOnTouchListener(new View.OnTouchListener(){
						@Override
						public boolean onTouch(View arg0, MotionEvent arg1) {
							// Each button needs a tag whose text is an integer; a missing or
							// non-numeric tag throws here.
							int tag = Integer.parseInt(arg0.getTag().toString());
							// Only the button that received ACTION_DOWN reacts until its
							// ACTION_UP or ACTION_CANCEL, so touches on other buttons are ignored in the meantime.
							if(tag == lasttag || lasttag == -1){
								if(arg1.getAction() == MotionEvent.ACTION_DOWN){
									lasttag = tag;
									// Pressed colour. The ACTION_UP and ACTION_CANCEL branches
									// restore the normal colour.
									arg0.setBackgroundColor(0xFF1E8589);
								}else if(arg1.getAction() == MotionEvent.ACTION_CANCEL){
									lasttag = -1;
									arg0.setBackgroundColor(0xFF0FAFBB);
								}else if(arg1.getAction() == MotionEvent.ACTION_UP){
									lasttag = -1;
									arg0.setBackgroundColor(0xFF0FAFBB);
									Intent intent = new Intent();
									// 0 new label, 1 templates, 2 history, 3 export, 4 print
									// preview, 5 system settings. Any other tag only restores the
									// colour.
									switch(tag){
									case 0:
										intent.putExtra("action", "new");
										intent.setClass(MainActivity.AppMainActivity, LabelActvity.class);
										MainActivity.AppMainActivity.startActivity(intent);
										break;
									case 1:
										intent.setClass(MainActivity.AppMainActivity, TempleteActivity.class);
										MainActivity.AppMainActivity.startActivity(intent);
										break;
									case 2:
										intent.setClass(MainActivity.AppMainActivity, HistoryActivty.class);
										MainActivity.AppMainActivity.startActivity(intent);
										break;
									case 3:
										intent.setClass(MainActivity.AppMainActivity, ExportActvity.class);
										MainActivity.AppMainActivity.startActivity(intent);
										break;
									case 4:
									     //打印标签 首先判断当前模板是否已选择
                                        if (MainActivity.currentLabel.lb ==null) {
                                            Toast.makeText(MainActivity.AppMainActivity, R.string.did_not_select_templete, Toast.LENGTH_SHORT).show();
                                            // Returns after lasttag has already been reset and the
                                            // colour restored, so the bar stays usable.
                                            return true;
                                        }
										intent.setClass(MainActivity.AppMainActivity, PrintViewActvity.class);
										MainActivity.AppMainActivity.startActivity(intent);
										break;
									case 5:
										intent.setClass(MainActivity.AppMainActivity, SystemActivity.class);
										MainActivity.AppMainActivity.startActivity(intent);
										break;
									}
								}
							}
							// Every event is consumed, even ignored ones, so the button keeps
							// getting the rest of its gesture.
							return true;
						}
					});
				}
			}
		}
	}
}
