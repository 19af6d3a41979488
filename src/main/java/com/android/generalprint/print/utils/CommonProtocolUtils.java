/*
 * Turns a bitmap into printer command bytes by two routes. bitmapParseByteArray packs each row at
 * one bit per pixel and wraps every row in its own fixed frame. bitmapParseByteNewArray packs rows
 * the same way, then compress run-length encodes them into start, blank-line, repeat and literal
 * commands built by the create helpers. Both recycle the bitmap they are given, so callers must
 * not draw it again. integerListToBytes flattens the integer command values into bytes.
 */
package com.android.generalprint.print.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * 转换成成byte数组为指令码
 */

public class CommonProtocolUtils {

    /**
     * Each row becomes width/8 + 4 bytes: 0x16, the byte count, the packed pixels, then 0x15 and
     * 1; columns past the last full group of eight are dropped. A 16-pixel row gives 0x16, 2, b0,
     * b1, 0x15, 1.
     */
    public static byte[] bitmapParseByteArray(Bitmap bitmap) {
        int i, j, k, bitwidth, height;
        bitwidth = bitmap.getWidth();
        height = bitmap.getHeight();
        int s = 0;
        int[] p = new int[8];
        byte[] bitbuf = new byte[bitwidth / 8];
        byte[] imgbuf = new byte[(bitwidth / 8 + 4) * height];
        for (i = 0; i < height; i++) {
            for (j = 0; j < bitwidth / 8; j++) {
                for (k = 0; k < 8; k++) {
                    // Only a pixel exactly equal to opaque Color.WHITE counts as blank; every
                    // other colour, including fully transparent, sets its bit.
                    if (bitmap.getPixel(j * 8 + k, i) == Color.WHITE) {//白色点不打印
                        p[k] = 0;
                    } else {
                        p[k] = 1;
                    }
                }
                // Bits are packed leftmost pixel first, so dark pixels at offsets 0 and 7 give 128
                // + 1 = 129, stored as the byte 0x81.
                int value = p[0] * 128 + p[1] * 64 + p[2] * 32 + p[3] * 16 + p[4] * 8
                        + p[5] * 4 + p[6] * 2 + p[7];
                bitbuf[j] = (byte) value;
            }
            // s always points at the last byte written and is pre-incremented, so only the very
            // first row writes at index 0 without advancing.
            if (i != 0) {
                imgbuf[++s] = 0x16;
            } else {
                imgbuf[s] = 0x16;
            }
            // The count occupies one byte, so only its low eight bits survive.
            imgbuf[++s] = (byte) (0 + bitwidth / 8);
            for (k = 0; k < bitwidth / 8; k++) {
                imgbuf[++s] = bitbuf[k];
            }
            //控制后走纸
            imgbuf[++s] = 0x15;
            imgbuf[++s] = (byte) 1;
        }

        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return imgbuf;
    }

    /**
     * 把一个集合转换成为字节数组
     *
     * @param list 集合
     * @return 字节数组
     */
    public static byte[] integerListToBytes(List<Integer> list) {
        // A null list yields null rather than an empty array, and each value keeps only its low
        // eight bits.
        byte[] result = null;
        if (list != null) {
            result = new byte[list.size()];
            for (int i = 0; i < list.size(); i++) {
                result[i] = list.get(i).byteValue();
            }
        }
        return result;
    }


    public static List<List<Integer>> bitmapParseByteNewArray(Bitmap bitmap) {
        int bitmapWidth = bitmap.getWidth();//获取位图的宽
        int bitmapHeight = bitmap.getHeight();//获取位图的高

        List<List<Integer>> order = new ArrayList<>();

        for (int i = 0; i < bitmapHeight; i++) {
            List<Integer> singLine = new ArrayList<>();
            int sum = 0;
            for (int j = 0; j < bitmapWidth; j++) {
                int pixels = bitmap.getPixel(j, i);
                // Grey is a weighted sum truncated to an int, and fully transparent pixels are
                // forced to white. A level of 192 or less sets the bit, so pure red (grey 76)
                // prints while a light grey of 200 does not.
                int grey = (int) (Color.red(pixels) * 0.3 + Color.green(pixels) * 0.59 + Color.blue(pixels) * 0.11);
                if (Color.alpha(pixels) == 0) grey = 255;
                if (grey <= 192) {
                    sum |= 1 << (7 - j % 8);
                }
                // A byte is appended only after its eighth pixel, so a trailing partial group is
                // discarded.
                if ((j + 1) % 8 == 0) {
                    singLine.add(sum);
                    sum = 0;
                }

            }
            order.add(singLine);
        }
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return compress(order, bitmapHeight);
    }


    /**
     * 压缩图片
     */
    private static List<List<Integer>> compress(List<List<Integer>> order, int height) {
        List<List<Repeat>> data = new ArrayList<>();

        for (int i = 0; i < order.size(); i++) {
            data.add(new ArrayList<>());
            List<Integer> orderLine = order.get(i);
            int lenLine = orderLine.size();
            // The 0xFFFF sentinel never equals a packed byte, so the last run closes at e =
            // lenLine; the sentinel is removed afterwards. Boxed values are compared with equals.
            // A row of 0, 0, 5, 7, 7 gives runs (2,0), (1,5), (2,7).
            orderLine.add(0xFFFF);
            int s = 0;
            for (int e = 1; e <= lenLine; e++) {
                if (!orderLine.get(s).equals(orderLine.get(e))) {
                    data.get(i).add(new Repeat(e - s, orderLine.get(s)));
                    s = e;
                }
            }
            orderLine.remove(lenLine);
        }

        List<List<Integer>> result = new ArrayList<>();

        //创建出开始的指令集合
        result.add(createStartTag(height));
        for (int i = 0; i < data.size(); i++) {
            List<Repeat> dataLine = data.get(i);

            // A row made of one zero run is blank, and consecutive blank rows merge into one
            // space-line tag while the index skips past them. A row with no bytes has no runs and
            // takes the literal branch.
            if (dataLine.size() == 1) {
                if (dataLine.get(0).value == 0) {//代表是空白行
                    int sum = 1;
                    for (int j = i + 1; j < data.size(); j++) {
                        if (data.get(j).size() == 1 && data.get(j).get(0).value == 0) {
                            sum += 1;
                        } else {
                            break;
                        }
                    }
                    result.add(createSpaceLineTag(sum));
                    i += (sum - 1);
                } else {
                    result.add(createCommonTag(dataLine.get(0).value, dataLine.get(0).count));
                }
            } else {

                result.add(createOtherCommTag(dataLine));
            }
        }
        return result;
    }

    /**
     * 创建开始指令
     */
    private static List<Integer> createStartTag(int height) {
        int m = 0;
        int fn = 0;
        int fm = 0;
        // The height is split into low and high bytes, so 300 rows give 44 and 1.
        int nL = height % 256;
        int nH = height / 256;

        List<Integer> data = new ArrayList<>();
        data.add(0x17);
        data.add(m);
        data.add(nL);
        data.add(nH);
        data.add(fn);
        data.add(fm);

        return data;
    }

    private static List<Integer> createSpaceLineTag(int line) {
        List<Integer> data = new ArrayList<>();
        // Blank rows are emitted at most 255 per 0x15 pair, so 600 rows give 255, 255 and 90.
        while (line > 0) {
            int used;
            if (line > 255) {
                used = 255;
            } else {
                used = line;
            }
            data.add(0x15);
            data.add(used);
            line -= used;
        }
        return data;
    }


    //创建出一个公共的指令的内容
    private static List<Integer> createCommonTag(int value, int count) {
        List<Integer> result = new ArrayList<>();
        result.add(0x18);
        result.addAll(createCommon(value, count));
        result.add(0);
        return result;
    }

    /**
     * 创建非公共指令的结果
     */
    private static List<Integer> createOtherCommTag(List<Repeat> dataLine) {
        List<Integer> result = new ArrayList<>();
        result.add(0x18);
        int s = 0;
        int len = dataLine.size();

        for (int i = 0; i < dataLine.size(); i++) {
            if (dataLine.get(i).count != 1) {
                // Count-one runs are held as pending literals. A longer run first flushes them
                // through createOther, then emits itself as a repeat. Runs (1,3), (1,4), (3,0),
                // (1,9) give 0x18, 2, 3, 4, 0x83, 0, 1, 9, 0.
                if (s <= i - 1) {
                    result.addAll(createOther(dataLine, s, i - 1));
                }
                result.addAll(createCommon(dataLine.get(i).value, dataLine.get(i).count));
                //更新比较开始的位置
                s = i + 1;
            } else {
                if (i == len - 1) {
                    //s到i内的所有数字都要放到结果中
                    result.addAll(createOther(dataLine, s, i));
                }
            }
        }

        result.add(0);
        return result;
    }

    /**
     * 创建一个可重复的内容
     *
     * @param value 重复的值
     * @param count 重复多少次
     */
    private static List<Integer> createCommon(int value, int count) {
        List<Integer> data = new ArrayList<>();
        while (count > 0) {
            int used;
            if (count > 127) {
                used = 127;
            } else {
                used = count;
            }
            // Repeat headers set the high bit and carry up to 127 in the low bits, so 300 copies
            // become headers 0xFF, 0xFF and 0xAE, each followed by the value.
            data.add(used | 0x80);
            data.add(value);
            count -= used;
        }
        return data;
    }

    /**
     * 把一点点数据进行处理
     */
    private static List<Integer> createOther(List<Repeat> data, int s, int e) {
        List<Integer> result = new ArrayList<>();
        int useLen;
        int ss = s;
        int len = e - s + 1;

        while (len > 0) {
            if (len > 127) {
                useLen = 127;
            } else {
                useLen = len;
            }
            // Literal headers leave the high bit clear, which is how they differ from repeat
            // headers; each header covers up to 127 values.
            result.add(useLen);

            for (int i = 0; i < useLen; i++) {
                result.add(data.get(ss + i).value);
            }
            ss += useLen;
            len -= useLen;
        }
        return result;
    }

    static class Repeat {
        int count;//重复次数
        int value;//对应的值

        public Repeat(int count, int value) {
            this.count = count;
            this.value = value;
        }
    }
}
