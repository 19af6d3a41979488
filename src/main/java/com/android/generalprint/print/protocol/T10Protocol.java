/*
 * Builds the whole page as a list of byte frames first, then writes them in order, checking before
 * each write that the link is still in state 1 so a dropped link stops the page early.
 */
package com.android.generalprint.print.protocol;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.generalprint.ConstantValue;
import com.android.generalprint.print.entity.PrinterAddress;
import com.android.generalprint.print.iprint.IProtocol;
import com.android.generalprint.print.utils.T10ProtocolUtils;

import java.util.ArrayList;
import java.util.List;

public class T10Protocol extends BaseProtocol {
	public T10Protocol(Context context, IProtocol.ConnectType connectType, PrinterAddress address) {
		super(context, connectType, address);
	}

	// One page: paper width, the label's settings, then the image frames from START to END, once per copy.
	@Override
	protected boolean print(Bitmap bitmap) {
		List<byte[]> frames = new ArrayList<byte[]>();
		frames.add(T10ProtocolUtils.cmdOrder(T10ProtocolUtils.CMD_PRINT_WIDTH));
		// Without parameters only the width command goes out; gap, density, speed and quality are
		// not sent.
		if (mParam != null) {
			// The gap is stored as a float and truncated, so 2.7 sends 2.
			frames.add(T10ProtocolUtils.cmdOrder(T10ProtocolUtils.CMD_PRINT_GAP, (int) mParam.getFloat(ConstantValue.GAP_TYPE)));
			frames.add(T10ProtocolUtils.cmdOrder(T10ProtocolUtils.CMD_PRINT_DENSITY, mParam.getInt(ConstantValue.PRINT_DENSITY)));
			frames.add(T10ProtocolUtils.cmdOrder(T10ProtocolUtils.CMD_PRINT_SPEED, mParam.getInt(ConstantValue.PRINT_SPEED)));
			frames.add(T10ProtocolUtils.cmdOrder(T10ProtocolUtils.CMD_PRINT_QUALITY, mParam.getInt(ConstantValue.PRINT_QUALITY)));
		}
		// An absent copies key gives 1; a value of 0 or less sends the settings but no image
		// frames.
		int copies = mParam == null ? 1 : mParam.getInt(ConstantValue.PRINT_COPIES, 1);
		String[] page = T10ProtocolUtils.bitmapParseStringArray(bitmap);
		for (int i = 0; i < copies; i++)
			for (String frame : page)
				frames.add(hexToBytes(frame));
		for (byte[] frame : frames) {
			// A failed write closes the link and sets mState to 4.
			if (mState != 1)
				return false;
			mCommunication.write(frame);
		}
		return mState == 1;
	}

	/**
	 * Two hex digits per byte: "1BFF" gives 0x1B and 0xFF (-1 as a byte); an odd last digit is
	 * dropped, and a non-hex pair throws NumberFormatException.
	 */
	private static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}
}
