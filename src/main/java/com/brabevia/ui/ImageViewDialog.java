/*
 * Shows a template preview in a dialog and loads its image in the background. Show builds the
 * view, wires the download and delete buttons, shows the dialog, then fetches url. It decodes
 * either the whole body or, for type 1, the Base64 last line. The delete button asks for
 * confirmation; delete then calls the server and, when the reply's error is 0, closes the dialog
 * and tells reloadHandler.
 */
package com.brabevia.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.brabevia.kmprinter.R;
import com.brabevia.tool.utility;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The preview of a server template with its download and delete buttons. type 0: url is the image
 * itself; type 1: url answers the .xlsd text, whose last line is the preview PNG in Base64. Download
 * tells downloadHandler; delete (a logged-in user's own shared .xlsd) removes it on the server and
 * tells reloadHandler.
 */
@SuppressLint("InflateParams")
public class ImageViewDialog {
	/**
	 * The shown dialog, which the button handlers and delete's reply dismiss. It is assigned
	 * before show, so no click can reach it while it is still null.
	 */
	Dialog _builder = null;

	public void Show(String title, String url, final Context context, final String uid, final Handler downloadHandler,
			final Handler reloadHandler, final String fileName, final int type) {
		View view = LayoutInflater.from(context).inflate(R.layout.imageviewdialog, null);
		final ImageView imageView = (ImageView) view.findViewById(R.id.imageviewdialog_image);

		view.findViewById(R.id.imageviewdialog_down).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_builder.dismiss();
				// The dialog closes before downloadHandler gets message 0, which carries nothing
				// else.
				downloadHandler.sendEmptyMessage(0);
			}
		});

		View delete = view.findViewById(R.id.imageviewdialog_delete);
		// Delete is shown only for type 1 with a non-empty uid; uid must not be null here.
		delete.setVisibility(type == 1 && uid.length() > 0 ? View.VISIBLE : View.GONE);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(context).setTitle(R.string.system_prompt).setMessage(R.string.Sure_to_delete_it)
						.setPositiveButton(R.string.Confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								delete(context, uid, fileName, reloadHandler);
							}
						}).setNegativeButton(R.string.cancel, null).show();
			}
		});

		_builder = new Dialog(context, R.style.dialog);
		_builder.setContentView(view);
		_builder.setCanceledOnTouchOutside(true);
		_builder.show();

		// The URL comes encoded, so a name holding "&" keeps it; the client would decode it again.
		AsyncHttpClient client = new AsyncHttpClient();
		client.setURLEncodingEnabled(false);
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				byte[] png = responseBody;
				try {
					if (type == 1) {
						// Trimming drops a trailing newline, so the last element is the Base64 PNG
						// rather than an empty string.
						String[] lines = new String(responseBody).trim().split("\n");
						png = Base64.decode(lines[lines.length - 1], Base64.DEFAULT);
					}
				} catch (IllegalArgumentException e) {
					// Bad Base64 leaves the image empty without a message.
					return;
				}
				// If the bytes are not an image, decodeByteArray returns null and the view shows
				// nothing.
				imageView.setImageBitmap(BitmapFactory.decodeByteArray(png, 0, png.length));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(context, R.string.please_check_network, Toast.LENGTH_SHORT).show();
			}
		});
	}

	void delete(final Context context, String uid, String fileName, final Handler reloadHandler) {
		// uid and name are encoded here, which is why the client's own encoding is turned off; a
		// name such as tea&co stays one parameter.
		String urlString = utility.serverAddr + "?action=delete&uid=" + Uri.encode(uid) + "&name=" + Uri.encode(fileName);
		AsyncHttpClient client = new AsyncHttpClient();
		client.setURLEncodingEnabled(false);
		client.get(urlString, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					// Only error 0 closes the dialog and reloads; any other value, or JSON without
					// that field, falls through to the failure toast.
					if (new JSONObject(new String(responseBody)).getInt("error") == 0) {
						_builder.dismiss();
						reloadHandler.sendEmptyMessage(0);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Toast.makeText(context, R.string.image_view_dialog_delete_fail, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(context, R.string.please_check_network, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
