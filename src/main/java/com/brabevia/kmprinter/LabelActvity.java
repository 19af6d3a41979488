/*
 * onCreate wires every toolbar button to one click handler, then either asks for a size or copies
 * the label id, name and XML path from the intent into MainActivity's statics and opens the
 * current label. open adds an editlabel view and defers fit until layout so sizes are known; fit
 * scales the label to the content area and resets each element. Saving goes through
 * LabelSaveActivity, whose result updates the statics; close renders a bitmap for the main screen,
 * signals its handler and finishes.
 */
package com.brabevia.kmprinter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brabevia.label.barcode1delement;
import com.brabevia.label.barcode2delement;
import com.brabevia.label.editlabel;
import com.brabevia.label.element;
import com.brabevia.label.imageelement;
import com.brabevia.label.label;
import com.brabevia.label.lineelement;
import com.brabevia.label.tableelement;
import com.brabevia.label.txtelement;
import com.brabevia.tool.utility;

import java.util.List;
import java.util.UUID;

/**
 * The label editor. It edits MainActivity.currentLabel.lb itself ("edit"), or a blank label of a
 * chosen size that becomes the current label ("new").
 */
public class LabelActvity extends Activity implements View.OnClickListener {
	/**
	 * Request codes: 1 saves and stays, 2 saves and then closes, 3 adds a picked image.
	 */
	static final int REQUEST_SAVE = 1, REQUEST_SAVE_AND_LEAVE = 2, REQUEST_IMAGE = 3;
	/**
	 * Each id here is wired to onClick in onCreate; a toolbar button missing from the list never
	 * reaches it.
	 */
	static final int[] TOOLS = { R.id.reback, R.id.tool_text, R.id.tool_barcode1d, R.id.tool_barcode2d,
			R.id.tool_image, R.id.tool_linerect, R.id.tool_table, R.id.tool_left, R.id.tool_horizontal,
			R.id.tool_right, R.id.tool_vertical, R.id.tool_center, R.id.tool_rate, R.id.tool_edit,
			R.id.tool_lock, R.id.tool_delete, R.id.tool_multiselect, R.id.tool_property, R.id.tool_save };
	editlabel canvas;
	LinearLayout contentLayout;
	LinearLayout drawLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_label);
		contentLayout = (LinearLayout) findViewById(R.id.content);
		drawLayout = (LinearLayout) findViewById(R.id.labbeldrawcontet);
		for (int id : TOOLS)
			findViewById(id).setOnClickListener(this);
		Intent intent = getIntent();
		// With "new" the intent's id extras are ignored and canvas stays null until a size is
		// confirmed, so the fit from onResume returns early.
		if ("new".equals(intent.getStringExtra("action"))) {
			chooseSize();
			return;
		}
		// Each extra replaces the static only when present; otherwise the previous value stays.
		if (intent.getStringExtra("lid") != null)
			MainActivity.labelId = intent.getStringExtra("lid");
		if (intent.getStringExtra("lname") != null)
			MainActivity.labelName = intent.getStringExtra("lname");
		if (intent.getStringExtra("xpath") != null)
			MainActivity.xmlPath = intent.getStringExtra("xpath");
		open(MainActivity.currentLabel.lb);
	}

	/** Asks for the width and height in mm; a size that is not a positive number asks again. */
	void chooseSize() {
		final View view = getLayoutInflater().inflate(R.layout.labelsizeselect, null);
		new AlertDialog.Builder(this).setTitle(R.string.main_new_label).setView(view).setCancelable(false)
				.setPositiveButton(R.string.Confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String w = ((EditText) view.findViewById(R.id.editText1)).getText().toString().trim();
						String h = ((EditText) view.findViewById(R.id.editText2)).getText().toString().trim();
						// Width is checked first; either failing, such as 0 or a negative number,
						// shows its toast and opens a fresh dialog, since this one has closed.
						if (!utility.isFloat(w) || Float.parseFloat(w) <= 0) {
							Toast.makeText(LabelActvity.this, R.string.width_padding_type, Toast.LENGTH_SHORT).show();
							chooseSize();
						} else if (!utility.isFloat(h) || Float.parseFloat(h) <= 0) {
							Toast.makeText(LabelActvity.this, R.string.height_padding_type, Toast.LENGTH_SHORT).show();
							chooseSize();
						} else {
							// The previous label's id, name, path and bound data are cleared so
							// none of them carries over to the new label.
							MainActivity.labelId = "";
							MainActivity.labelName = "";
							MainActivity.xmlPath = "";
							Global.dataSourceList = null;
							MainActivity.currentLabel.lb = new label("", Float.parseFloat(w), Float.parseFloat(h));
							open(MainActivity.currentLabel.lb);
						}
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}

	void open(label lb) {
		canvas = new editlabel(this, lb);
		drawLayout.addView(canvas);
		// Posted so it runs after layout, when contentLayout has a size.
		contentLayout.post(new Runnable() {
			public void run() {
				fit();
			}
		});
	}

	/** Fits the label into the content area as MainActivity does; LabelInputActivity may have changed lb.scale. */
	void fit() {
		// Also runs from onResume; without a canvas or before layout it does nothing.
		if (canvas == null || contentLayout.getWidth() == 0)
			return;
		label lb = canvas.lb;
		float pw = utility.MM2Px(lb.Width);
		float ph = utility.MM2Px(lb.Height);
		// The smaller ratio fits both sides, e.g. a 1000 x 600 px area and a 500 x 400 px label
		// give min(2, 1.5) = 1.5.
		lb.scale = Math.min(contentLayout.getWidth() / pw, contentLayout.getHeight() / ph);
		// Elements are reset after lb.scale changes so they work from the new value.
		for (element el : lb.GetElements())
			el.reset();
		// The drawing area takes the scaled label size, 750 x 600 px in that example.
		drawLayout.setLayoutParams(new LinearLayout.LayoutParams((int) (pw * lb.scale), (int) (ph * lb.scale)));
		canvas.refresh(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		fit();
	}

	@Override
	public void onClick(View v) {
		label lb = canvas.lb;
		float s = lb.scale;
		// New elements start 2 mm from the top-left corner, in scaled screen pixels like their
		// sizes.
		float x = utility.MM2Px(2) * s;
		List<element> selected = canvas.selected();
		switch (v.getId()) {
		case R.id.reback:
			leave();
			break;
		case R.id.tool_text:
			add(new txtelement("Text", x, x, utility.MM2Px(20) * s, utility.MM2Px(8) * s, 0, 0, s));
			break;
		case R.id.tool_barcode1d:
			// The symbology comes from the global default as an index into
			// barcode1delement.FORMATS.
			add(new barcode1delement("123456789012", barcode1delement.FORMATS[Global.gloablBarcode1D().barcodeType],
					x, x, utility.MM2Px(30) * s, utility.MM2Px(12) * s, s));
			break;
		case R.id.tool_barcode2d:
			add(new barcode2delement("123456789012", Global.gloablBarcode2D(), x, x, utility.MM2Px(15) * s,
					utility.MM2Px(15) * s, s));
			break;
		case R.id.tool_image:
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_IMAGE);
			break;
		case R.id.tool_linerect:
			add(new lineelement(x, x, utility.MM2Px(20) * s, utility.MM2Px(10) * s,
					Global.gloablOther().lineWidth, Global.gloablOther().roundradius, s));
			break;
		case R.id.tool_table:
			add(new tableelement(2, 2, x, x, utility.MM2Px(30) * s, utility.MM2Px(15) * s,
					Global.gloablOther().lineWidth, s));
			break;
		case R.id.tool_left:
			canvas.align(0);
			break;
		case R.id.tool_right:
			canvas.align(1);
			break;
		case R.id.tool_horizontal:
			canvas.align(2);
			break;
		case R.id.tool_vertical:
			canvas.align(3);
			break;
		case R.id.tool_center:
			canvas.align(4);
			break;
		case R.id.tool_rate:
			canvas.rotate();
			break;
		case R.id.tool_edit:
			// LabelInputActivity is started once for each selected element with isclicked set,
			// keyed by element id.
			for (element el : selected)
				if (el.isclicked)
					startActivity(new Intent(this, LabelInputActivity.class).putExtra("id", el.id));
			break;
		case R.id.tool_lock:
			if (selected.size() > 0) {
				// The first selected element decides: if it is locked all become unlocked,
				// otherwise all become locked.
				int lock = selected.get(0).isLock == 1 ? 0 : 1;
				for (element el : selected)
					el.isLock = lock;
				Toast.makeText(this, lock == 1 ? R.string.Lock_success : R.string.unLock_success, Toast.LENGTH_SHORT).show();
				canvas.refresh(true);
			}
			break;
		case R.id.tool_delete:
			// ElementCount is recomputed to match the list after removal; refresh gets true only
			// when the selection was not empty.
			lb.Elements.removeAll(selected);
			lb.ElementCount = lb.Elements.size();
			canvas.refresh(selected.size() > 0);
			break;
		case R.id.tool_multiselect:
			canvas.MulSelectMode = !canvas.MulSelectMode;
			Toast.makeText(this, canvas.MulSelectMode ? R.string.Open_multiselection_mode
					: R.string.cancel_multiselection_mode, Toast.LENGTH_SHORT).show();
			break;
		case R.id.tool_property:
			startActivity(new Intent(this, LabelPropertyActivity.class));
			// Finishing here means the property screen does not come back to this editor.
			finish();
			break;
		case R.id.tool_save:
			save(REQUEST_SAVE);
			break;
		}
	}

	/** Adds a new element under a new id and selects it. */
	void add(element el) {
		el.id = UUID.randomUUID().toString();
		canvas.lb.AddElement(el.id, el);
		canvas.select(el);
		canvas.refresh(true);
	}

	void save(int request) {
		// LabelSaveActivity reads the label and a fresh render through these statics, not through
		// the intent.
		LabelSaveActivity.lbLabel = canvas.lb;
		LabelSaveActivity.bmpBitmap = utility.createBitmap(canvas.lb, false);
		Intent intent = new Intent(this, LabelSaveActivity.class);
		intent.putExtra("lid", MainActivity.labelId);
		intent.putExtra("lname", MainActivity.labelName);
		startActivityForResult(intent, request);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancel or a missing result intent changes nothing.
		if (resultCode != RESULT_OK || data == null)
			return;
		if (requestCode == REQUEST_IMAGE) {
			Bitmap bmp = BitmapFactory.decodeFile(utility.getRealFilePath(this, data.getData()));
			if (bmp == null)
				return;
			// Large pictures are scaled down to half the label.
			label lb = canvas.lb;
			// f never exceeds 1, so small pictures keep their size; e.g. a label 400 px wide on
			// screen and an 800 px wide picture give 200 / 800 = 0.25 if the height ratio is not
			// smaller.
			float f = Math.min(1f, Math.min(utility.MM2Px(lb.Width) * lb.scale / 2 / bmp.getWidth(),
					utility.MM2Px(lb.Height) * lb.scale / 2 / bmp.getHeight()));
			float x = utility.MM2Px(2) * lb.scale;
			// Sizes are at least 1 px, so a tiny factor cannot ask createScaledBitmap for a zero
			// size.
			imageelement el = new imageelement(Bitmap.createScaledBitmap(bmp, Math.max(1, (int) (bmp.getWidth() * f)),
					Math.max(1, (int) (bmp.getHeight() * f)), true), x, x);
			el.scale = lb.scale;
			add(el);
			return;
		}
		// Any other request was a save; the returned id, name and path become the current label's.
		MainActivity.labelId = data.getStringExtra("lid");
		MainActivity.labelName = data.getStringExtra("lname");
		MainActivity.xmlPath = data.getStringExtra("xpath");
		// Only the save begun from leave closes the editor afterwards.
		if (requestCode == REQUEST_SAVE_AND_LEAVE)
			close();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			leave();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** With unsaved changes asks to save, give up or stay, as MainActivity does on exit. */
	void leave() {
		if (!canvas.lb.isNotSave) {
			close();
			return;
		}
		// Negative saves and closes once the save returns OK, positive only dismisses the dialog,
		// neutral closes without saving.
		new AlertDialog.Builder(this).setTitle(R.string.save_label).setMessage(R.string.label_change_not_save)
				.setNegativeButton(R.string.save, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						save(REQUEST_SAVE_AND_LEAVE);
					}
				}).setPositiveButton(R.string.cancel, null)
				.setNeutralButton(R.string.giveup, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						close();
					}
				}).show();
	}

	/** The main screen shows the label's render and fits the label to its own area again, unselected. */
	void close() {
		canvas.select(null);
		MainActivity.currentBitmap = utility.createBitmap(canvas.lb, false);
		MainActivity main = (MainActivity) MainActivity.AppMainActivity;
		// The main screen may be gone; its handler is signalled only when it exists.
		if (main != null)
			main.sHandler.sendEmptyMessage(0);
		MainActivity.currentLabel.refresh();
		finish();
	}
}
