package com.brabevia.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

import com.brabevia.kmprinter.R;

/**
 * Tells the user that storage access is needed and, from an Activity, asks for it with request
 * code 1 as MainActivity does.
 */
public class fileauthorizationDialog {
	public static void show(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.system_prompt);
		builder.setMessage(R.string.storage_permission_tip);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.Confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (context instanceof Activity) {
					ActivityCompat.requestPermissions((Activity) context,
							new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
				}
			}
		});
		builder.show();
	}
}
