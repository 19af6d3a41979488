/*
 * Single shared entry point that builds a protocol object for the printer, draws a label onto an
 * in-memory bitmap and hands it over for printing. Calls must follow an order: initPrinter creates
 * the protocol that openPrinter, closePrinter, setMessageHandler, setPrintParam and commitJob rely
 * on, and startJob creates the canvas every draw method paints on. All positions and sizes are in
 * millimetres and become pixels at 8 per mm. commitJob rotates the finished bitmap and posts it to
 * the protocol as message 1, while messages 0 and 2 open and close the link.
 */
package com.android.generalprint.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;

import com.android.generalprint.print.entity.PrinterAddress;
import com.android.generalprint.print.handler.UIHandler;
import com.android.generalprint.print.iprint.IPrintSDK;
import com.android.generalprint.print.iprint.IProtocol;
import com.android.generalprint.print.protocol.BaseProtocol;
import com.android.generalprint.print.protocol.CommonProtocol;
import com.android.generalprint.print.protocol.T10Protocol;
import com.android.generalprint.print.utils.PrintUtils;
import com.google.zxing.BarcodeFormat;

/**
 * 打印SDK，打印统一的控制接口来将打印内容打印上纸
 */
public class PrintSDK implements IPrintSDK{

    /**
     * Kept from the last initPrinter call and passed to the protocol it builds.
     */
    private Context mContext;
    /**
     * Created eagerly when the class loads, so every caller shares one protocol, one canvas and
     * one job state.
     */
    private static PrintSDK mPrintSDK = new PrintSDK();

    //-----------------加载SDK和进行资源的回收------------------
    private PrintSDK() {
    }

    public static PrintSDK getInstance(){
        return mPrintSDK;
    }

    //---------------打印机初始化和设置------------------

    /**
     * 初始化打印机
     *
     * @param context     上下文
     * @param address     打印机地址
     * @param port        打印机端口
     * @param protocol    打印机协议类型
     * @param connectType 连接方式
     */
    @Override
    public void initPrinter(Context context, String address, int port, IProtocol.ProtocolType protocol,
                            IProtocol.ConnectType connectType) {
        // A null or empty address throws before the old protocol is quit, so the previous protocol
        // stays in place.
        if (address == null || address.equals(""))
            throw new RuntimeException("地址不能为空");
        mContext = context;
        // Quits any earlier protocol before it is replaced, so only one is live at a time.
        this.clearProtocol();
        // Any protocol type other than T10 falls back to CommonProtocol.
        if (protocol == IProtocol.ProtocolType.T10) {
            mProtocol = new T10Protocol(mContext, connectType, new PrinterAddress(address, port));
        } else {
            mProtocol = new CommonProtocol(mContext, connectType, new PrinterAddress(address, port));
        }
    }

    /**
     * Null until initPrinter runs; setMessageHandler and setPrintParam use it without a check, so
     * they need initPrinter first.
     */
    private BaseProtocol mProtocol;
    public void setMessageHandler(UIHandler handler){
        mProtocol.setMessageHandler(handler);
    }

    /**
     * 打开通信
     */
    @Override
    public void openPrinter() {
        if (mProtocol == null)
            throw new RuntimeException("请先执行PrintSDK.initPrinter()");
        // 仅在连接已断开的状态下重新打开通信
        if (mProtocol.checkIncludeState(4)) {
            mProtocol.sendMessage(0, null);
        }
    }

    /**
     * 关闭通信
     */
    @Override
    public void closePrinter() {
        // Does nothing if initPrinter has never run.
        if (mProtocol != null)
            mProtocol.sendMessage(2, null);
    }

    @Override
    public void abortPrinter() {
        if (mProtocol != null)
            mProtocol.abortConnect();
    }

    //----------------设置参数---------------
    @Override
    public void setPrintParam(Bundle bundle) {
        mProtocol.setPrinterParam(bundle);
    }


    //----------------打印机初始化和设置---------------

    //---------------绘图功能------------------
    //画布及其旋转角度
    private Canvas mCanvas;
    /**
     * Per-job drawing surface; mRotate is applied only when the job is committed, not while
     * drawing.
     */
    private Bitmap mDrawBitmap;
    private int mRotate;


    /**
     * Converts millimetres to pixels at 8 px per mm, rounding up: 12.3 mm gives 98.4, which
     * becomes 99 px.
     */
    private int mm2px(double value) {
        return (int) Math.ceil(value * 8);
    }


    @Override
    public void startJob(double width, double height, int rotation) {
        // Frees the previous job's bitmap before allocating the new one.
        if (mDrawBitmap != null) {
            if (!mDrawBitmap.isRecycled())
                mDrawBitmap.recycle();
            mDrawBitmap = null;
        }
        // A 50 by 30 mm label gives a 400 by 240 px bitmap; RGB_565 has no alpha, and the white
        // fill below is the paper background.
        mDrawBitmap = Bitmap.createBitmap(mm2px(width), mm2px(height), Bitmap.Config.RGB_565);
        mCanvas = new Canvas(mDrawBitmap);
        mCanvas.drawColor(Color.WHITE);
        mRotate = rotation;
    }


    @Override
    public void commitJob() {
        if (mProtocol == null)
            throw new RuntimeException("请先执行PrintSDK.initPrinter()");
        // Needs startJob first; the job bitmap is not cleared here, so committing again sends the
        // same drawing.
        mProtocol.sendMessage(1,
                PrintUtils.rotateBitmap(mDrawBitmap, mRotate));
    }

    //-----------旋转canvas------------
    @Override
    public void rotate(float angle) {
        // Rotates about the canvas centre and affects only what is drawn afterwards.
        mCanvas.rotate(angle, mCanvas.getWidth() / 2, mCanvas.getHeight() / 2);
    }

    //-----------画一维码-------------------
    /**
     * 画一维码
     *
     * @param text
     * @param type
     * @param x
     * @param y
     * @param w
     * @param h
     * @param fontH
     */
    @Override
    public void draw1DBarCode(String text, BarcodeFormat type, double x, double y,
                              double w, double h, double fontH) {
        // Null text draws nothing; the temporary barcode bitmap is recycled once it has been
        // copied onto the canvas.
        if (text == null) return;
        Bitmap bitmap = PrintUtils.draw1DBarCode(text, type, mm2px(w), mm2px(h), mm2px(fontH));
        drawBitmap(bitmap, x, y);
        if (!bitmap.isRecycled())
            bitmap.recycle();
    }

    //-----------画二维码------------------
    @Override
    public void draw2DQRCode(String text, double x, double y, double w, double h) {
        if (text == null) return;
        // Width and height are converted separately, so unequal values give a non-square image.
        Bitmap bitmap = PrintUtils.draw2DQRCode(text, mm2px(w), mm2px(h));
        drawBitmap(bitmap, x, y);
        if (!bitmap.isRecycled())
            bitmap.recycle();
    }

    //-----------画图片----------------
    @Override
    public void drawBitmap(Bitmap bitmap, double x, double y) {
        // Draws the bitmap at its own pixel size, with only the position converted from
        // millimetres.
        mCanvas.drawBitmap(bitmap, mm2px(x), mm2px(y), new Paint());
    }

    @Override
    public void drawBitmap(Bitmap bitmap, double x, double y, double dstWidth,
                           double dstHeight) {
        // Scales the whole source into the target rectangle: x 2 mm and width 10 mm give left 16
        // px and right 96 px.
        mCanvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(),
                        bitmap.getHeight()), new Rect(mm2px(x), mm2px(y), mm2px(x
                        + dstWidth),
                mm2px(y + dstHeight)), new Paint());
    }

    //--------------画字--------------------
    @Override
    public void drawText(String text, double x, double y, double width,
                         double height, double fontSize, int fontStyle) {
        if (text == null) return;
        // A height of 0 means down to the bottom edge: with a 240 px canvas and y of 5 mm, 240
        // minus 40 gives 200 px.
        if (height == 0) {
            height = (mDrawBitmap.getHeight() - mm2px(y));
        } else {
            height = mm2px(height);
        }
        Bitmap bitmap = PrintUtils.drawText(text, mm2px(width),
                (int) (height), mm2px(fontSize), fontStyle);
        drawBitmap(bitmap, x, y);
        if (!bitmap.isRecycled())
            bitmap.recycle();
    }

    //--------------画线-----------------
    @Override
    public void drawLine(double x, double y, double width, double height, int angle) {
        // The angle, in degrees, is passed as it is; the sizes are in mm.
        Bitmap bitmap = PrintUtils.drawLine(mm2px(width), mm2px(height), angle);
        drawBitmap(bitmap, x, y);
        if (!bitmap.isRecycled())
            bitmap.recycle();
    }

    //--------------------关闭打印--------------------
    private void clearProtocol() {
        // Lets the old protocol shut down before the reference is dropped.
        if (mProtocol != null)
            mProtocol.quit();
        mProtocol = null;
    }




}
