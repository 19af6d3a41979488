/*
 * Builds raw command bytes for a printer reached through the shared static
 * PrinterInstance.mPrinter, sends them, and reads replies for status queries. To print a label,
 * the code scales a bitmap to label_width*8 by label_height*8 pixels. It turns each row into a row
 * command or a blank-line command through bitmapRowToBytesArrayNoPressed and pixelToByteArray, and
 * drops blank rows at the top and bottom. It then sends, in order, a 13-byte header from
 * initPrintOrder, the row data and ORDER_END_CMD. Every method dereferences
 * PrinterInstance.mPrinter, so it must be set before any call. The two polling queries also write
 * their last raw reply into PrinterInstance's static times2, data2 and len2.
 */
package com.printer.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.printer.sdk.PrinterInstance;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PrintUtils {
    /**
     * 设置打印浓度
     * @param dens
     */
    public static void setPrintDesity(int dens){
        // Sends a fixed eight-byte command whose last byte is dens cast to a byte, so only the low
        // eight bits arrive (256 is sent as 0). The speed, quality and page-type setters below use
        // the same layout and differ only in the sixth byte.
        PrinterInstance instance = PrinterInstance.mPrinter;
        byte[] densOrder = new byte[]{0x1d,0x28,0x4B,0x03,0x00,0x30,0x30,(byte)dens};
        instance.sendBytesData(densOrder);
    }
    /**
     * 设置打印速度
     * @param speed
     */
    public static void setPrintSpeed(int speed){
        PrinterInstance instance = PrinterInstance.mPrinter;
        byte[] speedOrder = new byte[]{0x1d,0x28,0x4B,0x03,0x00,0x31,0x30,(byte)speed};
        instance.sendBytesData(speedOrder);
    }
    /**
     * 设置打印位图清晰度
     * @param qulity
     */
    public static void setPrintQulity(int qulity){
        PrinterInstance instance = PrinterInstance.mPrinter;
        byte[] qualityOrder = new byte[]{0x1d,0x28,0x4B,0x03,0x00,0x32,0x30,(byte)qulity};
        instance.sendBytesData(qualityOrder);
    }
    /**
     * 设置标签类型
     * @param type
     */
    public static void setPageType(int type){
        PrinterInstance instance = PrinterInstance.mPrinter;
        byte[] pageOrder = new byte[]{0x1d,0x28,0x4B,0x03,0x00,0x33,0x30,(byte)type};
        instance.sendBytesData(pageOrder);
    }

    /**
     * Three seven-byte query commands that differ only in their sixth byte. queryLen, queryBattery
     * and queryConnectStatus send them and accept only replies of exactly 4, 2 and 2 bytes.
     */
    public static final byte[] ORDER_QUERY_LEN = new byte[] { (byte) 0x1d,
            (byte) 0x28, (byte) 0x48, (byte) 0x02, (byte) 0x00, (byte) 0x31,
            (byte) 0x30 };

    public static final byte[] ORDER_QUERY_BATTERY = new byte[] { (byte) 0x1d,
            (byte) 0x28, (byte) 0x48, (byte) 0x02, (byte) 0x00, (byte) 0x32,
            (byte) 0x30 };

    public static final byte[] ORDER_QUERY_CONNECT_TYPE = new byte[] {
            (byte) 0x1d, (byte) 0x28, (byte) 0x48, (byte) 0x02, (byte) 0x00,
            (byte) 0x33, (byte) 0x30 };

    /**
     * Two-byte command for one blank row. bitmapRowToBytesArrayNoPressed returns this same array
     * instance for all-white rows, and the print methods recognise it by length 2 and first byte
     * 0x15, so it must not be modified.
     */
    public static final byte[] ORDER_ONE_LINE = new byte[] { (byte) 0x15,
            (byte) 0x01 };

    /**
     * Single byte that printLabel and printT20Label send last, after the header and the row data.
     */
    public static final byte[] ORDER_END_CMD = new byte[] { 0x0C };
    /**
     * 查询打印机状态，失败时返回-1
     * @param queryType
     */
    public static int getPrinterStatus(int queryType) {
        PrinterInstance mPrinter = PrinterInstance.mPrinter;
        int status = -1;
        byte[] databyte = new byte[] { 0x10, 0x04, (byte) queryType };
        mPrinter.sendBytesData(databyte);
        byte[] data = new byte[10];
        int reDataLen = 1;
        try {
            int times = 15;
            PrinterInstance.times2 = 0;
            // Polls up to 15 times, sleeping 200 ms before each read, so the wait is about 3 s at
            // most. Only a reply of exactly one byte that is neither 0 nor -1 (0xFF) is accepted;
            // anything else keeps polling, and the result stays -1 if no reply qualifies.
            while (times-- > 0) {
                Thread.sleep(200);
                int len = mPrinter.read(data);
                PrinterInstance.times2++;
                // Every attempt copies the whole 10-byte buffer and the read length into
                // PrinterInstance's static fields, and times2 counts attempts from the reset
                // above. Other code can therefore see the last raw reply even when the status
                // stays -1.
                System.arraycopy(data, 0, PrinterInstance.data2, 0, 10);
                PrinterInstance.len2 = len;
                if (len == reDataLen && data[0] != -1 && data[0] != 0) {
                    status = data[0];
                    break;
                }
            }
        } catch (InterruptedException e) {
            // An interrupt ends polling early, and the method returns whatever status holds at
            // that moment.
            e.printStackTrace();
        }
        return status;
    }
    /**
     * 查询打印机当前打印状态，失败时返回-1
     * @param queryType
     */
    public static int queryPrintingStatus(int queryType) {
        PrinterInstance mPrinter = PrinterInstance.mPrinter;
        int status = -1;
        // Same polling as getPrinterStatus but with 0x10 0x06 queryType. It writes the same static
        // debug fields, so a call to either method overwrites what the other left there.
        byte[] databyte = new byte[]{0x10, 0x06, (byte) queryType};
        mPrinter.sendBytesData(databyte);
        byte[] buffer = new byte[10];
        int reDataLen = 1;
        try {
            int times = 15;
            PrinterInstance.times2 = 0;
            while (times-- > 0) {
                Thread.sleep(200);
                int len = mPrinter.read(buffer);
                PrinterInstance.times2++;
                System.arraycopy(buffer, 0, PrinterInstance.data2, 0, 10);
                PrinterInstance.len2 = len;
                if (len == reDataLen && buffer[0] != -1 && buffer[0] != 0) {
                    status = buffer[0];
                    break;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return status;
    }
    /**
     * 字节数组转16进制
     * @param src 需要转换的byte数组
     * @return  16进制字符串
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        // Null or empty input returns null rather than an empty string.
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Masking with 0xFF maps negative bytes to 0-255, and values below 16 get a leading
            // zero. For example, {0x0A, (byte) 0xFF} gives "0aff" in lowercase.
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * Row width cap in bytes: bitmapRowToBytesArrayNoPressed converts at most MAX_WIDTH*8 = 384
     * pixels of each row.
     */
    public static final int MAX_WIDTH = 48;
    /**
     * 发送功能指令(0x1D 0x49)并返回打印机的应答
     * @param functionType
     */

    public static String sendFindPrint(int functionType){
        PrinterInstance mPrinter = PrinterInstance.mPrinter;
        mPrinter.sendBytesData(new byte[]{0x1D,0x49,(byte)functionType});
        byte[] data = new byte[100];
        // A single read into a 100-byte buffer with no retry. The first len bytes of the reply
        // become a String in the platform default charset.
        int len = mPrinter.read(data);
        return new String(data,0,len);
    }

    /**
     * 查询当前打印纸张的尺寸
     * @return
     *      长度为2的数组，若返回的数组中出现-1，则说明查询出错
     */

    public static int[] queryLen() {
        final PrinterInstance mPrinter = PrinterInstance.mPrinter;
        mPrinter.sendBytesData(ORDER_QUERY_LEN);
        final int reDataLen = 4;
        byte[] data = new byte[10];
        int rel = mPrinter.read(data);
        // Any reply length other than 4 gives {-1, -1}, and both entries fail together.
        if (rel != reDataLen){
            return new int[] {-1, -1};
        }
        // Reads two unsigned little-endian 16-bit values: bytes 0x80 0x01 0x40 0x00 give {384,
        // 64}.
        return new int[] {((data[0] & 0xFF) + (data[1] & 0xFF) * 256), ((data[2] & 0xFF) + (data[3] & 0xFF) * 256)};
    }

    /**
     *查询电池电量
     * @return
     *      长度为2的byte[]，读取失败时返回null
     */
    public static byte[] queryBattery(){
        PrinterInstance mPrinter = PrinterInstance.mPrinter;
        byte[] bat = null;
        mPrinter.sendBytesData(ORDER_QUERY_BATTERY);
        final int reDataLen = 2;
        byte[] data = new byte[10];
        int rel = mPrinter.read(data);
        // A two-byte reply is copied out raw, with no interpretation. Any other length leaves bat
        // null, so callers must check for null.
        if (rel == reDataLen) {
            bat = new byte[2];
            bat[0] = data[0];
            bat[1] = data[1];
        }
        return bat;
    }

    /**
     * 查询打印机连接状态
     * @return
     *      按位表示的两个连接标志，0b00:未连接
     */
    public static int queryConnectStatus(){
        PrinterInstance mPrinter = PrinterInstance.mPrinter;
        int status = 0b00;
        mPrinter.sendBytesData(ORDER_QUERY_CONNECT_TYPE);
        final int reDataLen = 2;
        byte[] data = new byte[10];
        int rel = mPrinter.read(data);
        // Bit 0 is set when the first reply byte (dataWifiStatus) equals exactly 1, and bit 1 when
        // the second (dataBLEStatus) does. A reply {1, 0} gives 0b01, {1, 1} gives 0b11, and a
        // reply of any other length leaves 0.
        if (rel == reDataLen) {
            int dataWifiStatus = data[0];
            int dataBLEStatus = data[1];
            if (dataWifiStatus == 1)
                status |= 0b01;
            if (dataBLEStatus == 1)
                status |= 0b10;
        }
        return status;
    }
    /**
     *T20打印模式，按行发送数据
     */
    public static void printT20Label(Bitmap mBitmap,int label_width, int label_height,
                                 int PapersNum, int number) {
        PrinterInstance mPrinter = PrinterInstance.mPrinter;
        int usePrintHeight;
        int spaceWithStart;
        int spaceWithEnd;
        // From here mBitmap refers to a new scaled copy, and the finally block recycles that copy,
        // not the caller's bitmap. This method differs from printLabel only in how the rows are
        // sent.
        mBitmap = compressBitmap(mBitmap, label_width, label_height);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        //按行保存的打印数据
        ArrayList<byte[]> newRect = new ArrayList<>();
        // Bytes per row reported in the header. After scaling this equals label_width, and
        // initPrintOrder cuts it to one byte.
        final int usePrintWith = mBitmap.getWidth() / 8;
        final int mPrintHeight = mBitmap.getHeight();

        byte[] bytes;
        //获取顶部空行
        spaceWithStart = 0;
        //获取底部空行
        spaceWithEnd = 0;
        //尚未遇到有颜色的行
        boolean atTop = true;
        int spaceCount = 0;// 有色彩行之前的白色行数
        int   t = 0;
        try {
            // Blank rows above the first coloured row are only counted into spaceWithStart and
            // never queued. t ends at the index of the last of them, or stays 0 when there are
            // none.
            for (int k = 0; k < mPrintHeight; k++) {
                bytes = PrintUtils.bitmapRowToBytesArrayNoPressed(mBitmap, k);

                // A length of 2 with first byte 0x15 can only be ORDER_ONE_LINE, because a
                // non-blank row command is at least three bytes long.
                if (bytes.length == 2 && bytes[0] == 0x15) {
                    //此行是空行
                    if (!atTop) {
                        spaceCount++;
                    } else {
                        //此行是顶部白行
                        spaceWithStart++;
                        t = k;
                    }
                } else {
                    atTop = false;
                    //有颜色的行
                    if (spaceCount > 0) {
                        //上一行之前是由空行
                        for (int i = 0; i < spaceCount; i++) {
                            // Blank rows after content wait in spaceCount and are queued only once
                            // another coloured row follows. Trailing blank rows therefore never
                            // enter the data.
                            outputStream.write(ORDER_ONE_LINE);
                            newRect.add(ORDER_ONE_LINE);
                        }
                        spaceCount = 0;
                    }
                    // Rows go into both outputStream and newRect. The header needs the byte total
                    // of all queued data, even though this method sends the list.
                    outputStream.write(bytes);
                    newRect.add(bytes);
                }
            }

            //计算底部白色部分
            int x = mPrintHeight - 1;
            // Counts blank rows upward from the bottom but stops above t, so top blank rows are
            // not counted twice. For 100 rows with rows 0-9 and 90-99 blank, spaceWithStart is 10,
            // t is 9, spaceWithEnd is 10 and the used height is 80. An all-blank image gives 100,
            // 99, 0 and a height of 0.
            while (x > t) {
                bytes = PrintUtils.bitmapRowToBytesArrayNoPressed(mBitmap, x);
                if (bytes.length == 2 && bytes[0] == 0x15) {
                    spaceWithEnd++;
                    x--;
                } else {
                    break;
                }

            }

            usePrintHeight = mPrintHeight-spaceWithStart-spaceWithEnd;
            int low = usePrintHeight % 256;
            int high = usePrintHeight / 256;

            int startLow = spaceWithStart % 256;
            int startHigh = spaceWithStart / 256;

            byte[] data = outputStream.toByteArray();
            int total = data.length;
            int dataLow = total & 0xff;
            int dataMlow = (total >> 8) & 0xff;
            int dataMhigh = (total >> 16) & 0xff;
            int dataHigh = (total >> 24) & 0xff;
            mPrinter.sendBytesData(PrintUtils.initPrintOrder(low, high, startLow,
                    startHigh, usePrintWith, 0, PapersNum, number,
                    dataLow, dataMlow, dataMhigh, dataHigh ));
            // Sends each row array separately through sendBytesData2. The header's length bytes
            // must equal the sum of these arrays' lengths.
            mPrinter.sendBytesData2(newRect);
            mPrinter.sendBytesData(PrintUtils.ORDER_END_CMD);
        } catch (IOException ignored) {
        } finally {
            // Runs on every exit path, including when sending was skipped by an IOException from
            // outputStream.write, and releases the copy made by compressBitmap.
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
                mBitmap = null;
            }
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * 执行打印，数据一次性发送
     * @param mBitmap
     *            需要打印的图像
     * @param label_width
     *            标签的宽度，单位：mm
     * @param label_height
     *            标签的高度，单位：mm
     */
    public static void printLabel(Bitmap mBitmap, int label_width, int label_height,
                                  int PapersNum, int number) {
        PrinterInstance mPrinter = PrinterInstance.mPrinter;
        int usePrintHeight;
        int spaceWithStart;
        int spaceWithEnd;
        // Same scaling and row scan as printT20Label. Only the final send of the row data differs.
        mBitmap = compressBitmap(mBitmap, label_width, label_height);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        //按行保存的打印数据
        ArrayList<byte[]> newRect = new ArrayList<>();
        final int usePrintWith = mBitmap.getWidth() / 8;
        final int mPrintHeight = mBitmap.getHeight();

        byte[] bytes;
        //获取顶部空行
        spaceWithStart = 0;
        //获取底部空行
        spaceWithEnd = 0;
        //尚未遇到有颜色的行
        boolean atTop = true;
        int spaceCount = 0;// 有色彩行之前的白色行数
        int   t = 0;
        try {
            for (int k = 0; k < mPrintHeight; k++) {
                bytes = PrintUtils.bitmapRowToBytesArrayNoPressed(mBitmap, k);

                if (bytes.length == 2 && bytes[0] == 0x15) {
                    //此行是空行
                    if (!atTop) {
                        spaceCount++;
                    } else {
                        //此行是顶部白行
                        spaceWithStart++;
                        t = k;
                    }
                } else {
                    atTop = false;
                    //有颜色的行
                    if (spaceCount > 0) {
                        //上一行之前是由空行
                        for (int i = 0; i < spaceCount; i++) {
                            outputStream.write(ORDER_ONE_LINE);
                            newRect.add(ORDER_ONE_LINE);
                        }
                        spaceCount = 0;
                    }
                    outputStream.write(bytes);
                    newRect.add(bytes);
                }
            }

            //计算底部白色部分
            int x = mPrintHeight - 1;
            while (x > t) {
                bytes = PrintUtils.bitmapRowToBytesArrayNoPressed(mBitmap, x);
                if (bytes.length == 2 && bytes[0] == 0x15) {
                    spaceWithEnd++;
                    x--;
                } else {
                    break;
                }

            }

            // Used height excludes blank rows at both ends. spaceWithStart tells the printer at
            // which bitmap row the kept rows begin.
            usePrintHeight = mPrintHeight-spaceWithStart-spaceWithEnd;
            // Split into low and high bytes: 300 rows give low 44 and high 1. Heights of 65536 or
            // more do not fit, because high is later cut to one byte.
            int low = usePrintHeight % 256;
            int high = usePrintHeight / 256;

            int startLow = spaceWithStart % 256;
            int startHigh = spaceWithStart / 256;

            // Total queued bytes split into little-endian bytes, so 1000 bytes give 0xE8, 0x03, 0,
            // 0.
            byte[] data = outputStream.toByteArray();
            int total = data.length;
            int dataLow = total & 0xff;
            int dataMlow = (total >> 8) & 0xff;
            int dataMhigh = (total >> 16) & 0xff;
            int dataHigh = (total >> 24) & 0xff;
            // PapersNum is passed as pageNum, number as direct, and mode is fixed at 0.
            mPrinter.sendBytesData(PrintUtils.initPrintOrder(low, high, startLow,
                    startHigh, usePrintWith, 0, PapersNum, number,
                    dataLow, dataMlow, dataMhigh, dataHigh ));
            // All rows go out as one concatenated array, produced by a second toByteArray call
            // with the same content as data.
            mPrinter.sendBytesData(outputStream.toByteArray());
            mPrinter.sendBytesData(PrintUtils.ORDER_END_CMD);
        } catch (IOException ignored) {
        } finally {
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
                mBitmap = null;
            }
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static byte[] initPrintOrder(
            int low, int high,
            int paperStartLow, int paperStartHigh,
            int with, int mode,
            int pageNum, int direct,
            int dataLen1, int dataLen2, int dataLen3, int dataLen4) {
        // Returns 13 bytes in this order: 0x17, height low and high, start row low and high, width
        // in bytes, mode, pageNum, direct, then the four data-length bytes with the lowest first.
        // Each int keeps only its low eight bits.
        return new byte[] {
                //指令
                0x17,
                //len
                (byte) low, (byte) high,
                (byte) paperStartLow, (byte) paperStartHigh,//从位图的第几行开始
                //标签宽（字节数）
                (byte) with,
                (byte) mode,
                (byte) pageNum,
                (byte) direct,
                //data len
                (byte) dataLen1,
                (byte) dataLen2,
                (byte) dataLen3,
                (byte) dataLen4
        };
    }

    private static Bitmap compressBitmap(Bitmap mBitmap,int label_width, int label_height) {
        // Stretches the whole source to fill label_width*8 by label_height*8 pixels without
        // keeping the aspect ratio. A 40 by 30 label becomes 320 by 240 pixels.
        Bitmap scaled = Bitmap
                .createBitmap(label_width * 8, label_height * 8, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(scaled);
        canvas.drawBitmap(mBitmap, new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()),
                new Rect(0, 0, label_width * 8, label_height * 8), new Paint());
        return scaled;
    }

    /**
     * 画竖线
     *
     * @param beginPoint
     *            起点
     * @param endPoint
     *            终点
     * @param weight
     *            宽度
     */
    public static void drawVerticalLine(int beginPoint, int endPoint, int weight) {
        // Equal end points or a zero weight send nothing. Reversed ends are swapped so that begin
        // is never greater than end.
        if (beginPoint != endPoint && weight != 0) {
            if (beginPoint > endPoint) {
                int l = beginPoint;
                beginPoint = endPoint;
                endPoint = l;
            }
            PrinterInstance mPrinter = PrinterInstance.mPrinter;
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(0x1B);
            outputStream.write(0x27);
            outputStream.write(0x01);
            outputStream.write(0x00);
            // Positions are sent as low and high bytes. Begin 300 and end 10 are first swapped,
            // then written as 10, 0, 44, 1.
            int points_start_low = beginPoint % 256;
            int points_start_high = beginPoint / 256;
            outputStream.write(points_start_low);
            outputStream.write(points_start_high);
            int points_end_low = endPoint % 256;
            int points_end_high = endPoint / 256;
            outputStream.write(points_end_low);
            outputStream.write(points_end_high);
            outputStream.write(0x0D);

            // Weight is produced by sending the same nine-byte command weight times, so a negative
            // weight sends nothing.
            for (int i = 0; i < weight; i++) {
                mPrinter.sendBytesData(outputStream.toByteArray());
            }
            try {
                outputStream.flush();
                outputStream.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * 关机
     */
    public static void powerOff(){
        PrinterInstance mPrinter = PrinterInstance.mPrinter;
        byte[] orderPowerOFF = new byte[] { (byte) 0x1B, (byte) 0xff,
                (byte) 0x30, (byte) 0x00 };
        mPrinter.sendBytesData(orderPowerOFF);
        byte[] buffer = new byte[10];
        // Reads once after the command, and any reply bytes are discarded.
        mPrinter.read(buffer);
    }

    /**
     * 打印保存在打印机FLASH中的图片
     * @param mode
     */
    public static void onPrintDownPrinter(int mode) {
        // mode is cast to a byte and sent after 0x1C 0x50; no reply is read.
        byte[] data = new byte[]{(byte) 0x1C, (byte) 0x50, (byte) mode};
        PrinterInstance mPrinter = PrinterInstance.mPrinter;
        mPrinter.sendBytesData(data);
    }

    /**
     * 下载bitmap到打印机FLASH
     *
     * @param bitmap bitmap图像
     * @param number 图片在Flash中的编号
     */
    public static void onDownImgIntoPrinter(Bitmap bitmap, int number) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int useWidth = bitmap.getWidth() / 8;
        int useHeight = height;
        int pixelSum = useWidth * useHeight;
        // Seven header bytes, then width/8 bytes per row. The header is 0x1B 0xFE, the slot number
        // as one byte, then width in bytes and height in rows, each low byte first.
        byte[] datas = new byte[pixelSum + 7];
        datas[0] = (byte) 0x1B;
        datas[1] = (byte) 0xFE;
        datas[2] = (byte) number;
        datas[3] = (byte) (useWidth % 256);
        datas[4] = (byte) (useWidth / 256);
        datas[5] = (byte) (useHeight % 256);
        datas[6] = (byte) (useHeight / 256);

        int index = 7;
        int binarb = 0;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int color = bitmap.getPixel(j, i);
                int gray = toGray(Color.red(color), Color.green(color),
                        Color.blue(color));
                // 像素黑色
                if (gray <= 192) {
                    // Packs eight pixels per byte with the leftmost pixel in bit 7. A pixel counts
                    // as dark when its gray value is 192 or less.
                    binarb |= (1 << (7 - j % 8));
                }
                if ((j + 1) % 8 == 0) {
                    datas[index++] = (byte) binarb;
                    binarb = 0;
                }
            }
            // Resetting at the end of each row drops leftover pixels when the width is not a
            // multiple of 8. A 20-pixel row stores 2 bytes and ignores pixels 16-19.
            binarb = 0;
        }
        PrinterInstance mPrinter = PrinterInstance.mPrinter;
        // Sent in one call. Unlike printLabel, the image is not scaled, trimmed or capped at
        // MAX_WIDTH here.
        mPrinter.sendBytesData(datas);
    }

    /**
     * 根据RGB获取灰度值0-192为黑色
     *
     * @param r
     * @param g
     * @param b
     * @return
     */
    public static int toGray(int r, int g, int b) {
        // Fixed-point weighted sum whose three weights add up to 65536. Shifting by 16 therefore
        // maps white (255,255,255) to exactly 255 and black to 0.
        int gray = (19661 * r + 38666 * g + 7209 * b) >> 16;
        gray = gray & 0xFF;
        return gray;
    }

    /**
     * 将bitmap的某一行数据转成打印指令字节
     *
     * @param inputBitmap 需要转换的bitmap
     * @param rowNumber   需要转换的行数
     * @return 该行的打印数据，空行时为ORDER_ONE_LINE
     */

    public static byte[] bitmapRowToBytesArrayNoPressed(Bitmap inputBitmap, int rowNumber) {

        // Rows wider than 384 pixels are cut on the right, so a 400-pixel bitmap converts only
        // pixels 0-383.
        final int useRowWith = (inputBitmap.getWidth()<MAX_WIDTH*8?inputBitmap.getWidth():MAX_WIDTH*8);
        byte[] bs = new byte[useRowWith / 8];
        pixelToByteArray(useRowWith, inputBitmap, rowNumber, bs);

        // 最后一个非零字节的位置
        int maxLow = bs.length - 1;
        // Trailing all-white bytes are dropped, so data runs only up to the last byte holding a
        // dark pixel.
        while (maxLow >= 0 && bs[maxLow] == 0) {
            maxLow--;
        }
        byte[] bytes;
        if (maxLow>=0) {
            int startDrawLen = 0;
            // Length is two header bytes plus maxLow+1 data bytes. For example, bs = {0x80, 0,
            // 0x01, 0, 0} gives maxLow 2 and the result {0x16, 3, 0x80, 0, 0x01}.
            bytes = new byte[(maxLow + 2 + startDrawLen)+1];
            int index = 0;
            bytes[index++] = 0x16;
            bytes[index++] = (byte) (maxLow + 1 + startDrawLen);
            for (int i = 0; i < startDrawLen; i++) {
                bytes[index++] = 0x00;
            }
            for (int i = 0; i <= maxLow; i++) {
                bytes[index++] = bs[i];
            }

        }else {
            // All-white rows return the shared ORDER_ONE_LINE array itself, which the print
            // methods detect by length and first byte.
            bytes = ORDER_ONE_LINE;
        }
        return bytes;
    }

    private static void pixelToByteArray(int useRowWith, Bitmap inputBitmap, int rowNumber, byte[] bs) {
        int byteData = 0;
        int i=0;
        // Writes one byte per complete group of eight pixels into bs. When useRowWith is not a
        // multiple of 8, the last partial group is never stored. If only pixel 0 of the first
        // group is dark, bs[0] is 0x80; if only pixel 7 is dark, it is 0x01.
        for (int j = 0; j < useRowWith; j++) {
            int color = inputBitmap.getPixel(j, rowNumber);
            int gray = toGray(Color.red(color), Color.green(color),
                    Color.blue(color));
            // 像素黑色
            if (gray <= 192) {
                byteData |= (1 << (7 - j % 8));
            }
            if ((j + 1) % 8 == 0) {
                bs[i] = (byte) byteData;
                byteData = 0;
                i++;
            }
        }
    }

}
