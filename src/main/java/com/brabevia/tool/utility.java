package com.brabevia.tool;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.generalprint.print.utils.PrintUtils;
import com.brabevia.core.KMPrinter;
import com.brabevia.kmprinter.MainActivity;
import com.brabevia.kmprinter.R;
import com.brabevia.label.element;
import com.brabevia.label.label;
import com.brabevia.ui.DwoningDialog;
import com.brabevia.utils.Base64Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jxl.Workbook;
import jxl.read.biff.BiffException;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import org.apache.http.Header;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unit conversions, bitmaps, language and the other small helpers the screens share.
 */
public class utility {
	public static DisplayMetrics displaysMetrics = null;
	public static String appVersion = "";
	public static String serverAddr = "";
	public static String serverPath = "";

	/** Never null: the metrics Print.GetInstance set, else those of the main screen or the system. */
	public static DisplayMetrics getDisplaysMetrics() {
		if (displaysMetrics != null)
			return displaysMetrics;
		if (MainActivity.AppMainActivity != null)
			return MainActivity.AppMainActivity.getResources().getDisplayMetrics();
		return Resources.getSystem().getDisplayMetrics();
	}

	/** mm to screen px at the screen's density. */
	public static float MM2Px(float mm) {
		return MM2Px(mm, getDisplaysMetrics().densityDpi);
	}

	/** mm to px at the given dpi: 40 mm at 203 dpi is about 320 px. */
	public static float MM2Px(float mm, int dpi) {
		return mm / 25.4f * dpi;
	}

	public static float Px2MM(float px) {
		return px * 25.4f / getDisplaysMetrics().densityDpi;
	}

	public static int dip2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static Bitmap roteBitmap(Bitmap bmp, int degrees) {
		return PrintUtils.rotateBitmap(bmp, degrees);
	}

	/**
	 * The label drawn at its scale. With isEdit false (printing) no selection marks are drawn and
	 * every element is rendered again, so content set just before shows.
	 */
	public static Bitmap createBitmap(label lb, boolean isEdit) {
		List<element> selected = new ArrayList<element>();
		if (!isEdit) {
			for (element el : lb.GetElements()) {
				if (el.isselected) {
					el.isselected = false;
					selected.add(el);
				}
				el.init();
			}
		}
		Bitmap bmp = KMPrinter.createBitmap(lb);
		for (element el : selected)
			el.isselected = true;
		return bmp;
	}

	/** Base64 of the bitmap as PNG, without line breaks. */
	public static String bitmapToBase64(Bitmap bmp, Bitmap.CompressFormat format) {
		return Base64Utils.bitmapToBase64(bmp, false);
	}

	/**
	 * Opens a data file. jxl reads only .xls, so the first sheet of an .xlsx is read with POI and
	 * handed over as an .xls made in memory, each cell as the text it shows.
	 */
	public static Workbook getWorkbook(File file) throws IOException, BiffException {
		if (!file.getName().toLowerCase(Locale.ROOT).endsWith(".xlsx"))
			return Workbook.getWorkbook(file);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (XSSFWorkbook xlsx = new XSSFWorkbook(file)) {
			WritableWorkbook xls = Workbook.createWorkbook(bytes);
			WritableSheet sheet = xls.createSheet("data", 0);
			DataFormatter formatter = new DataFormatter();
			formatter.setUseCachedValuesForFormulaCells(true);
			for (Row row : xlsx.getSheetAt(0))
				for (org.apache.poi.ss.usermodel.Cell cell : row)
					sheet.addCell(new Label(cell.getColumnIndex(), row.getRowNum(), formatter.formatCellValue(cell)));
			xls.write();
			xls.close();
		} catch (InvalidFormatException | WriteException e) {
			throw new IOException(e);
		}
		return Workbook.getWorkbook(new ByteArrayInputStream(bytes.toByteArray()));
	}

	public static boolean isFloat(String s) {
		try {
			Float.parseFloat(s);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isChinese(char c) {
		Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
		return ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
				|| ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
				|| ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
				|| ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
				|| ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
				|| ub == Character.UnicodeBlock.GENERAL_PUNCTUATION;
	}

	/** The file path behind a file or content Uri (a picked gallery image). */
	public static String getRealFilePath(Context context, Uri uri) {
		if (uri == null)
			return null;
		String scheme = uri.getScheme();
		if (scheme == null || scheme.equals("file"))
			return uri.getPath();
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				path = cursor.getString(0);
			cursor.close();
		}
		return path;
	}

	/**
	 * Sums the row heights plus one divider between each pair of rows. For example, 3 rows of 60px
	 * with a 1px divider give 182. Must be called after addView, which gives the list its layout
	 * params.
	 */
	public static void setListViewHeight(ListAdapter adapter, ListView listView) {
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View listItem = adapter.getView(i, null, listView);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = totalHeight
				+ (listView.getDividerHeight() * (adapter.getCount() - 1));
		listView.setLayoutParams(params);
	}

	/** Switches the app's resources to simplified Chinese or English; called before setContentView. */
	public static void loadLanguage(Context context, boolean isChinese) {
		Resources res = context.getResources();
		Configuration config = res.getConfiguration();
		config.locale = isChinese ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH;
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	/**
	 * The one server setting, read at start: SharedPreferences "server", key "url", the server's base
	 * URL (default the stand-in on this machine, stubs/cloudserver). Static files are under it and its
	 * actions at "api".
	 */
	public static void loadServer(Context context) {
		serverPath = context.getSharedPreferences("server", Context.MODE_PRIVATE).getString("url", "http://127.0.0.1:8080/");
		serverAddr = serverPath + "api";
	}

	/**
	 * Asks the server for its latest version ({"version","file"}) and offers the file for download when
	 * it is newer than appVersion. Asked by the user (settings), it also tells of the wait, of no newer
	 * version and of a failed check; the check at start stays silent.
	 */
	public static void CheckVersion(final Context context, final boolean userAsked) {
		if (userAsked)
			Toast.makeText(context, R.string.check_version_wait, Toast.LENGTH_SHORT).show();
		new AsyncHttpClient().get(serverAddr + "?action=version", new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONObject json = new JSONObject(new String(responseBody));
					String file = json.getString("file");
					if (file.length() > 0 && compareVersion(json.getString("version"), appVersion) > 0)
						new DwoningDialog().Show(file, context, true);
					else if (userAsked)
						Toast.makeText(context, R.string.check_version_fail, Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					if (userAsked)
						Toast.makeText(context, R.string.check_version_fail_2, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if (userAsked)
					Toast.makeText(context, R.string.check_version_fail_2, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** Compares dotted versions part by part as numbers: 1.10 is newer than 1.9; a missing part counts 0. */
	static int compareVersion(String a, String b) {
		String[] x = a.split("\\."), y = (b == null ? "" : b).split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(versionPart(x, i), versionPart(y, i));
			if (d != 0)
				return d;
		}
		return 0;
	}

	private static int versionPart(String[] parts, int i) {
		try {
			return Integer.parseInt(parts[i]);
		} catch (Exception e) {
			return 0;
		}
	}
}
