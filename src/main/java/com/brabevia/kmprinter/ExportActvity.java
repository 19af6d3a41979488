/*
 * Lists Excel workbooks (.xls/.xlsx) from two folders in an expandable list and lets the user mark
 * one row at a time. The marked file can then be deleted, or, when the screen is started with
 * action "SELECT_FILE", loaded as the label's data source before the screen closes. loadLocalFiles
 * scans the folders into a two-group array for ExportExpandableListView. Child clicks go through
 * unSelected and setImage, which keep the row icon tags and currentSelectFilePath in step. In
 * select mode setImage reads the header row and data rows into MainActivity.currentLabel.lb and
 * Global.dataSourceList, and reback stores the path as DataSourcePath.
 */
package com.brabevia.kmprinter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevia.tool.utility;
import com.brabevia.ui.ExportExpandableListView;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

public class ExportActvity extends Activity implements View.OnClickListener {

	ExpandableListView list;
	/**
	 * Absolute path of the marked file, copied from the row text view's tag; empty means nothing
	 * is marked, which delFile and reback both check.
	 */
	String currentSelectFilePath = "";
	ExportExpandableListView eelv;
	/**
	 * Intent extra "action"; it may be null, so each comparison guards against null first.
	 */
	String action = "";
	/**
	 * Icon paddings in pixels: padding (9dp) for a marked row, padding2 (10dp) for an unmarked
	 * one.
	 */
	int padding;
	int padding2;
	float scale;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_export);
		action = this.getIntent().getStringExtra("action");
		LinearLayout leftLayout = (LinearLayout) this.findViewById(R.id.left);
		LinearLayout rightLayout = (LinearLayout) this
				.findViewById(R.id.right);
		leftLayout.setOnClickListener(this);
		rightLayout.setOnClickListener(this);
		scale = utility.getDisplaysMetrics().density;
		// 给View添加一个padding值
		padding = (int) (9 * scale + 0.5f);
		padding2 = (int) (10 * scale + 0.5f);

		// An exception while building the list is printed and skipped, so the back button below is
		// still wired.
		try {
			list = (ExpandableListView) this.findViewById(R.id.list);
			list.setGroupIndicator(null);

			// Index 0 holds the files directly under the content path and index 1 those under
			// BrabeViaPrinter/data. The expandGroup calls below rely on that order.
			Object[][] arrObjects = loadLocalFiles();

			eelv = new ExportExpandableListView(ExportActvity.this, arrObjects);
			list.setAdapter(eelv.adapter);
			list.expandGroup(1);
			list.expandGroup(0);

			// In select mode the bottom toolbar is hidden, and tapping a file loads it and closes
			// the screen (see setImage).
			if (action != null && action.equals("SELECT_FILE")) {
				list.expandGroup(0);
				LinearLayout bottomLayout = (LinearLayout) this
						.findViewById(R.id.bottomtool);
				bottomLayout.setVisibility(View.GONE);
				list.expandGroup(0);
			}

			list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent,
						View v, int groupPosition, int childPosition,
						long id) {
					LinearLayout cLayout = (LinearLayout) eelv.adapter
							.getChildView(groupPosition, childPosition,
									false, null, null);
					ImageView chindImageView = (ImageView) cLayout
							.findViewById(R.id.mainlabelimageview);

					// Every other row in both groups is reset first, because each setImage call
					// clears currentSelectFilePath; marking the tapped row last leaves its path as
					// the selection.
					unSelected(eelv, 0, eelv.generals[0].length,
							groupPosition, childPosition);
					unSelected(eelv, 1, eelv.generals[1].length,
							groupPosition, childPosition);

					TextView tView = (TextView) cLayout
							.findViewById(R.id.textView1);
					setImage(chindImageView, 1, tView);

					return false;
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
		ImageView v = (ImageView) this.findViewById(R.id.reback);
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				reback();
			}
		});
	}

	/**
	 * Resets to unmarked every child of groupPosition except the one at (exgroupPosition,
	 * exchildPosition); len is that group's child count, and rows for which the adapter returns
	 * null are skipped.
	 */
	void unSelected(ExportExpandableListView eelv, int groupPosition,
			int len, int exgroupPosition, int exchildPosition) {
		for (int i = 0; i < len; i++) {
			if (!(groupPosition == exgroupPosition && i == exchildPosition)) {
				LinearLayout cLayout = (LinearLayout) eelv.adapter
						.getChildView(groupPosition, i, false, null, null);

				if (cLayout != null) {
					ImageView chindImageView = (ImageView) cLayout
							.findViewById(R.id.mainlabelimageview);
					TextView tView = (TextView) cLayout
							.findViewById(R.id.textView1);

					setImage(chindImageView, 0, tView);

				}
			}
		}
	}

	/**
	 * Type 0 forces the row unmarked (white, tag "0"); any other type toggles it, so an untagged
	 * or "0" row becomes marked (teal, tag "1") and records tView's tag as the path, while a "1"
	 * row becomes unmarked. The path is cleared on entry, so it is non-empty afterwards only when
	 * this call marked a row.
	 */
	void setImage(ImageView chindImageView, int type, TextView tView) {
		currentSelectFilePath = "";
		if (chindImageView != null) {

			if (type == 0) {
				chindImageView.setPadding(padding2, padding2, padding2,
						padding2);
				chindImageView.setImageResource((R.drawable.circle_white));
				chindImageView.setTag("0");
			} else {
				Object tag = chindImageView.getTag();
				// An untagged icon has never been set, so it counts as unmarked.
				if (tag == null) {
					currentSelectFilePath = tView.getTag().toString();
					chindImageView.setPadding(padding, padding, padding,
							padding);
					chindImageView.setImageResource((R.drawable.circle_teal));
					chindImageView.setTag("1");
				} else {
					int t = Integer.parseInt(tag.toString());
					if (t == 0) {
						currentSelectFilePath = tView.getTag().toString();
						chindImageView.setPadding(padding, padding, padding,
								padding);
						chindImageView
								.setImageResource((R.drawable.circle_teal));
						chindImageView.setTag("1");
					} else {
						chindImageView.setPadding(padding2, padding2,
								padding2, padding2);
						chindImageView
								.setImageResource((R.drawable.circle_white));
						chindImageView.setTag("0");
					}
				}

				// In select mode any toggle reads the workbook at currentSelectFilePath and then
				// closes the screen through reback.
				if (action != null && action.equals("SELECT_FILE")) {
					try {
						Workbook workbook = utility.getWorkbook(new File(
								currentSelectFilePath));
						Sheet sheet1 = workbook.getSheet(0);
						if (sheet1.getRows() != 0) {

							// Row 0 supplies the column names, which become the keys of every data
							// row map.
							Cell[] allCells = sheet1.getRow(0);
							int len = allCells.length;

							MainActivity.currentLabel.lb.colNameStrings = new String[len];
							for (int i = 0; i < len; i++) {
								MainActivity.currentLabel.lb.colNameStrings[i] = allCells[i]
										.getContents();
							}

							List<Object> list = new ArrayList<Object>();
							int rlen = sheet1.getRows();
							// Caps the scan at 200 sheet rows, so at most 199 data rows are read:
							// a sheet with 500 rows yields rows 1 to 199.
							if (rlen > 200) {
								rlen = 200;
							}

							for (int k = 1; k < rlen; k++) {

								Cell[] cells = sheet1.getRow(k);

								// Reading stops at the first row whose cell count differs from the
								// header's, so later rows are dropped even if they match again.
								if (cells.length != allCells.length) {
									break;
								}
								Map<String, String> map = new HashMap<String, String>();
								for (int n = 0; n < cells.length; n++) {
									Cell cell = cells[n];
									map.put(
											MainActivity.currentLabel.lb.colNameStrings[n],
											cell.getContents());
								}
								list.add(map);
							}
							Global.dataSourceList = list;
						} else {
							// An empty sheet clears the path, so reback stores nothing and
							// Global.dataSourceList keeps its old value.
							currentSelectFilePath = "";
						}
						workbook.close();

					} catch (BiffException e) {
						e.printStackTrace();
						// An unreadable workbook also clears the path, so DataSourcePath keeps its
						// previous value.
						currentSelectFilePath = "";
					} catch (IOException e) {
						e.printStackTrace();
						currentSelectFilePath = "";
					}

					reback();
				}
			}
		}
	}

	/**
	 * Adds one map per .xls or .xlsx entry directly under path, matched case-insensitively so
	 * "Data.XLS" counts, with keys fileName, filePath, lastModified and fileSize. The folder is
	 * created first when missing, and a null listing adds nothing.
	 */
	void loadSDFiles(String path, List<Object> list) {
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}

		FileFilter filter = new FileFilter() {
			public boolean accept(File pathname) {
				String fname = pathname.getName().toLowerCase();
				return fname.endsWith(".xls") || fname.endsWith(".xlsx");
			}
		};

		File[] files = file.listFiles(filter);
		if (files == null) {
			return;
		}
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		for (File f2 : files) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("fileName", f2.getName());
			map.put("filePath", f2.getAbsolutePath());

			Date dtDate = new Date(f2.lastModified());
			map.put("lastModified", formatter.format(dtDate));

			try {
				FileInputStream fStream = new FileInputStream(f2);
				// Integer division gives whole kilobytes before formatting: 5,000 bytes becomes 4,
				// shown as "4.00KB", and a file under 1024 bytes shows ".00KB".
				long k = fStream.available() / 1024;
				fStream.close();
				DecimalFormat dFormat = new DecimalFormat("#.00");
				map.put("fileSize", dFormat.format(k) + "KB");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// If the size cannot be read, the entry is still added with an empty fileSize.
				map.put("fileSize", "");
			} catch (IOException e) {
				e.printStackTrace();
				map.put("fileSize", "");
			}

			list.add(map);
		}
	}

	/**
	 * Scanning the data path also creates the BrabeViaPrinter/data folders when they are missing.
	 */
	Object[][] loadLocalFiles() {
		String pathString = (MainActivity.contentPathString + "/BrabeViaPrinter/data/");

		List<Object> sdList = new ArrayList<Object>();
		List<Object> kmList = new ArrayList<Object>();

		loadSDFiles(pathString, kmList);
		loadSDFiles(MainActivity.contentPathString, sdList);

		Object[][] generals = { sdList.toArray(), kmList.toArray() };
		return generals;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Back goes through reback so select mode can hand back the chosen path; the key is
		// consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			reback();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * finish() only schedules the close, so the assignment after it still runs; an empty path
	 * leaves DataSourcePath unchanged.
	 */
	void reback() {
		finish();
		if (action != null && action.equals("SELECT_FILE")) {
			if (currentSelectFilePath.length() > 0) {
				MainActivity.currentLabel.lb.DataSourcePath = currentSelectFilePath;
			}
		}
	}

	/**
	 * Needs a marked file, and otherwise shows a toast asking for one. After confirmation the file
	 * is deleted if present, the selection is cleared, and the adapter is rebuilt from a fresh
	 * scan.
	 */
	void delFile() {
		if (currentSelectFilePath.length() == 0) {
			Toast.makeText(ExportActvity.this, R.string.delete_file_tip,
					Toast.LENGTH_SHORT).show();
		} else {

			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.system_prompt).setMessage(
							R.string.Sure_to_delete_it);
			builder.setPositiveButton(R.string.Confirm,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							File f = new File(currentSelectFilePath);
							if (f.exists()) {
								f.delete();
							}
							currentSelectFilePath = ("");
							eelv = new ExportExpandableListView(ExportActvity.this, loadLocalFiles());
							list.setAdapter(eelv.adapter);
							// Both groups are collapsed and then only group 1, the data folder, is
							// opened.
							list.collapseGroup(0);
							list.collapseGroup(1);
							list.expandGroup(1);
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.show();
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Only R.id.left (delete) is handled; clicks on R.id.right, also registered in onCreate,
		// fall to the default branch and do nothing.
		switch (id) {
		case R.id.left:
			delFile();
			break;
		default:
			break;
		}
	}

}
