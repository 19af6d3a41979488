package com.android.generalprint.print.protocol;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.generalprint.print.entity.PrinterAddress;
import com.android.generalprint.print.iprint.IProtocol;

public class T10Protocol extends BaseProtocol {
	public T10Protocol(Context context, IProtocol.ConnectType connectType, PrinterAddress address) {
		super(context, connectType, address);
	}

	// The T10 print sequence is not written yet, so every page reports a print error.
	@Override
	protected boolean print(Bitmap bitmap) {
		return false;
	}
}
