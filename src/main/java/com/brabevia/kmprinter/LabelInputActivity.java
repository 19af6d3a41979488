/*
 * Edits the content and look of one element of the label shared through MainActivity.currentLabel,
 * chosen by the "id" extra of the starting intent. onCreate wraps the label in an editlabel canvas
 * and marks the chosen element selected. It also clears every other selection, keeping those ids
 * in selectList so reback can restore them before finishing. Text typed in the input field flows
 * through refresh into clicked text and barcode elements, and the font buttons step fontIndex
 * through setfontsize. Font, data column and barcode property screens open from onClick, and
 * mHandler sizes the canvas to fit once onCreate has returned.
 */
package com.brabevia.kmprinter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevia.label.editlabel;
import com.brabevia.label.element;
import com.brabevia.label.txtelement;
import com.brabevia.tool.utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressLint("HandlerLeak") 
public class LabelInputActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Canvas built over the shared label; getSelectElement, refresh, setfontsize and mHandler all
	 * read its lb.Elements list.
	 */
	public editlabel canvasEditlabel;
	LinearLayout llcanvascontent;
	ScrollView clLayout;
	
	EditText inputEditText;
	LinearLayout fontselectLayout;
	LinearLayout dfontselectLayout;
	LinearLayout ifontselectlLayout;
	LinearLayout propertyLayout;
	
	EditText inpuText;
	
	/**
	 * Holds the ids of elements that were selected when the screen opened and were deselected
	 * here, so only the edited element is selected while editing; reback selects them again.
	 */
	List<String> selectList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_labelinput);
		
		fontLayout = (LinearLayout)findViewById(R.id.labelfonttip);
		fontTipTextView = (TextView)fontLayout.findViewById(R.id.textView2);
		// The fade-in only drives the font size tip: the listener shows the tip while it runs and
		// hides it when it ends, so each size change flashes the tip once.
		animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				fontLayout.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				fontLayout.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				fontLayout.setVisibility(View.GONE);
			}
		});
		
		btnOkButton = (Button)findViewById(R.id.button1);
		btnOkButton.setOnClickListener(this);
		
		// This uses the same view id as inputEditText below, so both fields point at one EditText
		// and the text watcher fires for text set through either.
		inpuText = (EditText)findViewById(R.id.editText21);
		
		propertyLayout = (LinearLayout)findViewById(R.id.property);
		propertyLayout.setOnClickListener(this);
		
		fontselectLayout = (LinearLayout)findViewById(R.id.fontselect);
		fontselectLayout.setOnClickListener(this);
		
		dfontselectLayout = (LinearLayout)findViewById(R.id.fontd);
		dfontselectLayout.setOnClickListener(this);
		
		ifontselectlLayout = (LinearLayout)findViewById(R.id.fontin);
		ifontselectlLayout.setOnClickListener(this);
		
		
		LinearLayout dataLayout = (LinearLayout)findViewById(R.id.LinearLayout01);
		dataLayout.setOnClickListener(this);
		
		inputEditText = (EditText)findViewById(R.id.editText21);
		inputEditText.addTextChangedListener(new editchangelistener());
		
		ImageView rebackView = (ImageView)findViewById(R.id.reback);
		rebackView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reback();
			}
		});
		
		
		// If the extra is absent this is null, the equals test below never matches and no element
		// is selected for editing.
		selectIdString = getIntent().getStringExtra("id");
		canvasEditlabel = new editlabel(this,MainActivity.currentLabel.lb);
		canvasEditlabel.isEditMode = true;
		canvasEditlabel.editmodeEditText = inputEditText;
		// The canvas posts elements to mHandler2 as msg.obj, which swaps the toolbar to match that
		// element's type.
		canvasEditlabel.callbackHandler = mHandler2;
		
		
		selectList = new ArrayList<String>();
		canvasEditlabel.init(MainActivity.currentLabel.lb);
		// Only an element with the requested id and type 1, 2 or 6 is loaded and selected; types 1
		// and 2 get the property button, type 6 gets the font controls. Every other selected
		// element is deselected and remembered.
		for(element elem : MainActivity.currentLabel.lb.Elements) {
			if (elem.id.equals(selectIdString)) {
				if(elem.type == 1 || elem.type == 2 || elem.type == 6){
					// Setting the text fires the text watcher added above, so refresh already runs
					// during setup.
					inpuText.setText(elem._content);
					inpuText.selectAll();
					elem.isselected = true;
					if(elem.type == 1 || elem.type == 2){
						fontselectLayout.setVisibility(View.GONE);
						propertyLayout.setVisibility(View.VISIBLE);
						dfontselectLayout.setVisibility(View.GONE);
						ifontselectlLayout.setVisibility(View.GONE);
					}
					else{
						fontselectLayout.setVisibility(View.VISIBLE);
						propertyLayout.setVisibility(View.GONE);
						dfontselectLayout.setVisibility(View.VISIBLE);
						ifontselectlLayout.setVisibility(View.VISIBLE);
					}
				}
			}
			else{
				 
				if(elem.isselected){
					elem.isselected = false;
					selectList.add(elem.id);
				}
			}
		}
		
		llcanvascontent = (LinearLayout)findViewById(R.id.labeldrawcanvacontent);
		clLayout = (ScrollView)findViewById(R.id.content);
		
		// Any earlier child is removed so the container holds only this canvas.
		llcanvascontent.removeAllViews();
		llcanvascontent.addView(canvasEditlabel);
		
		// Sizing is deferred to a later pass of the main loop because view widths and heights read
		// inside onCreate are still zero before layout.
		mHandler.postDelayed(new Runnable() {
			 @Override
			public void run() {
				mHandler.sendEmptyMessage(1);
			}
		},0);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Restores the selections cleared in onCreate; the edited element also stays selected because
	 * nothing here clears it.
	 */
	void reback(){
		for(element elem : MainActivity.currentLabel.lb.Elements){
			for(String selectString : selectList){
				if (elem.id.equals(selectString)) {
					elem.isselected = true;
					break;
				}
			}
		}
		finish();
	}
	
	Button btnOkButton;
	String selectIdString = "";
	@Override
	public void onClick(View v) {
		int rid = v.getId();
		if (rid == R.id.button1) {
			// refresh returns false when a type 1 element would get a Chinese character, so the
			// screen stays open in that case.
			if(refresh())
			{
				reback();
			}
		} else if(rid == R.id.fontselect){
			//获取字体库列表
			element currentSelectElement = null;
			currentSelectElement  = getSelectElement();
			if(currentSelectElement != null){
				// Only types 1 and 6 open the font list; the chosen font comes back in
				// onActivityResult under request code 95.
				if(currentSelectElement.type == 1 || currentSelectElement.type == 6){
					Intent intent = new Intent();
					intent.putExtra("from", "labelinput");
					intent.setClass(this, FontActivity.class);
					startActivityForResult(intent, 95);
				}
			}
		} else if(rid == R.id.fontd){
			// Moves one step down or up the fontIndex range, applied to every selected text or
			// barcode element.
			setfontsize(-1);
		} else if(rid == R.id.fontin){
			setfontsize(1);
		} else if(rid == R.id.LinearLayout01){//dataview
			
			// The picker needs at least one loaded data row; it gets the current column index and
			// returns under request code 77.
			if(Global.dataSourceList != null && Global.dataSourceList.size() > 0){
				element currentSelectElement = null;
				currentSelectElement  = getSelectElement();
				if(currentSelectElement != null){
					Intent intent = new Intent();
					intent.putExtra("value", currentSelectElement.dataSourceColIndex);
					intent.setClass(this, DataSourceActivity.class);
					startActivityForResult(intent, 77);
				}
			}
			else{
				Toast.makeText(this, getString(R.string.No_available_data), Toast.LENGTH_SHORT).show();
			}
		}else if(rid == R.id.property){
			// The element reaches the property screen through a static field rather than the
			// intent; type 2 uses the 2D screen and any other type the 1D screen.
			element cElement = getSelectElement();
			Intent propertyIntent = new Intent();
			propertyIntent.putExtra("title", cElement.type == 2 ? getString(R.string.barcode2d_attributes) : getString(R.string.barcode1d_attributes));
		        
			
			if(cElement.type == 2){
				propertyIntent.setClass(this, ElementBarcode2dPropertyActivity.class);
				ElementBarcode2dPropertyActivity.currentSelectElement = cElement;
			}
			else{
				ElementBarcode1dPropertyActivity.currentSelectElement = cElement;
				propertyIntent.setClass(this, ElementBarcode1dPropertyActivity.class);
			}
	        startActivity(propertyIntent);
		}
	}
	
	/**
	 * Returns the first selected element of the canvas label in list order, or null when none is
	 * selected.
	 */
	element getSelectElement(){
		element currentSelectElement = null;
		for(element elem : canvasEditlabel.lb.Elements){
			if(elem.isselected){
				currentSelectElement = elem;
				break;
			}
		}
		
		return currentSelectElement;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK){
			if(requestCode == 77){
				int dataindex = -1;
				// -1 stands for no column when the result carries no index.
				dataindex = data.getIntExtra("index", -1);
				String dataname = data.getStringExtra("name");
				
				element selectedElement = null;
				for(element elem : canvasEditlabel.lb.Elements){
					if(elem.isselected){
						selectedElement = elem;
						break;
					}
				}
			
				// The column is stored on the first selected element, the same one
				// getSelectElement would return.
				selectedElement.dataSourceColIndex = dataindex;
				selectedElement.dataSourceColName = dataname;  
				// Only the first data row is used as a preview: if that row maps column "Name" to
				// "Apple" and "Name" is picked, the field shows "Apple", and the text reaches the
				// element through refresh.
				Map<String,String> map = (Map) Global.dataSourceList.get(0);
				String context = map.get(dataname);
				inpuText.setText(context);
				refresh();
			}
			else if(requestCode == 95){
				element currentSelectElement = null;
				currentSelectElement  = getSelectElement();
				if(currentSelectElement != null){
					if(currentSelectElement.type == 1 || currentSelectElement.type == 6){
						
						String fontName = data.getStringExtra("font");
						
						// The font must already exist as a file in the fonts folder under
						// contentPathString; if it does not, the element keeps its current family.
						String fpath = MainActivity.contentPathString+"/BrabeViaPrinter/fonts/"+fontName;
						
						File file = new File(fpath);
						if(!file.exists()){
							return;
						}
						
						currentSelectElement.familyName = fontName;
						
						
						refresh();
					}
				}
				
				
			}
		}
	}
	
	/**
	 * Each edit of the input text runs refresh, so the canvas follows typing one character at a
	 * time.
	 */
	class editchangelistener implements TextWatcher{
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			refresh();
		}
	}
	
	/**
	 * Shows the barcode property button for types 1 and 2 and the font controls for any other
	 * type, matching the layout chosen in onCreate.
	 */
	Handler mHandler2 = new Handler() {
		public void handleMessage(android.os.Message msg) {
			element ele = (element)msg.obj;
			if(ele.type == 1 || ele.type == 2){
				fontselectLayout.setVisibility(View.GONE);
				propertyLayout.setVisibility(View.VISIBLE);
				dfontselectLayout.setVisibility(View.GONE);
				ifontselectlLayout.setVisibility(View.GONE);
			}
			else{
				fontselectLayout.setVisibility(View.VISIBLE);
				propertyLayout.setVisibility(View.GONE);
				dfontselectLayout.setVisibility(View.VISIBLE);
				ifontselectlLayout.setVisibility(View.VISIBLE);
			}
		};
	};
	
	TextView fontTipTextView;
	Animation animation;
	LinearLayout fontLayout;
	
	/**
	 * Steps fontIndex by cut for each selected element of type 1, 2 or 6, kept within 1 to 16. At
	 * a limit it returns false at once, leaving elements later in the list unchanged; an index of
	 * 16 with cut 1 stops there, while 15 becomes 16.
	 */
	boolean setfontsize(int cut){
		 List<element> list = canvasEditlabel.lb.Elements;
    	 for(element elem : list){
    		if(elem != null && (elem.type == 1 || elem.type == 2  || elem.type == 6)){
    			if(elem.isselected){
    				if(cut > 0)
    				{
    					if(elem.fontIndex >= 16) return false;
    				}
    				else{
    					if(elem.fontIndex <= 1) return false;
    				}
    				elem.fontIndex += cut;
    				
    				if(!canvasEditlabel.MulSelectMode){
	    				// In single-select mode the new index picks its tip text from
	    				// Global.fontTip and flashes it through the fade animation.
	    				fontTipTextView.setText(Global.fontTip[elem.fontIndex]);
	    				fontLayout.startAnimation(animation);
	    				fontLayout.setVisibility(View.VISIBLE);
    				}
    				
    				// Type 6 elements redraw their text image before init so the new size takes
    				// effect.
    				if(elem.type == 6)
					{
    					((txtelement)elem).drawTxtImage();
					}
    				elem.init();
    				canvasEditlabel.refresh(true);
    			}
    		}
    	 }
    	 return true;
    }
	
	/**
	 * Copies the trimmed input text into each clicked element of type 1, 2 or 6 and redraws the
	 * canvas. Empty text leaves elements unchanged; a Chinese character bound for a type 1 element
	 * shows a toast and returns false, though elements earlier in the list may already be updated.
	 */
	@SuppressLint("ShowToast")
	boolean refresh(){
		
	     List<element> list = canvasEditlabel.lb.Elements;
	     for(element elem : list){
	    	 if(elem != null && (elem.type == 1 || elem.type == 2 || elem.type == 6)){
	    			// Targets are picked by isclicked, not isselected, so the set changed is
	    			// whatever the canvas marks as clicked.
	    			if (elem.isclicked) {
	    			     String txt = inpuText.getText().toString().trim();
	    			     if(txt.length() == 0) continue;
	    			     
	    			     if(elem.type == 1){
	    			    	 char[] arr = txt.toCharArray();
	    			    	 for (int i = 0; i < arr.length; i++) {
				    		      char c = arr[i];
				    		      if (utility.isChinese(c)) {
				    		    	  Toast.makeText(this, getString(R.string.content_not_support_chinese), Toast.LENGTH_SHORT).show();
				    		    	  return false;
				    		      }
	    			    	 }
	    			     }
	    			     
	    			     // Text elements refresh their font before the content is replaced and
	    			     // init runs.
	    			     if(elem instanceof txtelement)
	    			     ((txtelement)elem).refreshFont();
	    			     
	    			     elem._content = txt;
	    			     
	    			     elem.init();
	    			}
	    	 		
	    	 }
	     }
	     
	     // This runs even when no element changed, so every call redraws.
	     canvasEditlabel.refresh(true);
	     return true;
	}
	
	
	
	
	
	
	
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			
			//总的padding 
			int halfpxm = utility.dip2px(LabelInputActivity.this, (float)26);
			
			// Label size is kept in millimetres and converted to pixels; 26 dp of total padding is
			// taken off both the width and the height of the scroll view.
			float pw = utility.MM2Px(canvasEditlabel.lb.Width);
			float ph = utility.MM2Px(canvasEditlabel.lb.Height);
			
			int cw = clLayout.getWidth();
			int ch = clLayout.getHeight();
			
			cw = cw - halfpxm;
			ch = ch - halfpxm;
			float scalex = ((float)cw)/pw ;
			float scaley = ((float)ch)/ph ;
			
			 // The smaller ratio keeps the whole label in view: a 400 x 200 px label in 800 x 300
			 // px of space gives 2 and 1.5, so the scale is 1.5 and the container becomes 600 x
			 // 300.
			 canvasEditlabel.lb.scale = scalex < scaley ? scalex : scaley;
			// Each element is reset only after the new scale is stored on the label.
			for (element elem : canvasEditlabel.lb.Elements)
				elem.reset();
			
			pw = pw * (canvasEditlabel.lb.scale);
			ph = ph * (canvasEditlabel.lb.scale);
			
		      LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams((int)pw,(int)ph);
		      llcanvascontent.setLayoutParams(llParams);
		};
	};

	
}
