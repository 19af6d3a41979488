/*
 * Main screen of the label-printer app: it loads the last saved label template and its optional
 * spreadsheet data, shows the label scaled to fit, and tracks the printer connection. At startup
 * it loads the interface texts and language, copies label files, opens the database, then rebuilds
 * the last label from its XML file and database row. Bluetooth printer events arrive through
 * mCallback and Wi-Fi ones through the static mUIHandler. Both report print results to whichever
 * screen last set currentPrintHandler, and share connection details through
 * Global.gloablOther().printinfo. Receivers are registered in onStart and removed in onStop, and a
 * double Back press exits the process, after offering to save unsaved changes.
 */
package com.brabevia.kmprinter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.android.generalprint.print.PrintSDK;
import com.android.generalprint.print.handler.UIHandler;
import com.dothantech.printer.IDzPrinter;
import com.dothantech.printer.IDzPrinter.IDzPrinterCallback;
import com.dothantech.printer.IDzPrinter.PrintProgress;
import com.dothantech.printer.IDzPrinter.PrinterAddress;
import com.dothantech.printer.IDzPrinter.PrinterInfo;
import com.dothantech.printer.IDzPrinter.PrinterState;
import com.dothantech.printer.IDzPrinter.ProgressInfo;
import com.brabevia.bluetooth.MyBluetoothReceiver;
import com.brabevia.core.Database;
import com.brabevia.core.SqliteHelper;
import com.brabevia.label.baselabel;
import com.brabevia.label.element;
import com.brabevia.label.label;
import com.brabevia.label.txtelement;
import com.brabevia.tool.utility;
import com.brabevia.ui.LanguageSelectDialog;
import com.brabevia.ui.MyDialog2;
import com.brabevia.ui.Receiver;
import com.brabevia.ui.mainbottom;
import com.brabevia.ui.mainheader;
import com.brabevia.utils.Fileutils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

import org.xmlpull.v1.XmlPullParser;

@SuppressLint("HandlerLeak")
public class MainActivity extends Activity {
	Receiver myReceiver;// 广播接收者
	MyBluetoothReceiver bluetoothReceiver;
	/**
	 * Created with the activity on the main thread, so posting to it moves printer callbacks,
	 * which may arrive on another thread, onto the UI thread before they touch views or send
	 * broadcasts.
	 */
	Handler mHandler = new Handler();
	// 打印机状态回调
	final IDzPrinterCallback mCallback = new IDzPrinterCallback() {
		@Override
		public void onProgressInfo(ProgressInfo progressInfo, Object data) {
		}
		// Turns each discovered printer into an NFC_DESCOVERED broadcast with its name and MAC
		// address, except while a job is printing. Only a Receiver registered between onStart and
		// onStop gets it.
		@Override
		public void onPrinterDiscovery(PrinterAddress pPrinterAddress, PrinterInfo pPrinterInfo) {
			final String address = pPrinterAddress.macAddress;
			final String name = pPrinterInfo.deviceName;

			PrinterState ps = IDzPrinter.Factory.getInstance().getPrinterState();
			if (!ps.equals(IDzPrinter.PrinterState.Printing)) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent();
						intent.setAction("NFC_DESCOVERED");
						intent.putExtra("device", name);
						intent.putExtra("address", address);
						sendBroadcast(intent);
					}
				});
			}
		}
		// Connected and Connected2 take the same path. Any other state except Disconnected is
		// ignored.
		@Override
		public void onStateChange(PrinterAddress pPrinterAddress, PrinterState pState) {
			final String address = pPrinterAddress.macAddress;
			switch (pState) {
			case Disconnected:
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onPrinterDisconnected(address);
					}
				});
				break;
			case Connected2:
			case Connected:
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Runs before the message below, so printinfo[0] already holds the new
						// upper-cased device name when it is read for the "name" extra.
						onPrinterConnected(address);
						if (Receiver._callBack != null) {
							Message msg = new Message();
							Bundle bd = new Bundle();
							bd.putString("name", Global.gloablOther().printinfo[0]);
							msg.setData(bd);
							Receiver._callBack.sendMessage(msg);
						}
					}
				});
				break;
			default:
				break;
			}
		}
		// Only Success and Failed are forwarded. Other progress values are dropped. The failure
		// object is passed through unchanged as the reason.
		@Override
		public void onPrintProgress(PrinterAddress printerAddress, Bitmap bitmap, PrintProgress printProgress, final Object object) {
			switch (printProgress) {
				case Success:
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							onPrintSuccess();
						}
					});
					break;
				case Failed:
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							onPrintFailed(object);
						}
					});
					break;
			}
		}
	};
	/**
	 * Set in onCreate. The static mUIHandler uses it as its Context, so Wi-Fi callbacks before
	 * onCreate has run would have no activity to show dialogs or toasts on.
	 */
	public static Activity AppMainActivity = null;
	LinearLayout llcontentLayout;
	ImageView imageView;
	static TextView tv = null;
	/**
	 * Root of shared external storage, filled in onCreate. The labels and data folders and the
	 * preview PNG paths are all built from it.
	 */
	public static String contentPathString = "";
	public static String labelId = "";
	public static String labelName = "";
	public static String xmlPath = "";
	public static baselabel currentLabel = null;
	public static Bitmap currentBitmap;
	/**
	 * Time in milliseconds of the last Back press that showed the exit hint. It is 0 until the
	 * first press.
	 */
	long temptime = 0;
	/**
	 * Whichever print screen set this gets message what=1 on success, or what=0 with a failure
	 * reason in obj. Both the Bluetooth and the Wi-Fi paths use the same codes.
	 */
	public static Handler currentPrintHandler;
	/**
	 * Static listener for the Wi-Fi print path. It updates the header icon and the shared
	 * printinfo, and forwards print results in the same shape as onPrintSuccess and onPrintFailed.
	 */
	public static UIHandler mUIHandler = new UIHandler() {
		public void onConnecting() {
			MyDialog2.Show(AppMainActivity.getString(R.string.connect_devices), AppMainActivity, false);
		}

		public void onConnectError() {
			// 更改头像为未连接
			mainheader.setConnectType(0);
			Toast.makeText(AppMainActivity, AppMainActivity.getString(R.string.failed_to_connect_wifi_device), Toast.LENGTH_SHORT).show();
			MyDialog2.Hide();
		}

		public void onConnectSuccess() {
			mainheader.setConnectType(mainheader.WIFI_TYPE);
			MyDialog2.Hide();
			Toast.makeText(AppMainActivity, R.string.Printer_connect_successfully, Toast.LENGTH_SHORT).show();
			// Wi-Fi stores two entries (IP address and an empty second field). The Bluetooth path
			// in onPrinterConnected stores three.
			Global.gloablOther().printinfo = new String[]{mainheader.mIpAddress, ""};
			onMessageSend();
		}

		private void onMessageSend() {
			PrintActvity.notifyTextView();
			SystemActivity.notifyTextView();
		}

		public void onPrintSuccess() {
			if (currentPrintHandler != null) {
				Message message = new Message();
				message.what = 1;
				currentPrintHandler.sendMessage(message);
			}
		}

		public void onPrintError() {
			if (currentPrintHandler != null) {
				Message message = new Message();
				message.what = 0;
				// This path gets no reason from the SDK, so every Wi-Fi failure reports
				// PrintFailReason.Other.
				message.obj = IDzPrinter.PrintFailReason.Other;
				currentPrintHandler.sendMessage(message);
			}
		}

		public void onDisconnectError() {
			mainheader.setConnectType(0);
		}

		public void onDisconnectSuccess() {
			mainheader.setConnectType(0);
			// Clears only the first two entries, so a three-entry array from a Bluetooth
			// connection keeps its third field.
			Global.gloablOther().printinfo[0] = "";
			Global.gloablOther().printinfo[1] = "";
			onMessageSend();
		}
	};
	/**
	 * Fits the label into the main content area and keeps its aspect ratio. It picks the smaller
	 * of the width and height ratios. Example: label 800×400 px in a 400×400 container gives
	 * scalex 0.5 and scaley 1.0, so scale 0.5 and a 400×200 view. Elements are then reset,
	 * presumably to pick up the new scale.
	 */
	Handler sHandler = new Handler() {
		public void handleMessage(Message msg) {
			LinearLayout mainconLayout = (LinearLayout) findViewById(R.id.maincontentlist);
			float pw = utility.MM2Px(currentLabel.lb.Width);
			float ph = utility.MM2Px(currentLabel.lb.Height);
			float cw = mainconLayout.getWidth();
			float ch = mainconLayout.getHeight();
			float scalex = cw / pw;
			float scaley = ch / ph;
			currentLabel.lb.scale = scalex >= scaley ? scaley : scalex;
			pw *= currentLabel.lb.scale;
			ph *= currentLabel.lb.scale;
			List<element> list = currentLabel.lb.GetElements();
			for (element element : list) {
				element.reset();
			}
			LayoutParams llParams = new LayoutParams((int) pw, (int) ph);
			llcontentLayout.setLayoutParams(llParams);
			// addView on a view that already has a parent throws IllegalStateException, so the
			// label is attached only once even if this message arrives again.
			if (currentLabel.getParent() == null)
				llcontentLayout.addView(currentLabel);
		};
	};
	Handler versionHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			utility.CheckVersion(MainActivity.this,false);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fills indices 0 to 16 of the shared font-size captions from string resources, so they
		// follow the language in force at this point.
		Global.fontTip[0] = this.getString(R.string.extra_large_size);
		Global.fontTip[1] = this.getString(R.string.font_size_1);
		Global.fontTip[2] = this.getString(R.string.font_size_2);
		Global.fontTip[3] = this.getString(R.string.font_size_3);
		Global.fontTip[4] = this.getString(R.string.font_size_4);
		Global.fontTip[5] = this.getString(R.string.font_size_5);
		Global.fontTip[6] = this.getString(R.string.font_size_6);
		Global.fontTip[7] = this.getString(R.string.font_size_7);
		Global.fontTip[8] = this.getString(R.string.font_size_8);
		Global.fontTip[9] = this.getString(R.string.font_size_9);
		Global.fontTip[10] = this.getString(R.string.font_size_10);
		Global.fontTip[11] = this.getString(R.string.font_size_11);
		Global.fontTip[12] = this.getString(R.string.font_size_12);
		Global.fontTip[13] = this.getString(R.string.font_size_13);
		Global.fontTip[14] = this.getString(R.string.font_size_14);
		Global.fontTip[15] = this.getString(R.string.font_size_15);
		Global.fontTip[16] = this.getString(R.string.font_size_16);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		SharedPreferences read = getSharedPreferences("language", Context.MODE_PRIVATE);
		String value = read.getString("language", "");
		// With no saved choice, the language dialog is shown only when the system locale is not
		// Simplified Chinese. A saved value of "chinese" loads Chinese and any other saved value
		// loads the alternative.
		if (value == null || value.length() == 0) {
			Locale curLocale = getResources().getConfiguration().locale;
			if (!curLocale.equals(Locale.SIMPLIFIED_CHINESE)) {
				LanguageSelectDialog.show(this, value);
			}
		} else {
			utility.loadLanguage(this, value.equals("chinese"));
		}
		this.setContentView(R.layout.activity_main);
		
		
		//获取当前软件版本号
	    try {
			PackageInfo pInfo = MainActivity.this.getPackageManager().getPackageInfo(getPackageName(), 0);
			utility.appVersion=pInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}  
		utility.loadServer(this);
	    
		// From Android M on, storage access is a runtime permission. The label copy then either
		// runs now or waits for onRequestPermissionsResult with request code 1. Earlier versions
		// grant it at install, so the copy runs directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
			}
			else{
				Fileutils.getFiles(this.getExternalFilesDir(null).toString()+"/BrabeViaPrinter/labels/",Environment.getExternalStorageDirectory().getAbsolutePath()+"/BrabeViaPrinter/labels/");
			}
		}else{
			Fileutils.getFiles(this.getExternalFilesDir(null).toString()+"/BrabeViaPrinter/labels/",Environment.getExternalStorageDirectory().getAbsolutePath()+"/BrabeViaPrinter/labels/");
		}
		contentPathString = Environment.getExternalStorageDirectory().getAbsolutePath();
		// Makes sure the data folder exists. mkdirs also creates any missing parent folders.
		String pathString = contentPathString + "/BrabeViaPrinter/data/";
		File file = new File(pathString);
		if (!file.exists()) {
			file.mkdirs();
		}

		versionHandler.postDelayed(new Runnable(){
			@Override
			public void run(){
			}
		},1);


		// The database must be open and initialised before loadlastlabel and loadLabelXml below
		// query it through SqliteHelper.
		SqliteHelper.DB = new Database(this).getReadableDatabase();
		SqliteHelper.init();
		// 主activity引用
		AppMainActivity = this;
		LinearLayout llt = (LinearLayout) findViewById(R.id.bottomtop);
		LinearLayout llt2 = (LinearLayout) findViewById(R.id.bottombottom);
		// 底部绑定事件
		mainbottom.mainBottomBindTouchEvent(llt);
		mainbottom.mainBottomBindTouchEvent(llt2);
		// 头部事件绑定
		mainheader.init(this);
		// The header area opens the label editor only when a label model is present.
		llcontentLayout = (LinearLayout) findViewById(R.id.headercontent);
		llcontentLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentLabel.lb != null) {
					Intent intent = new Intent();
					intent.putExtra("action", currentLabel == null ? "new" : "edit");
					intent.setClass(MainActivity.this, LabelActvity.class);
					startActivity(intent);
				}
			}
		});
		imageView = (ImageView) findViewById(R.id.mainlabelimageview);
		// Tapping the preview image opens the editor in edit mode. It passes the id, name and XML
		// path of the label loaded below.
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentLabel.lb != null) {
					Intent intent = new Intent();
					intent.putExtra("action", "edit");
					intent.putExtra("lid", labelId);
					intent.putExtra("lname", labelName);
					intent.putExtra("xpath", xmlPath);
					intent.setClass(MainActivity.this, LabelActvity.class);
					startActivity(intent);
				}
			}
		});
		// A null map (no saved label row) or an unreadable XML file both lead to a fresh unnamed
		// 100×50 label. In that case labelId, labelName and xmlPath keep their previous values.
		Map<String, Object> currentLabelInfo = loadlastlabel();
		label lb = getlastlabel(currentLabelInfo);
		if (lb == null) {
			lb = new label("", 100f, 50f);
		} else {
			labelId = currentLabelInfo.get("labelID").toString();
			labelName = currentLabelInfo.get("labelName").toString();
			xmlPath = currentLabelInfo.get("labelPath").toString();
			// The preview image is looked up by label id. If the PNG is missing, currentBitmap
			// keeps whatever it held before.
			String pathString1 = contentPathString + "/BrabeViaPrinter/labels/" + currentLabelInfo.get("labelID").toString() + ".png";
			File file1 = new File(pathString1);
			if (file1.exists()) {
				currentBitmap = BitmapFactory.decodeFile(pathString1);
			}
			if(lb.DataSourcePath.length()>0){
				Workbook book;
				try {
					book = utility.getWorkbook(new File(lb.DataSourcePath));
					Sheet sheet = book.getSheet(0);
					// Row 0 supplies the column names. Data rows run from 1 up to, but not
					// including, min(rows, 200), so at most 199 are read. Example: a 350-row sheet
					// gives rows 1 to 199. A sheet with no rows leaves Global.dataSourceList
					// unchanged.
					if(sheet.getRows()!=0){
						Cell[] row=sheet.getRow(0);
						int cellLen=row.length;
						lb.colNameStrings=new String[cellLen];
						for (int i = 0; i < cellLen; i++) {
							lb.colNameStrings[i]=row[i].getContents();
						}
						List<Object> objects=new ArrayList<Object>();
						int rlen=sheet.getRows();
						if(rlen>200){
							rlen=200;
						}
						for (int i = 1; i < rlen; i++) {
							Cell[] rs=sheet.getRow(i);
							// Reading stops at the first row whose cell count differs from the
							// header's. Later rows are never read, even if they match again.
							if(rs.length!=row.length){
								break;
							}
							Map<String, String> map=new HashMap<>();
							for (int j = 0; j < rs.length; j++) {
								Cell cel=rs[j];
								// Each row becomes a map from column name to cell text. If two
								// columns share a name, the later column's value replaces the
								// earlier one.
								map.put(lb.colNameStrings[j],cel.getContents());
							}
							objects.add(map);
						}
						Global.dataSourceList=objects; 
					}
					book.close();
				} catch (BiffException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else{
				Global.dataSourceList=null;
			}		
		}
		// Wraps the model in the view that sHandler sizes and attaches.
		currentLabel = new baselabel(this, lb);
		// Posting through the content view defers the sizing until that view is attached and laid
		// out, so its width and height used in sHandler are not still zero.
		findViewById(R.id.maincontentlist).post(new Runnable() {
			public void run() {
				sHandler.sendEmptyMessage(0);
			}
		});
		tv = (TextView) findViewById(R.id.headertoolselectbluetooth);
		// Registers mCallback with the printer factory. From here on, discovery, state and
		// print-progress events flow through it.
		IDzPrinter.Factory.getInstance().init(this, mCallback);

		// 如果启动Intent带有打印机信息，则广播NFC设备被发现消息
		Intent i = getIntent();
		if (i != null) {
			// A launching intent may carry printer details read over NFC. If it does, they are
			// re-sent as the same NFC_DESCOVERED broadcast used for discovery, posted so it is
			// sent only after the current main-thread work, including this onCreate, has returned.
			final IDzPrinter.PrinterInfo info = IDzPrinter.PrinterInfo.valueOf((Intent) i.getParcelableExtra("com.dothantech.manager.EXTRA_NDEF_INTENT"));
			if (info != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent();
						intent.setAction("NFC_DESCOVERED");
						intent.putExtra("device", info.deviceName);
						intent.putExtra("address", info.deviceAddress);
						sendBroadcast(intent);
					}
				});
			}
		}
	}

	/**
	 * Returns null when there is no saved label info; otherwise it defers to loadLabelXml with the
	 * stored label id.
	 */
	private label getlastlabel(Map<String, Object> currentLabelInfo) {
		label lb = null;
		if (currentLabelInfo == null) {
			lb = null;
		} else {
			lb = loadLabelXml(currentLabelInfo.get("labelID").toString());
		}
		return lb;
	}

	/**
	 * Rebuilds a label from labels/<id>.xml. Its name and size come from the database row for the
	 * id. While a header, printinfo or element tag is open, each start tag inside it is handed to
	 * the matching HistoryActivty initialiser. Returns null when the file or the database row is
	 * missing, or on any exception.
	 */
	private label loadLabelXml(String labelid) {
		label lb = null;
		String tplString = contentPathString + "/BrabeViaPrinter/labels/" + labelid + ".xml";
		File file = new File(tplString);
		if (!file.exists()) {
			lb = null;
		} else {
			boolean isheader = false;
			boolean iselement = false;
			boolean isprintinfo = false;
			try {
				FileInputStream fsFileInputStream = new FileInputStream(file);
				XmlPullParser xmlParser = Xml.newPullParser();
				xmlParser.setInput(fsFileInputStream, "utf-8");
				int evtType = xmlParser.getEventType();
				element element = null;
				while (evtType != XmlPullParser.END_DOCUMENT) {
					String tag = xmlParser.getName();
					switch (evtType) {
					case XmlPullParser.START_DOCUMENT:
						// Database row layout used here: index 0 is the id, 1 the name, 2 the size
						// as "width×height". Example: "100×50" splits on the multiplication sign
						// into w=100 and h=50.
						String[] infos = SqliteHelper.GetLabelInfoById(labelid);
						if (infos == null) {
							fsFileInputStream.close();
							return null;
						}
						String[] sizeStrings = infos[2].split("×");
						float w = Float.parseFloat(sizeStrings[0]);
						float h = Float.parseFloat(sizeStrings[1]);
						lb = new label(infos[1], w, h);
						lb.LabelId = infos[0];
						break;
					case XmlPullParser.START_TAG:
						if (tag.equals("header")) {
							isheader = true;
						}
						if (tag.equals("element")) {
							iselement = true;
						}
						if (tag.equals("printinfo")) {
							isprintinfo = true;
						}
						// The flags stay set until the matching end tag, so nested child tags
						// inside a header, printinfo or element block also reach the initialisers.
						// The element returned is carried into the next call.
						if (isheader) {
							HistoryActivty.initHeader(lb, xmlParser);
						}
						if (isprintinfo) {
							HistoryActivty.initPrintInfo(lb, xmlParser);
						}
						if (iselement) {
							element = HistoryActivty.initElement(lb, xmlParser, element);
						}
						break;
					case XmlPullParser.END_TAG:
						if (tag.equals("header")) {
							isheader = false;
						}
						if (tag.equals("printinfo")) {
							isprintinfo = false;
						}
						// An element is added only when its closing tag is reached. Text elements
						// (type 6) render their text image before init.
						if (tag.equals("element")) {
							iselement = false;
							if (element != null) {
								// 文本元素
								if (element.type == 6) {
									((txtelement) element).drawTxtImage();
								}
								element.init();
								lb.Elements.add(element);
							}
						}
						break;
					default:
						break;
					}
					evtType = xmlParser.next();
				}
				fsFileInputStream.close();
			} catch (FileNotFoundException e) {
				if (lb != null) {
					lb = null;
				}
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				if (lb != null) {
					lb = null;
				}
			}
		}
		return lb;
	}

	/**
	 * Reads the first row from SqliteHelper.GetLabelInfos(0). Columns: 0 id, 1 name, 2 size, 3
	 * rotation code, 4 XML path. Returns null when the cursor is empty, and closes the cursor in
	 * both cases.
	 */
	private Map<String, Object> loadlastlabel() {
		Map<String, Object> map = null;
		Cursor cs = SqliteHelper.GetLabelInfos(0);
		if (cs.moveToFirst()) {
			map = new HashMap<String, Object>();
			map.put("labelName", cs.getString(1));
			map.put("labelSize", cs.getString(2));
			int rate = cs.getInt(3);
			String sring = getString(R.string.horizontal_direction);
			// Rotation codes 0 to 3 map to the 0°, 90°, 180° and 270° captions. Any other value
			// keeps the horizontal caption set above.
			switch (rate) {
			case 0:
				sring = getString(R.string.horizontal_direction);
				break;
			case 1:
				sring = getString(R.string.Turn_right_90_degrees);
				break;
			case 2:
				sring = getString(R.string.Turn_right_180_degrees);
				break;
			case 3:
				sring = getString(R.string.Turn_right_270_degrees);
				break;
			}
			map.put("labelRate", sring);
			map.put("labelPath", cs.getString(4));
			map.put("labelID", cs.getString(0));
		}
		cs.close();
		return map;
	}


	/**
	 * 当高级打印机成功连接后的操作
	 * @param pAddress 打印机的地址
	 */
	void onPrinterConnected(String pAddress) {
		// 更改头像为已连接
		mainheader.setConnectType(mainheader.BLUETOOTH_TYPE);
		// 提示打印机连接成功
		IDzPrinter.PrinterInfo pinfo = IDzPrinter.Factory.getInstance().getPrinterInfo();
		// Reads the device name from the printer factory rather than from pAddress. It is written
		// to the global print info and, when a label is loaded, to that label's print info as
		// well.
		MyDialog2.Hide();
		Toast.makeText(AppMainActivity, R.string.Printer_connect_successfully, Toast.LENGTH_SHORT).show();
		Global._pinfo.PrintName = pinfo.deviceName;
		if (Global._label!=null){
			Global._label.Printinfo.PrintName = pinfo.deviceName;
		}
		Global.gloablOther().printinfo = new String[]{pinfo.deviceName.toUpperCase(), pinfo.deviceAddress, ""};
	}

	void onPrinterDisconnected(String pAddress) {
		//更改头像为未连接
		mainheader.setConnectType(0);
		// A disconnect marks the last print as complete so a waiting print screen is not left
		// expecting a result.
		PrintActvity.lastPrintComplete = true;
		MyDialog2.Hide();
	}


	/**
	 * 打印成功
	 */
	void onPrintSuccess() {
		if (currentPrintHandler != null) {
			Message message = new Message();
			message.what = 1;
			currentPrintHandler.sendMessage(message);
		}
	}

	/**
	 * 打印失败
	 */
	void onPrintFailed(Object obj) {
		if (currentPrintHandler != null) {
			Message message = new Message();
			message.what = 0;
			message.obj = obj;
			currentPrintHandler.sendMessage(message);
		}
	}

	/**
	 * Only the instance still registered as AppMainActivity shuts down the print SDK and the
	 * printer factory. An older instance destroyed after a newer one took over leaves the shared
	 * printer running.
	 */
	protected void onDestroy() {
		if (AppMainActivity == this) {
			PrintSDK.getInstance().abortPrinter();
			// 退出IDzPrinterFactory
			IDzPrinter.Factory.getInstance().quit();
		}
		super.onDestroy();
	}

	protected void onResume() {
		super.onResume();
		// Re-applies the shared static bitmap on every resume, so a bitmap replaced while this
		// screen was hidden is shown.
		if (currentBitmap != null) {
			imageView.setImageBitmap(currentBitmap);
		}
	}

	protected void onStart() {
		super.onStart();
		/**
		 * 消息订阅
		 **/
		myReceiver = new Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("NFC_DESCOVERED");// 蓝牙找到打印机
		filter.addAction("LABEL_SURFACECREATED");
		registerReceiver(myReceiver, filter);
		// When the Bluetooth adapter state changes or a link drops, the receiver's handler clears
		// the stored printer name and address.
		bluetoothReceiver = new MyBluetoothReceiver(new Handler() {
			public void handleMessage(android.os.Message msg) {
				Global.gloablOther().printinfo[0] = "";
				Global.gloablOther().printinfo[1] = "";
			};
		});
		IntentFilter counterActionFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		counterActionFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		registerReceiver(bluetoothReceiver, counterActionFilter);
	}

	protected void onStop() {
		super.onStop();
		unregisterReceiver(myReceiver);
		unregisterReceiver(bluetoothReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first Back press ever only sets temptime, so it gives t=0 and just shows the hint.
		if (temptime == 0 && keyCode == KeyEvent.KEYCODE_BACK) {
			temptime = System.currentTimeMillis();
		}
		// A second press within 2000 ms of the last hint exits. Example: hint at 10000 ms, press
		// at 11500 gives t=1500 and exits. A press at 12500 gives t=2500, so the hint shows again
		// and the timer restarts.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			long t = System.currentTimeMillis();
			t = t - temptime;
			if (t <= 2000 && t > 0) {
				// With unsaved changes, Save is on the negative button, Cancel on the positive and
				// Give up on the neutral. Save hands the label and bitmap over through
				// LabelSaveActivity's static fields.
				if (currentLabel.lb.isNotSave) {
					AlertDialog.Builder bx = new AlertDialog.Builder(this);
					bx.setTitle(R.string.save_label);
					bx.setMessage(R.string.label_change_not_save);
					bx.setNegativeButton(R.string.save, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.putExtra("lid", labelId);
							intent.putExtra("lname", labelName);
							LabelSaveActivity.lbLabel = currentLabel.lb;
							LabelSaveActivity.bmpBitmap = currentBitmap;
							intent.setClass(MainActivity.this, LabelSaveActivity.class);
							MainActivity.this.startActivityForResult(intent, 0x61);

						}
					});
					bx.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					bx.setNeutralButton(R.string.giveup, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.this.finish();
							System.exit(0);
						}
					});
					bx.show();
				} else {
					finish();
					System.exit(0);
				}
			} else {
				Toast.makeText(this, R.string.Press_another_exit, Toast.LENGTH_LONG).show();
				temptime = System.currentTimeMillis();
			}
		}
		// Always returns false, so no key event is consumed here.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				// An OK result from the save screen started with 0x61 finishes this activity and
				// ends the process. Other results keep the app open.
				case 0x61:
					finish();
					System.exit(0);
					break;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Request code 1 matches the storage request in onCreate. Only when it is granted are the
		// label files copied. If it is denied, they are not copied.
		if (requestCode == 1) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Fileutils.getFiles(this.getExternalFilesDir(null).toString()+"/BrabeViaPrinter/labels/",Environment.getExternalStorageDirectory().getAbsolutePath()+"/BrabeViaPrinter/labels/");
			}
		}
	}
}
