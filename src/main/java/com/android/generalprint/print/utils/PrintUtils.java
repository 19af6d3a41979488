/*
 * Renders printable content into ARGB bitmaps: one-dimensional barcodes with an optional caption,
 * QR codes, rotated lines and wrapped, styled text. Barcode and QR pixels come from ZXing bit
 * matrices, with set modules painted opaque black and the rest transparent white. draw1DBarCode
 * gets its bars from getPixels and its caption from getText. getText leaves the caption's drawn
 * width in the shared static useWidth for centring, so those two calls must stay in that order.
 * drawText lays text out line by line using getSingleLineData and the style bits tested by
 * checkState.
 */
package com.android.generalprint.print.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.Code93Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

public class PrintUtils {
    /**
     * The style values are separate bits that combine with OR, such as FONT_BOLD | FONT_UNDER = 5.
     * FONT_NORMAL has no bit and never matches in checkState.
     */
    public static int FONT_NORMAL = 0;
    public static int FONT_BOLD = 1;
    public static int FONT_ITALIC = 2;
    public static int FONT_UNDER = 4;


    /**
     * Holds the pixel width of the caption last drawn by getText, which draw1DBarCode reads
     * straight afterwards to centre it. Being static, it is shared by every call.
     */
    private static int useWidth = 0;

    /**
     * 绘制一个一维码
     *
     * @param content 要打印的内容
     * @param format  要打印的一维码的条形码的样式
     * @param qrWidth 一维码的宽度
     * @param low     底部文字区域的高度
     * @param hight   一维码的高度
     */
    public static Bitmap draw1DBarCode(String content, BarcodeFormat format, int qrWidth, int hight, int low) {
        //图片的大小
        //底部空出低的空间给文字
        Bitmap bitmap = Bitmap.createBitmap(qrWidth, hight + low, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        //获取像素数组
        int[] pixels = getPixels(content, qrWidth, hight, format);
        // Only the top hight rows get bar pixels; the caption strip below starts out transparent.
        bitmap.setPixels(pixels, 0, qrWidth, 0, 0, qrWidth, hight);
        if (low != 0) {
            Bitmap text = getText(content, qrWidth, low, low);
            // The caption uses a font size equal to the strip height and is centred on what was
            // actually drawn: a 300-pixel width with 120 pixels of text gives left = 90.
            int left = (text.getWidth() - useWidth) / 2;
            canvas.drawBitmap(text, left, hight, new Paint());
        }
        return bitmap;
    }

    /**
     * 绘画一个二维码
     *
     * @param content 要放的内容
     * @param qrWidth 二维码的的宽
     * @param hight   二维码的高
     * @return 生成失败时为null
     */
    public static Bitmap draw2DQRCode(String content, int qrWidth, int hight) {
        Bitmap result = null;
        try {
            // A 200 by 150 request gives a 200 by 200 code.
            int real_len = qrWidth > hight ? qrWidth : hight;//二维码统一取长宽中较大的那么进行生成
            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            //设置二维码的边缘空白
            hints.put(EncodeHintType.MARGIN, 0);
            QRCodeWriter writer = new QRCodeWriter();
            // UTF-8 is the character set and the quiet zone is removed, so the modules reach the
            // bitmap edges.
            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, real_len, real_len, hints);
            int[] pixels = new int[real_len * real_len];
            for (int y = 0; y < real_len; y++) {
                for (int x = 0; x < real_len; x++) {
                    if (matrix.get(x, y)) {
                        pixels[y * real_len + x] = 0xFF000000;
                    } else {
                        // Light modules are transparent white, which bitmapParseByteNewArray
                        // treats as blank because their alpha is 0.
                        pixels[y * real_len + x] = 0x00FFFFFF;
                    }
                }
            }
            result = Bitmap.createBitmap(real_len, real_len, Bitmap.Config.ARGB_8888);
            result.setPixels(pixels, 0, real_len, 0, 0, real_len, real_len);
        } catch (WriterException e) {
            result = null;
        }
        return result;
    }

    /**
     * 画一条直线
     *
     * @param len   直线长度
     * @param th    直线宽度
     * @param angle 旋转角度
     */
    public static Bitmap drawLine(int len, int th, int angle) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(th);
        Bitmap bitmap = Bitmap.createBitmap(len, th, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The stroke is centred on the middle row, th / 2 by integer division, so it fills the
        // full th height before rotation about the centre.
        canvas.drawLine(0, th / 2, len, th / 2, paint);
        Bitmap result = rotateBitmap(bitmap, angle);
        // The unrotated source is recycled and the rotated copy is returned, which is null if
        // rotateBitmap ran out of memory.
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return result;
    }

    /**
     * 获取对应的条形码的像素
     *
     * @param content 要打印的内容
     * @param qrWidth 宽
     * @param hight   高
     * @param format  条形码的样式
     */
    private static int[] getPixels(String content, int qrWidth, int hight, BarcodeFormat format) {
        try {
            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            //设置条码的边缘空白
            hints.put(EncodeHintType.MARGIN, 0);
            BitMatrix matrix = null;
            //获取对应的条形码的数据
            if (format == BarcodeFormat.CODE_128) {
                Code128Writer code128Writer = new Code128Writer();
                matrix = code128Writer.encode(content, BarcodeFormat.CODE_128, qrWidth, hight, hints);
            } else if (format == BarcodeFormat.CODE_93) {
                Code93Writer code93Writer = new Code93Writer();
                matrix = code93Writer.encode(content, BarcodeFormat.CODE_93, qrWidth, hight, hints);
            } else if (format == BarcodeFormat.CODE_39) {
                Code39Writer code39Writer = new Code39Writer();
                matrix = code39Writer.encode(content, BarcodeFormat.CODE_39, qrWidth, hight, hints);
            }
            int[] pixels = new int[qrWidth * hight];
            for (int y = 0; y < hight; y++) {
                for (int x = 0; x < qrWidth; x++) {
                    if (matrix.get(x, y)) {
                        pixels[y * qrWidth + x] = 0xFF000000;
                    } else {
                        pixels[y * qrWidth + x] = 0x00FFFFFF;
                    }
                }
            }
            return pixels;
        } catch (Exception e) {
            throw new RuntimeException("绘制一维码出错");
        }
    }

    /**
     * 获取文字的Bitmap
     *
     * @param content  文字内容
     * @param qrWidth  文字的宽
     * @param hight    文字的高
     * @param fontsize 文字的大小
     */
    private static Bitmap getText(String content, int qrWidth, int hight, int fontsize) {
        String word;
        char[] c;
        Bitmap bitmap = Bitmap.createBitmap(qrWidth, hight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        TextPaint tp = new TextPaint();
        tp.setAntiAlias(true);
        //设置颜色为黑色
        tp.setColor(0xFF000000);
        tp.setTextSize(fontsize);

        //把文字转换成字符数组
        c = content.toCharArray();
        float start = 0;
        // Characters are measured and drawn one at a time from the left, stopping at the first
        // that would pass qrWidth, so long content is cut off rather than wrapped.
        for (int i = 0; i < c.length; i++) {
            //进行一个字符一个字符的填充
            word = String.valueOf(c[i]);
            float width = tp.measureText(word);
            if (start + width <= qrWidth) {
                // The baseline sits 3 pixels above the font size, so size 20 draws at y = 17.
                canvas.drawText(word, start, fontsize - 3, tp);
                start += width;
            } else {
                break;
            }
        }
        useWidth = (int) start;
        return bitmap;
    }

    /**
     * 旋转图片
     *
     * @param bm   要旋转的图片
     * @param rote 要旋转的角度
     * @return 内存不足时为null
     */
    public static Bitmap rotateBitmap(Bitmap bm, int rote) {
        Bitmap result = null;
        Matrix m = new Matrix();
        // Rotation is about the centre with filtering on, and createBitmap sizes the result to the
        // rotated bounds; running out of memory returns null instead of throwing.
        m.setRotate(rote, (float) bm.getWidth() / 2, (float) bm.getHeight() / 2);
        try {
            result = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);//重新生成图片
        } catch (OutOfMemoryError ex) {
        }
        return result;
    }

    /**
     * 获取对应格式的打印的文档提
     *
     * @param str       打印文档内容
     * @param qrWidth   对应的宽
     * @param qrHeight  对应的高
     * @param size      字体大小
     * @param fontstyle 字体样式
     */
    public static Bitmap drawText(String str, int qrWidth, int qrHeight, int size, int fontstyle) {
        float y = 0;
        char[] c = str.toCharArray();
        //高度额外加上3像素
        Bitmap bitmap = Bitmap.createBitmap(qrWidth, qrHeight + 3, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        TextPaint tp = new TextPaint();
        tp.setAntiAlias(true);
        //设置颜色为黑色
        tp.setColor(0xFF000000);
        tp.setTextSize(size);

        //校验下划线是否存在
        if (checkState(PrintUtils.FONT_UNDER, fontstyle)) {
            tp.setUnderlineText(true);
        }
        Typeface font = null;
        // The bold and italic bits pick one of four styles of the same named family.
        if (checkState(fontstyle, FONT_BOLD) && checkState(FONT_ITALIC, fontstyle)) {//两个都是有效的
            // 设置为粗体而且是斜体的字体
            font = Typeface.create("宋体", Typeface.BOLD_ITALIC);
        } else if (checkState(fontstyle, FONT_BOLD)) {
            // 设置为粗体的字体
            font = Typeface.create("宋体", Typeface.BOLD);
        } else if (checkState(FONT_ITALIC, fontstyle)) {
            // 设置为斜体的字体
            font = Typeface.create("宋体", Typeface.ITALIC);
        } else {
            font = Typeface.create("宋体", Typeface.NORMAL);
        }
        tp.setTypeface(font);
        //必须在设置了字体样式之后才能调用这个方法 不然测量到的结果是错误的
        Paint.FontMetrics fm = tp.getFontMetrics();
        float fontHeight = fm.descent - fm.ascent;
        // Line pitch is the font's ascent-to-descent span capped at size, so at size 24 a 28-pixel
        // span gives baselines at 24, 48 and so on.
        if (fontHeight > size) {//行高不超过字体大小
            fontHeight = size;
        }

        //把当前数据进行按照规则来实现一个转换
        for (int i = 0; i < c.length; ) {
            //获取到对应的一行的数组
            float[] line = getSingleLineData(i, c, qrWidth, tp);
            // A character wider than the line takes a line of its own, clipped.
            if (line[1] == 0) line[1] = 1;
            //然后进行实际的处理
            float start = line[0];
            // Each line starts at line[0], which getSingleLineData always returns as 0, and the
            // index then advances by the count drawn. Lines past the bitmap's height fall outside
            // the canvas.
            for (int j = 0; j < (int) line[1]; j++) {
                canvas.drawText(String.valueOf(c[i + j]), start, y + fontHeight, tp);
                start += tp.measureText(String.valueOf(c[i + j]));
            }
            i += (int) line[1];
            y += fontHeight;
        }
        return bitmap;
    }

    /**
     * 判断字体设置项是否存在
     *
     * @return true:字体样式的设置项存在 false:否则
     */
    private static boolean checkState(int fontstyle, int needfontstyle) {
        if ((fontstyle & needfontstyle) != 0) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * 由传入的char数组,在指定的宽度内计算出该字符串能画多少个
     *
     * @param start 从哪儿开始画
     * @param data  要操作的数组
     * @param limit_width 最大的像素的宽的位置
     * @return 左边留白的大小 总共能画多少个
     */
    public static float[] getSingleLineData(int start, char[] data, int limit_width, Paint tp) {
        float start_x = 0;
        //实际的宽的范围
        float real_width = 0;
        // Widths accumulate while the next character still fits within limit_width, and the first
        // that would overflow ends the line. Ten-pixel characters with a limit of 35 give a count
        // of 3.
        for (int i = start; i < data.length; i++) {
            float width = tp.measureText(String.valueOf(data[i]));
            if (real_width + width <= limit_width) {
                real_width += width;
            } else {
                //从0到i-1说明这么多是可以被打印的,从i到data.length是不被打印的
                return new float[]{start_x, i - start};
            }
        }
        // Reaching the end returns all remaining characters, which is 0 when start equals the
        // array length.
        return new float[]{start_x, data.length - start};
    }
}
