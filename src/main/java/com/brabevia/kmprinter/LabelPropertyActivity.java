/*
 * Edits label-wide settings of the label shared through MainActivity.currentLabel: name, width,
 * height, data source file, background image, page type and print direction. onCreate builds the
 * form and wires each row whose tag is a non-negative number, and onResume refills the data
 * source, background, page and direction rows from the label. Page type and direction come back
 * from PropertySelectActivity as a "type" extra, and a picked image is saved as a JPEG copy whose
 * path goes on the label. The back key and back icon both go through reback, which writes name and
 * size only when both sizes parse as floats and then reopens the label editor.
 */
package com.brabevia.kmprinter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevia.tool.utility;
import com.brabevia.ui.fileauthorizationDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.UUID;

public class LabelPropertyActivity extends Activity implements View.OnClickListener {

	LinearLayout propertyLayout;
	EditText labelnameEditText;
	EditText labelWidthEditText;
	EditText labelHeightEditText;
	TextView datasourceTextView;
	ImageView datasourceImageView;
	ImageView backgroudimageImageView;
	TextView directTextView;
	TextView pageTextView;
	TextView backgroundimagetextTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_propertyselect);
		
		RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.header);
		TextView titleTextView = (TextView)headerLayout.findViewById(R.id.yuntextView1);
		titleTextView.setText(R.string.label_attributes);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.content34);
		
		View view = View.inflate(this, R.layout.view_label_property, null);
        view.setLayoutParams(params);
		contentLayout.addView(view);
		
		// The inflated root must be a LinearLayout, and the loop below casts each of its direct
		// children to LinearLayout as well.
		propertyLayout = (LinearLayout) view;
		
		
		datasourceImageView = (ImageView)propertyLayout.findViewById(R.id.ImageView05);
		datasourceTextView = (TextView)propertyLayout.findViewById(R.id.TextView10);
		labelnameEditText = (EditText)propertyLayout.findViewById(R.id.editText21);
		labelWidthEditText = (EditText)propertyLayout.findViewById(R.id.EditText01);
		labelHeightEditText = (EditText)propertyLayout.findViewById(R.id.EditText013);
		backgroudimageImageView = (ImageView)propertyLayout.findViewById(R.id.imageView1);
		backgroundimagetextTextView = (TextView)propertyLayout.findViewById(R.id.TextView09);
		
		
		datasourceImageView.setOnClickListener(this);
		// The clear icon stays hidden until onResume finds a data source path.
		datasourceImageView.setVisibility(View.GONE);
		
		
		// Rows with no tag or an empty tag are skipped; a numeric tag of zero or more makes the
		// row clickable, and onClick switches on that same tag.
		int len = propertyLayout.getChildCount();
		for (int i = 0; i < len; i++) {
			LinearLayout childLayout = (LinearLayout)propertyLayout.getChildAt(i);
			if(childLayout.getTag() == null) continue;
			String tagString = childLayout.getTag().toString();
			if(tagString != null && tagString.length() != 0){
				int tag = Integer.parseInt(tagString);
				
				if(tag >= 0) {
					childLayout.setOnClickListener(this);
				}
			}
		}
		
		ImageView rebackImageView = (ImageView)headerLayout.findViewById(R.id.reback);
		rebackImageView.setOnClickListener(this);
		
		pageTextView = (TextView)findViewById(R.id.textView07);
		directTextView = (TextView)findViewById(R.id.TextView06);
		labelnameEditText.setText(MainActivity.currentLabel.lb.LabelName);
		// Sizes show with two decimals, so 40 reads "40.00" and 25.5 reads "25.50".
		DecimalFormat df = new DecimalFormat("0.00");
		labelWidthEditText.setText(df.format(MainActivity.currentLabel.lb.Width));
		labelHeightEditText.setText(df.format(MainActivity.currentLabel.lb.Height));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and routed to reback, so the screen cannot be left by back while width
		// or height fails to parse.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			reback();
			return true;
		}
		else{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Checks width before height and stops at the first that is not a float, showing a toast and
	 * keeping the screen open. On success it writes size and name into the label, flags it
	 * unsaved, opens LabelActvity in "edit" mode with the label id, name and XML path, and
	 * finishes.
	 */
	void reback(){
		String wString = labelWidthEditText.getText().toString().trim();
		if(!utility.isFloat(wString)){
			Toast.makeText(this, R.string.width_padding_type, Toast.LENGTH_SHORT).show();
		}
		else{
			String hString = labelHeightEditText.getText().toString().trim();
			if(!utility.isFloat(hString)){
				Toast.makeText(this, R.string.height_padding_type, Toast.LENGTH_SHORT).show();
			}
			else{
				MainActivity.currentLabel.lb.Width = Float.parseFloat(wString);
				MainActivity.currentLabel.lb.Height = Float.parseFloat(hString);
				MainActivity.currentLabel.lb.LabelName = labelnameEditText.getText().toString();
				MainActivity.currentLabel.lb.isNotSave = true;
				 
				
				Intent intent = new Intent();
				intent.putExtra("lid", MainActivity.labelId);  
		        intent.putExtra("lname", MainActivity.currentLabel.lb.LabelName);  
		        intent.putExtra("xpath", MainActivity.xmlPath);
		        intent.putExtra("action", "edit");
		        intent.setClass(this, LabelActvity.class);
		        startActivity(intent);
				finish();
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The rows that sub-screens change are reread from the shared label on each resume, so
		// their values show up on return; the name and size typed here stay, set once in onCreate.
		datasourceImageView.setVisibility(View.GONE);
		datasourceTextView.setText("");
		// Only the last path segment is shown, so a path of dir/data.xls shows data.xls, and the
		// clear icon appears.
		if(MainActivity.currentLabel.lb.DataSourcePath.length() > 0)
		{
			String[] arr = MainActivity.currentLabel.lb.DataSourcePath.split("/");
			datasourceImageView.setVisibility(View.VISIBLE);
			datasourceTextView.setText(arr[arr.length-1]);
		}
		
		if(MainActivity.currentLabel.lb.backGroundImageUrl != null && MainActivity.currentLabel.lb.backGroundImageUrl.length() > 0)
		{
			String[] arr = MainActivity.currentLabel.lb.backGroundImageUrl.split("/");
			
			String[] arrStrings = arr[arr.length-1].split("\\@");
			backgroundimagetextTextView.setText(arrStrings[0]);
			
			backgroudimageImageView.setVisibility(View.VISIBLE);
			backgroudimageImageView.setOnClickListener(this);
		}
		
		
		 
		
		// Values 0 to 3 map to page type names; any other value leaves the row text as it was.
		switch (MainActivity.currentLabel.lb.Printinfo.PageType) {
		case 0:
			pageTextView.setText(R.string.Continuous_paper);
			break;
		case 1:
			pageTextView.setText(R.string.Locating_hole);
			break;
		case 2:
			pageTextView.setText(R.string.Gap_paper);
			break;
		case 3:
			pageTextView.setText(R.string.Black_label_paper);
			break;
		default:
			break;
		}
		
		// Directions 0 to 3 are quarter turns to the right; other values leave the text as it was.
		switch (MainActivity.currentLabel.lb.Printinfo.PrintDirect) {
		case 0:
			directTextView.setText(R.string.horizontal_direction);
			break;
		case 1:
			directTextView.setText(R.string.Turn_right_90_degrees);
			break;
		case 2:
			directTextView.setText(R.string.Turn_right_180_degrees);
			break;
		case 3:
			directTextView.setText(R.string.Turn_right_270_degrees);
			break;
		default:
			break;
		}
	}

	
	@Override 
	public void onClick(View v) {
		int rid = v.getId();
		
		// Clearing the data source empties both the loaded rows in Global and the label's path.
		if(rid == R.id.ImageView05){
			Global.dataSourceList = null;
			MainActivity.currentLabel.lb.DataSourcePath = "";
			datasourceTextView.setText("");
			datasourceImageView.setVisibility(View.GONE);
		} else if(rid == R.id.reback){
			reback();
		} else if(rid == R.id.LinearLayout03){
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			intent.putExtra("return-data", true);
			// 启动Activity
			startActivityForResult(intent, 3);
		}else if(rid == R.id.imageView1){
			// Confirm is wired to the negative button and only it clears the background path;
			// cancel dismisses without change.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.system_prompt); 
			builder.setMessage(R.string.Sure_to_delete_it);
			builder.setNeutralButton(R.string.cancel, null);
			builder.setNegativeButton(R.string.Confirm , new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					backgroundimagetextTextView.setText("");
					MainActivity.currentLabel.lb.backGroundImageUrl = "";
					backgroudimageImageView.setVisibility(View.GONE);
				}
			});
			builder.show();
		}
		else {
			// Every other click comes from a row wired in onCreate, which only wires rows with a
			// numeric tag.
			String tagString = v.getTag().toString();
			if(tagString != null && tagString.length() != 0){
				int tag = Integer.parseInt(tagString);
				
				if(tag >= 0){
					Intent intent = new Intent();
					
					switch (tag) {
					

					case 1:
						
						// From Android 6.0 write storage access must be granted at run time;
						// without it the authorization dialog shows and the file screen is not
						// opened.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
		        			int nCheckPermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		        			if (nCheckPermission != PackageManager.PERMISSION_GRANTED) {
		        				fileauthorizationDialog.show(this);
		        				return;
		        			}
	        			}
	        			  
						
						// This screen is started without a request code, so nothing from it passes
						// through onActivityResult; onResume rereads the data source row on
						// return.
						intent.putExtra("action", "SELECT_FILE");
						intent.setClass(this, ExportActvity.class);
						startActivity(intent);
						return;
					
					case 2:
						// The current value goes as a string, and the choice comes back under
						// request code 1.
						intent.putExtra("action", "pagetype2");
						intent.putExtra("title", getString(R.string.label_page_type));
						intent.putExtra("value", String.valueOf(MainActivity.currentLabel.lb.Printinfo.PageType));
						
						intent.setClass(this, PropertySelectActivity.class);
						startActivityForResult(intent, 1);
						break;
					
					case 3:
						// The current direction goes as a string, and the choice comes back under
						// request code 2.
						intent.putExtra("action", "printdirect2");
						intent.putExtra("title", getString(R.string.newlabel_print_direction));
						intent.putExtra("value", String.valueOf(MainActivity.currentLabel.lb.Printinfo.PrintDirect));
						
						intent.setClass(this, PropertySelectActivity.class);
						startActivityForResult(intent, 2);
						
						
						break;
					default:
						break;
					}
				}
			}
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			if (requestCode == 3) {
				Uri uri = data.getData();
				doneBackGroundImage(uri);
			}
			else{
				int tag = -1;
				
				// This is -1 when the result has no "type"; it is still stored, and onResume then
				// leaves the row text unchanged.
				tag = data.getIntExtra("type", -1);
				
				if(requestCode == 1)
				{
					MainActivity.currentLabel.lb.Printinfo.PageType = tag;
				}
				else if(requestCode == 2)
				{
					MainActivity.currentLabel.lb.Printinfo.PrintDirect = tag;
				}
			}
		}
	}
	
	
	 @SuppressLint("SdCardPath") 
	 void doneBackGroundImage(Uri uri){
		 
		// An unreadable or non-image path gives a null bitmap, and the method returns without
		// changing the label.
		String filepath = utility.getRealFilePath(this,uri);
		Bitmap bitmap = BitmapFactory.decodeFile(filepath);
		if (bitmap == null) {
			return;
		}
		// The picked image is copied into the temps folder under a random UUID name, so the label
		// points at its own copy rather than the gallery file.
		filepath = MainActivity.contentPathString+"/BrabeViaPrinter/temps/";
		File pFile = new File(filepath);
		if (!pFile.exists()) {
			pFile.mkdirs();
		}
		
		String fname = UUID.randomUUID().toString()+".jpeg";
	 	File imageFile = new File(filepath,fname);
	 	if (imageFile.exists()) {
			imageFile.delete();
		}
	 	FileOutputStream out = null;
	 	try {
	 		out = new FileOutputStream(imageFile);
	 		// The image is re-encoded as JPEG at quality 80 whatever its source format.
	 		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out); 
	 		out.flush();
	 		out.close(); 
	 		// The label path and views change only after the file is written and closed.
	 		backgroundimagetextTextView.setText(fname);
	 		MainActivity.currentLabel.lb.backGroundImageUrl = filepath+fname;
	 		backgroudimageImageView.setVisibility(View.VISIBLE);
	 		
	 		labelWidthEditText.setEnabled(true);
	 		labelHeightEditText.setEnabled(true);
		 } catch (FileNotFoundException e) {
			 e.printStackTrace();
		 }
		 catch (IOException e) {
			 // On a write or close failure the partial file is deleted and the label keeps its
			 // previous background.
			 e.printStackTrace();
			 try {
				 out.close();
			 } catch (IOException e2) {
			 }
			 imageFile.delete();
		 }
	 }


	
	
}
