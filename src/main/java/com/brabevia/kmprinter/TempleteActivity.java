/*
 * Lists label templates from local storage and from a server, downloads server templates and opens
 * the chosen one in the label editor. Local templates are category folders under
 * MainActivity.contentPathString's templetes directory. mHandler scans them, and LSimpleAdapter
 * (one row per category) nests an ISimpleAdapter list of that folder's files. Server categories
 * and templates come as JSON over AsyncHttpClient into dataList and templeteList; templates
 * already present in localTempleteList are hidden. DownLoading saves a template into the same
 * folder tree. Picking a local image template builds a label from its file name, an .xlsd one goes
 * through loadLabelXml, and both then set MainActivity.currentLabel.lb and start LabelActvity.
 */
package com.brabevia.kmprinter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevia.label.element;
import com.brabevia.label.label;
import com.brabevia.label.txtelement;
import com.brabevia.tool.utility;
import com.brabevia.ui.ImageViewDialog;
import com.brabevia.ui.MyDialog2;
import com.brabevia.ui.fileauthorizationDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

//模板列表界面
@SuppressLint("HandlerLeak")
public class TempleteActivity extends Activity implements View.OnClickListener {
	LinearLayout scontentLayout;//服务器模板布局
	LinearLayout bottomToolLayout;//本地模板底部刷新按钮
	LinearLayout categoryLayout;//服务器模板分类列表布局
	LinearLayout templistLayout;//服务器模板列表布局
	LinearLayout stemLayout;//服务器模板布局
	TextView sTextView;//服务器模板标题
	LinearLayout ltemLayout;//本地模板布局
	TextView lTextView;//本地模板标题
	
	LinearLayout localLayout;//本地模板布局
	LinearLayout localcontentLayout;///本地模板列表布局

	/**
	 * Set only when a category's template reply arrives in loadCategoryTempletes;
	 * CreateTempleteList draws the server template list into it and draws nothing while it is
	 * null.
	 */
	LinearLayout serverTempleteContentLayout;//服务器模板列表布局
	
	View user_login=null;
	View user_register=null;
	TextView yunheadertoolselectbluetooth=null;
	
	/**
	 * Empty until getUserInfo runs. It is sent in every server request and names the per-user
	 * folder and URL segment for the "分享" category.
	 */
	String uid="";

	/**
	 * Re-reads uid each time the activity comes to the front, so a login stored by another screen
	 * is shown here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		getUserInfo();
		
		// An empty uid means logged out. In that case the login and register buttons stay visible,
		// and logout in onClick restores them.
		if (uid.length()>0) {
			// The logout branch in onClick uses these fields; they are assigned only here, and
			// that branch is reached only through the welcome text made visible in this block.
			user_login=findViewById(R.id.user_login);
			user_login.setVisibility(View.GONE);
			
			user_register=findViewById(R.id.user_register);
			user_register.setVisibility(View.GONE);
			
			yunheadertoolselectbluetooth=(TextView)findViewById(R.id.yunheadertoolselectbluetooth);
			yunheadertoolselectbluetooth.setVisibility(View.VISIBLE);
			// The text is the welcome string, the uid and the exit label in brackets; tapping it
			// opens the logout prompt in onClick.
			yunheadertoolselectbluetooth.setText(getString(R.string.user_login_welcome)+uid+" [ "+getString(R.string.user_login_exit)+" ]");
			yunheadertoolselectbluetooth.setOnClickListener(this);
		}
		
		
	}
	
	/**
	 * Reads the user id from the private "UserInfo" preferences; a missing key gives the empty
	 * string, which the rest of the class treats as logged out.
	 */
	void getUserInfo()
	{
		SharedPreferences sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		uid=sp.getString("UserID", "");
	}
	
	/**
	 * Login and register are both started with request code 1 in onClick. A result code of 1
	 * re-reads uid, empties the cached server lists, redraws the empty template list and fetches
	 * categories again under the new uid.
	 */
	@Override 
	protected void onActivityResult(int requestCode,int resultCode,Intent data){ 
		super.onActivityResult(requestCode, resultCode, data); 
		if (resultCode==1) {
			getUserInfo();
			// Emptying dataList is what makes OpenServerTemplete fetch again instead of returning
			// early.
			dataList=new ArrayList<>();
			templeteList=new ArrayList<>();
			CreateTempleteList();
			OpenServerTemplete();
		}
	} 
	
	/**
	 * Binds the two tab headers, both panels and the buttons, then starts the local scan; server
	 * data loads only when the server tab is tapped.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_templete);
		
		
		scontentLayout=(LinearLayout)findViewById(R.id.scontentlist);
		categoryLayout=(LinearLayout)scontentLayout.findViewById(R.id.templetecategory);
		templistLayout=(LinearLayout)scontentLayout.findViewById(R.id.templetelist);
		stemLayout=(LinearLayout)findViewById(R.id.logincontent);
		sTextView=(TextView)stemLayout.findViewById(R.id.textViewprintname);
		stemLayout.setOnClickListener(this);
		
		ltemLayout=(LinearLayout)findViewById(R.id.registercontent);
		lTextView=(TextView)ltemLayout.findViewById(R.id.textView1);
		ltemLayout.setOnClickListener(this);
		
		localLayout=(LinearLayout)findViewById(R.id.localcontent);
		localcontentLayout=(LinearLayout)findViewById(R.id.localcontentlist);
		
		bottomToolLayout=(LinearLayout)findViewById(R.id.bottomtoolrefresh); 
		// The refresh bar posts message 0, which forces loadLocalTempletes to rescan even when
		// categories are cached. The scan is posted rather than run here, so it runs after this
		// click handler returns.
		bottomToolLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyDialog2.Show(getString(R.string.please_wait), TempleteActivity.this,true);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Message msgMessage = new Message();
						msgMessage.what=0;
						mHandler.sendMessage(msgMessage);
					}
				},10);
			}
		});
		
		//返回按钮
		findViewById(R.id.reback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TempleteActivity.this.finish();
			}
		});
		
		//存储许可
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				fileauthorizationDialog.show(this);
			}else {
				MyDialog2.Show(getString(R.string.please_wait), TempleteActivity.this,true);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Message msgMessage = new Message();
						msgMessage.what=1;
						mHandler.sendMessage(msgMessage);
					}
				},10);
			}
		}else {
			MyDialog2.Show(getString(R.string.please_wait), TempleteActivity.this,true);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Message msgMessage = new Message();
					msgMessage.what=1;
					mHandler.sendMessage(msgMessage);
				}
			},10);
		}
		
		
		findViewById(R.id.user_login).setOnClickListener(this);
		findViewById(R.id.user_register).setOnClickListener(this);
		
	}
	
	//消息处理者对象
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			localLayout.setVisibility(View.VISIBLE);
			scontentLayout.setVisibility(View.GONE);
			loadLocalTempletes(msg.what==0);
		}
	};
	
	/**
	 * One map per category folder that holds at least one entry, under key "category".
	 */
	List<Map<String, Object>> localCategoryList=new ArrayList<Map<String,Object>>();
	/**
	 * Maps with "category", "fileName" and "filePath" for local files, filled as category rows are
	 * drawn and after each download. Server template lists are filtered against it.
	 */
	List<Map<String, Object>> localTempleteList=new ArrayList<Map<String,Object>>();
	//加载本地模板
	void loadLocalTempletes(boolean isrefresh) {
		if (localCategoryList.size()>0&&!isrefresh) {
			return;
		}
		localCategoryList=new ArrayList<Map<String,Object>>();
		localTempleteList=new ArrayList<Map<String,Object>>();
		
		String templetesPath=MainActivity.contentPathString+"/BrabeViaPrinter/templetes/";
		File file=new File(templetesPath);
		if (!file.exists()) {
			MyDialog2.Hide();
			return;
		}
		// listFiles gives null when the folder can't be listed. That is taken as missing storage
		// permission, so the permission dialog is shown instead of a list.
		File[] flist=file.listFiles();
		if (flist==null) {
			MyDialog2.Hide();
			fileauthorizationDialog.show(this);
			return;
		}
		
		for (File file2 : flist) {
			Map<String, Object> map =new HashMap<>();
			map.put("category", file2.getName());
			
			//加载分类子模板
			File[] ffilelist=file2.listFiles();
			if (ffilelist!=null&&ffilelist.length>0) {
				localCategoryList.add(map);
			}
		}
		
		
		// With rows present, the dialog is hidden instead when the last template row is drawn
		// (ISimpleAdapter) or a category turns out empty (LSimpleAdapter).
		if (localCategoryList.size()==0) {
			MyDialog2.Hide();
		}
		
		// The empty from/to arrays are unused, since LSimpleAdapter builds each row itself from
		// localCategoryList.
		SimpleAdapter adapter=new LSimpleAdapter(this, localCategoryList, R.layout.listview_localtempletes, new String[] {}, new int[] {});
		ListView listView=new ListView(this);
		listView.setAdapter(adapter);
		localcontentLayout.removeAllViews();
		localcontentLayout.addView(listView);
		utility.setListViewHeight(adapter, listView);
		
	}
	

	/**
	 * Server categories, each map holding "category" and "type". "type" is the server's string, or
	 * Integer 0 when absent; both are read only through toString() when the template URL is built.
	 */
	List<Map<String, Object>> dataList=new ArrayList<Map<String,Object>>();
	/**
	 * Shows dataList as a tappable list in categoryLayout. A tap requests that category's
	 * templates, and they are drawn into templistLayout.
	 */
	void CreateCategory() {
		
		SimpleAdapter adapter=new SimpleAdapter(this, dataList, R.layout.listview_templetecategory, new String[] {"category"}, new int[] {R.id.textView1});
		ListView listView=new ListView(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, Object> map=dataList.get(position);
				loadCategoryTempletes(map.get("category").toString(),map.get("type").toString(),templistLayout);
				
				// Saved for the reload handler in CreateTempleteList. It is set before the async reply arrives,
				// so it is set by the time any row exists.
				currentCategory=map;
			}
		});
		
		categoryLayout.removeAllViews();
		categoryLayout.addView(listView);
		utility.setListViewHeight(adapter, listView);
		
		
	}

	/**
	 * Handles the welcome text (logout), the two tab headers and the login and register buttons.
	 */
	@Override
	public void onClick(View v) {
		int cid=v.getId();
		
		switch (cid) {
		case R.id.yunheadertoolselectbluetooth:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.system_prompt);
			builder.setMessage(R.string.user_login_exit2);
			builder.setNeutralButton(R.string.cancel, null);
			// Confirming logout clears UserID, brings back the login and register buttons and
			// drops the cached server lists, so the following category fetch runs with an empty
			// uid.
			builder.setNegativeButton(R.string.Confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
				    SharedPreferences.Editor editor = sp.edit();
				    editor.putString("UserID", "");
				    // commit writes synchronously, so the cleared id is stored before the lists
				    // reload.
				    editor.commit();
				    
				    user_login.setVisibility(View.VISIBLE);
					user_register.setVisibility(View.VISIBLE);
					yunheadertoolselectbluetooth.setVisibility(View.GONE);
					yunheadertoolselectbluetooth.setText("");
					uid="";
					
					dataList=new ArrayList<>();
					templeteList=new ArrayList<>();
					CreateTempleteList();
					OpenServerTemplete();
				}
			});
			builder.show();
			
			break;
		// Local tab: swaps the header colours, shows the local panel and refresh bar, and loads
		// with cache reuse (false), so a filled localCategoryList is not rescanned.
		case R.id.registercontent:
			stemLayout.setBackgroundColor(0xFF0EAFBB);
			ltemLayout.setBackgroundColor(0xFFE7E7E7);
			sTextView.setTextColor(Color.WHITE);
			lTextView.setTextColor(Color.BLACK);
			
			scontentLayout.setVisibility(View.GONE);
			localLayout.setVisibility(View.VISIBLE);
			bottomToolLayout.setVisibility(View.VISIBLE); 
			loadLocalTempletes(false);
			
			break;
		// Server tab: OpenServerTemplete returns at once when categories are already cached.
		case R.id.logincontent://加载服务器模板
			stemLayout.setBackgroundColor(0xFFE7E7E7);
			ltemLayout.setBackgroundColor(0xFF0EAFBB);
			sTextView.setTextColor(Color.BLACK);
			lTextView.setTextColor(Color.WHITE);
			
			scontentLayout.setVisibility(View.VISIBLE);
			localLayout.setVisibility(View.GONE);
			bottomToolLayout.setVisibility(View.GONE); 
			OpenServerTemplete();
			break;
		case R.id.user_register:
			
			Intent intent2=new Intent();
			intent2.setClass(this, RegisterActvity.class);
			startActivityForResult(intent2, 1);
			
			break;
		case R.id.user_login:
			
			Intent intent1=new Intent();
			intent1.setClass(this, LoginActvity.class);
			startActivityForResult(intent1, 1);
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Fetches categories only while dataList is empty; otherwise it just hides the wait dialog. It
	 * GETs serverAddr with action=category and the uid, and expects a JSON array of objects with
	 * "category" and an optional "type". It fills dataList and draws it with CreateCategory. A
	 * failure, a non-200 status, bad JSON or an empty array leaves dataList empty, so the next
	 * call tries again.
	 */
	void OpenServerTemplete() {
		if (dataList.size()>0) {
			MyDialog2.Hide();
			return;
		}
		dataList=new ArrayList<Map<String,Object>>();
		MyDialog2.Show(getString(R.string.please_wait), TempleteActivity.this,true);
		String urlString=utility.serverAddr+"?action=category&uid="+uid;
    	AsyncHttpClient client =new AsyncHttpClient();
    	client.get(urlString,new AsyncHttpResponseHandler() {
    		@Override
    		public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
    			
    			MyDialog2.Hide();
    			if (statusCode!=200) {
    				Toast.makeText(TempleteActivity.this, R.string.please_check_network, Toast.LENGTH_SHORT).show();
				}else {
					String resultString=new String(responseBody);
					try {
						
						JSONArray array=new JSONArray(resultString);
						int len=array.length();
						// An empty array draws nothing, so whatever list view categoryLayout
						// already holds stays on screen.
						if (len==0) {
							return;
						}
						
						for (int i = 0; i < len; i++) {
							Map<String, Object> map=new HashMap<String, Object>();
							JSONObject jsonObject=array.getJSONObject(i);
							map.put("category", jsonObject.getString("category"));
							if (jsonObject.has("type")) {
								map.put("type", jsonObject.getString("type"));
							}else {
								// Integer 0 rather than a string; only toString() reads it later,
								// so both forms give "0" or the server text in URLs.
								map.put("type", 0);
							}
							
							dataList.add(map);
						}
						
						CreateCategory();
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
    		}
    		@Override
    		public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
    			MyDialog2.Hide();
    			Toast.makeText(TempleteActivity.this, R.string.please_check_network, Toast.LENGTH_SHORT).show();
    		}
    	});
		
	}
	
	/**
	 * Server templates of the chosen category that are not yet stored locally. The field is
	 * replaced, never changed in place, by each reload and download. The row click and
	 * MySimpleAdapter read the field at the time they run.
	 */
	List<Map<String, Object>> templeteList;
	/**
	 * Requests serverAddr with action=templete, the type, uid and category, and makes one map per
	 * returned object. A server entry is skipped when a local entry has the same fileName as its
	 * fileType and a category equal to the category, or to category_uid for "分享". Example:
	 * category "分享", uid u1 and fileType a.png are hidden when localTempleteList holds {category:
	 * 分享_u1, fileName: a.png}.
	 */
	void loadCategoryTempletes(final String category,final String type,final LinearLayout contentLayout) {
		templeteList=new ArrayList<Map<String,Object>>();
		
		MyDialog2.Show(getString(R.string.please_wait), TempleteActivity.this,true);
		String urlString=utility.serverAddr+"?action=templete&type="+type+"&uid="+uid+"&category="+category;
    	AsyncHttpClient client =new AsyncHttpClient();
    	client.get(urlString,new AsyncHttpResponseHandler() {
    		@Override
    		public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) { 
    			MyDialog2.Hide();
    			if (statusCode!=200) {
    				Toast.makeText(TempleteActivity.this, R.string.please_check_network, Toast.LENGTH_SHORT).show();
				}else {
					String result=new String(responseBody);
					try {
						
						JSONArray array=new JSONArray(result);
						int len=array.length();
						
						for (int i = 0; i < len; i++) {
							JSONObject jsonObject=array.getJSONObject(i);
							Map<String, Object> map =new HashMap<>();
							map.put("category", category);
							// "fileType" is used as the file name for download, saving and the
							// local match, while "tempName" is only display text.
							map.put("tempName", jsonObject.getString("tempName"));
							map.put("fileType", jsonObject.getString("fileType"));
							
							//如果这里是本地已存在的模板，就不显示出来
							boolean isexists=false;
							int llen=localTempleteList.size();
							for (int j=0;j<llen;j++) {
								Map<String, Object> lMap=localTempleteList.get(j);
								if (lMap.get("category").toString().equals(category.equals("分享")?category+"_"+uid:category)&&lMap.get("fileName").toString().equals(jsonObject.getString("fileType"))) {
									isexists=true;
								}
							}
							if (!isexists) {
								templeteList.add(map);
							}
						}
						
						// The target layout must be set before CreateTempleteList, which draws
						// nothing while it is null (as from onActivityResult before any category is chosen).
						serverTempleteContentLayout=contentLayout;
						CreateTempleteList();
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
    		}
    		@Override
    		public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
    			MyDialog2.Hide();
    			Toast.makeText(TempleteActivity.this, R.string.please_check_network, Toast.LENGTH_SHORT).show();
    		}
    	});
		
	}
	/**
	 * Adapter of the most recently drawn server template list.
	 */
	SimpleAdapter templeteRightAdapter;
	
	Map<String, Object> currentCategory=null;
	/**
	 * Builds a new list view over templeteList and puts it into serverTempleteContentLayout in
	 * place of the old one. A row tap opens a preview dialog. For .xlsd files the preview comes
	 * from serverAddr with action=getxlsd and type 1, otherwise from the file's URL under
	 * serverPath/Templete with type 0. The dialog gets two handlers: one downloads the row, the
	 * other reloads the current category.
	 */
	void CreateTempleteList()
	{
		templeteRightAdapter=new MySimpleAdapter(this, templeteList, R.layout.listview_templetes, new String[] {}, new int[] {});
		ListView listView=new ListView(TempleteActivity.this);
		listView.setAdapter(templeteRightAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			@Override
			public void onItemClick(AdapterView<?> parent, final View itemView, int position, long id) {
				
				Map<String, Object> map=templeteList.get(position);
				final String ft=map.get("fileType").toString();
				final String ct=map.get("category").toString();
				
				//显示预览大图
				String urlString=utility.serverPath+"Templete/"+Uri.encode(ct)+"/"+Uri.encode(ft);
				int type=0;
				if (ft.endsWith(".xlsd")) {
					type=1;
					urlString=utility.serverAddr+"?action=getxlsd&uid="+Uri.encode(uid)+"&name="+Uri.encode(ft);
				}
				new ImageViewDialog().Show("预览图片", urlString, TempleteActivity.this,uid,new Handler() {@Override
				public void handleMessage(Message msg) {
					TextView loadTextView=(TextView)itemView.findViewById(R.id.textView3);
					View v=itemView.findViewById(R.id.imageView1);
					v.setVisibility(View.GONE);
					DownLoading(ft,ct,loadTextView,v);
					}
					},new Handler() {
						@Override
						public void handleMessage(Message msg) {
							// Second handler: requests the saved current category again into
							// templistLayout.
							loadCategoryTempletes(currentCategory.get("category").toString(), currentCategory.get("type").toString(),templistLayout);
						}
					},ft,type); 
				
			}
		});
		if (serverTempleteContentLayout!=null) {
			serverTempleteContentLayout.removeAllViews();
			serverTempleteContentLayout.addView(listView);
			utility.setListViewHeight(templeteRightAdapter, listView);
		}
	}
	
	
	/**
	 * Draws one server template row from the templeteList field. The name is tempName up to the
	 * first '@', so "Box@60_40" shows "Box", and the second line shows fileType. Tapping the
	 * download icon hides it and starts DownLoading, and DownLoading shows it again on failure.
	 */
	class MySimpleAdapter extends SimpleAdapter{
		public MySimpleAdapter(Context context,List<? extends Map<String, ?>> data, int resource,String[] from, int[] to) {
			super(context, data, resource, from, to);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The ListView recycles rows, so every view below is rebound each time, including the
			// icon's click listener.
			if (convertView==null) {        
				convertView=View.inflate(TempleteActivity.this, R.layout.listview_templetes, null);
			}
			
			final Map<String, Object> map=templeteList.get(position);
			
			String tname=map.get("tempName").toString();
			String[] ts=tname.split("\\@");
			tname=ts[0];
			TextView nameTextView=(TextView)convertView.findViewById(R.id.textView1);
			nameTextView.setText(tname);
			
			TextView propertyTextView=(TextView)convertView.findViewById(R.id.textView2);
			propertyTextView.setText(map.get("fileType").toString());
			 
			final TextView loadTextView=(TextView)convertView.findViewById(R.id.textView3);//加载进度条
			
			View v=convertView.findViewById(R.id.imageView1);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setVisibility(View.GONE); 
					DownLoading(map.get("fileType").toString(), map.get("category").toString(),loadTextView,v);
				}
			});
			
			return convertView;
		}
	}
	
	
	
	/**
	 * Downloads serverPath/Templete/category/file, with an extra uid folder for "分享", and shows
	 * byte progress in tView. On success it saves the file under templetes/category, or
	 * category_uid for "分享". It then drops the entry from templeteList, records it in
	 * localTempleteList so later server lists skip it, and redraws. Every failure path makes
	 * sender visible again so the user can retry.
	 */
	void DownLoading(final String fileString,final String categoryString,final TextView tView,final View sender) {
		AsyncHttpClient client =new AsyncHttpClient();
    	String urlString=utility.serverPath+"Templete/"+categoryString+"/"+fileString;
    	if (categoryString.equals("分享")) {
    		urlString=utility.serverPath+"Templete/"+categoryString+"/"+uid+"/"+fileString;
		}
    	
    	tView.setVisibility(View.VISIBLE);
    	client.get(urlString,new BinaryHttpResponseHandler() {
    		@Override
    		public void onSuccess(int statusCode, Header[] headers,byte[] binaryData) {
    			tView.setText("");
    			tView.setVisibility(View.GONE);
    			if (statusCode!=200) {
    				Toast.makeText(TempleteActivity.this, R.string.tempelete_down_fail, Toast.LENGTH_SHORT).show();
    				sender.setVisibility(View.VISIBLE);
				}else {
					//保存文件
					String basePath=MainActivity.contentPathString+"/BrabeViaPrinter/templetes/";
					String tempPath=basePath+categoryString+"/";
					if (categoryString.equals("分享")) {
						tempPath=basePath+categoryString+"_"+uid+"/";
					}
					File file=new File(tempPath);
					// Names from the server that resolve outside basePath, such as "../x", are
					// refused. The check runs before mkdirs, so no folder is created for a refused
					// name.
					if (!isInsideFolder(new File(basePath), new File(tempPath+fileString))) {
						Toast.makeText(TempleteActivity.this, R.string.tempelete_down_fail, Toast.LENGTH_SHORT).show();
						sender.setVisibility(View.VISIBLE);
						return;
					}
					if (!file.exists()) {
						file.mkdirs();
					}
					
					tempPath=tempPath+fileString;
					try {
						// The stream is closed in finally even if write throws, and the outer
						// catch then reports the failure and stops before the lists change.
						FileOutputStream out=new FileOutputStream(tempPath);
						try {
							out.write(binaryData);
							out.flush();
						} finally {
							out.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(TempleteActivity.this, R.string.tempelete_down_fail, Toast.LENGTH_SHORT).show();
						sender.setVisibility(View.VISIBLE);
						return;
					}
					
					//删除已下载的
					List<Map<String, Object>> tList=new ArrayList<>();
					int clen=templeteList.size();
					for (int i=0;i<clen;i++) {
						Map<String, Object> cmap=templeteList.get(i);
						if (!(cmap.get("category").toString().equals(categoryString)&&cmap.get("fileType").toString().equals(fileString))) {
							tList.add(cmap);
						}else {
							//刷新本地模板缓存数据
							Map<String, Object> ccmap=new HashMap<>();
							if (categoryString.equals("分享")) {
								ccmap.put("category", categoryString+"_"+uid);
							}else {
								ccmap.put("category", categoryString);
							}
							ccmap.put("fileName", fileString);
							// The filter in loadCategoryTempletes reads only category and fileName.
							ccmap.put("filePath", "");
							localTempleteList.add(ccmap);
						}
					}
					templeteList=tList;
					CreateTempleteList();
				}
    		}


    		@Override
    		public void onFailure(int statusCode,
    				Header[] headers, byte[] responseBody,
    				Throwable error) {
    			sender.setVisibility(View.VISIBLE);
    			tView.setText("");
    			tView.setVisibility(View.GONE);
    			Toast.makeText(TempleteActivity.this, R.string.tempelete_down_fail, Toast.LENGTH_SHORT).show();
    		} 
    		@Override
    		public void onRetry(int retryNo) {
    			super.onRetry(retryNo); 
    		}
    		@Override
    		public void onProgress(long bytesWritten, long totalSize) {
    			super.onProgress(bytesWritten, totalSize); 
    			// Percent of bytes received in double arithmetic, so the division doesn't truncate
    			// to 0. Example: 512 of 2048 gives 0.25 × 100 = 25.
    			int count = (int) ((bytesWritten * 1.0 / totalSize) * 100);
    			tView.setText(String.valueOf(bytesWritten)+"/"+String.valueOf(totalSize)+" ( "+String.valueOf(count)+"% )");
    		} 
    	});
		
	}
	
	/**
	 * Compares canonical paths, which resolve ".." and symbolic links, and any IOException counts
	 * as outside. The appended separator stops a sibling such as templetes2 from matching the
	 * prefix templetes. Example: base /a/templetes with target /a/templetes/../x.png gives
	 * /a/x.png, which is outside.
	 */
	private static boolean isInsideFolder(File base, File target) {
		try {
			String basePath=base.getCanonicalPath();
			String targetPath=target.getCanonicalPath();
			return targetPath.startsWith(basePath+File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Draws one local file row: its preview, its display name, a "use" action on the preview and a
	 * delete action. It keeps its own data list, so rows don't depend on the activity's list
	 * fields.
	 */
	class ISimpleAdapter extends SimpleAdapter{
		List<Map<String, Object>> datalistList;
		public ISimpleAdapter(Context context,List<? extends Map<String, ?>> data, int resource,String[] from, int[] to) {
			super(context, data, resource, from, to);
			datalistList=(List<Map<String, Object>>)data;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView==null) {        
				convertView=View.inflate(TempleteActivity.this, R.layout.listview_ltempletes, null);
			}
			
			final Map<String, Object> map =datalistList.get(position);
			
			final ImageView tempImageView=(ImageView)convertView.findViewById(R.id.imageView2);
			String filePath=map.get("filePath").toString();
            String fileName=map.get("fileName").toString();
            // decodeFile returns null for a file it can't decode; for .xlsd files the preview is
            // replaced below from the file's last line.
            final Bitmap bmp=BitmapFactory.decodeFile(filePath);
            tempImageView.setImageBitmap(bmp);
            final ArrayList<String> list=new ArrayList<String>();
            
            // .xlsd files are read as UTF-8 lines into list. The last line is Base64-decoded as
            // the preview image, and the same lines go to loadLabelXml when the preview is tapped.
            if (fileName.endsWith(".xlsd")) {
            	File file=new File(filePath);
				try {
					String encoding="UTF8";
					if(file.isFile() && file.exists()){ //判断文件是否存在
						InputStreamReader read = new InputStreamReader(
								new FileInputStream(file),encoding);//考虑到编码格式
						BufferedReader bufferedReader = new BufferedReader(read);
						String lineTxt = null;
						while((lineTxt = bufferedReader.readLine()) != null){
							list.add(lineTxt);
						}
						read.close();
						
						try {
							byte[] bitmapArray=Base64.decode(list.get(list.size()-1),Base64.DEFAULT);
							Bitmap bitmap=BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
							tempImageView.setImageBitmap(bitmap);
						} catch (Exception e) {
							e.printStackTrace();
						}
				    }else{
				    	System.out.println("找不到指定的文件");
				    }
				} catch (Exception e) {
					System.out.println("读取文件内容出错");
					e.printStackTrace();
				}
			}
            
            //显示模板名称,把后面尺寸、速度、浓度等参数去掉
            final int index = fileName.lastIndexOf(".");
            String fstring=fileName.substring(0,index);
            final String[] arrStrings=fstring.split("\\@");
            TextView nameTextView=(TextView)convertView.findViewById(R.id.textView3);
            nameTextView.setText(arrStrings[0]);
            
            //使用模板
            tempImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { 
					// .xlsd templates take their own path and ignore the parameters in the file
					// name.
					if (map.get("fileName").toString().endsWith(".xlsd")) {
						loadLabelXml(list);
						return;
					}
					
					//默认设置
					float w=bmp.getWidth();
               float h=bmp.getHeight();
               int direct=0;
               int pagespace=2;
               int pageN=6;
               int pagespeed=3;
               int pageQ=2;
               float spaceW=3;
               //打开模板编辑界面 
               MainActivity.currentLabel.lb.LabelName=arrStrings[0];
               if (arrStrings.length>1) {
            	   // The last '@' part must split on '_' into exactly eight values: width and
            	   // height in mm, rotation, PageType, PrintDestiny, PrintSpeed, PrintQuantity and
            	   // gap. Example: "50_30_90_2_6_3_2_3" gives 50×30, direction 1, PageType 2,
            	   // PrintDestiny 6, PrintSpeed 3, PrintQuantity 2, gap 3. Rotation 0, 90 and 180
            	   // map to 0, 1 and 2, and any other number maps to 3. A parse error keeps the
            	   // values set before it.
            	   String labelProperty=arrStrings[arrStrings.length-1];
            	   String[] cStrings=labelProperty.split("\\_");
            	   if (cStrings.length==8) {
            		   try {
            			   // Sizes are turned into pixels with MM2Px, so name-supplied and
            			   // bitmap-supplied sizes both go through the same Px2MM step below.
            			   w=utility.MM2Px(Float.parseFloat(cStrings[0]));
            			   h=utility.MM2Px(Float.parseFloat(cStrings[1]));
            			   switch (Integer.parseInt(cStrings[2])) {
            			   case 0:
            				   direct=0;
            				   break;
            			   case 90:
            				   direct=1;
            				   break;
            			   case 180:
            				   direct=2;
            				   break;
            			   default:
            				   direct=3;
            				   break;
            			   }
            			   pagespace=Integer.parseInt(cStrings[3]);
            			   pageN=Integer.parseInt(cStrings[4]);
            			   pagespeed=Integer.parseInt(cStrings[5]);
            			   pageQ=Integer.parseInt(cStrings[6]);
            			   spaceW=Float.parseFloat(cStrings[7]);
            		   } catch (Exception e) {
            			   e.printStackTrace();
            		   }
            	   }
               }
               w=utility.Px2MM(w);
               h=utility.Px2MM(h);
               MainActivity.currentLabel.lb=new label(arrStrings[0], w, h);
               MainActivity.currentLabel.lb.Printinfo.PrintDirect=direct;
               MainActivity.currentLabel.lb.Printinfo.PageType=pagespace;
               MainActivity.currentLabel.lb.Printinfo.PrintDestiny=pageN;
               MainActivity.currentLabel.lb.Printinfo.PrintSpeed=pagespeed;
               MainActivity.currentLabel.lb.Printinfo.PrintQuantity=pageQ;
               MainActivity.currentLabel.lb.gap=spaceW;
               // The template image is used as the label background by its path. The data source
               // list is cleared because image templates bind none.
               MainActivity.currentLabel.lb.backGroundImageUrl=map.get("filePath").toString();
               Global.dataSourceList=null;
               
               // finish() only schedules the close, so this instance can still start the editor
               // with action "edit" and an empty lid.
               finish();
               Intent intent=new Intent();
               intent.putExtra("action", "edit");
               intent.putExtra("lid", "");
               intent.putExtra("lname", arrStrings[0]);
               intent.setClass(TempleteActivity.this, LabelActvity.class);
               startActivity(intent);
               
               
					
				}
			});
            
            //删除按钮
            View v=convertView.findViewById(R.id.imageView1);
            // Delete removes only the file, then posts message 0 so the local panel is rescanned.
            // The rescan rebuilds localTempleteList, so the deleted file no longer hides its
            // server entry.
            v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(TempleteActivity.this); 
	
					builder.setTitle(R.string.system_prompt); 
	
					builder.setMessage(R.string.Sure_to_delete_it); 

					builder.setPositiveButton(R.string.Confirm, new DialogInterface.OnClickListener() { 

						@Override 
						public void onClick(DialogInterface dialog, int which) { 
	    		 
							MyDialog2.Show(getString(R.string.please_wait), TempleteActivity.this,true);
							File file=new File(map.get("filePath").toString());
							if (file.exists()) {
								file.delete();
							}
	    		 
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									Message msgMessage = new Message();
									msgMessage.what=0;
									mHandler.sendMessage(msgMessage);
								}
							},10);
						} 

					}); 
					 
					builder.setNegativeButton(R.string.cancel, null); 
	
					builder.show(); 
				}
			});
            
            
            
            // Drawing the last file row of a category hides the wait dialog; this is where a local
            // load with files ends.
            if (position>=datalistList.size()-1) {
            	MyDialog2.Hide();
			}
            
			return convertView;
		}
	}
	
	/**
	 * Draws one category row: its name and a nested list of that folder's files through
	 * ISimpleAdapter, read again from disk on every getView. Each file found is also appended to
	 * localTempleteList.
	 */
	class LSimpleAdapter extends SimpleAdapter{
		public LSimpleAdapter(Context context,List<? extends Map<String, ?>> data, int resource,String[] from, int[] to) {
			super(context, data, resource, from, to);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView==null) {        
				convertView=View.inflate(TempleteActivity.this, R.layout.listview_localtempletes, null);
			}
			
			Map<String, Object> map=localCategoryList.get(position);
			
			TextView nameTextView=(TextView)convertView.findViewById(R.id.textView13);
			nameTextView.setText(map.get("category").toString());
			
			//加载该分类模板
			String categoryPath=MainActivity.contentPathString+"/BrabeViaPrinter/templetes/"+map.get("category").toString();
			File file=new File(categoryPath);
			if (!file.exists()) {
				return convertView;
			}
			List<Map<String, Object>> list=new ArrayList<>(); 
			File[] flist=file.listFiles();
			
			for (File file2 : flist) {
				Map<String, Object> cmap =new HashMap<>();
				cmap.put("category", map.get("category").toString());
				cmap.put("fileName", file2.getName());
				cmap.put("filePath", categoryPath+"/"+file2.getName());
				list.add(cmap);
				// Entries are appended each time a row is drawn, so this list can hold repeats.
				// The lookup in loadCategoryTempletes only tests whether a match exists.
				localTempleteList.add(cmap);
			}
			
			// An empty folder draws no ISimpleAdapter rows, so the dialog is hidden here instead.
			if (list.size()==0) {
				MyDialog2.Hide();
			}
			
			SimpleAdapter cAdapter=new ISimpleAdapter(TempleteActivity.this, list, R.layout.listview_ltempletes, new String[] {"fileName","filePath"}, new int[] {R.id.textView1,R.id.textView2});
			
			ListView clListView=new ListView(TempleteActivity.this);
			clListView.setAdapter(cAdapter);
			LinearLayout cLayout=(LinearLayout)convertView.findViewById(R.id.ctempletelist);
			cLayout.removeAllViews();
			cLayout.addView(clListView);
			utility.setListViewHeight(cAdapter, clListView);
			
			return convertView;
		}
	}
	
	
	
	void loadLabelXml(ArrayList<String> list2) {
		label lb=null; 
		boolean isheader=false;
		boolean iselement=false;  
		boolean isprintinfo=false;
		try {
			ByteArrayInputStream is = new ByteArrayInputStream(list2.get(2).getBytes());  
			XmlPullParser parser = Xml.newPullParser();
        	parser.setInput(is, "utf-8");
			int type = parser.getEventType();
			element element1=null;
			while (type != XmlPullParser.END_DOCUMENT) {
				String name = parser.getName();
				switch (type) {
				// The label is created at START_DOCUMENT, before any tag, so the init methods
				// always receive a label.
				case XmlPullParser.START_DOCUMENT:
					String[] arr=list2.get(1).split("[|]");
					float w=Float.parseFloat(arr[0]);
					float h=Float.parseFloat(arr[1]); 
					lb=new label(list2.get(0), w, h);
					break;
				case XmlPullParser.START_TAG:
					if ("header".equals(name)) {
						isheader = true;
					}
					if ("element".equals(name)) {
						iselement = true;
					}
					if ("printinfo".equals(name)) {
						isprintinfo = true;
					}
					
					// Each flag is tested after it is set, so the opening header, printinfo or
					// element tag itself is passed on too, as are tags nested inside it.
					if (isheader) {
						HistoryActivty.initHeader(lb, parser);
					}
					if (isprintinfo) {
						HistoryActivty.initPrintInfo(lb, parser);
					}
					
					
					if (iselement) {
						element1=HistoryActivty.initElement(lb, parser, element1);
					}
					
					break;
				case XmlPullParser.END_TAG:
					if ("header".equals(name)) {
						isheader = false;
					}
					if ("printinfo".equals(name)) {
						isprintinfo = false;
					}
					if ("element".equals(name)) {
						iselement = false;
						if (element1 != null) {
							try {
								// With datamode 1 the content is stored as comma-separated byte
								// values and decoded as UTF-8, so "72,105" becomes "Hi". Each
								// value is cast to byte, so 228 becomes -28.
								// A content that doesn't parse stays as read, and the scaling below still runs.
								try {
								if (element1.datamode==1) {
									String[] aStrings=element1._content.split(",");
									byte[] buffer=new byte[aStrings.length];
									for(int i = 0; i < aStrings.length; i++){
										buffer[i] = (byte) Integer.parseInt(aStrings[i]);
									}
									element1._content=new String(buffer,"UTF-8");
								}
								} catch (Exception e2) {
								}
								
								// Sizes and positions are rescaled from the label's dpi to the
								// screen's as value / lb.dpi × densityDpi. Example: 200 at 203 dpi
								// on a 406 dpi screen becomes 400.
								DisplayMetrics dmMetrics=utility.getDisplaysMetrics();
								element1.RectBottom = element1.RectBottom / lb.dpi * dmMetrics.densityDpi;
								element1.RectLeft = element1.RectLeft / lb.dpi * dmMetrics.densityDpi;
								element1.RectRight = element1.RectRight / lb.dpi * dmMetrics.densityDpi;
								element1.RectTop = element1.RectTop / lb.dpi * dmMetrics.densityDpi;
								element1.height = element1.height / lb.dpi * dmMetrics.densityDpi;
								element1.width = element1.width / lb.dpi * dmMetrics.densityDpi;
								element1.left = element1.left / lb.dpi * dmMetrics.densityDpi;
								element1.top = element1.top / lb.dpi * dmMetrics.densityDpi;
								element1.tempHeight = element1.tempHeight / lb.dpi * dmMetrics.densityDpi;
								element1.tempWidth = element1.tempWidth / lb.dpi * dmMetrics.densityDpi;
							} catch (Exception e1) {
							}
							
							// Elements of type 6 are cast to txtelement and draw their text image
							// after scaling, so the image uses screen sizes.
							if (element1.type == 6) {
								//生成文本图片
								((txtelement) element1).drawTxtImage();
							}
							
							// datamode is set to 0 whether or not decoding succeeded, before init
							// and adding to the label.
							element1.datamode=0;
							element1.init();  
							lb.Elements.add(element1);
						}
					}
					break;
				default:
					break;
				}
				type = parser.next();
			}
			
			
			/////////////////////////////////////////////////////////////////////////////////
			
			//如果模板绑定了外部数据源，则初始化，最大200条//////////////////////////////
			
			if (lb.DataSourcePath.length()>0) {
				// Cleared first, so a source that can't be read leaves no rows of an earlier label.
				Global.dataSourceList=null;
				try {
					// Row 0 gives the column names, and later rows become maps from column name to
					// cell text. rlen is capped at 200 including the header, so a 500-row sheet
					// yields 199 data rows. Reading stops at the first row whose cell count
					// differs from the header's, and an empty sheet leaves the list null.
					Workbook rwb=utility.getWorkbook(new File(lb.DataSourcePath));
					Sheet rs = rwb.getSheet(0);
					if (rs.getRows()!=0) {
						Cell[] allCells=rs.getRow(0);
						lb.colNameStrings=new String[allCells.length];
						for (int i=0;i<allCells.length;i++) {
							lb.colNameStrings[i]=allCells[i].getContents();
						}
			            List<Object> list=new ArrayList<Object>();
			            int rlen=rs.getRows();
			            if (rlen>200) {
			            	rlen=200;
						}
			            for (int k=1;k<rlen; k++) {
			            	Cell[] cells=rs.getRow(k);
			            	if (cells.length!=allCells.length) {
			            		break;
			            	}
			                Map<String, String> map3=new HashMap<String, String>();
			                for (int n = 0; n < cells.length; n++) {
			                	Cell cell=cells[n];
			                	map3.put(lb.colNameStrings[n], cell.getContents());			                	
			                }
			                list.add(map3);
			            }
			            Global.dataSourceList=list;
					}
					rwb.close();
				} catch (BiffException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else {
				Global.dataSourceList=null;
			}
			
			/////////////////////////////////////////////////////////////////////////////////
			
			MainActivity.currentLabel.lb=lb;
			  
			// Starts the editor as the image path does, but passes the label's own LabelId and an
			// empty xpath.
			finish();
			Intent intent=new Intent();
			intent.putExtra("action", "edit");
			intent.putExtra("lid", lb.LabelId);
			intent.putExtra("lname", lb.LabelName);
			intent.putExtra("xpath", "");
			intent.setClass(TempleteActivity.this, LabelActvity.class);
			startActivity(intent);

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
