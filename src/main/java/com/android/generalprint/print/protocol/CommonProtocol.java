/*
 * Prints a page by turning the bitmap into one byte array with CommonProtocolUtils and writing it
 * in one call; success means mState is still 1 afterwards.
 */
package com.android.generalprint.print.protocol;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.generalprint.print.entity.PrinterAddress;
import com.android.generalprint.print.iprint.IProtocol;
import com.android.generalprint.print.utils.CommonProtocolUtils;

public class CommonProtocol extends BaseProtocol {
	public CommonProtocol(Context context, IProtocol.ConnectType connectType, PrinterAddress address) {
		super(context, connectType, address);
	}

	@Override
	protected boolean print(Bitmap bitmap) {
		mCommunication.write(CommonProtocolUtils.bitmapParseByteArray(bitmap));
		// A failed write closes the link and sets mState to 4.
		return mState == 1;
	}
}
