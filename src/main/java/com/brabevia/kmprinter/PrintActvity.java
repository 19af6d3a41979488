/*
 * Runs the label print screen: the user picks a printer, copy count, page range (all rows, the
 * page being viewed, or a typed list) and a by-page mode, then prints data-source rows one page at
 * a time. printLabel moves currentPrintIndex forward and either calls print for a wanted page or
 * calls itself to skip one. print fills the label through createLabel and hands it to
 * KMPrinter.print with a callback handler. A success message on printerHandler or T20Handler calls
 * printLabel again, so the job is a message-driven loop that ends once the index passes
 * currentPrintCount. Job state lives in public static fields shared by these methods; onStart and
 * onStop register and unregister the receivers that keep the printer name current.
 */
package com.brabevia.kmprinter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dothantech.printer.IDzPrinter;
import com.brabevia.bluetooth.MyBluetoothReceiver;
import com.brabevia.core.KMPrinter;
import com.brabevia.label.element;
import com.brabevia.label.label;
import com.brabevia.tool.utility;
import com.brabevia.ui.ChooseDialog;
import com.brabevia.ui.DisconnectDialog;
import com.brabevia.ui.MyDialog;
import com.brabevia.ui.Receiver;
import com.brabevia.ui.mainheader;
import com.printer.sdk.PrinterInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Activity that also handles clicks for the toolbar, the back button and the copy counter; a
 * static mActivity reference lets notifyTextView refresh the live instance.
 */
@SuppressLint("ShowToast")
public class PrintActvity extends Activity implements View.OnClickListener {

    /**
     * Registered in onStart; its handler writes the bundle's "name" value into the printer name
     * text.
     */
    Receiver myReceiver;
    TextView printTextView;
    LinearLayout printsettingLayout;
    /**
     * Registered in onStart for Bluetooth adapter state changes and ACL disconnects; its handler
     * clears the stored printer info.
     */
    MyBluetoothReceiver bluetoothReceiver;
    /**
     * Set in onCreate and cleared in reback, so notifyTextView does nothing once the screen has
     * been closed.
     */
    private static PrintActvity mActivity;

    /**
     * 1 while the by-page toggle is on; printCopies then counts full passes over the page range
     * instead of copies of each label.
     */
    public static int printModeByPage = 0;
    public static boolean lastPrintComplete = false;
    /**
     * 0 means no page has started yet; printLabel increments before printing, so the first page
     * handled is 1.
     */
    public static int currentPrintIndex = 0;// 表格的index，从1开始
    /**
     * Total pages of the running job, fixed when currentPrintIndex reaches 1; set back to 0 when
     * the job ends or is cancelled.
     */
    public static int currentPrintCount = 0;
    TextView currrentPrintCounTextView;
    /**
     * Taken from the counter text when Print is pressed and reset to 1 in onResume.
     */
    public static int printCopies = 1;

    /**
     * Failure dialog for the printers that report through T20Handler; the dialog reference is kept
     * so later messages can be ignored while it is open.
     */
    AlertDialog.Builder T20Builder;
    AlertDialog T20dialog;

    /**
     * Callback for printers other than Wi-Fi, T10 and D20: what 1 means the page printed, any
     * other value carries the failed page plus one.
     */
    Handler T20Handler = new Handler() {
        public void handleMessage(Message msg) {

            // Drops results while the failure dialog is open, so further messages neither stack
            // dialogs nor advance pages behind it.
            if (T20dialog != null && T20dialog.isShowing()) {
                return;
            }

            if (msg.what == 1) {
                printLabel();
            } else {

                // For example what 4 reports page 3 as failed.
                final int failedPage = (msg.what - 1);
                IDzPrinter.PrintFailReason reason = (IDzPrinter.PrintFailReason) msg.obj;
                T20Builder = new AlertDialog.Builder(PrintActvity.this)
                        .setTitle(R.string.system_prompt)
                        .setMessage(
                                getString(R.string.print_msg_1)
                                        + String.valueOf(failedPage)
                                        + getString(R.string.print_msg_2)
                                        + reason.name()
                                        + getString(R.string.print_msg_3));
                // Confirm opens a reprint dialog prefilled with the failed page, and the job
                // restarts from the page entered there.
                T20Builder.setPositiveButton(R.string.Confirm,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                MyDialog.Hide();
                                dialog.dismiss();

                                View mview = View.inflate(PrintActvity.this, R.layout.repeatprint, null);
                                final EditText pageEdit = (EditText) mview.findViewById(R.id.editText4);
                                pageEdit.setText(String.valueOf(failedPage));
                                AlertDialog.Builder builder = new AlertDialog.Builder(PrintActvity.this);
                                builder.setTitle("重打印").setView(mview).setNegativeButton(R.string.cancel, null);
                                builder.setCancelable(false);// 不能取消
                                builder.setPositiveButton(R.string.Confirm, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String page = pageEdit.getText()
                                                .toString();
                                        // Non-numeric text throws in parseInt and only shows a
                                        // toast; the job stays stopped until the user tries again.
                                        try {
                                            currentPrintIndex = Integer
                                                    .parseInt(page);
                                            // Clamps the entered page: 0 and negatives become 1 and
                                            // anything at or above currentPrintCount becomes the
                                            // last page. Non-numeric text ends in the catch below.
                                            currentPrintIndex = currentPrintIndex <= 0 ? 1
                                                    : currentPrintIndex;
                                            currentPrintIndex = currentPrintIndex >= currentPrintCount ? currentPrintCount
                                                    : currentPrintIndex;
                                            dialog.dismiss();
                                            KMPrinter.isCheckrintState = true;
                                            // The reprint path sets isstopwritedata to false,
                                            // whereas the Bluetooth Print button sets it to true
                                            // before starting.
                                            PrinterInstance.isstopwritedata = false;
                                            // print shows the progress message for these printers
                                            // only on page 1, so a restart from a later page needs
                                            // it shown here.
                                            if (currentPrintIndex > 1) {
                                                KMPrinter.showPrintingMessage(
                                                        PrintActvity.this,
                                                        currentPrintIndex,
                                                        currentPrintMode);
                                            }
                                            // Calls print rather than printLabel because
                                            // currentPrintIndex already holds the page wanted;
                                            // printLabel would increment it first and skip that
                                            // page.
                                            print();
                                        } catch (Exception e) {
                                            Toast.makeText(PrintActvity.this,
                                                    "张数必须为数字类型！", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                                builder.show();
                            }
                        });
                // Cancel ends the whole job by zeroing the page count and hiding the progress
                // dialog.
                T20Builder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                currentPrintCount = 0;
                                MyDialog.Hide();
                            }
                        });
                // Not cancellable, so the user must pick Confirm or Cancel before the loop can go
                // on.
                T20Builder.setCancelable(false);
                T20dialog = T20Builder.show();

            }

        }

        ;
    };

    /**
     * Callback for Wi-Fi, T10 and D20 printers, published through MainActivity.currentPrintHandler
     * in onCreate; success moves to the next page and failure offers retry, skip or cancel all.
     */
    @SuppressLint("HandlerLeak")
    Handler printerHandler = new Handler() {
        public void handleMessage(Message msg) {

            if (msg.what == 1) {// 成功
                printLabel();
            } else {// 错误
                IDzPrinter.PrintFailReason reason = (IDzPrinter.PrintFailReason) msg.obj;
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        PrintActvity.this)
                        .setTitle(R.string.system_prompt)
                        .setMessage(
                                getString(R.string.print_msg_1)
                                        + String.valueOf(currentPrintIndex)
                                        + getString(R.string.print_msg_2)
                                        + reason.name()
                                        + getString(R.string.print_msg_3));
                builder.setPositiveButton(R.string.Confirm,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // Retry steps the index back so the increment in printLabel lands
                                // on the same page again, e.g. failed page 3 becomes 2 and
                                // printLabel prints 3 once more.
                                currentPrintIndex--;
                                printLabel();
                            }
                        });
                builder.setCancelable(false);// 不能取消
                builder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // Skip: when the failed page was the last, by-page mode starts the
                                // next pass if copies remain, otherwise the job ends; earlier
                                // pages just move on to the next one.
                                if (currentPrintIndex >= currentPrintCount) {
                                    if (printModeByPage == 1) {
                                        printCopies--;
                                        if (printCopies > 0) {
                                            // Index 0 makes the next printLabel start the pass
                                            // again at page 1.
                                            currentPrintIndex = 0;
                                            printLabel();
                                            return;
                                        }
                                    }
                                    currentPrintCount = 0;
                                    MyDialog.Hide();
                                } else {
                                    printLabel();
                                }
                            }
                        });
                // Cancel all stops the job at once, regardless of the page or the passes left.
                builder.setNeutralButton(R.string.cancel_all,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                MyDialog.Hide();
                                currentPrintCount = 0;
                            }
                        });
                builder.show();
            }

        }

        ;
    };

    /**
     * Page shown in the calling screen, taken from the "printviewindex" extra plus one; extra 0
     * gives page 1, and a missing extra keeps the default 1 and gives 2. Mode 1 prints only this
     * page.
     */
    int PrintViewIndex = 1;
    int currentPrintMode = 0;// 0 全部打印，1 指定页，2，选择页打印

    /**
     * Adds seed to the copy count shown but never lets it drop below 1.
     */
    private void setPrintCount(int seed) {
        // Reads the displayed number, so the counter text must always hold an integer. Example:
        // shown 1 with seed -1 gives 0, which is raised to 1.
        printCopies = Integer.parseInt(currrentPrintCounTextView.getText().toString()) + seed;
        printCopies = printCopies <= 0 ? 1 : printCopies;
        currrentPrintCounTextView.setText(String.valueOf(printCopies));
    }

    boolean isTouching = false;
    /**
     * Tag of the toolbar child currently pressed, or -1 when none is; it keeps a second touch on
     * another child from changing colours.
     */
    int lasttag = -1;

    /**
     * Gives each direct LinearLayout child of content a pressed colour on touch down and restores
     * the normal colour on up or cancel.
     */
    void BindTouchEffect(LinearLayout content) {
        int len = content.getChildCount();
        if (len == 0)
            return;
        for (int i = 0; i < len; i++) {
            View obj = content.getChildAt(i);
            if (obj instanceof LinearLayout) {
                LinearLayout cll = (LinearLayout) obj;
                cll.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View arg0, MotionEvent arg1) {

                        Object o = arg0.getTag();
                        // Children without a tag get no effect; a tag must parse as an integer or
                        // parseInt throws.
                        if (o == null || o.toString().length() == 0)
                            return false;
                        int tag = Integer.parseInt(o.toString());
                        // Only the child that took the down event, or any child when none is
                        // pressed, changes colour.
                        if (tag == lasttag || lasttag == -1) {
                            if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
                                lasttag = tag;
                                arg0.setBackgroundColor(0xFF1E8589);
                            } else if (arg1.getAction() == MotionEvent.ACTION_UP || arg1.getAction() == MotionEvent.ACTION_CANCEL) {
                                lasttag = -1;
                                arg0.setBackgroundColor(0xFF0EAFBB);
                            }
                        }
                        // Returning false leaves the event unconsumed, so the click listeners
                        // still fire.
                        return false;
                    }

                });
            }
        }
    }

    ImageView imageView4;// 全部打印
    ImageView imageView5;// 指定页打印
    ImageView imageView6;// 选择页打印
    ImageView imageView7;// 按页打印
    int padding;
    int padding2;
    float scale;

    /**
     * Makes the three range circles act like radio buttons: tag 4 prints all rows, tag 5 the
     * viewed page, anything else the typed list, and only that last mode enables the page field.
     * Without data-source rows the choice is ignored and the mode stays as it was.
     */
    void setPrintRange(int tag) {
        if (Global.dataSourceList == null
                || Global.dataSourceList.size() == 0) {
            return;
        }
        // A new range starts any following job from the first page.
        currentPrintIndex = 0;
        if (tag == 4) {
            currentPrintMode = 0;
            imageView4.setImageResource(R.drawable.circle_teal);
            imageView4.setPadding(padding, padding, padding, padding);
            imageView5.setImageResource(R.drawable.circle_white);
            imageView5.setPadding(padding2, padding2, padding2, padding2);
            imageView6.setImageResource(R.drawable.circle_white);
            imageView6.setPadding(padding2, padding2, padding2, padding2);
            pageEditText.setText("");
            pageEditText.setEnabled(false);

        } else if (tag == 5) {
            currentPrintMode = 1;
            imageView4.setImageResource(R.drawable.circle_white);
            imageView4.setPadding(padding2, padding2, padding2, padding2);
            imageView5.setImageResource(R.drawable.circle_teal);
            imageView5.setPadding(padding, padding, padding, padding);
            imageView6.setImageResource(R.drawable.circle_white);
            imageView6.setPadding(padding2, padding2, padding2, padding2);
            pageEditText.setText("");
            pageEditText.setEnabled(false);

        } else {
            currentPrintMode = 2;
            imageView4.setImageResource(R.drawable.circle_white);
            imageView4.setPadding(padding2, padding2, padding2, padding2);
            imageView5.setImageResource(R.drawable.circle_white);
            imageView5.setPadding(padding2, padding2, padding2, padding2);
            imageView6.setImageResource(R.drawable.circle_teal);
            imageView6.setPadding(padding, padding, padding, padding);
            pageEditText.setText("");
            pageEditText.setEnabled(true);
        }
    }

    /**
     * Toggles by-page mode, storing its state as the 0 or 1 tag of imageView7; ignored when there
     * are no data-source rows.
     */
    void setPrintMode() {
        if (Global.dataSourceList == null
                || Global.dataSourceList.size() == 0) {
            return;
        }
        // The layout must give imageView7 an integer tag, 0 for off, or parseInt throws on the
        // first toggle.
        int tag = Integer.parseInt(imageView7.getTag().toString());
        if (tag == 0) {
            imageView7.setImageResource(R.drawable.circle_teal);
            imageView7.setPadding(padding, padding, padding, padding);
            imageView7.setTag(1);
            printModeByPage = 1;
        } else {
            imageView7.setImageResource(R.drawable.circle_white);
            imageView7.setPadding(padding2, padding2, padding2, padding2);
            imageView7.setTag(0);
            printModeByPage = 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print);
        mActivity = this;
        // Missing extras keep the default, which the increment below then turns into 2.
        PrintViewIndex = getIntent().getIntExtra("printviewindex",
                PrintViewIndex);
        PrintViewIndex++;

        // Lets print results for Wi-Fi, T10 and D20 reach printerHandler through MainActivity.
        MainActivity.currentPrintHandler = printerHandler;
        LinearLayout ll = (LinearLayout) findViewById(R.id.content34);

        // bindClickEvent reads child 1 of content34 as the settings list, so this view has to be
        // added before that call.
        printsettingLayout = (LinearLayout) LayoutInflater.from(this).inflate(
                R.layout.print_setting_list, null);
        ll.addView(printsettingLayout);

        imageView4 = (ImageView) findViewById(R.id.imageView06);
        imageView5 = (ImageView) findViewById(R.id.imageView07);
        imageView6 = (ImageView) findViewById(R.id.ImageView04);
        imageView7 = (ImageView) findViewById(R.id.imageView09);
        pageEditText = (EditText) findViewById(R.id.editText1);
        scale = getResources().getDisplayMetrics().density;
        // The selected circle gets 9dp padding and the others 10dp, converted to pixels with
        // rounding; at density 2.0 that is 18 and 20 pixels.
        padding = (int) (9 * scale + 0.5f);
        padding2 = (int) (10 * scale + 0.5f);

        findViewById(R.id.left).setOnClickListener(this);
        findViewById(R.id.right).setOnClickListener(this);
        findViewById(R.id.reback).setOnClickListener(this);

        bindClickEvent();

        BindTouchEffect((LinearLayout) findViewById(R.id.bottomtool));
        printTextView = (TextView) findViewById(R.id.textViewprintname);
    }

    /**
     * Routes taps on each tagged row of the settings list by its integer tag: 0 printer choice or
     * disconnect, 2 print direction, 3 page type, 4 to 6 print range, 7 by-page mode. Rows with no
     * tag or an empty tag are skipped, and every child must be a LinearLayout or the cast fails.
     */
    private void bindClickEvent() {

        LinearLayout listLayout = (LinearLayout) ((LinearLayout) findViewById(R.id.content34))
                .getChildAt(1);
        int len = listLayout.getChildCount();
        for (int i = 0; i < len; i++) {
            final LinearLayout cLayout = (LinearLayout) listLayout.getChildAt(i);
            if (cLayout.getTag() == null) {
                continue;
            }
            String tagString = cLayout.getTag().toString();
            if (tagString.length() == 0) {
                continue;
            }

            cLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    int tag = Integer.parseInt(arg0.getTag().toString());
                    Intent intent = new Intent();
                    switch (tag) {
                        case 0:
                            // Connection type 0 means no printer is selected, so the chooser
                            // opens; otherwise the disconnect dialog's handler clears the stored
                            // printer name and model.
                            if (mainheader.mConnectType == 0) {// 没有选择打印机
                                ChooseDialog.show(PrintActvity.this);
                            } else {
                                DisconnectDialog.show(PrintActvity.this,
                                        new Handler() {
                                            @Override
                                            public void handleMessage(Message msg) {
                                                Global.gloablOther().printinfo[0] = "";
                                                Global.gloablOther().printinfo[1] = "";
                                                printTextView
                                                        .setText(getString(R.string.Did_not_select_the_printer));
                                            }
                                        });

                            }
                            break;
                        case 1:
                            break;
                        case 2:
                            intent.putExtra("action", "printdirect2");
                            intent.putExtra("title", getString(R.string.newlabel_print_direction));
                            intent.putExtra("value", String.valueOf(MainActivity.currentLabel.lb.Printinfo.PrintDirect));
                            intent.setClass(PrintActvity.this, PropertySelectActivity.class);
                            // Request codes 61 and 60 are matched in onActivityResult to store the
                            // direction or page type.
                            startActivityForResult(intent, 61);
                            break;
                        case 3:
                            intent.putExtra("action", "pagetype2");
                            intent.putExtra("title", getString(R.string.label_page_type));
                            intent.putExtra("value", String.valueOf(MainActivity.currentLabel.lb.Printinfo.PageType));
                            intent.setClass(PrintActvity.this, PropertySelectActivity.class);
                            startActivityForResult(intent, 60);
                            break;
                        case 4:
                        case 5:
                        case 6:
                            setPrintRange(tag);
                            break;
                        case 7:// by page
                            setPrintMode();
                            break;

                    }
                }
            });
        }

        // The minus and plus images around the copy count are handled in onClick through
        // setPrintCount.
        View printCountLayout = findViewById(R.id.printcountcontent);
        printCountLayout.findViewById(R.id.mainlabelimageview).setOnClickListener(this);
        printCountLayout.findViewById(R.id.imageView3).setOnClickListener(this);
        currrentPrintCounTextView = (TextView) printCountLayout.findViewById(R.id.TextView01);

    }

    /**
     * Advances to the next page and either prints it, skips it by calling itself again, starts
     * another by-page pass, or ends the job. Each skipped page adds a nested call, so a long run
     * of unwanted rows is walked recursively.
     */
    public void printLabel() {
        String printName = Global.gloablOther().printtype;
        boolean isT20;
        // The Wi-Fi printer and printers whose type starts with t10 or d20 report every page through
        // printerHandler; all others go through T20Handler and are not hidden here when the run ends.
        if (mainheader.mConnectType == mainheader.WIFI_TYPE || printName.toLowerCase().startsWith("t10")
                || printName.toLowerCase().startsWith("d20")) {
            isT20 = false;
        } else {
            isT20 = true;
        }

        currentPrintIndex++;
        // The job size is fixed once, on the first page: the data source row count; without rows,
        // printCopies for printers other than T10/D20 unless by page, where the copies are passes; otherwise 1.
        if (currentPrintIndex == 1) {
            currentPrintCount = 1;
            if (Global.dataSourceList != null) {
                currentPrintCount = Global.dataSourceList.size();

            } else if (isT20 && printModeByPage == 0) {
                currentPrintCount = printCopies;
            }
        }

        // Mode 2 example with 6 rows and "2,5": page 1 is skipped, 2 printed; after its success 3
        // and 4 are skipped and 5 printed; then 6 is skipped and 7 exceeds 6, ending the job.
        if (currentPrintMode == 2) {
            if (currentPrintIndex == 1) {
                // The typed list is parsed once at page 1; on bad input the job simply does not
                // start, and the Print button resets the index before the next try.
                if (!checkPrintPages()) {
                    return;
                }
            }

            boolean isExists = false;
            for (Integer pageIndex : pagelist) {
                if (currentPrintIndex == pageIndex) {
                    isExists = true;
                    break;
                }
            }
            if (isExists) {
                print();
            } else {
                if (currentPrintIndex <= currentPrintCount) {
                    printLabel();
                } else {
                    if (printModeByPage == 1) {
                        printCopies--;
                        if (printCopies > 0) {
                            currentPrintIndex = 0;
                            printLabel();
                            return;
                        }
                    }
                    if (isT20 == false) {
                        MyDialog.Hide();
                        currentPrintCount = 0;
                    }
                }
            }

        } else if (currentPrintMode == 1) {
            // Mode 1 example with PrintViewIndex 3: pages 1 and 2 are skipped, 3 printed, and
            // after its success the remaining pages are skipped until the count is passed. This
            // mode never starts a second by-page pass.
            if (currentPrintIndex != PrintViewIndex) {
                if (currentPrintIndex <= currentPrintCount) {
                    printLabel();
                } else {
                    if (isT20 == false) {
                        MyDialog.Hide();
                        currentPrintCount = 0;
                    }
                }
            } else {
                print();// 只打印某一页
            }
        } else {

            // Mode 0 prints each page up to the count.
            if (currentPrintIndex <= currentPrintCount) {
                print();
            } else {
                // By-page example with printCopies 2 and 3 rows: pages 1 to 3 print, copies drop
                // to 1 and the index resets, pages 1 to 3 print again, copies drop to 0 and the
                // job ends.
                if (printModeByPage == 1) {
                    printCopies--;
                    if (printCopies > 0) {
                        currentPrintIndex = 0;
                        printLabel();
                        return;
                    }
                }
                // Printers reporting through T20Handler keep the progress dialog and page count as
                // they are here.
                if (isT20 == false) {
                    MyDialog.Hide();
                    currentPrintCount = 0;
                }
            }
        }

    }

    List<Integer> pagelist;
    EditText pageEditText;

    /**
     * Parses the page field into pagelist: each comma-separated piece, trimmed, must be 1 to 9
     * digits and lie between 1 and the row count. Example "1, 3" with 5 rows gives [1, 3].
     * Repeated pages are kept but print once, since printLabel only tests membership.
     */
    private boolean checkPrintPages() {
        pagelist = new ArrayList<Integer>();
        String[] arrStrings = pageEditText.getText().toString().trim()
                .split("\\,");
        // String.split drops trailing empty pieces, so only text made of commas, such as ",,",
        // yields no pieces; an empty field yields one empty piece and fails the digit check
        // instead.
        if (0 == arrStrings.length) {
            Toast.makeText(this, R.string.separated_English, Toast.LENGTH_SHORT).show();
            return false;
        } else {
            for (String string : arrStrings) {
                if (!string.trim().matches("[0-9]{1,9}")) {
                    Toast.makeText(this, R.string.The_page_range_type, Toast.LENGTH_SHORT).show();
                    return false;
                }
                int page = Integer.parseInt(string.trim());
                // Mode 2 can only be chosen while data-source rows exist, so the list size here is
                // that of a non-empty source.
                if (page <= 0 || page > Global.dataSourceList.size()) {
                    Toast.makeText(this, R.string.the_page_range_out, Toast.LENGTH_SHORT).show();
                    return false;
                }
                pagelist.add(page);

            }
        }
        return true;
    }

    /**
     * Sends the current page to the printer: builds the label, picks the callback handler and the
     * progress message by printer type, sets the copy count and calls KMPrinter.print with the
     * page position. A null label sends nothing, so no result message arrives for it.
     */
    private void print() {
        label lb = createLabel();
        if (lb != null) {
            Handler call = printerHandler;
            String printName = Global.gloablOther().printtype;
            // Wi-Fi and T10/D20 show progress for every page; other printers show it only on page 1
            // and send their results to T20Handler.
            if (mainheader.mConnectType == mainheader.WIFI_TYPE || printName.toLowerCase().startsWith("t10")
                    || printName.toLowerCase().startsWith("d20")) {
                KMPrinter.showPrintingMessage(PrintActvity.this,
                        currentPrintIndex, currentPrintMode);
            } else {
                call = T20Handler;
                if (currentPrintIndex == 1) {
                    KMPrinter.showPrintingMessage(PrintActvity.this,
                            currentPrintIndex, currentPrintMode);
                }
            }

            // 非按页打印或只打印某一页时，按份数打印同一张标签；按页打印时每页一张
            MainActivity.currentLabel.lb.printCopies = printModeByPage == 0 || currentPrintMode == 1 ? printCopies : 1;
            // The success message for this page on call is what drives printLabel to the next
            // page.
            KMPrinter.print(this, lb, KMPrinter.t20Handler, call,
                    currentPrintIndex, currentPrintCount, currentPrintMode);
        }
    }

    /**
     * Fills each data-bound element of the shared current label from row currentPrintIndex - 1 and
     * returns that same label object, changed in place. Returns null when the index is past the
     * last row or a text field holds Chinese characters.
     */
    private label createLabel() {
        if (Global.dataSourceList != null) {// 批量打印
            int len = Global.dataSourceList.size();
            if (currentPrintIndex > len) {
                return null;
            } else {
                Map<String, String> map = (Map<String, String>) Global.dataSourceList
                        .get(currentPrintIndex - 1);// currentPrintIndex从1开始
                for (element element : MainActivity.currentLabel.lb.Elements) {
                    // Only elements with a column index of 0 or more are bound; their value is
                    // looked up by column name.
                    if (element.dataSourceColIndex > -1) {
                        String contextString = map
                                .get(element.dataSourceColName);
                        // Type 1 elements are checked character by character; the first Chinese
                        // character stops the page with a toast and a dialog.
                        if (element.type == 1) {
                            char[] arr = contextString.toCharArray();
                            boolean ispass = true;
                            for (int i = 0; i < arr.length; i++) {
                                if (utility.isChinese(arr[i])) {
                                    ispass = false;
                                    Toast.makeText(
                                            MainActivity.AppMainActivity,
                                            R.string.content_not_support_chinese,
                                            Toast.LENGTH_SHORT).show();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            this)
                                            .setTitle(R.string.system_prompt)
                                            .setMessage(
                                                    getString(R.string.print_msg_1)
                                                            + String.valueOf(currentPrintIndex)
                                                            + getString(R.string.print_msg_2)
                                                            + getString(R.string.content_not_support_chinese));
                                    builder.setPositiveButton(R.string.Confirm,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int whichButton) {

                                                    // Confirm calls printLabel, which moves on, so the
                                                    // offending row is skipped rather than retried.
                                                    printLabel();

                                                }
                                            });
                                    builder.setCancelable(false);// 不能取消

                                    builder.show();
                                    return null;
                                }
                            }
                            if (!ispass) {
                                continue;
                            }

                        }// 如果是文本类型，则检测字符是否支持
                        // Overwrites the previous row's value, so each page carries only its own
                        // row's data.
                        element._content = map.get(element.dataSourceColName);
                    }

                }

            }
        }

        // Without a data source the label is returned as it is, so every page prints the same
        // content.
        return MainActivity.currentLabel.lb;
    }

    ;

    /**
     * Lets other code refresh this screen by calling onResume on the live instance; this also
     * resets printCopies to 1.
     */
    public static void notifyTextView() {
        if (mActivity != null) {
            mActivity.onResume();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.reback:// 打印没有加载数据也可以点返回
                reback();
                break;
            case R.id.left:
                startActivity(new Intent(PrintActvity.this,
                        PrintSettingMoreActivity.class));

                break;
            case R.id.right:
                // The Printing flag is set before the connection check, so it is set even when no
                // printer is selected.
                KMPrinter.Printing = true;
                if (mainheader.mConnectType == 0) {// 没有选择打印机
                    Toast.makeText(this, R.string.Please_select_a_printer, Toast.LENGTH_SHORT)
                            .show();
                } else if (mainheader.mConnectType == mainheader.BLUETOOTH_TYPE) {

                    // Every new job starts from index 0 and takes its copy count from the counter
                    // text.
                    currentPrintIndex = 0;
                    printCopies = Integer
                            .parseInt(currrentPrintCounTextView.getText()
                                    .toString());

                    KMPrinter.isCheckrintState = true;
                    PrinterInstance.ispausewritedata = false;
                    PrinterInstance.isstopwritedata = true;
                    KMPrinter.isPrinting = false;
                    // Connection type 1 runs the print loop on the UI thread after clearing the
                    // pause flag (its page checks show toasts and dialogs); so does connection type 2.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            printLabel();
                        }
                    });

                } else if (mainheader.mConnectType == mainheader.WIFI_TYPE) {
                    // The Wi-Fi path starts the loop without resetting the KMPrinter and
                    // PrinterInstance flags.
                    currentPrintIndex = 0;
                    printCopies = Integer
                            .parseInt(currrentPrintCounTextView.getText()
                                    .toString());
                    printLabel();
                }

                break;
            case R.id.mainlabelimageview:
                setPrintCount(-1);
                break;
            case R.id.imageView3:
                setPrintCount(1);
                break;
        }
    }

    /**
     * Results carry the chosen value in the "type" extra, -1 if it is missing; 60 stores the page
     * type and 61 the print direction, which onResume then displays.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            int tag = -1;
            tag = data.getIntExtra("type", tag);
            if (requestCode == 60) {
                MainActivity.currentLabel.lb.Printinfo.PageType = tag;
            } else if (requestCode == 61) {
                MainActivity.currentLabel.lb.Printinfo.PrintDirect = tag;
            }
        }
    }

    @Override
    protected void onResume() {
        // printCopies returns to 1 on every resume, while the counter text is kept; the Print
        // button re-reads that text, so a job still uses the count shown.
        super.onResume();
        // 初始化打印份数
        printCopies = 1;

        // printinfo[0] holds the printer name; an empty name shows the no-printer text instead.
        String prinString = Global.gloablOther().printinfo[0];
        if (prinString.length() == 0) {
            prinString = getString(R.string.Did_not_select_the_printer);
        }
        printTextView.setText(prinString.toUpperCase());
        TextView pageTextView = (TextView) this.printsettingLayout
                .findViewById(R.id.TextView05);
        // Page types outside 0 to 3 leave the previous text in place; the same holds for
        // directions below.
        switch (MainActivity.currentLabel.lb.Printinfo.PageType) {
            case 0:
                pageTextView.setText(R.string.Continuous_paper);
                break;
            case 1:
                pageTextView.setText(R.string.Locating_hole);
                break;
            case 2:
                pageTextView.setText(R.string.Gap_paper);
                break;
            case 3:
                pageTextView.setText(R.string.Black_label_paper);
                break;
        }
        TextView directTextView = (TextView) this.printsettingLayout
                .findViewById(R.id.TextView03);
        switch (MainActivity.currentLabel.lb.Printinfo.PrintDirect) {
            case 0:
                directTextView.setText(R.string.horizontal_direction);
                break;
            case 1:
                directTextView.setText(R.string.Turn_right_90_degrees);
                break;
            case 2:
                directTextView.setText(R.string.Turn_right_180_degrees);
                break;
            case 3:
                directTextView.setText(R.string.Turn_right_270_degrees);
                break;

        }
        PrintSettingMoreActivity.show(printsettingLayout);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the screen the same way as the back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            reback();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Raises the stop flag and clears the pause flag before finishing, then drops mActivity so
     * notifyTextView stops calling into this instance.
     */
    private void reback() {
        // 让程序退出时终止打印线程
        PrinterInstance.ispausewritedata = false;
        PrinterInstance.isstopwritedata = true;
        finish();
        mActivity = null;
    }

    /**
     * Receivers are created and registered here and unregistered in onStop, so each registration
     * is paired with one removal per visible period.
     */
    protected void onStart() {
        super.onStart();
        myReceiver = new Receiver(new Handler() {
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                printTextView.setText(bundle.get("name").toString());
            }

            ;
        });

        // 要接收的广播类型
        IntentFilter filter = new IntentFilter();
        // Both broadcasts are handled by the same handler, which expects a "name" entry in the
        // bundle.
        filter.addAction("NFC_DESCOVERED");
        filter.addAction("LABEL_SURFACECREATED");
        // 注册一个广播接收者
        registerReceiver(myReceiver, filter);

        // A Bluetooth state change or disconnect clears the stored printer name and model and
        // hides any progress dialog.
        bluetoothReceiver = new MyBluetoothReceiver(new Handler() {
            public void handleMessage(Message msg) {
                Global.gloablOther().printinfo[0] = "";
                Global.gloablOther().printinfo[1] = "";
                printTextView.setText(getString(R.string.Did_not_select_the_printer));
                MyDialog.Hide();
            }

            ;
        });
        IntentFilter counterActionFilter = new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED);
        counterActionFilter
                .addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(bluetoothReceiver, counterActionFilter);

    }

    /**
     * Unregisters the receivers created in onStart; each new onStart creates fresh ones.
     */
    protected void onStop() {
        super.onStop();
        unregisterReceiver(myReceiver);
        unregisterReceiver(bluetoothReceiver);
    }
}
