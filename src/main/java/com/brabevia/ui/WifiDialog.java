/*
 * Builds and shows a dialog for connecting to a Wi-Fi printer. It is filled in with a default IP
 * and port. One button opens the system Wi-Fi picker. The connect button sets up PrintSDK for a
 * T10 printer over Wi-Fi, sends its messages to MainActivity.mUIHandler, opens the printer and
 * closes the dialog. The dialog is held in one static field shared by show and hide.
 */
package com.brabevia.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.generalprint.print.PrintSDK;
import com.android.generalprint.print.iprint.IProtocol;
import com.brabevia.kmprinter.MainActivity;
import com.brabevia.kmprinter.R;

public class WifiDialog {
	/**
	 * Only the most recent dialog is kept, so hide() needs show() to have run first.
	 */
	private static Dialog mDialog;
	public static void show(Context context){
		// Each call builds a new dialog and replaces the stored reference.
		initDialog(context);
		mDialog.show();
	}
	
	public static void hide(){
		mDialog.dismiss();
	}
	
	private static void initDialog(final Context context){
		AlertDialog.Builder wifiBuilder = new AlertDialog.Builder(context);
		View wifiInflate = LayoutInflater.from(context).inflate(R.layout.dialog_wifi, null);
		
		Button openWifiButton = (Button) wifiInflate.findViewById(R.id.dialog_wifi_open_wifi);
		final EditText ipEditText = (EditText)wifiInflate.findViewById(R.id.dialog_wifi_ip);
		final EditText portEdit = (EditText)wifiInflate.findViewById(R.id.dialog_wifi_port);
		Button connectButton = (Button)wifiInflate.findViewById(R.id.dialog_wifi_connect);
		
		wifiBuilder.setView(wifiInflate);
		
		mDialog = wifiBuilder.create();
		ipEditText.setText("10.10.100.254");
		portEdit.setText("8899");
		
		openWifiButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
				context.startActivity(intent);
			}
		});
		
		connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String ip = ipEditText.getText().toString();
				// The IP is stored before the port is checked, so even a rejected port updates
				// mIpAddress.
				mainheader.mIpAddress = ip;
				int port;
				try {
					// Empty or non-numeric text puts an error on the field and keeps the dialog
					// open; the range of the number is not checked.
					port = Integer.parseInt(portEdit.getText().toString());
				} catch (NumberFormatException e) {
					portEdit.setError(context.getString(R.string.dialog_wifi_input_port));
					return;
				}
				// 连接 wifi 打印机
				PrintSDK.getInstance().initPrinter(context, ip, port, IProtocol.ProtocolType.T10, IProtocol.ConnectType.WIFI);
				// Set after initPrinter and before openPrinter, so connection messages from
				// opening reach the main UI handler.
				PrintSDK.getInstance().setMessageHandler(MainActivity.mUIHandler);
				PrintSDK.getInstance().openPrinter();
				
				WifiDialog.hide();
			}
		});
		
	}
}
