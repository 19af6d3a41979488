/*
 * Two panels are swapped: scrollView1 holds the local font list and serverfontLayout the server
 * list, and each tab layout shows one and hides the other. The local scan fills the list field,
 * which the server request then uses to drop fonts already on disk before filling the static
 * slist. MySimpleAdapter renders both lists, telling local rows (key "font") from server rows (key
 * "sfont"). A finished download removes its entry from slist and sets the static refresh flag, so
 * the next visit to the local tab rescans the folder.
 */
package com.brabevia.kmprinter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevia.tool.utility;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Manages font files in BrabeViaPrinter/fonts. The local tab lists installed fonts and lets the
 * user delete them. The server tab lists fonts not yet installed and downloads them. When opened
 * with from = "labelinput", tapping a local font returns its file name in the "font" extra with
 * RESULT_OK.
 */
@SuppressLint("DefaultLocale")
public class FontActivity extends Activity {

	LinearLayout serverfontLayout;
	LinearLayout loadserverfontLayout;
	LinearLayout loadserverfontcontentLayout;
	LinearLayout loadserverfontfaiLayout;

	LinearLayout linearLayout;
	LinearLayout fontcategorylistLayout;
	LinearLayout fontlistcontentLayout;

	ScrollView scrollView1;
	ScrollView scrollView2;

	/**
	 * Installed fonts, one map per file under the key "font"; the server request reads it to
	 * filter its result.
	 */
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Server fonts not yet installed, one map per font under the key "sfont"; it is static, so it
	 * outlives this activity instance.
	 */
	static List<Map<String, Object>> slist;

	ListView localListView;
	static ListView serverListView;
	String fromString = "";
	/**
	 * Set after a download; the local tab passes it to loadLocalFonts so the folder is rescanned
	 * only when something was added.
	 */
	static boolean refresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_font);

		final LinearLayout register = (LinearLayout) this
				.findViewById(R.id.registercontent);
		final TextView tv1 = (TextView) register.findViewById(R.id.textView1);
		final LinearLayout login = (LinearLayout) this
				.findViewById(R.id.logincontent);
		final TextView tv2 = (TextView) login
				.findViewById(R.id.textViewprintname);

		// 接收参数
		fromString = this.getIntent().getStringExtra("from");
		// A missing extra becomes empty, so the equals check in the local list click needs no null
		// guard.
		fromString = fromString == null ? "" : fromString;
		ImageView v = (ImageView) this.findViewById(R.id.reback);
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				FontActivity.this.finish();
			}
		});

		register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The registercontent tab shows local fonts: it turns gray with dark text and the
				// other tab turns teal with white text.
				login.setBackgroundColor(0xFF0EAFBB);
				tv2.setTextColor(Color.parseColor("#ffffff"));
				view.setBackgroundColor(0xFFE7E7E7);
				tv1.setTextColor(Color.parseColor("#333333"));
				loadLocalFonts(refresh);
			}
		});
		// The logincontent tab shows the server list and swaps the colours the other way.
		login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				view.setBackgroundColor(0xFFE7E7E7);
				tv2.setTextColor(Color.parseColor("#333333"));
				register.setBackgroundColor(0xFF0EAFBB);
				tv1.setTextColor(Color.parseColor("#ffffff"));
				LoadServerFontCategory();
			}
		});

		linearLayout = (LinearLayout) this.findViewById(R.id.scontentlist);

		scrollView1 = (ScrollView) findViewById(R.id.scrollView1);
		scrollView2 = (ScrollView) findViewById(R.id.scrollView2);

		serverfontLayout = (LinearLayout) this.findViewById(R.id.serverfontlist);
		loadserverfontfaiLayout = (LinearLayout) this
				.findViewById(R.id.loadserverfail);
		loadserverfontLayout = (LinearLayout) this
				.findViewById(R.id.loadserverfont);

		loadserverfontcontentLayout = (LinearLayout) this
				.findViewById(R.id.serverfontloadcontent);

		fontcategorylistLayout = (LinearLayout) this
				.findViewById(R.id.fontcategorylist);
		fontlistcontentLayout = (LinearLayout) this
				.findViewById(R.id.fontlistcontent);

		// Local fonts are shown first, which also fills list before any server request filters
		// against it.
		loadLocalFonts(false);
	}

	@SuppressLint("DefaultLocale")
	void LoadServerFontCategory() {
		// With serverListView set, the server panel is only shown again; otherwise the font list
		// is requested from utility.serverAddr with action=font.
		if (serverListView != null) {
			scrollView1.setVisibility(View.GONE);
			serverfontLayout.setVisibility(View.VISIBLE);
		} else {
			scrollView1.setVisibility(View.GONE);
			serverfontLayout.setVisibility(View.VISIBLE);

			String url = utility.serverAddr + "?action=font";
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(url, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					if (statusCode == 200) {
						loadserverfontcontentLayout.setVisibility(View.GONE);
						fontlistcontentLayout.setVisibility(View.VISIBLE);
						String dataString = new String(responseBody);
						try {
							// The body is parsed as a JSON array of objects, each with a "font"
							// string. Names match case-insensitively, so a server "Arial.TTF" is
							// skipped when "arial.ttf" is installed.
							JSONArray jsonArray = new JSONArray(dataString);

							int len = jsonArray.length();
							slist = new ArrayList<Map<String, Object>>();
							for (int i = 0; i < len; i++) {
								String fontName = jsonArray.getJSONObject(i)
										.getString("font");

								// skip fonts that are already installed locally
								boolean isexists = false;
								for (Map<String, Object> map : list) {
									if (map.get("font").toString().toLowerCase()
											.equals(fontName.toLowerCase())) {
										isexists = true;
										break;
									}
								}

								if (!isexists) {
									Map<String, Object> map = new HashMap<String, Object>();
									map.put("sfont", fontName);
									slist.add(map);
								}
							}

							createServerFonts();
						} catch (JSONException e) {
							// A malformed body shows the failure panel but leaves the loading
							// panel as it is, unlike the non-200 and failure paths below, which
							// hide it.
							e.printStackTrace();
							loadserverfontfaiLayout.setVisibility(View.VISIBLE);
						}
					} else {
						loadserverfontfaiLayout.setVisibility(View.VISIBLE);
						loadserverfontLayout.setVisibility(View.GONE);
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					loadserverfontfaiLayout.setVisibility(View.VISIBLE);
					loadserverfontLayout.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Builds a fresh ListView over slist and replaces whatever fontcategorylistLayout held, so it
	 * can be called again after slist changes.
	 */
	void createServerFonts() {
		SimpleAdapter adapter = new MySimpleAdapter(this, slist,
				R.layout.listview_fonts, new String[] { "sfont" },
				new int[] { R.id.textView1 });

		ListView listView = new ListView(this);
		listView.setAdapter(adapter);

		fontcategorylistLayout.removeAllViews();
		fontcategorylistLayout.addView(listView);

		utility.setListViewHeight(adapter, listView);
	}

	/**
	 * Fetches url as binary and, on success, writes the bytes to BrabeViaPrinter/fonts/fontName,
	 * creating the folder if needed; tView shows progress while the transfer runs.
	 */
	public void downloadFile(String url, final String fontName, final TextView tView) throws Exception {
		AsyncHttpClient client = new AsyncHttpClient();
		String[] allowedContentTypes = null;
		client.get(url, new BinaryHttpResponseHandler(allowedContentTypes) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
				String tempPath = MainActivity.contentPathString + "/BrabeViaPrinter/fonts/";
				File file = new File(tempPath);
				if (!file.exists()) {
					file.mkdirs();
				}
				tempPath += fontName;

				try {
					// A name whose resolved path leaves the fonts folder, such as "../x.ttf", is
					// refused with the failure toast and nothing is written.
					if (!isInsideFolder(file, new File(tempPath))) {
						Toast.makeText(FontActivity.this,
								fontName + FontActivity.this.getString(R.string.download_fail), Toast.LENGTH_LONG)
								.show();
						return;
					}
					FileOutputStream out = new FileOutputStream(tempPath);
					try {
						out.write(binaryData);
						out.flush();
					} finally {
						out.close();
					}

				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(FontActivity.this,
							fontName + FontActivity.this.getString(R.string.download_fail), Toast.LENGTH_LONG)
							.show();
					return;
				}

				// HashMap equality compares entries, so this new one-key map removes the row map
				// with the same sfont value from slist.
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("sfont", fontName);
				slist.remove(map);
				createServerFonts();
				refresh = true;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
				Toast.makeText(FontActivity.this,
						fontName + FontActivity.this.getString(R.string.download_fail), Toast.LENGTH_LONG)
						.show();
			}

			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				super.onProgress(bytesWritten, totalSize);
				// Multiplying by 1.0 makes the division floating point: 512 of 2048 bytes gives
				// 25, shown as "512/2048 ( 25% )".
				int count = (int) ((bytesWritten * 1.0 / totalSize) * 100);
				tView.setText(String.valueOf(bytesWritten) + "/"
						+ String.valueOf(totalSize) + " ( "
						+ String.valueOf(count) + "% )");
			}

			@Override
			public void onRetry(int retryNo) {
				super.onRetry(retryNo);
			}
		});
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The separator is appended
	 * so a sibling such as ".../fonts2/a.ttf" does not pass as inside ".../fonts".
	 */
	private static boolean isInsideFolder(File folder, File target) throws IOException {
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return target.getCanonicalPath().startsWith(base);
	}

	/**
	 * Rebuilds the local list only on first use or when isreload is true, and otherwise just shows
	 * the existing list. When the fonts folder does not exist, nothing is listed and localListView
	 * stays null, so the next call tries again.
	 */
	void loadLocalFonts(boolean isreload) {
		if (localListView == null || isreload) {
			refresh = false;
			scrollView1.setVisibility(View.VISIBLE);
			serverfontLayout.setVisibility(View.GONE);

			String fontPath = MainActivity.contentPathString + "/BrabeViaPrinter/fonts/";
			File file = new File(fontPath);
			if (file.exists()) {

				linearLayout.removeAllViews();
				list = new ArrayList<Map<String, Object>>();

				// Every entry in the folder is listed, whatever its extension.
				File[] flist = file.listFiles();

				for (File file2 : flist) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("font", file2.getName());
					list.add(map);
				}

				SimpleAdapter adapter = new MySimpleAdapter(this, list,
						R.layout.listview_fonts, new String[] { "font" },
						new int[] { R.id.textView1 });

				localListView = new ListView(this);
				localListView.setAdapter(adapter);
				linearLayout.addView(localListView);

				utility.setListViewHeight(adapter, localListView);
				localListView
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> arg0,
									View view, int arg2, long arg3) {
								// A pick is returned only when the screen was opened from
								// labelinput; elsewhere a tap does nothing.
								if (fromString.equals("labelinput")) {
									TextView tView = (TextView) view
											.findViewById(R.id.textView1);
									String fontName = tView.getText()
											.toString();
									Intent intent = new Intent();
									intent.putExtra("font", fontName);
									FontActivity.this.setResult(
											RESULT_OK, intent);
									FontActivity.this
											.finish();
								}
							}
						});
			}
		} else {
			scrollView1.setVisibility(View.VISIBLE);
			serverfontLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Adapter for both lists: it inflates listview_fonts itself and sets each view by hand rather
	 * than through SimpleAdapter's own binding.
	 */
	class MySimpleAdapter extends SimpleAdapter {
		public MySimpleAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(FontActivity.this,
						R.layout.listview_fonts, null);
			}

			String fontPath = MainActivity.contentPathString + "/BrabeViaPrinter/fonts/";

			@SuppressWarnings("unchecked")
			final HashMap<String, Object> map = (HashMap<String, Object>) getItem(position);
			final TextView tView = (TextView) convertView.findViewById(R.id.textView1);
			final ImageView btnImageView = (ImageView) convertView.findViewById(R.id.imageView1);
			final ImageView dImageView = (ImageView) convertView.findViewById(R.id.imageView2);
			final TextView tView2 = (TextView) convertView.findViewById(R.id.textView2);

			File dic = new File(fontPath);
			if (!dic.exists()) {
				dic.mkdirs();
			}

			// Local rows carry "font": they preview the name in the font itself and offer the
			// delete button. Server rows carry "sfont" and offer the download icon.
			if (map.get("font") != null) {
				tView.setText(map.get("font").toString());
				final String fontPath2 = fontPath
						+ map.get("font").toString();

				File file3 = new File(fontPath2);
				if (file3.exists()) {
					try {
						Typeface tf = Typeface.createFromFile(fontPath2);
						tView.setTypeface(tf);
					} catch (RuntimeException e) {
						// Not a readable font, such as a partial download: the row keeps the default.
					}
				}

				// Visibility is reset here because a recycled row may have been used for the other
				// kind of row.
				dImageView.setVisibility(View.GONE);
				btnImageView.setVisibility(View.VISIBLE);
				tView2.setVisibility(View.GONE);

				btnImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						AlertDialog.Builder builder = new AlertDialog.Builder(
								FontActivity.this).setTitle(
								R.string.system_prompt).setMessage(
								R.string.Sure_to_delete_it);
						builder.setPositiveButton(R.string.Confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										File file = new File(fontPath2);
										if (file.exists()) {
											file.delete();
										}
										// The folder is rescanned after deletion so the removed
										// font's row disappears.
										loadLocalFonts(true);
									}
								});
						builder.setNegativeButton(R.string.cancel, null);
						builder.show();

					}
				});
			} else {
				btnImageView.setVisibility(View.GONE);
				tView.setText(map.get("sfont").toString());
				dImageView.setVisibility(View.VISIBLE);
				dImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The same row name forms both the download URL (utility.serverPath +
						// "font/" + name) and the local file name in downloadFile.
						String urlString = utility.serverPath + "font/"
								+ tView.getText().toString();

						try {
							// The download icon is hidden and the progress text that downloadFile
							// updates is shown in its place.
							dImageView.setVisibility(View.GONE);
							tView2.setVisibility(View.VISIBLE);

							downloadFile(urlString, tView.getText()
									.toString(), tView2);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}

			return convertView;
		}
	}

}
