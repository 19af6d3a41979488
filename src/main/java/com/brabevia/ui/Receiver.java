/*
 * Receives two app broadcasts. For "NFC_DESCOVERED" it connects to the Bluetooth printer whose
 * address and name arrive as extras. For "LABEL_SURFACECREATED" it refreshes the label carried in
 * the intent. The connection route depends on Global.gloablOther().printtype. When that is empty,
 * a probe thread works out the model first and stores it, so later broadcasts skip the probe. The
 * Handler passed to the constructor is kept in a static field, so every instance reports to the
 * last one registered.
 */
package com.brabevia.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.dothantech.printer.IDzPrinter;
import com.brabevia.kmprinter.Global;
import com.brabevia.kmprinter.MainActivity;
import com.brabevia.label.baselabel;
import com.printer.sdk.PrinterInstance;

public class Receiver extends BroadcastReceiver {
	/**
	 * Static and shared by all instances; the constructor taking a Handler replaces it for every
	 * receiver.
	 */
	public static Handler _callBack ;
	public Receiver(){}
	public Receiver(Handler callback)
	{
		_callBack = callback;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String Action = intent.getAction();
		if(Action.equals("NFC_DESCOVERED")){			
			final String deviceAddress = intent.getStringExtra("address");
			final String name = intent.getStringExtra("device");
			final Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("name", name);
            // Readers of msg must use these exact keys, "name" and "adress".
            bundle.putString("adress", deviceAddress);
            msg.setData(bundle);
            String printName = Global.gloablOther().printtype;
            // An empty type means the model is not known yet, so it is probed before a driver is
            // chosen.
            if (printName.equals("")) {
                //先建立打印连接，然后呼出标签打印机的名字
            	 new Thread(new Runnable() {
                     // The default result: a printer that never answers within the window is
                     // treated as t10.
                     private String printname = "t10";

                     @Override
                     public void run() {
                         //让打印机自己呼出来名字
                         Looper.prepare();
                         // Built after Looper.prepare, so it is bound to this worker thread.
                         // Printer replies and the delayed decision below both run on this
                         // thread's loop.
                         final Handler handler = new Handler() {
                             @Override
                             public void handleMessage(Message msg) {
                                 // 收到打印机的任何回应即视为t20
                                 printname = "t20";
                             }
                         };

                         // Passing the handler routes any printer reply to handleMessage, which
                         // flips printname to t20.
                         PrinterInstance.getPrinterInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress), null, 0, handler);
                         if (PrinterInstance.mPrinter.openConnection()) {
                             // Sends the ESC/POS real-time status request (DLE EOT n) that the
                             // existing comments name byte by byte. Only a printer that answers it
                             // changes the result.
                             byte[] bytes = new byte[3];
                             bytes[0] = 16;// DLE
                             bytes[1] = 4;// EOT
                             bytes[2] = 1;// n=1
                             PrinterInstance.mPrinter.sendBytesData(bytes);
                         }
                         // Gives the printer 700 ms to answer. The loop is quit once the decision
                         // runs, so a later reply is never seen.
                         handler.postDelayed(new Runnable() {

                             @Override
                             public void run() {
                                 // Storing the result makes every later broadcast take the t10/d20
                                 // or t20 branch instead of probing again.
                                 Global.gloablOther().printtype = printname;
                                 // The probe connection is closed and cleared before the real one
                                 // is opened. t20connect then asks PrinterInstance for an instance
                                 // again.
                                 if (PrinterInstance.mPrinter != null) {
                                     PrinterInstance.receiveCallHandler = null;
                                     PrinterInstance.mPrinter.closeConnection();
                                     PrinterInstance.mPrinter = null;
                                 }
                                 if (printname.equals("t10")) {
                                     if (IDzPrinter.Factory.getInstance()
                                             .connect(new IDzPrinter.PrinterAddress(deviceAddress))) {
                                         // In the t10 path the callback is told only when the
                                         // IDzPrinter connect call returns true.
                                         if (_callBack != null) {
                                             _callBack.sendMessage(msg);
                                         }
                                     }
                                 } else {
                                     t20connect(name, deviceAddress, msg);
                                 }
                                 // The probe is done, so its thread's loop ends.
                                 Looper.myLooper().quit();
                             }
                         }, 700);
                         // Blocks this thread and serves its handler until quit() is called in the
                         // delayed decision.
                         Looper.loop();

                     }
                }).start();
            } else if (printName.startsWith("t10") || printName.startsWith("d20") || printName.equals("")) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Thread.sleep(0);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // In this branch the connect result is discarded, and no message is sent
                        // to _callBack.
                        IDzPrinter.Factory.getInstance().connect(
                                new IDzPrinter.PrinterAddress(deviceAddress));
                    }
                }).start();
            } else {
                t20connect(name, deviceAddress, msg);
            }
		}
		else if(Action.equals("LABEL_SURFACECREATED")){
			// If the LABEL extra is missing the cast gives null and nothing is refreshed.
			baselabel surfaceLabel = (baselabel) intent.getSerializableExtra("LABEL");
			if(surfaceLabel != null){
				surfaceLabel.refresh();
			}
		}
	}
	/**
	 * Connects through PrinterInstance. The name and address are recorded first and the callback
	 * is told at once, before the connection result is known.
	 */
	private void t20connect(final String name,final String deviceAddress,final Message msg){
		// Slot 0 holds the device name and slot 1 its address; both are cleared again if opening
		// fails.
		Global.gloablOther().printinfo[0] = name;
        Global.gloablOther().printinfo[1] = deviceAddress;
        if (_callBack != null) {
        	_callBack.sendMessage(msg);
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Reuses the existing instance only for the same device; another address gets a
                // fresh one.
                PrinterInstance.getPrinterInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress), null, 0, null);
                if (!PrinterInstance.mPrinter.openConnection()) {
                	// The connection is tried on a worker thread, but the dialog, toast and header
                	// icon are views, so both outcomes are posted to the UI thread.
                	MainActivity.AppMainActivity.runOnUiThread(new Runnable(){

                        @Override
                        public void run() {
                        	 Global.gloablOther().printinfo[0] = "";
                             Global.gloablOther().printinfo[1] = "";
                             MyDialog2.Hide();
                             Toast.makeText(MainActivity.AppMainActivity, "打印机连接失败！", Toast.LENGTH_SHORT).show();
                        }
                	});
                } else {
                	MainActivity.AppMainActivity.runOnUiThread(new Runnable(){

                        @Override
                        public void run() {
                        	MyDialog2.Hide();
                        	// Switches the header to the connected icon and makes its next click
                        	// offer disconnect instead of connect.
                        	mainheader.setConnectType(mainheader.BLUETOOTH_TYPE);
                        }
                	});
                }
            }
        }).start();
	}
}
