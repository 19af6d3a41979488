/*
 * Base for a printer link: subclasses open and close the channel and fill the two streams, and
 * write and read here send bytes and fetch a reply. Any stream error disconnects and then reports
 * message 5 with the exception to the protocol.
 */
package com.android.generalprint.print.communication;

import com.android.generalprint.print.entity.PrinterAddress;
import com.android.generalprint.print.protocol.BaseProtocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class BaseCommunication {
	protected BaseProtocol mProtocol; // 通信关联的打印机对象
	public BaseCommunication(BaseProtocol protocol) {
		mProtocol = protocol;
	}
    //打开通信
	public abstract void connect(PrinterAddress address);
    //关闭通信
	public abstract void disconnect();
	
	protected InputStream mInputStream;
	protected OutputStream mOutputStream;

	/**
	 * Synchronized with read on the same object, so a write and a read never overlap.
	 */
	public synchronized void write(byte[] bytes) {
		try {
			mOutputStream.write(bytes);
			mOutputStream.flush();
		} catch (Exception ex) {
			disconnect();
			// 读写数据出错
			mProtocol.sendMessageToUi(5, ex);
		}
	}

	public synchronized String read() {
		String message = null;
		// One read takes at most 120 bytes; a length of -1 at end of stream is passed on
		// unchanged.
		byte[] buffer = new byte[120];
		try {
			int length = mInputStream.read(buffer);
			message = mProtocol.byteToString(buffer, length);

		} catch (IOException ex) {
			disconnect();
			// 读写数据出错
			mProtocol
					.sendMessageToUi(5, ex);
		}
		return message;
	}

	/**
	 * Each close has its own try, so a failure or a null stream on one side still lets the other
	 * close.
	 */
	public void shutdownStream() {
		try {
			mInputStream.close();
		} catch (Exception ex) {

		}
		try {
			mOutputStream.close();
		} catch (Exception ex) {

		}
		mInputStream = null;
		mOutputStream = null;
	}
}
