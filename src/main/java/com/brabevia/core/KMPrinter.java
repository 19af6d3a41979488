/*
 * Prints a label bitmap by one of three paths, chosen by connection type and printer name: a
 * PrintSDK job over Wi-Fi, the IDzPrinter factory for names starting "t10" or "d20", and otherwise
 * the t20 path on a background thread through PrinterInstance. The t20 path is coordinated by
 * static flags shared between that thread and the main-thread handlers: isstopwritedata,
 * ispausewritedata, iscanceling, isPrinting, Printing and t20PrintPrcess. t20Handler consumes
 * status byte arrays under the key "result" together with a self-posted one-byte timeout tick,
 * updates the progress dialog and reports failures to printNext. cancelHandler is handed to the
 * progress dialog to start a cancel. print must run first because it sets _context and printNext,
 * which the handlers use.
 */
package com.brabevia.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.android.generalprint.print.PrintSDK;
import com.dothantech.lpapi.IAtBitmap;
import com.dothantech.printer.IDzPrinter.Factory;
import com.dothantech.printer.IDzPrinter.PrintFailReason;
import com.dothantech.printer.IDzPrinter.PrinterAddress;
import com.dothantech.printer.IDzPrinter.PrinterState;
import com.dothantech.view.DzResource;
import com.brabevia.kmprinter.Global;
import com.brabevia.kmprinter.MainActivity;
import com.brabevia.kmprinter.PrintActvity;
import com.brabevia.kmprinter.R;
import com.brabevia.label.element;
import com.brabevia.label.label;
import com.brabevia.tool.TXT;
import com.brabevia.tool.utility;
import com.brabevia.ui.MyDialog;
import com.brabevia.ui.mainheader;
import com.printer.sdk.PrinterInstance;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class KMPrinter {
    /**
     * Rebuilt on every print call; the t20 thread and the Wi-Fi and t10/d20 paths all send this
     * bitmap.
     */
    static Bitmap bmp;
    /**
     * Set by print; receives failure messages whose what is t20PrintPrcess + 2.
     */
    static Handler printNext;
    static IAtBitmap currentBitmap = null;
    public static int currentPrintMode = 0;
    /**
     * The page count the printer last reported in a 0x1E 0x01 status, used to build failure
     * messages and in printOutTimeCheck.
     */
    public static int t20PrintPrcess = 0;
    /**
     * While true, t20Handler drops every message, and the next t20 thread run queries the printer
     * state before sending.
     */
    public static boolean isCheckrintState = false;
    public static int printerIsOK = -1;
    /**
     * True from a successful printT20Label until the last page is reported or a cancel ends; it
     * keeps the timeout tick running.
     */
    public static boolean isPrinting = false;
    /**
     * Cleared when printT20Label throws, which stops later pages from sending and from signalling
     * the next page.
     */
    public static boolean Printing = true;
    public static Thread currentPrintThread;
    /**
     * Time of the last send or the last status of four or more bytes; 0 means no timeout is being
     * measured.
     */
    private static long msgtime = 0;
    public static Handler t20Handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isCheckrintState) {
                msgtime = 0;
                return;
            }
            if (PrinterInstance.isstopwritedata) {
                msgtime = 0;
                return;
            }
            Bundle data = msg.getData();
            byte[] buffer = data.getByteArray("result");

            // A leading 0x01 while printing is treated as the timeout tick. For example, if the
            // send happened at t=0 and a status arrived at t=10 s, the tick at 15 s sees 5 s
            // elapsed and reposts itself; the tick at 30 s sees 20 s and reports failure. Any
            // status in between refreshes msgtime and delays this.
            if (buffer[0] == (byte) 0x01 && isPrinting) {
                if (msgtime != 0 && (System.currentTimeMillis() - msgtime) > 15 * 1000) {
                    Message msg2 = new Message();
                    msg2.obj = PrintFailReason.Other;
                    msg2.what = t20PrintPrcess + 2;
                    // For example, after the printer has reported 3 pages, what becomes 5 and
                    // currentPrintIndex 3; before any report, what is 2 and the index is 1.
                    PrintActvity.currentPrintIndex = (t20PrintPrcess == 0) ? 1 : t20PrintPrcess;
                    printNext.sendMessage(msg2);
                    msgtime = 0;
                } else {
                    Message m2 = new Message();
                    Bundle m2data = new Bundle();
                    m2data.putByteArray("result", new byte[]{(byte) 0x01});
                    m2.setData(m2data);
                    t20Handler.sendMessageDelayed(m2, 15 * 1000);
                }
            }

            // Status frames are four or more bytes long; the one-byte tick ends here.
            if (buffer.length < 4) {
                return;
            }
            // Any status counts as a sign of life and restarts the 15 s window.
            msgtime = System.currentTimeMillis();
            if (buffer[0] == (byte) 0x1E && buffer[1] == (byte) 0x01) {
                if (!iscanceling) {
                    // buffer[2] is read unsigned. When it reaches the job count, for example 3 of
                    // 3, the job ends: the count is reset to 0, so the following
                    // showPrintingMessage call shows nothing.
                    if ((buffer[2] & 0xFF) >= PrintActvity.currentPrintCount) {
                        isPrinting = false;
                        PrintActvity.currentPrintCount = 0;
                        MyDialog.Hide();
                        msgtime = 0;
                    }
                    KMPrinter.showPrintingMessage(_context, (buffer[2] & 0xFF) + 1, currentPrintMode);
                    t20PrintPrcess = buffer[2] & 0xFF;
                }
            } else if (buffer[0] == (byte) 0x1E && buffer[1] == (byte) 0x02) {
                if (!iscanceling) {
                    // A nonzero error byte halts data writing and zero resumes it. Because
                    // buffer[2] is a signed byte, values 0x80 to 0xFF are negative here: they stop
                    // writing but send no failure message below.
                    if (buffer[2] != (byte) 0x00) {
                        PrinterInstance.isstopwritedata = true;
                    } else {
                        PrinterInstance.isstopwritedata = false;

                    }
                    PrintFailReason r = null;
                    Message msg2 = new Message();
                    if (buffer[2] == (byte) 0x01) {
                        r = PrintFailReason.NoPaper;
                        msg2.obj = r;
                    } else if (buffer[2] == (byte) 0x04) {
                        r = PrintFailReason.CoverOpened;
                        msg2.obj = r;
                    } else if (buffer[2] > 0) {
                        r = PrintFailReason.Other;
                        msg2.obj = r;
                    }

                    // A failure is reported only while a counted job is running and a receiver is
                    // set.
                    if (buffer[2] > 0 && printNext != null && PrintActvity.currentPrintCount > 0) {
                        msg2.what = t20PrintPrcess + 2;
                        PrintActvity.currentPrintIndex = (t20PrintPrcess == 0) ? 1 : t20PrintPrcess;
                        printNext.sendMessage(msg2);
                        msgtime = 0;
                    }
                }
            } else if (buffer[0] == (byte) 0x1E && buffer[1] == (byte) 0x04) {
                if (buffer[2] == (byte) 0x01) {//恢复
                    PrinterInstance.ispausewritedata = false;
                } else if (buffer[2] == (byte) 0x00) {//暂停
                    PrinterInstance.ispausewritedata = true;
                }
            } else if (buffer[0] == (byte) 0x1E && buffer[1] == (byte) 0x05) {//取消打印命令响应
                // Only an acknowledgement for a cancel started by cancelHandler has effect.
                if (iscanceling) {
                    isPrinting = false;
                    PrinterInstance.isstopwritedata = true;
                    PrinterInstance.ispausewritedata = false;
                    iscanceling = false;
                    // Stop is raised, then cleared 500 ms later on this thread, giving the print
                    // thread's wait loops a window to see it and return.
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PrinterInstance.isstopwritedata = false;
                        }
                    }, 500);
                    MyDialog.Hide();
                }
            }
        }
    };

    /**
     * 当前打印进度；
     *
     * @param context
     */
    public static void showPrintingMessage(Context context, int i, int currentPrintMode) {
        // Logs the progress. Nothing is shown while currentPrintCount is 0. From t20Handler, i is
        // the reported page count plus one, so 1 page done of 5 shows "2/5".
        TXT.writeTxt(System.currentTimeMillis() + " " + "8009刷新进度：" + i + "/" + PrintActvity.currentPrintCount);
        String str;
        if (PrintActvity.currentPrintCount > 0) {
            // Page 1 and mode 1 always show the dialog anew; later pages only update the text of a
            // dialog that already exists. context must be an Activity, since both branches post to
            // its UI thread.
            if (i == 1 || currentPrintMode == 1) {
                str = String.format("%s%d/%d%s",
                        DzResource.getString(R.string.printing_msg_1),
                        i, PrintActvity.currentPrintCount,
                        DzResource.getString(R.string.printing_msg_2));
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyDialog.Show(str, context, false, true, cancelHandler);
                    }
                });
            } else {
                str = String.format("%s%d/%d%s",
                        DzResource.getString(R.string.printing_msg_1),
                        i, PrintActvity.currentPrintCount,
                        DzResource.getString(R.string.printing_msg_2));

                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (MyDialog._builder == null) {
                            MyDialog.Show(str, context, false, true, cancelHandler);
                        } else {
                            MyDialog.updateMessage(str);
                        }
                    }
                });
            }
        }
    }

    /**
     * The last context passed to print; the handlers use it for dialogs and toasts.
     */
    static Context _context;

    /**
     * 打印
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("ShowToast")
    public static boolean print(final Context context, label lb, final Handler t20Handler, final Handler printNextHandler, final int index, final int totals, int currentPrintMode) {
        TXT.writeTxt("\r\n\r\n");
        TXT.writeTxt("================================================");
        _context = context;
        KMPrinter.currentPrintMode = currentPrintMode;
        printNext = printNextHandler;
        // The second printinfo entry is used as the Bluetooth address for the t10/d20 and t20
        // connections.
        final String macaddress = Global.gloablOther().printinfo[1];
        bmp = null;
        final String printName = Global.gloablOther().printtype;
        // bmp was just set to null, so this block runs on every call.
        if (bmp == null) {
            // The label size in mm is converted at 203 and the rendered bitmap is scaled to it;
            // for example, a 640 px render against a target that rounds to 320 gives scalex 0.5.
            float px = utility.MM2Px(lb.Width, 203);
            float py = utility.MM2Px(lb.Height, 203);
            Bitmap bmpBitmap = utility.createBitmap(lb, false);
            int pw = bmpBitmap.getWidth();
            int ph = bmpBitmap.getHeight();
            final float scalex = Math.round(px) / (float) pw;
            float scaley = Math.round(py) / (float) ph;
            Matrix matrix = new Matrix();
            // The Wi-Fi, t10 and d20 paths get an unrotated bitmap; Wi-Fi passes the rotation to
            // startJob instead, and the other paths rotate by PrintDirect quarter turns.
            if (mainheader.mConnectType != mainheader.WIFI_TYPE && !printName.toLowerCase().startsWith("t10") && !printName.toLowerCase().startsWith("d20")) { //t10、d20、Wi-Fi(commitJob) 不需要旋转
                matrix.postRotate(lb.Printinfo.PrintDirect * 90);
            }
            matrix.postScale(scalex, scaley);// 缩放比例，分别代表X轴和Y轴
            bmp = Bitmap.createBitmap(bmpBitmap, 0, 0, pw, ph, matrix, true);
        }

        // The Wi-Fi path commits the job and reports success without waiting for any printer
        // reply.
        if (mainheader.mConnectType == mainheader.WIFI_TYPE) {
            PrintSDK.getInstance().setPrintParam(printerparameter.GetBundle(lb));
            PrintSDK.getInstance().startJob(lb.Width, lb.Height, 90 * lb.Printinfo.PrintDirect);
            PrintSDK.getInstance().drawBitmap(bmp, 0.0, 0.0, lb.Width, lb.Height);
            PrintSDK.getInstance().commitJob();
            return true;
        }

        boolean bIsConnect = true;

        if (printName.toLowerCase().startsWith("t10") || printName.toLowerCase().startsWith("d20")) {
            PrinterAddress printer = new PrinterAddress(macaddress);
            // A reconnect is tried only when the factory reports Disconnected; if it fails, print
            // returns false, which happens only on this path.
            if (Factory.getInstance().getPrinterState() == PrinterState.Disconnected) {
                Factory.getInstance().disconnect();
                bIsConnect = Factory.getInstance().connect(printer);
                if (!bIsConnect) {
                    return false;
                }
            }
            Factory.getInstance().print(bmp, printerparameter.GetBundle(lb));
        } else {//t20
            // The thread runs once per page; index is 1-based and index 1 starts a new job.
            currentPrintThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (index == 1) {
                        PrinterInstance.isstopwritedata = false;
                        // Nor does a pause left by a timeout, or a failed send of an earlier job.
                        PrinterInstance.ispausewritedata = false;
                        Printing = true;
                    }
                    // When stop is already set on a later page, for example after a cancel, the
                    // thread does nothing.
                    if (!PrinterInstance.isstopwritedata) {
                        // 暂停或取消中时等待，收到停止则结束
                        while (PrinterInstance.ispausewritedata) {
                            if (PrinterInstance.isstopwritedata) {
                                currentPrintThread = null;
                                return;
                            }
                        }
                        while (iscanceling) {
                            if (PrinterInstance.isstopwritedata) {
                                currentPrintThread = null;
                                return;
                            }
                        }
                        // Page 1 builds a new PrinterInstance for the Bluetooth device at
                        // macaddress; later pages reuse PrinterInstance.mPrinter.
                        if (index == 1) {
                            PrinterInstance.isstopwritedata = false;
                            t20PrintPrcess = 0;
                            PrinterInstance.getPrinterInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macaddress), null, 0, null);
                        }
                        boolean bIsConnect = PrinterInstance.mPrinter.openConnection();
                        // On a failed connection the dialog is hidden and a toast shown, but
                        // printNext gets no message.
                        if (!bIsConnect) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MyDialog.Hide();
                                    Toast.makeText(context, "打印机连接失败！", Toast.LENGTH_SHORT).show();
                                }
                            });
                            currentPrintThread = null;
                            return;
                        }

                        // The one-shot state check: any state other than IsOK is mapped to a fail
                        // reason and posted to printNext on the UI thread; IsOK clears stop and
                        // cancel and re-enables sending.
                        if (isCheckrintState) {
                            PrinterInstance.T20PrinterSate state = PrinterInstance.mPrinter.getT20PrinterState(3000);
                            isCheckrintState = false;
                            if (state != PrinterInstance.T20PrinterSate.IsOK) {
                                currentPrintThread = null;
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Message msg2 = new Message();
                                        if (state == PrinterInstance.T20PrinterSate.NoPaper) {//缺纸
                                            msg2.obj = PrintFailReason.NoPaper;
                                        } else if (state == PrinterInstance.T20PrinterSate.CoverOpened) {//开盖
                                            msg2.obj = PrintFailReason.CoverOpened;
                                        } else if (state == PrinterInstance.T20PrinterSate.Other) {
                                            msg2.obj = PrintFailReason.Other;
                                        } else {//连接超时
                                            msg2.obj = PrintFailReason.Timeout;
                                        }
                                        msg2.what = t20PrintPrcess + 2;
                                        PrintActvity.currentPrintIndex = (t20PrintPrcess == 0) ? 1 : t20PrintPrcess;
                                        printNext.sendMessage(msg2);
                                    }
                                });
                                return;
                            } else {
                                PrinterInstance.isstopwritedata = false;
                                iscanceling = false;
                                Printing = true;
                            }
                        }
                        // The flags are checked again because the connection and the state check
                        // can take time, during which t20Handler may change them.
                        if (PrinterInstance.isstopwritedata) {
                            currentPrintThread = null;
                            return;
                        }
                        while (PrinterInstance.ispausewritedata) {
                            if (PrinterInstance.isstopwritedata) {
                                currentPrintThread = null;
                                return;
                            }
                        }
                        while (iscanceling) {
                            if (PrinterInstance.isstopwritedata) {
                                currentPrintThread = null;
                                return;
                            }
                        }
                        if (index == 1) {
                            // The label keeps density and speed 1-based while the printer takes
                            // them 0-based. The page types map 0→0, 1 and 2→2 and 3→1, and any
                            // other value leaves the printer's setting unchanged.
                            PrinterInstance.mPrinter.setPrintDesity(lb.Printinfo.PrintDestiny - 1);
                            PrinterInstance.mPrinter.setPrintSpeed(lb.Printinfo.PrintSpeed - 1);
                            switch (lb.Printinfo.PageType) {
                                case 0:
                                    PrinterInstance.mPrinter.setPageType(0);
                                    break;
                                case 1:
                                    PrinterInstance.mPrinter.setPageType(2);
                                    break;
                                case 2:
                                    PrinterInstance.mPrinter.setPageType(2);
                                    break;
                                case 3:
                                    PrinterInstance.mPrinter.setPageType(1);
                                    break;
                            }
                        }

                        if (Printing)
                            if (PrinterInstance.mPrinter != null) {
                                try {
                                    // Width and height are passed divided by 8 and truncated, for
                                    // example 384 px gives 48. t20Handler in this method is the
                                    // parameter, which shadows the static field, so status and
                                    // ticks go to the caller's handler.
                                    PrinterInstance.mPrinter.printT20Label(bmp, (int) (bmp.getWidth() / 8.0), (int) (bmp.getHeight() / 8.0), totals, index, t20Handler);
                                    isPrinting = true;
                                    Message msg = new Message();
                                    Bundle data = new Bundle();
                                    data.putByteArray("result", new byte[]{(byte) 0x01});
                                    msg.setData(data);
                                    // Arms the first timeout tick and starts the window that
                                    // t20Handler checks.
                                    if (t20Handler != null) t20Handler.sendMessageDelayed(msg, 15 * 1000);//超时检测
                                    msgtime = System.currentTimeMillis();
                                } catch (Exception ex) {
                                    // After an exception, Printing stays false until a new job's
                                    // page 1 or a passed state check, and the page is reported failed.
                                    Printing = false;
                                    isPrinting = false;
                                    if (printNextHandler != null) {
                                        Message msg2 = new Message();
                                        msg2.obj = PrintFailReason.Other;
                                        // Unlike the other failure paths, what here is the page
                                        // index plus one.
                                        msg2.what = index + 1;
                                        printNextHandler.sendMessage(msg2);
                                    }
                                }
                            }
                        // Waits again after the send, so the next page is not signalled while
                        // paused or cancelling, and the thread ends silently on stop.
                        if (PrinterInstance.isstopwritedata) {
                            currentPrintThread = null;
                            return;
                        }
                        while (PrinterInstance.ispausewritedata) {
                            if (PrinterInstance.isstopwritedata) {
                                currentPrintThread = null;
                                return;
                            }
                        }
                        while (iscanceling) {
                            if (PrinterInstance.isstopwritedata) {
                                currentPrintThread = null;
                                return;
                            }
                        }
                        // what = 1 tells the caller this page was handed over, so it can send the
                        // next one.
                        if (Printing && printNextHandler != null) {
                            printNextHandler.sendEmptyMessage(1);
                        }
                        currentPrintThread = null;
                    } else {
                        currentPrintThread = null;
                    }
                }
            });
            currentPrintThread.start();
        }
        return true;
    }

    static boolean iscanceling = false;

    /**
     * A cancel sends the 0x10 0x05 0x01 command held in cancelCommand. If no 0x1E 0x05
     * acknowledgement clears iscanceling within 15 s, the same stop state is forced here.
     */
    static Handler cancelHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            // Set first so that the print thread's wait loops block and t20Handler accepts the
            // 0x1E 0x05 acknowledgement.
            iscanceling = true;
            byte[] cancelCommand = new byte[]{(byte) 0x10, (byte) 0x05, (byte) 0x01};
            if (PrinterInstance.mPrinter != null) {
                PrinterInstance.mPrinter.sendBytesData(cancelCommand);
            }
            // The dialog is shown without a cancel option, so a second cancel cannot start while
            // this one is pending.
            MyDialog.Show("请稍后，正在取消打印...", _context, false, false, null);
            final Handler time = new Handler();
            time.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (iscanceling) {
                        isPrinting = false;
                        PrinterInstance.isstopwritedata = true;
                        PrinterInstance.ispausewritedata = false;
                        iscanceling = false;
                        MyDialog.Hide();
                    }
                }
            }, 15 * 1000);
        }
    };

    static Handler printOutTimeCheck = new Handler() {
        @Override
        public void handleMessage(Message m) {
            if (isPrinting) {
                // what is a page number. If the printer has reported fewer pages, for example 2
                // against what = 3, writing is stopped and paused, the count is cleared and page 3
                // is announced as timed out.
                int page = m.what;
                if (t20PrintPrcess < page) {
                    PrinterInstance.ispausewritedata = true;
                    PrinterInstance.isstopwritedata = true;
                    iscanceling = false;
                    PrintActvity.currentPrintCount = 0;
                    MyDialog.Hide();
                    Toast.makeText(_context, "第" + String.valueOf(page) + "张打印超时！", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };


    /**
     * Writes to a fixed 1.png under BrabeViaPrinter, replacing the previous file; the path is
     * returned even when the write failed and only the stack trace was printed.
     */
    public static String save(Bitmap bmp) {
        FileOutputStream out;
        String path = "";
        try {
            path = MainActivity.contentPathString + "/BrabeViaPrinter/";
            File pFile = new File(path);
            if (!pFile.exists()) {
                pFile.mkdirs();
            }
            path += "1.png";
            File f = new File(path);
            if (f.exists()) {
                f.delete();
            }
            out = new FileOutputStream(f);
            // PNG is lossless, so the quality value 90 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return path;
    }


    /**
     * Held while the element list is walked, so the render does not interleave with other code
     * that takes this lock.
     */
    static Lock lock = new ReentrantLock();

    /**
     * The canvas is the label size in mm times lb.scale, converted to pixels, on a white RGB_565
     * background.
     */
    public static Bitmap createBitmap(label lb) {
        int w = (int) utility.MM2Px(lb.Width * lb.scale);
        int h = (int) utility.MM2Px(lb.Height * lb.scale);

        Bitmap currentLabelImage = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        Canvas bakCanvas = new Canvas(currentLabelImage);
        bakCanvas.drawColor(0xffffffff);
        element el;
        if (lb != null) {
            lock.lock();
            List<element> list = lb.GetElements();
            int len = list.size();
            for (int i = 0; i < len; i++) {
                el = list.get(i);
                // Elements are drawn in list order, so later ones paint over earlier ones.
                el.draw(bakCanvas);
            }
            lock.unlock();
        }
        return currentLabelImage;
    }
}
