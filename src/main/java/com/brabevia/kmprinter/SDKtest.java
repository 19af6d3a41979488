/*
 * A demo screen for two ways of printing to a Bluetooth label printer. Four buttons use the Print
 * helper. It builds an 80 by 50 label, adds one-dimensional barcode, two-dimensional barcode or
 * text elements, sets the print direction and sends the label to a fixed address. The first button
 * prints a bitmap the same way. The last button uses PrinterInstance directly. It reconnects to
 * the address typed into the edit field and prints a bundled image as five numbered copies. That
 * path runs on a worker thread, so its toasts are posted back to the UI thread.
 */
package com.brabevia.kmprinter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;

import com.brabevia.label.label;
import com.brabevia.sdk.Print;
import com.brabevia.ui.MyDialog;
import com.printer.sdk.PrinterInstance;

public class SDKtest extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sdk_test);
		
		//初始化
		findViewById(R.id.button1).setOnClickListener(this);
		findViewById(R.id.button2).setOnClickListener(this);
		findViewById(R.id.button3).setOnClickListener(this);
		findViewById(R.id.button4).setOnClickListener(this);
		findViewById(R.id.button5).setOnClickListener(this);
		findViewById(R.id.button).setOnClickListener(this);
	}

	@Override
	public void onClick(View arg0) {
		// Maps each button id to one demo; ids not listed are ignored.
		switch (arg0.getId()) {
		case R.id.button1:
			print();
			break;
		case R.id.button2:
			printBarcode1d();
			break;
		case R.id.button3:
			printBarcode2d();
			break;
		case R.id.button4:
			printText();
			break;
		case R.id.button5:
			printALL();
			break;
		case R.id.button:
			// The connect and the print block, so they run off the UI thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					printNewImg();
				}
			}).start();
			break;
		default:
			break;
		}
	}

	/**
	 * 打印图片
	 */
	void print(){
		//获取图片
		ImageView bvImageView = (ImageView) findViewById(R.id.imageView1);
        // imageView1 must hold a BitmapDrawable, or this cast throws.
        BitmapDrawable drawable = (BitmapDrawable) bvImageView.getDrawable();
        Bitmap bmp = drawable.getBitmap();
        
        //蓝牙mac，在扫描蓝牙的时候可以获取到
        String MacAddress = "00:0E:0E:14:00:15";
        
        //实例化对象，传入上下文
        Print print = Print.GetInstance(this);
        
        //打印图像
        print.PrintBitmap(80, 50, 2, bmp, MacAddress);
	}
	
	/**
	 * 打印一维条码
	 */
	void printBarcode1d(){
		// Each Print-based demo sends to the same fixed Bluetooth address.
		String MacAddress = "00:0E:0E:14:00:15";
		Print print = Print.GetInstance(this);
		//创建标签对象，传入标签宽高
		label lb = print.createLabel(80, 50);
		
		//生成条码
		print.createBarcode1d(lb, "1234567890", 10, 10, 30, 20);
		
		// The print direction is set on the finished label just before it is sent.
		lb.Printinfo.PrintDirect = 1;
		
		//打印标签
		print.PintLabel2(MacAddress, lb);
	}
	
	/**
	 * 打印二维条码
	 */
	void printBarcode2d(){
		String MacAddress = "00:0E:0E:14:00:15";
		Print print = Print.GetInstance(this);
		label lb = print.createLabel(80, 50);
		print.createBarcode2d(lb, "二维码打印测试", 10, 10, 30);
		lb.Printinfo.PrintDirect = 1;
		print.PintLabel2(MacAddress, lb);
	}
	
	/**
	 * 打印文本
	 */
	void printText(){
		String MacAddress = "00:0E:0E:14:00:15";
		Print print = Print.GetInstance(this);
		label lb = print.createLabel(80, 50);
		print.createTXT(lb, "文本测试打印，文本测试打印，文本测试打印", 10, 10, 30, 20);
		lb.Printinfo.PrintDirect = 1;
		print.PintLabel2(MacAddress, lb);
	}
	
	/**
	 * 打印标签
	 */
	void printALL(){
		String MacAddress = "00:0E:0E:14:00:15";
		Print print = Print.GetInstance(this);
		label lb = print.createLabel(80, 50);
		print.createBarcode1d(lb, "1234567890", 5, 5, 30, 20);
		// printALL places all three kinds of element on one label, with offsets that keep them at
		// separate positions.
		print.createBarcode2d(lb, "二维码打印测试", 5, 30, 20);
		print.createTXT(lb, "文本测试打印，文本测试打印，文本测试打印", 40, 10, 40, 40);
		lb.Printinfo.PrintDirect = 1;
		print.PintLabel2(MacAddress, lb);
	}
	
	/**
	 * 通过PrinterInstance连接打印机并打印图片
	 */
	void printNewImg(){
		
		//蓝牙mac，在扫描蓝牙的时候可以获取到
        final String macaddress = ((EditText)findViewById(R.id.editText)).getText().toString().toUpperCase();
		
		//自定义连接，参考SDK方式
		//注意，执行打印前请必须初始化	
		if (PrinterInstance.mPrinter!=null) {
			// Any earlier connection is closed and the static printer cleared, so each run
			// connects afresh.
			PrinterInstance.getConnectDevice().close();
			PrinterInstance.mPrinter = null;
		}
		
		// checkBluetoothAddress accepts only upper-case hex, which is why the typed text was
		// upper-cased.
		if (!BluetoothAdapter.checkBluetoothAddress(macaddress)) {
			// This method runs on a worker thread, so the toast is posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(SDKtest.this, "打印机连接失败！", Toast.LENGTH_SHORT).show();
				}
			});
			return;
		}
		
		// The block above always leaves mPrinter null here, so this branch runs on every call that
		// gets this far.
		if (PrinterInstance.mPrinter == null) {
            //mac地址
			BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macaddress);
            //实例化连接对象，下方打印时使用
			PrinterInstance.getPrinterInstance(bluetoothDevice, null,0, new Handler(Looper.getMainLooper()){

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
				}
			});
        }
		
		//打开连接
		if (!PrinterInstance.mPrinter.openConnection()) {		
			// A failed connection hides the wait dialog and reports on the UI thread; nothing is
			// printed.
			SDKtest.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MyDialog.Hide();
					Toast.makeText(SDKtest.this, "打印机连接失败！", Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			//获取图片
			Bitmap bmp = decodeResource(getResources(),R.drawable.test1);
	        
			//设置打印浓度
            PrinterInstance.mPrinter.setPrintDesity(3);
            //设置打印速度
            PrinterInstance.mPrinter.setPrintSpeed(3);
            // Each call passes the total copy count and a 1-based copy number, so the loop sends
            // copies 1 to 5 of 5. Width and height are the bitmap size divided by 8, so 640 by 400
            // px gives 80 and 50.
            int totals = 5;
    		int i;
    		for (i=0; i<totals; i++)
    			//打印图片，参数依次为：图片、图片宽、图片高、打印份数、打印第几份
            	PrinterInstance.mPrinter.printLabel(bmp, (int)(bmp.getWidth()/8d), (int)(bmp.getHeight()/8d), totals, i+1);
		}
	}
	
	/**
	 * 获取Bitmap
	 */
	private Bitmap decodeResource(Resources r, int id)
    {
        // Opening the raw resource fills value with the density of the resource's folder; an
        // IOException is ignored and leaves value at its default.
        TypedValue value = new TypedValue();
        try {
            r.openRawResource(id, value).close();
        } catch (IOException e) {
        }
        BitmapFactory.Options arg = new BitmapFactory.Options();
        // Setting the target density to the source density means the bitmap is decoded at its
        // stored pixel size rather than scaled to the screen.
        arg.inTargetDensity = value.density;
        return BitmapFactory.decodeResource(r, id, arg);
    }
}
