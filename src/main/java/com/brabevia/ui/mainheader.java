/*
 * Holds the app-wide printer connection state in static fields and drives the header's printer
 * icon. init must run first with an activity containing headertoolbluetooth, because the icon and
 * context it stores are used by onClick, setConnectType and showBlueToothDialog. Clicking the icon
 * opens ChooseDialog when nothing is connected, and DisconnectDialog otherwise.
 */
package com.brabevia.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.brabevia.bluetooth.bluetoothselectdialog;
import com.brabevia.kmprinter.R;

public class mainheader implements View.OnClickListener {
	private static mainheader mInstance;
	private static ImageView mPrintStatus;
	private static Context mContext;
	
	public static final int BLUETOOTH_TYPE = 1;
	public static final int WIFI_TYPE = 2;
	//0未连接打印机，当前是未连接状态，1是蓝牙连接，2是wifi连接
	public static int mConnectType = 0;
	public static String mIpAddress;
	private mainheader(){
		
	}
	
	public static void init(Activity context){
		mInstance = new mainheader();
		mInstance.initView(context);
	}
	
	private void initView(Activity context){
		mContext = context;
		mPrintStatus = (ImageView)context.findViewById(R.id.headertoolbluetooth);
		mPrintStatus.setOnClickListener(this);
	}
	
	public static void showBlueToothDialog(final Context context){
		if(BluetoothAdapter.getDefaultAdapter().getState()!=BluetoothAdapter.STATE_ON){
			// When Bluetooth is off, this only shows the tip and asks for it to be enabled. The
			// device list is not opened in this call.
			MyDialog.Show(mContext.getString(R.string.open_bluetooth_tip),context, true, false, null);
			BluetoothAdapter.getDefaultAdapter().enable();
		}else{
			bluetoothselectdialog.Show(context);
		}
	}
	
	

	@Override
	public void onClick(View arg0) {
		if(mConnectType == 0){
			ChooseDialog.show(mContext);
		}else{
			DisconnectDialog.show(mContext, null);
		}
	}
	
	/**
	 * 设置连接类型，0未连接打印机，当前是未连接状态，1是蓝牙连接，2是wifi连接
	 * @param connectType 连接类型
	 */
	public static void setConnectType(int connectType) {
		mConnectType = connectType;
		// Bluetooth and Wi-Fi share one icon; only the unconnected state 0 shows the other one.
		if(mConnectType != 0){
			mPrintStatus.setBackgroundResource(R.drawable.printblue);
			
		}else{
			mPrintStatus.setBackgroundResource(R.drawable.print);
		}
	}

}
