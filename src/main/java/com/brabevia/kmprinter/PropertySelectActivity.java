/*
 * A picker screen for one setting, chosen by the "action" extra. loadPageType inflates the option
 * layout for that action and highlights the option whose tag equals the "value" extra. It then
 * attaches a click listener to each option. A click does one of two things with the option's tag.
 * It either writes the parsed tag straight into one of the shared objects from Global, or it
 * returns the tag to the caller through setResult under "type", sometimes with "value" as well.
 * The back arrow and the hardware back key both go through reback, which can return a typed row
 * spacing instead. The fields action and fromString are filled by loadPageType, and the listeners
 * and reback read them afterwards.
 */
package com.brabevia.kmprinter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevia.label.Property;
import com.brabevia.label.barcode1d;
import com.brabevia.label.font;
import com.brabevia.label.other;
import com.brabevia.label.printinfo;
import com.brabevia.tool.utility;

/**
 * Layouts are inflated below with a null parent, so their layout parameters are set by hand before
 * they are added to the container.
 */
@SuppressLint("InflateParams")
public class PropertySelectActivity extends Activity {

	/**
	 * Holds the "action" extra. It decides which layout is inflated and what a click does with the
	 * chosen tag, and reback reads it too.
	 */
	String action = "";
	/**
	 * Holds the "from" extra, set to empty when absent. A non-empty value makes barcode1d type and
	 * place picks go back to the caller instead of into the global barcode1d.
	 */
	String fromString = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_propertyselect);
		
		// The container that receives the inflated option layout at the end of loadPageType.
		LinearLayout ll = (LinearLayout) this.findViewById(R.id.content34);
		TextView tv = ((TextView) findViewById(R.id.yuntextView1));
		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		
		if (title!=null)
		{
			tv.setText(title);
		}
		
		// Must run before any back handling, because it assigns action, which reback compares.
		loadPageType(ll, intent);
		
		ImageView v = (ImageView) this.findViewById(R.id.reback);
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				reback();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back is routed through reback so a row spacing typed into the field can still be
	    // returned.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        reback();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Only the elementtextrowspace action returns data here. Empty input finishes with no result
	 * set. Non-numeric input shows a toast and keeps the screen open. Input "1.5" finishes with a
	 * float extra type=1.5f.
	 */
	void reback()
	{
		if (action.equals("elementtextrowspace"))
		{
			EditText tv = (EditText) findViewById(R.id.EditText013);
			String rowspaceString = tv.getText().toString().trim();
			if (rowspaceString.length()>0 && !utility.isFloat(rowspaceString)){
				Toast.makeText(PropertySelectActivity.this, R.string.line_msg_1, Toast.LENGTH_SHORT).show();
				return;
			}
			if (rowspaceString.length()>0)
			{
				float tag = Float.parseFloat(rowspaceString);
				
				Intent intent = new Intent();
				intent.putExtra("type", tag);
				setResult(Activity.RESULT_OK, intent);
			}
		}
		
		finish();
	}

	void loadPageType(LinearLayout ll, Intent intent) {

		// The current value of the setting; it is compared with each option's tag to decide which
		// option is highlighted.
		String vString = intent.getStringExtra("value");
		action = intent.getStringExtra("action");
		
		fromString = intent.getStringExtra("from");
		if (fromString==null)
			fromString = "";
		
		LinearLayout view = null;

		// Each pair such as pagetype and pagetype2 shares one layout. They differ only at click
		// time: the plain name writes a global field, and the "2" name returns the tag as a
		// result.
		if (action.equals("pagetype") || action.equals("pagetype2"))
			view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.select_pagetype, null);
		
		else if (action.equals("printdirect") || action.equals("printdirect2"))
			view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.select_printdirect, null);
		
		//打印份数
		else if (action.equals("printquantity") || action.equals("printquantity2"))
			view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.select_printquantity, null);
		
		//打印力度
		else if (action.equals("printdestiny") || action.equals("printdestiny2"))
			view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.select_printdestiny, null);
		
		//打印速度
		else if (action.equals("printspeed") || action.equals("printspeed2"))
			view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.select_printspeed, null);
		
		//条码类型1d
		else if (action.equals("barcode1dtype"))
			view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.select_barcode1d_barcodetype, null);
		
		//ocr可识别位置
		else if (action.equals("barcode1dplace"))
			view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.select_barcode1d_readplace, null);
		
		//条码类型2d
		else if (action.equals("barcode2dtype") || action.equals("elementbarcode2dtype"))
			view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.select_barcode2d_barcodetype, null);
		
		//条码编码2d
		else if (action.equals("barcode2dencoding") || action.equals("elementbarcode2dencoding"))
			view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.select_barcode2d_encoding, null);
		
		//字体大小
		else if (action.equals("fontsize") || action.equals("txtelementfontsize"))
			view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.select_fontsize, null);
		
		//多行文本模式
		else if (action.equals("textmode"))
			view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.select_textmode, null);
		
		//矩形类型
		else if (action.equals("recttype"))
			view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.select_recttype, null);
		
		//条码空白区域宽度2d
		else if (action.equals("blankspacewidth"))
			view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.select_elementbarcode2dblankwidth, null);
		
		//条码容错率
		else if (action.equals("errorcorrectionlevel"))
			view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.select_elementbarcode2d_errorcorrectionlevel, null);
		
		else if (action.equals("elementtextmode"))
			view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.select_textmode, null);
		
		else if (action.equals("elementtextrowspace"))
			view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.select_textrowspace, null);
		
		else if (action.equals("linerecttype"))
			view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.select_linerecttype, null);
		
		// The picked layout fills the container in both directions.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(params);

		// Only direct children count as options. Children with no tag, an empty tag or the tag
		// "-1" get neither a highlight nor a listener.
		int len = view.getChildCount();
		for (int i = 0; i < len; i++) {
			LinearLayout cview = (LinearLayout) view.getChildAt(i);
			if (cview==null || cview.getTag()==null)
				continue;
			
			String t = cview.getTag().toString();
			if (t.length()==0 || t.equals("-1"))
				continue;

			// The selected option's second child must be an ImageView. Its padding of 9 dp is
			// turned into pixels, so a density of 2.0 gives 18 px.
			if (vString.equals(t)) {
				final float scale = this.getResources().getDisplayMetrics().density;
				int p = (int) (9f * scale);
				ImageView iv = (ImageView) cview.getChildAt(1);
				iv.setImageResource(R.drawable.circle_teal);
				iv.setPadding(p, p, p, p);
			}

			cview.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					//选中的值
					String tag = arg0.getTag().toString();

					// All five global objects are fetched on every click, but only the one
					// matching action is changed.
					printinfo pinfo = Global.globalPrintInfo();
					barcode1d b1d = Global.gloablBarcode1D();
					Property b2d = Global.gloablBarcode2D();
					font _font = Global.gloablFont();
					other _other = Global.gloablOther();
					
					// These first branches change the global objects in place and call no
					// setResult, so the caller gets the default cancelled result.
					if (action.equals("pagetype"))
						pinfo.PageType = Integer.parseInt(tag);
					
					else if (action.equals("printdirect"))
						pinfo.PrintDirect = Integer.parseInt(tag);
					
					//打印份数
					else if (action.equals("printquantity"))
						pinfo.PrintQuantity = Integer.parseInt(tag);
					
					//打印力度
					else if (action.equals("printdestiny"))
						pinfo.PrintDestiny = Integer.parseInt(tag);
					
					//打印速度
					else if (action.equals("printspeed"))
						pinfo.PrintSpeed = Integer.parseInt(tag);
						
					//条码类型1D
					else if (action.equals("barcode1dtype") && fromString.length()==0)
						b1d.barcodeType = Integer.parseInt(tag);
					
					//ocr位置
					else if (action.equals("barcode1dplace") && fromString.length()==0)
						b1d.barcodePlace = Integer.parseInt(tag);
					
					//条码类型2D
					else if (action.equals("barcode2dtype"))
						b2d.barcodeType = Integer.parseInt(tag);
					
					//条码编码2D
					else if (action.equals("barcode2dencoding"))
						b2d.encoding = Integer.parseInt(tag);
					
					//文字字体大小
					else if (action.equals("fontsize"))
						_font.FontSize = Integer.parseInt(tag);
					
					//文本模式
					else if (action.equals("textmode"))
						_other.textmode = Integer.parseInt(tag);
					
					//矩形类型
					else if (action.equals("recttype"))
						_other.recttype = Integer.parseInt(tag);
					
					else if (action.equals("elementbarcode2dtype") ||
							 action.equals("elementbarcode2dencoding") ||
							 action.equals("errorcorrectionlevel") ||
							 action.equals("blankspacewidth") ||
							 action.equals("elementtextmode") ||
							 action.equals("txtelementfontsize")||
							 action.equals("linerecttype") ||
							 action.equals("pagetype2") ||
							 action.equals("printdirect2") ||
							 action.equals("printquantity2") ||
							 action.equals("printdestiny2") ||
							 action.equals("printspeed2"))
					{
						// The "2" and element actions return the tag as an int under "type". For
						// example, tag "3" gives type=3.
						Intent intent = new Intent();
						intent.putExtra("type", Integer.parseInt(tag));
						setResult(Activity.RESULT_OK, intent);
					}
					
					//由其他界面打开时，把选中的值返回给调用方
					else if (action.equals("barcode1dtype") && fromString.length()>0)
					{
						// type 0 marks a barcode type and type 1 (below) marks a read place, so
						// one result format carries both. value holds the tag, so tag "4" gives
						// type=0, value=4.
						Intent intent = new Intent();
						intent.putExtra("type", 0);
						intent.putExtra("value", Integer.parseInt(tag));
						setResult(Activity.RESULT_OK, intent);
					}
					
					else if (action.equals("barcode1dplace") && fromString.length()>0)
					{
						Intent intent = new Intent();
						intent.putExtra("type", 1);
						intent.putExtra("value", Integer.parseInt(tag));
						setResult(Activity.RESULT_OK, intent);
					}
					
					else if (action.equals("elementtextrowspace") ||
							 action.equals("txtelementfontsize"))
					{
						// The tag is parsed again as a float, so "1.5" gives 1.5f.
						// txtelementfontsize already matched the int branch above, so only
						// elementtextrowspace returns a float here.
						float tag2 = Float.parseFloat(arg0.getTag().toString());
						Intent intent = new Intent();
						intent.putExtra("type", tag2);
						setResult(Activity.RESULT_OK, intent);
					}
						
					// Every option click closes the picker, whether or not a result was set.
					finish();
				}
			});
		}
		// The option layout is attached only after every listener is in place.
		ll.addView(view);
	}
}
