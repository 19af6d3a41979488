/*
 * Shows saved print labels on two tabs: the most recently edited label and a list of all saved
 * labels. Both tabs read label rows through SqliteHelper, and each label's files (.xml and .png)
 * live under MainActivity.contentPathString/BrabeViaPrinter/labels. Opening a label records its
 * time, parses its XML into a label object with print settings, elements and an optional
 * spreadsheet data source, stores the result in MainActivity.currentLabel and
 * Global.dataSourceList, then finishes this screen and starts LabelActvity in edit mode. The list
 * tab can delete or upload the rows marked in mData, which the adapter, item clicks, delete and
 * share all share. Upload and the header buttons depend on a "UserID" kept in the "UserInfo"
 * preferences.
 */
package com.brabevia.kmprinter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.brabevia.adapter.HistoryAdapter;
import com.brabevia.core.SqliteHelper;
import com.brabevia.label.Property;
import com.brabevia.label.barcode1delement;
import com.brabevia.label.barcode2delement;
import com.brabevia.label.element;
import com.brabevia.label.imageelement;
import com.brabevia.label.label;
import com.brabevia.label.lineelement;
import com.brabevia.label.tableelement;
import com.brabevia.label.txtelement;
import com.brabevia.tool.utility;
import com.brabevia.ui.MyDialog2;
import com.brabevia.ui.fileauthorizationDialog;
import com.brabevia.utils.ResponseBean;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

import org.apache.http.Header;
import org.xmlpull.v1.XmlPullParser;

@SuppressLint("HandlerLeak")
public class HistoryActivty extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener {
	
	/**
	 * Adapter for the list tab; it gets mData each time the list is reloaded.
	 */
	HistoryAdapter adapter;
	
	/**
	 * Left tab (recent label) and right tab (label list); their tags 0 and 1 are the page numbers
	 * passed to showPage.
	 */
	private View mLeftTag;
	private TextView mLeftTagText;
	private View mRightTag;
	private TextView mRightTagText;
	/**
	 * Container whose single child is swapped between lsLayoutParent and listView by showPage.
	 */
	LinearLayout linearLayout;
	LinearLayout lsLayout;
	ListView listView;
	View lsLayoutParent;
	/**
	 * Delete/share toolbar, visible only on the list tab.
	 */
	View bottomToolView;
	private View mRegister;
	private View mLoginIn;
	private TextView mLoginOut;
	
    /**
     * Rows of the list tab, built by getDataList; stays null until the list tab has loaded once,
     * which is how deletefile and onShareFile tell whether there is anything to act on.
     */
    List<Map<String, Object>> mData=null;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		
		// The tag holds the page index so both tabs can share one onClick case.
		mLeftTag = findViewById(R.id.registercontent);
		mLeftTagText=(TextView)findViewById(R.id.textView1);
		mLeftTag.setTag(0);
		mLeftTag.setOnClickListener(this);
		
		mRightTag=findViewById(R.id.logincontent);
		mRightTagText=(TextView)findViewById(R.id.textViewprintname);
		mRightTag.setTag(1);
		mRightTag.setOnClickListener(this);
		
		findViewById(R.id.reback).setOnClickListener(this);
		bottomToolView=findViewById(R.id.bottomtool);

		mRegister=findViewById(R.id.user_register);
		mRegister.setOnClickListener(this);	
		mLoginIn=findViewById(R.id.user_login);
		mLoginIn.setOnClickListener(this);	
		mLoginOut=(TextView)findViewById(R.id.user_login_out);
		mLoginOut.setOnClickListener(this);	
		
		findViewById(R.id.left).setOnClickListener(this);
		findViewById(R.id.right).setOnClickListener(this);
		
		// The recent-label view and the list are built once here and reused each time the tabs are
		// switched.
		LinearLayout.LayoutParams fullParms=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);		
		lsLayoutParent=View.inflate(this,R.layout.view_lastlabel, null);
		lsLayoutParent.setLayoutParams(fullParms);		
		lsLayout=(LinearLayout) lsLayoutParent.findViewById(R.id.view_lastlabel_main);
		
		linearLayout=(LinearLayout)findViewById(R.id.scontentlist);
		listView=new  ListView(this);
		listView.setDividerHeight(0);
		listView.setLayoutParams(fullParms);
		listView.setAdapter(adapter=new HistoryAdapter(this));
		listView.setOnItemClickListener(this);
		
		
		// Starts on the recent-label tab.
		showPage(0);
	}
	
    @Override
	protected void onResume() {
		super.onResume();
		//用户登录初始化
		SharedPreferences sp = getSharedPreferences("UserInfo", MODE_PRIVATE);
		String uid = sp.getString("UserID", "");
		// A non-empty UserID counts as logged in: the login and register buttons are hidden and
		// the welcome text shows the id. An empty id leaves the views as they are.
		if (uid.length()>0) {
			mLoginIn.setVisibility(View.GONE);
			mRegister.setVisibility(View.GONE);
			mLoginOut.setVisibility(View.VISIBLE);
			mLoginOut.setText(getString(R.string.user_login_welcome)+uid+" [ "+getString(R.string.user_login_exit)+" ]");
		}
	}

	
	public void onClick(View v){
		switch(v.getId()){
		case R.id.reback:
			//返回调用程序
			this.finish();
			break;
		case R.id.left:
			deletefile();
			break;
		case R.id.right:
			onShareFile();
			break;
		case R.id.registercontent:
		case R.id.logincontent:
			// The tag set in onCreate is 0 or 1, so the same code serves both tabs.
			showPage((Integer)v.getTag());
			break;
		case R.id.user_register:
			Intent actregister = new Intent(HistoryActivty.this, RegisterActvity.class);
			startActivity(actregister);
			break;
		case R.id.user_login_out:
			onLoginOut();
			break;
		case R.id.user_login:
			Intent actlogin = new Intent(HistoryActivty.this, LoginActvity.class);
			startActivity(actlogin);
			break;
		}
	}
	
	private void onLoginOut()
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle(R.string.system_prompt);
		builder.setMessage(R.string.user_login_exit2);
		builder.setNeutralButton(R.string.cancel, null);
		// The confirm action is on the negative button and cancel on the neutral one; cancel just
		// closes the dialog.
		builder.setNegativeButton(R.string.Confirm, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//用户退出
				SharedPreferences sp = getSharedPreferences("UserInfo", MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				// Writing an empty string, not removing the key, is enough, because onResume and
				// onShareFile both treat an empty UserID as logged out.
				editor.putString("UserID", "");
				editor.commit();

				mLoginIn.setVisibility(View.VISIBLE);
				mRegister.setVisibility(View.VISIBLE);
				mLoginOut.setVisibility(View.GONE);
				mLoginOut.setText("");
			}
		});
		builder.show();
	}
	
	private void loadlastlabelwindow()
	{
		//权限处理
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (this.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")!= PackageManager.PERMISSION_GRANTED) {
				fileauthorizationDialog.show(this);
				return;
			}
		}
		
		Map<String, Object> map = loadlastlabel();
		// No saved label means the recent-label view keeps whatever it showed before.
		if (map==null){
			return;
		}
		// Tapping the preview image opens this label in the editor through updateLabelTime.
		lsLayout.findViewById(R.id.imageView1).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				updateLabelTime(map);
			}
		});
		
		
		// The preview PNG sits next to the label XML and is named after the label id; if it is
		// missing the image view is left unchanged.
		String pathString=MainActivity.contentPathString+"/BrabeViaPrinter/labels/"+map.get("labelID").toString()+".png";
		File file=new File(pathString);
		if(file.exists()){
			Bitmap bmp=BitmapFactory.decodeFile(pathString);
			ImageView lbImageView=(ImageView) lsLayout.findViewById(R.id.imageView1);
			lbImageView.setImageBitmap(bmp);
		}
		((TextView)lsLayout.findViewById(R.id.textView1)).setText(map.get("labelName").toString());		
		((TextView)lsLayout.findViewById(R.id.textView2)).setText(map.get("labelSize").toString());
		((TextView)lsLayout.findViewById(R.id.textView3)).setText(map.get("labelRate").toString());
	}
	/**
	 * Reads only the first row of the cursor returned for argument 0 and returns null when it is
	 * empty. Columns are taken by position: 0 id, 1 name, 2 size, 3 rotation code, 4 path.
	 */
	private Map<String, Object> loadlastlabel()
	{
		Map<String, Object> map=null;
		Cursor crs=SqliteHelper.GetLabelInfos(0);
		if (crs.moveToFirst()){
			map=new HashMap<String, Object>();
			map.put("labelName", crs.getString(1));
			map.put("labelSize", crs.getString(2));
			int rate=crs.getInt(3);
			// Rotation codes 1, 2 and 3 map to the 90, 180 and 270 degree texts; any other value,
			// such as 0, keeps the horizontal text. For example, rate 2 shows
			// Turn_right_180_degrees.
			String labelRate=getString(R.string.horizontal_direction);
			switch (rate) {
			case 1:
				labelRate=getString(R.string.Turn_right_90_degrees);
				break;
			case 2:
				labelRate=getString(R.string.Turn_right_180_degrees);
				break;
			case 3:
				labelRate=getString(R.string.Turn_right_270_degrees);
				break;

			default:
				break;
			}
			map.put("labelRate", labelRate);
			map.put("labelPath", crs.getString(4));
			map.put("labelID", crs.getString(0));
		}
		// The cursor is closed on both the found and the empty path before returning.
		crs.close();
		return map;
	}
	
	private void loadlabelslist(){
		//权限处理
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Same run-time storage check as the recent tab; when it fails, mData and the adapter
			// are left unchanged.
			if (this.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")!= PackageManager.PERMISSION_GRANTED) {
				fileauthorizationDialog.show(this);
				return;
			}
		}
		
		// Replaces mData with a fresh list, so every delete and share flag starts again at 0.
		mData=getDataList(1);
		adapter.setData(mData);
	}
	
	/**
	 * Parses labels/<labelid>.xml with a pull parser into a label, loads its data source, and on
	 * success finishes this screen and opens LabelActvity. If the file does not exist, or any
	 * exception reaches the outer catch, the method returns and the user stays here.
	 */
	void loadLabelXml(String labelid){
		String xmlPath=MainActivity.contentPathString+"/BrabeViaPrinter/labels/"+labelid+".xml";
		File file=new File(xmlPath);
		
		if (file.exists()) {
			label lb = null;
			// Flags that track which section the parser is inside, so each start tag goes to the
			// matching handler: header, printinfo or element.
			boolean isheader = false;
			boolean iselement = false;
			boolean isprintinfo=false;			
			try {
				FileInputStream fsFileInputStream = new FileInputStream(file);
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(fsFileInputStream, "utf-8");
				int type = parser.getEventType();
				element elem=null;
				while (type != XmlPullParser.END_DOCUMENT) {
					String name = parser.getName();					
					switch (type) {
					case XmlPullParser.START_DOCUMENT:
						// The size and name come from the database, not the XML. A size such as
						// "40×30" splits on the multiplication sign into width 40 and height 30.
						// If the database has no row for the id, the stream is closed and the
						// method returns before anything is parsed.
						String[] labelinfo=SqliteHelper.GetLabelInfoById(labelid);
						if (labelinfo!=null) {
							String[] arr=labelinfo[2].split("×");
							float w=Float.parseFloat(arr[0]);
							float h=Float.parseFloat(arr[1]);
							lb=new label(labelinfo[1], w, h);
							lb.LabelId=labelinfo[0];
						}else {
							fsFileInputStream.close();
							return;
						}
						break;
					case XmlPullParser.START_TAG:
						// Each flag is set before the handlers run, so the opening "element" tag
						// itself reaches initElement, which creates the new element from its type
						// attribute.
						if(name.equals("header")){
							isheader=true;
						}
						if(name.equals("element")){
							iselement=true;
						}
						if(name.equals("printinfo")){
							isprintinfo=true;
						}
						
						if(isheader){//获取标签基础属性
							// The handlers read values with nextText, which leaves the parser on
							// the child's end tag, so the loop's next() moves past it and only
							// section end tags reach the END_TAG case.
							initHeader(lb, parser);
						}
						if(isprintinfo){//获取打印属性
							initPrintInfo(lb, parser);
						}
						if(iselement){//获取元素属性
							// elem carries the element under construction across iterations; a
							// null from initElement drops it, and its later child tags are then
							// ignored.
							elem=initElement(lb,parser,elem);
						}
						break;
					case XmlPullParser.END_TAG:
						if(name.equals("header")){
							isheader=false;
						}
						if(name.equals("printinfo")){
							isprintinfo=false;
						}
						//处理条码文本转换
						if(name.equals("element")){
							iselement=false;							
							if (elem!=null) {
								try {
									// Data mode 1 stores the content as comma-separated byte
									// values. For example, three numbers become a three-byte array
									// that is then decoded as UTF-8. A parse failure is swallowed
									// and the content is kept as read.
									if (elem.datamode==1) {
										String[] aStrings = elem._content.split(",");
										byte[] buffer = new byte[aStrings.length];
										for (int i = 0; i < aStrings.length; i++) {
											buffer[i]=(byte)(Integer.parseInt(aStrings[i]));
										}
										elem._content = new String(buffer, "UTF-8");
									}
								} catch (Exception e) {
								}
								// Type 6 is the txtelement created in initElement, whose text
								// image is rendered before init.
								if (elem.type==6) {
									((txtelement)elem).drawTxtImage();
								}
								// The mode is reset to 0 because the content is now plain text and
								// must not be decoded again.
								elem.datamode=0;
								elem.init();
								lb.Elements.add(elem);
							}
						}
						break;
					}
					type = parser.next();
				}
				fsFileInputStream.close();
				
				//处理数据源
				if (lb.DataSourcePath.length()>0) {
					Global.dataSourceList=null;
					try {
						Workbook workbook = utility.getWorkbook(new File(lb.DataSourcePath));
						Sheet sheet1 = workbook.getSheet(0);
						if (sheet1.getRows()!=0) {
		                    // Row 0 of the first sheet supplies the column names, which become the
		                    // keys of each data row's map.
		                    Cell[] allCells=  sheet1.getRow(0);
		                    int len=allCells.length;
		                    lb.colNameStrings= new String[len];
		                    for (int i = 0; i < len; i++) {
		                    	lb.colNameStrings[i]=allCells[i].getContents();
							}
		                    
							List<Object> list = new ArrayList<Object>();
							int rlen=sheet1.getRows();
							// rlen caps the number of rows read, and row 0 is the header, so at
							// most 199 data rows are loaded. A sheet with 500 rows yields rows 1
							// to 199.
							if (rlen>200) {
								rlen=200;
							}
							
							for (int k=1;k<rlen;k++) {
								Cell[] cells=  sheet1.getRow(k);
								// Reading stops at the first row whose cell count differs from the
								// header's, so later rows are dropped even if they are
								// well-formed.
								if (cells.length!=allCells.length) {
									break;
								}
								
								//获取数据并转发到数据源显示
								Map<String, String> mp = new HashMap<String, String>();
								for (int n = 0; n < cells.length; n++) {
									Cell cell = cells[n];
									mp.put(lb.colNameStrings[n], cell.getContents());
								}
								list.add(mp);
							}
							Global.dataSourceList=list;
						}
						workbook.close();
					} catch (BiffException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}else{
					Global.dataSourceList=null;
				}
				
				// The editor picks up the parsed label from this shared field; the extras carry
				// only its id, name and XML path.
				MainActivity.currentLabel.lb=lb;
				
				this.finish();
				Intent intent = new Intent();
				intent.putExtra("action", "edit");
				intent.putExtra("lid", lb.LabelId);
				intent.putExtra("lname", lb.LabelName);
				intent.putExtra("xpath", xmlPath);
				intent.setClass(this, LabelActvity.class);
				startActivity(intent);
				return;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Handles one start tag inside an element section. The "element" tag creates a fresh element
	 * whose kind comes from the first attribute (1 to 6); any other tag sets one field on elem
	 * from its text. Returns the element being built, or null for an unknown type or any parse
	 * error, which drops that element.
	 */
	public static element initElement( label lb, XmlPullParser parser,element elem) {
		try {
			String name=parser.getName();
			if(name.equals("element")){
				// The type is read by attribute position, not by name, so it must be the first
				// attribute of the tag.
				int type=Integer.parseInt(parser.getAttributeValue(0));
				switch (type) {
				case 1:
					// Each element starts from placeholder values; its real geometry and content
					// are filled in by the child tags that follow.
					elem = new barcode1delement("", BarcodeFormat.CODE_128, 0, 0, 0, 0,1);
					break;
				case 2:
					Property p=new Property();
					elem = new barcode2delement("", p, 0, 0, 0, 0,1);
					break;
				case 3:
					elem = new imageelement(null, 0.0f, 0.0f);
					break;
				case 4:
					elem = new lineelement(0.0f, 0.0f, 0.0f, 0.0f,0.0f, 0.0f, 1f);
					break;
				case 5:
					elem = new tableelement(0, 0, 0.0f, 0.0f, 0.0f,0.0f, 0.0f, 1f);
					break;
				case 6:
					// The default text box is 30 mm by 5 mm, converted to pixels.
					float w=utility.MM2Px(30);
					float h=utility.MM2Px(5);					
					elem = new txtelement("", 0.0f, 0.0f, w, h, 0.0f,1.0f,1.0f);
					break;
				default:
					return null;
				}
			}else {
				// Child tags that arrive while elem is null, for example after an unknown type,
				// are skipped.
				if(elem!=null){
					if ("LbSelectRectBottom".equals(name)) {//初始化LbSelectRectBottom
						elem.LbSelectRectBottom=Float.parseFloat(parser.nextText());
					}else if ("LbSelectRectLeft".equals(name)) {//初始化LbSelectRectLeft
						elem.LbSelectRectLeft=Float.parseFloat(parser.nextText());
					}else if ("LbelectRectRight".equals(name)) {//初始化LbelectRectRight
						elem.LbelectRectRight=Float.parseFloat(parser.nextText());
					}
					else if ("LbelectRectTop".equals(name)) {//初始化LbelectRectTop
						elem.LbelectRectTop=Float.parseFloat(parser.nextText());
					}
					else if ("LtSelectRectBottom".equals(name)) {//初始化LtSelectRectBottom
						elem.LtSelectRectBottom=Float.parseFloat(parser.nextText());
					}
					else if ("LtSelectRectLeft".equals(name)) {//初始化LtSelectRectLeft
						elem.LtSelectRectLeft=Float.parseFloat(parser.nextText());
					}
					else if ("LtSelectRectRight".equals(name)) {//初始化LtSelectRectRight
						elem.LtSelectRectRight=Float.parseFloat(parser.nextText());
					}
					else if ("LtSelectRectTop".equals(name)) {//初始化LtSelectRectTop
						elem.LtSelectRectTop=Float.parseFloat(parser.nextText());
					}
					else if ("RbSelectRectBottom".equals(name)) {//初始化RbSelectRectBottom
						elem.RbSelectRectBottom=Float.parseFloat(parser.nextText());
					}
					else if ("RbSelectRectLeft".equals(name)) {//初始化RbSelectRectLeft
						elem.RbSelectRectLeft=Float.parseFloat(parser.nextText());
					}
					else if ("RbSelectRectRight".equals(name)) {//初始化RbSelectRectRight
						elem.RbSelectRectRight=Float.parseFloat(parser.nextText());
					}
					else if ("RbSelectRectTop".equals(name)) {//初始化RbSelectRectTop
						elem.RbSelectRectTop=Float.parseFloat(parser.nextText());
					}
					else if ("RectBottom".equals(name)) {//初始化RectBottom
						elem.RectBottom=Float.parseFloat(parser.nextText());
					}
					else if ("RectLeft".equals(name)) {//初始化RectLeft
						elem.RectLeft=Float.parseFloat(parser.nextText());
					}
					else if ("RectRight".equals(name)) {//初始化RectRight
						elem.RectRight=Float.parseFloat(parser.nextText());
					}
					else if ("RectTop".equals(name)) {//初始化RectTop
						elem.RectTop=Float.parseFloat(parser.nextText());
					}
					else if ("RtSelectRectBottom".equals(name)) {//初始化RtSelectRectBottom
						elem.RtSelectRectBottom=Float.parseFloat(parser.nextText());
					}
					else if ("RtSelectRectLeft".equals(name)) {//初始化RtSelectRectLeft
						elem.RtSelectRectLeft=Float.parseFloat(parser.nextText());
					}
					else if ("RtSelectRectRight".equals(name)) {//初始化RtSelectRectRight
						elem.RtSelectRectRight=Float.parseFloat(parser.nextText());
					}
					else if ("RtSelectRectTop".equals(name)) {//初始化RtSelectRectTop
						elem.RtSelectRectTop=Float.parseFloat(parser.nextText());
					}
					else if ("datamode".equals(name)) {//初始化datamode
						elem.datamode=Integer.parseInt(parser.nextText());
					}
					else if ("Title".equals(name)) {//初始化Title
						elem.Title=parser.nextText();
					}
					else if ("_content".equals(name)) {//初始化_content
						elem._content=parser.nextText();
					}					
					else if ("barckgroundTransparency".equals(name)) {//初始化barckgroundTransparency
						elem.barckgroundTransparency=Integer.parseInt(parser.nextText());
					}
					else if ("barcodeType".equals(name)) {//初始化barcodeType
						elem.barcodeType=Integer.parseInt(parser.nextText());
					}
					else if ("blankSpaceWidth".equals(name)) {//初始化blankSpaceWidth
						elem.blankSpaceWidth=Integer.parseInt(parser.nextText());
					}
					else if ("Title".equals(name)) {//初始化Title
						elem.Title=parser.nextText();
					}
					else if ("dataSourceColIndex".equals(name)) {//初始化dataSourceColIndex
						elem.dataSourceColIndex=Integer.parseInt(parser.nextText());
					}
					else if ("dataSourceColName".equals(name)) {//初始化dataSourceColName
						elem.dataSourceColName=parser.nextText();
					}
					else if ("encoding".equals(name)) {//初始化encoding
						elem.encoding=Integer.parseInt(parser.nextText());
					}
					else if ("errorCorrectionLevel".equals(name)) {//初始化errorCorrectionLevel
						elem.errorCorrectionLevel=Integer.parseInt(parser.nextText());
					}
					else if ("fontBlod".equals(name)) {//初始化fontBlod
						elem.fontBlod=Integer.parseInt(parser.nextText());
					}
					else if ("fontIndex".equals(name)) {//初始化fontIndex
						elem.fontIndex=Integer.parseInt(parser.nextText());
					}
					else if ("fontItalic".equals(name)) {//初始化fontItalic
						elem.fontItalic=Integer.parseInt(parser.nextText());
					}
					else if ("fontUnderline".equals(name)) {//初始化fontUnderline
						elem.fontUnderline=Integer.parseInt(parser.nextText());
					}
					else if ("height".equals(name)) {//初始化height
						elem.height=Float.parseFloat(parser.nextText());
					}
					else if ("id".equals(name)) {//初始化id
						elem.id=parser.nextText();
					}
					else if ("isLock".equals(name)) {//初始化isLock
						elem.isLock=Integer.parseInt(parser.nextText());
					}
					else if ("isPrinter".equals(name)) {//初始化isPrinter
						elem.isPrinter=Integer.parseInt(parser.nextText());
					}
					else if ("left".equals(name)) {//初始化left
						elem.left=Float.parseFloat(parser.nextText());
					}else if ("rate".equals(name)) {//初始化rate
						// The stored rate is applied only while the element's rate is still zero
						// or negative; otherwise the current value is kept.
						int rate=Integer.parseInt(parser.nextText());
						if(elem.rate<=0)elem.rate=rate;
					}
					else if ("scale".equals(name)) {//初始化scale
						elem.scale=Float.parseFloat(parser.nextText());
					}
					else if ("textPlace".equals(name)) {//初始化textPlace
						((barcode1delement)elem).textPlace=Integer.parseInt(parser.nextText());
					}
					else if ("top".equals(name)) {//初始化top
						elem.top=Float.parseFloat(parser.nextText());
					}
					else if ("type".equals(name)) {//初始化type
						elem.type=Integer.parseInt(parser.nextText());
					}
					else if ("width".equals(name)) {//初始化width
						elem.width=Float.parseFloat(parser.nextText());
					}
					else if ("zoomdirect".equals(name)) {//初始化zoomdirect
						elem.zoomdirect=Integer.parseInt(parser.nextText());
					}
					else if ("id".equals(name)) {//初始化id
						elem.id=parser.nextText();
					}
					else if ("rowcount".equals(name)) {//初始化rowcount
						((tableelement)elem).rowcount=Integer.parseInt(parser.nextText());
					}
					else if ("cellcount".equals(name)) {//初始化cellcount
						((tableelement)elem).cellcount=Integer.parseInt(parser.nextText());
					}
					else if ("strokeWidth".equals(name)) {//初始化strokeWidth
						((tableelement)elem).strokeWidth=Float.parseFloat(parser.nextText());
					}
					
					else if ("lineType".equals(name)) {//初始化lineType
						((lineelement)elem).lineType=Integer.parseInt(parser.nextText());
					}
					else if ("rectRound".equals(name)) {//初始化rectRound
						((lineelement)elem).rectRound=Float.parseFloat(parser.nextText());
					}
					else if ("lineStrokeWidth".equals(name)) {//初始化lineStrokeWidth
						((lineelement)elem).lineStrokeWidth=Float.parseFloat(parser.nextText());
					}
					else if ("fillRect".equals(name)) {//初始化fillRect
						((lineelement)elem).fillRect=Integer.parseInt(parser.nextText());
					}
					else if ("imageUrlString".equals(name)) {//初始化imageUrlString
						// The image is decoded from the stored path as soon as it is read;
						// BitmapFactory returns null if the file cannot be decoded.
						String xpath=parser.nextText();
						((imageelement)elem).imageUrlString=xpath;
						((imageelement)elem).img=BitmapFactory.decodeFile(xpath);
					}
					else if ("familyName".equals(name)) {//初始化familyName
						elem.familyName=parser.nextText();
					}
					else if ("tempWidth".equals(name)) {//初始化tempWidth
						elem.tempWidth=Float.parseFloat(parser.nextText());
					}
					else if ("tempHeight".equals(name)) {//初始化tempHeight
						elem.tempHeight=Float.parseFloat(parser.nextText());
					}
				}
			}
			return elem;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Sets one print-setting field from the current tag's text. Unknown tags are ignored, and a
	 * value that fails to parse is logged while the field keeps its value.
	 */
	public static void initPrintInfo(label lb, XmlPullParser parser) {
		try {
			String name=parser.getName();
			if ("PageType".equals(name)) {//初始化PageType
				lb.Printinfo.PageType=Integer.parseInt(parser.nextText());
			}else if ("PrintDirect".equals(name)) {//初始化PrintDirect
				lb.Printinfo.PrintDirect=Integer.parseInt(parser.nextText());
			}else if ("PrintQuantity".equals(name)) {//初始化PrintQuantity
				lb.Printinfo.PrintQuantity=Integer.parseInt(parser.nextText());
			}else if ("PrintDestiny".equals(name)) {//初始化PrintDestiny
				lb.Printinfo.PrintDestiny=Integer.parseInt(parser.nextText());
			}else if ("PrintSpeed".equals(name)) {//初始化PrintSpeed
				lb.Printinfo.PrintSpeed=Integer.parseInt(parser.nextText());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets one label-level field from the current tag's text. The tag names are matched exactly
	 * and case-sensitively, and parse errors are logged and leave the field unchanged.
	 */
	public static void initHeader( label lb, XmlPullParser parser) {
		try {
			String name=parser.getName();
			if ("DataSourcePath".equals(name)) {//初始化datasourcepath值
				// A non-empty DataSourcePath makes loadLabelXml read a spreadsheet after parsing.
				lb.DataSourcePath=parser.nextText();
			}else
			if ("ElementCount".equals(name)) {//初始化ElementCount
				lb.ElementCount=Integer.parseInt(parser.nextText());
			}else
			if ("Height".equals(name)) {//初始化Height
				lb.Height=Float.parseFloat(parser.nextText());
			}else
			if ("Width".equals(name)) {//初始化Width
				lb.Width=Float.parseFloat(parser.nextText());
			}else
			if ("backGroundImageUrl".equals(name)) {//初始化backGroundImageUrl
				lb.backGroundImageUrl=parser.nextText();
			}else
			if ("gap".equals(name)) {//初始化gap
				lb.gap=Float.parseFloat(parser.nextText());
			}else
			if ("leftMargin".equals(name)) {//初始化leftMargin
				lb.leftMargin=Float.parseFloat(parser.nextText());
			}else
			if ("printCopies".equals(name)) {//初始化printCopies
				lb.printCopies=Integer.parseInt(parser.nextText());
			}else
			if ("rate".equals(name)) {//初始化rate
				lb.rate=Integer.parseInt(parser.nextText());
			}else
			if ("scale".equals(name)) {//初始化scale
				lb.scale=Float.parseFloat(parser.nextText());
			}else
			if ("topMargin".equals(name)) {//初始化topMargin
				lb.topMargin=Float.parseFloat(parser.nextText());
			}else
			if ("dpi".equals(name)) {//初始化dpi
				lb.dpi=Integer.parseInt(parser.nextText());
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Deletes every list row whose "delete" flag is non-zero. It does nothing before the list tab
     * has loaded mData, and nothing until the user confirms.
     */
    private void deletefile(){
    	//删除数据库中记录
    	if (mData!=null   ) {
    		AlertDialog.Builder builder=new AlertDialog.Builder(this);
    		builder.setTitle(R.string.system_prompt);
    		builder.setMessage(R.string.Sure_to_delete_it);

    		builder.setNeutralButton(R.string.cancel, null);
    		builder.setNegativeButton(R.string.Confirm, new DialogInterface.OnClickListener() {				
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				int deleteCount=0;
    	    		// For each marked row, the database record, the XML file and the PNG preview
    	    		// are all removed; files that are already missing are skipped.
    	    		for (Map<String, Object> item : mData) {
    	    			String labelid=item.get("labelID").toString();
    	    			// The flag is parsed from its string form because rows may hold it as the
    	    			// integer 0 from getDataList or the string "0" set after an upload.
    	    			int delete=Integer.parseInt(item.get("delete").toString());
    	    			if(delete!=0){
    	    				SqliteHelper.DelLabel(labelid);
    	    				//并删除xml文件
    	    				String xmlPath=MainActivity.contentPathString+"/BrabeViaPrinter/labels/"+labelid+".xml";
    	    				File file=new File(xmlPath);
    	    				if (file.exists()) file.delete();
    	    				//删除图片
    	    				String pngPath=MainActivity.contentPathString+"/BrabeViaPrinter/labels/"+labelid+".png";
    	    				File pngFile=new File(pngPath);
    	    				if (pngFile.exists()) pngFile.delete();
    	    				
    	    				deleteCount++;
    	    			}
    				}  	    			
    	    		// Reloading rebuilds mData, so the deleted rows disappear and all flags reset.
    	    		// The toast reports the count even when it is 0.
    	    		if(deleteCount>0){
    	    			//重新加载
    	    			loadlabelslist();
    	    		}
    	    		Toast.makeText(HistoryActivty.this, getString(R.string.delete_label_msg)+String.valueOf(deleteCount)+getString(R.string.delete_label_msg2), Toast.LENGTH_SHORT).show();
    			}
    		});
    		builder.show();    		
    	}
    }
    /**获取文件列表数据*/
    private List<Map<String, Object>> getDataList(int type){
    	// Builds one map per row from the cursor for argument 0 equal to 1. Columns are read by
    	// position, as in loadlastlabel, and the type argument plays no part in the query. The
    	// "delete" and "share" flags start at 0 for each row.
    	List<Map<String, Object>> arrList=new ArrayList<Map<String, Object>>();
    	Cursor crs=SqliteHelper.GetLabelInfos(1);

    	
        while (crs.moveToNext()) {
    		Map<String, Object> map=new HashMap<String, Object>();
    		map.put("labelName", crs.getString(1));
    		map.put("labelSize", crs.getString(2));
    		int rate=crs.getInt(3);
			String labelRate=getString(R.string.horizontal_direction);
			// Same mapping from rotation code to text as loadlastlabel: 1, 2 and 3 give the right
			// turns and anything else gives horizontal.
			switch (rate) {
			case 1:
				labelRate=getString(R.string.Turn_right_90_degrees);
				break;
			case 2:
				labelRate=getString(R.string.Turn_right_180_degrees);
				break;
			case 3:
				labelRate=getString(R.string.Turn_right_270_degrees);
				break;
			default:
				break;
			}
			map.put("labelRate", labelRate);
			map.put("labelPath",crs.getString(4));
			map.put("labelID", crs.getString(0));
			map.put("delete", 0);
			map.put("share", 0);
			arrList.add(map);
		}
        crs.close();
        return arrList;
    }
	


	/**
	 * Switches tabs: 0 shows the recent label with the toolbar hidden, 1 shows the list with the
	 * toolbar visible. The tab colours swap so the selected tab gets the other colour pair. Each
	 * call reloads its tab's data.
	 */
	private void showPage(int v){
		linearLayout.removeAllViews();//移除所有View视图
		mLeftTag.setBackgroundColor(v==0?0xffe7e7e7:0xff0eafbb);
		mLeftTagText.setTextColor(v==0?0xff333333:0xffffffff);
		mRightTag.setBackgroundColor(v!=0?0xffe7e7e7:0xff0eafbb);
		mRightTagText.setTextColor(v!=0?0xff333333:0xffffffff);
		
		if (v==0) {//最近编辑
			loadlastlabelwindow();
			linearLayout.addView(lsLayoutParent);
			bottomToolView.setVisibility(View.GONE);
		}
		if (v==1) {//列表
			loadlabelslist();
			linearLayout.addView(listView);
			bottomToolView.setVisibility(View.VISIBLE);
		}
	}

	
	/**
	 * Updates the label's timestamp before opening it, so the label becomes the one the recent tab
	 * shows next time.
	 */
	private void updateLabelTime(Map<String, Object> map){
			String lbid = map.get("labelID").toString();	
			SqliteHelper.UpdateTime(lbid);//更新时间
			loadLabelXml(lbid);
	}
	
	

	/**
	 * Number of uploads still waiting for a response; the progress dialog is hidden when it falls
	 * to 0.
	 */
	int totalShare=0;
	
    /**
     * Uploads every list row whose "delete" flag is set, using that flag as the selection mark. It
     * needs the list to be loaded and a non-empty UserID, and shows a progress dialog while
     * requests are pending.
     */
    private void onShareFile(){
    	if (mData==null) {
			Toast.makeText(this, R.string.share_file_tip, 2000).show();
		}else {
			//用户登录初始化
			SharedPreferences sp = getSharedPreferences("UserInfo", MODE_PRIVATE);
			String uid = sp.getString("UserID", "");
			if (uid!=null && uid.length()>0) {
				MyDialog2.Show(getString(R.string.upload_file_message), this,true);
				// The counter is reset and then raised once per selected row before the responses
				// arrive. If nothing was selected, the dialog is hidden right away.
				totalShare=0;
	    		for (int i = 0; i < mData.size(); i++) {
	    			Map<String, Object> item=mData.get(i);
	    			
	    			int share=Integer.parseInt(item.get("delete").toString());
	    			if(share!=0){//被选中
	    				totalShare++;
		    			String labelId=item.get("labelID").toString();	    			
		    			// Each selected label is loaded by id and written to a file by
		    			// labelToXlsd, which is what gets uploaded.
		    			label lb=label.getLabelById(labelId);
		    			File f=label.labelToXlsd(lb);//文件保存
 
						onUpload(f,item);
		    			
	    			}
				}
	    		if (totalShare==0) {
	    			MyDialog2.Hide();
	    		}
			}else {
				Toast.makeText(this, getString(R.string.please_login), Toast.LENGTH_SHORT).show();
			}	
		}
    }
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes mData directly, because the adapter was given that same list.
		updateLabelTime(mData.get(position));
	}
    
	/**
	 * Posts one label file to utility.serverAddr as an asynchronous multipart "share" request with
	 * the file name and user id. Each callback lowers totalShare, and the last one to finish hides
	 * the dialog and reloads the list.
	 */
	private void onUpload(final File file,final Map<String, Object> item) {
		if (file!=null && file.exists()) {	
			
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			
			//用户登录初始化
			SharedPreferences sp = getSharedPreferences("UserInfo", MODE_PRIVATE);
			String uid = sp.getString("UserID", "");
			
			try { 
				params.put("action", "share");
				params.put("file", file);
				params.put("name", file.getName());
				params.put("uid", uid);

				client.post(utility.serverAddr, params,
						new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
								// 服务器响应,200为代表跟服务器交互成功,回调此方法
								// responseBody为服务器返回值
								totalShare--;
								Gson gson=new Gson();
								// The body is read as JSON into ResponseBean. A null result, as
								// Gson returns for an empty body, is shown as a plain success;
								// otherwise the server's msg is shown.
								ResponseBean bean= gson.fromJson(new String(responseBody), ResponseBean.class);
								if (bean==null) {
									Toast.makeText(HistoryActivty.this,file.getName()+","+getString(R.string.load_success), Toast.LENGTH_SHORT).show();
								}else {
									Toast.makeText(HistoryActivty.this,file.getName()+","+bean.msg, Toast.LENGTH_SHORT).show();
								}
								// Clears the row's selection mark; the value is the string "0",
								// which the later Integer.parseInt calls still accept.
								item.put("delete", "0");//去掉勾选
								
								// Only the last response reloads the list, so earlier responses do
								// not rebuild mData while other uploads are still pending.
								if (totalShare<=0) {
					    			MyDialog2.Hide();
					    			loadlabelslist();
								}
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
									Throwable error) {
								// A failed upload still counts toward completion, so the dialog
								// closes once all requests have either succeeded or failed.
								totalShare--;
								Toast.makeText(HistoryActivty.this, file.getName()+getString(R.string.load_error), Toast.LENGTH_SHORT).show();
				    			if (totalShare<=0) {
					    			MyDialog2.Hide();
									loadlabelslist();
								}
							}

							
						});

			} catch (FileNotFoundException e) {
				e.printStackTrace();

			}
		}else {
			// A missing or null file only shows an error toast; no request is sent.
			Toast.makeText(HistoryActivty.this, getString(R.string.load_error)+","+getString(R.string.file_empty), Toast.LENGTH_SHORT).show();
		}
	}   
}
