/*
 * Lets the user name the label being edited and save it. Pressing the save area checks the name
 * and picks or generates a label id. It then writes the label as XML by reflecting over the public
 * fields of the static label, its print info and each element. Next it records the name, size,
 * rate and XML path in SQLite, and writes the static bitmap as a PNG next to the XML. Callers must
 * set lbLabel and bmpBitmap before the save area is pressed. On success the result intent carries
 * action "edit" with the id, name and XML path, and lbLabel is cleared.
 */
package com.brabevia.kmprinter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brabevia.core.SqliteHelper;
import com.brabevia.label.element;
import com.brabevia.label.label;
import com.brabevia.tool.utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class LabelSaveActivity extends Activity {

	/**
	 * Label to save, handed over through this static field by whoever starts the activity; it must
	 * be non-null when save is pressed, and a successful save sets it back to null.
	 */
	public static label lbLabel;
	/**
	 * Preview image that save writes as <id>.png; it must be set before a save is attempted.
	 */
	public static Bitmap bmpBitmap;
	
	@SuppressLint("ShowToast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_labelsave);
		
		final EditText labelNameEditText = (EditText)findViewById(R.id.editText21);
		labelNameEditText.setText(MainActivity.labelName);
		
		ImageView back = (ImageView)findViewById(R.id.reback);
		back.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});


		LinearLayout save = (LinearLayout)findViewById(R.id.left);
		save.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) {
				
				// An empty id means the label has no stored id yet, so a random UUID is generated
				// below; otherwise the existing XML and PNG for that id are overwritten.
				String lid = MainActivity.labelId;
				
				DisplayMetrics dm = utility.getDisplaysMetrics();

				// The current screen density is stored in the label so it is written into the
				// header together with the other public fields.
				lbLabel.dpi = dm.densityDpi;
				
				
				String nameString = labelNameEditText.getText().toString();
				
				nameString = nameString.trim();
				
				if(nameString.length() == 0)
				{
					Toast toast = Toast.makeText(MainActivity.AppMainActivity, R.string.Please_enter_a_label_name, Toast.LENGTH_SHORT);
					toast.show();
					return;
				}
				
				if(lid.length() == 0)
				{
					UUID uuid = UUID.randomUUID();
					lid = uuid.toString();
				}
				
				// A stored label with the same name blocks the save only if its id differs from
				// ours, so saving a label again under its own name is allowed.
				String[] infos = SqliteHelper.GetLabelInfo(nameString);
				if(infos[0] != null && infos[0].length() > 0 && !infos[0].equals(lid))
				{
					Toast toast = Toast.makeText(MainActivity.AppMainActivity, R.string.label_name_already_exists, Toast.LENGTH_SHORT);
					toast.show();
					return;
					
				}
					
			 
				File pFile = new File(MainActivity.contentPathString+"/BrabeViaPrinter/labels/");
				if (!pFile.exists()) {
					pFile.mkdirs();
				}

				String xmlPath = MainActivity.contentPathString+"/BrabeViaPrinter/labels/"+lid+".xml";
				File xFile = new File(xmlPath);
				// A failure here is only logged; the FileOutputStream below opens or creates the
				// file and truncates any earlier content.
				if(!xFile.exists())
					try {
						xFile.createNewFile();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				
				try {
					
					XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
					FileOutputStream fileos = new FileOutputStream(xFile);
					serializer.setOutput(fileos, "UTF-8");
					serializer.startDocument("utf-8",true);
					serializer.startTag(null, "label");

						serializer.startTag(null, "header");
						// Each public field becomes a child tag named after the field. Only Float,
						// Integer and String values get text, so a float holding 40.0 is written
						// as 40.0 and fields of other types give an empty tag. Fields named
						// $change are skipped.
						Field[] labelFields = lbLabel.getClass().getFields();
						for(Field field : labelFields)
						{
							String sn = field.getName();
							if (sn.toLowerCase().equals("$change")){
								continue;
							}
							
							Log.d("10000", sn);
							serializer.startTag(null, sn);
							
							Object value = field.get(lbLabel);
							if(value instanceof Float || value instanceof Integer || value instanceof String)
							{
								serializer.text(value.toString());
							}
							
							sn = field.getName();
							if (sn.toLowerCase().equals("$change")){
								continue;
							}
							Log.d("10001", sn);
							serializer.endTag(null, sn);
						}
						serializer.endTag(null, "header");

						serializer.startTag(null, "printinfo");
						// The print settings object is written with the same field-to-tag scheme.
						Field[] pfields = lbLabel.Printinfo.getClass().getFields();
						for(Field field : pfields)
						{
							String sn = field.getName();
							if (sn.toLowerCase().equals("$change")){
								continue;
							}
							
							Log.d("10002", sn);
							serializer.startTag(null, sn);
							
							Object value = field.get(lbLabel.Printinfo);
							if(value instanceof Float || value instanceof Integer || value instanceof String)
							{
								serializer.text(value.toString());
							}
							
							sn = field.getName();
							if (sn.toLowerCase().equals("$change")){
								continue;
							}
							Log.d("10003", sn);
							serializer.endTag(null, sn);
						}
						serializer.endTag(null, "printinfo");

						serializer.startTag(null, "elements");

						List<element> elements = lbLabel.GetElements();
						
						for(element e : elements)
						{
							serializer.startTag(null, "element");
							// The element's type is written as an attribute on the element tag, in
							// addition to any public fields below it.
							serializer.attribute(null, "type", String.valueOf(e.type));

							Field[] fields = e.getClass().getFields();
							for(Field field : fields)
							{
								String sn = field.getName();
								if (sn.toLowerCase().equals("$change")){
									continue;
								}
									Log.d("10005", sn);
									serializer.startTag(null, sn);
									
									Object value = field.get(e);
									if(value instanceof Float || value instanceof Integer || value instanceof String)
									{
										serializer.text(value.toString());
									}
									
									sn = field.getName();
									if (sn.toLowerCase().equals("$change")){
										continue;
									}
									Log.d("10006", sn);
									serializer.endTag(null, sn);
							}
							serializer.endTag(null, "element");							
						}

						serializer.endTag(null, "elements");

						serializer.endTag(null, "label");
						serializer.endDocument();
						fileos.close();
					
					// Size is stored as whole numbers joined by ×, because the casts truncate:
					// width 40.7 and height 30.2 give "40×30".
					String size = String.valueOf((int)lbLabel.Width)+"×"+String.valueOf((int)lbLabel.Height);
					SqliteHelper.Save(lid, nameString, size, lbLabel.rate, xmlPath);
					
					// save turns file errors into RuntimeException, which the catch below reports
					// with the failure toast before closing without a result, after the XML and
					// database row have already been written.
					save(lid);

				} catch (Exception e1) {
					e1.printStackTrace();
					Toast toast = Toast.makeText(LabelSaveActivity.this, R.string.Save_label_failed, Toast.LENGTH_SHORT);
					toast.show();

					finish();
					return;
				}
				
				// Only reached when the XML, the database row and the image were all written.
				Intent intent = new Intent();
				intent.putExtra("action", "edit");
				intent.putExtra("lid", lid);
				intent.putExtra("lname", nameString);
				intent.putExtra("xpath", xmlPath);
				setResult(RESULT_OK, intent);
				
				lbLabel = null;
				
				finish();
			}
			
		});
		
	}
	

	
	/**
	 * Back closes the activity without setting a result; every other key goes to the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();

		}
		else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}
	
	/**
	 * Writes bmpBitmap as <lid>.png in the labels folder, deleting any old copy first, then marks
	 * the current label as saved. PNG is lossless, so the quality value 90 has no effect.
	 */
	void save(String lid){

		try {

			String labelsFolder = MainActivity.contentPathString+"/BrabeViaPrinter/labels/";
			File pFile = new File(labelsFolder);
			if (!pFile.exists()) {
				pFile.mkdirs();
			}
			File f = new File(labelsFolder, lid+".png");

			// 若文件存在则删除
			if (f.exists()) {
				f.delete();
			}
			// 创建文件输出流
			FileOutputStream out = new FileOutputStream(f);

			// 将bitmap存储为png格式文件
			bmpBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
			// 关闭文件输出流
			out.flush();
			out.close();
			
			// Cleared only after the image is written, so a failed write leaves the label flagged
			// as not saved.
			MainActivity.currentLabel.lb.isNotSave = false; 
			
			
		} catch (FileNotFoundException e) {
			// 捕获文件未找到异常
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			// 捕获IO异常
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}


}
