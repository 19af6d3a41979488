/*
 * Turns Android bitmaps into command packets for a thermal printer, where every packet is 0xAA, an
 * opcode, a length, a payload and a checksum. The string path runs from bitmapParseStringArray
 * through compressSpace, compressRepeat and dealPrintData into createOrder. It yields hex strings
 * framed by start, height and end packets. The byte path packs one row at a time in
 * bitmapRowToByteArray, and cmdOrder builds binary control packets. Both paths use the same
 * dark-pixel test in toGray. Both use the same checksum: the inverted low byte of the sum of
 * opcode, length and payload bytes.
 */
package com.android.generalprint.print.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class T10ProtocolUtils {

    //一行最多能打印多少个字（T10机型48 x 8） 一个字就是8个像素
    public static int MAX_WIDTH = 48;

    //************************  二进制指令(ACSII数值)       ************************//

    //打印开始指令：AA 20
    public static int CMD_PRINT_START = 0x20;
    //打印数据指令：AA 21
    public static int CMD_PRINT_DATA = 0x21;
    //打印空行指令：AA 22
    public static int CMD_PRINT_LINE = 0x22;
    //设置打印纸宽度： AA 27
    public static int CMD_PRINT_WIDTH = 0x27;
    //打印结束指令：AA 28
    public static int CMD_PRINT_END = 0x28;
    //设置纸张间隙指令：AA 42
    public static int CMD_PRINT_GAP = 0x42;
    //设置打印浓度：AA 43
    public static int CMD_PRINT_DENSITY = 0x43;
    //设置打印速度：AA 44
    public static int CMD_PRINT_SPEED = 0x44;
    //设置打印质量：AA 46
    public static int CMD_PRINT_QUALITY = 0x46;

    //检查打印机状态 AA 70 00 8F
    public static int CMD_PRINT_CHECK = 0x70;

    //获取打印机缓存容量：AA 77 00 88
    public static int CMD_PRINT_BUFFER_SIZE = 0x77;

    //发送高度：AA 26后面再接高度值
    public static int CMD_PRINT_HEIGHT = 0x26;

    //************************  二进制指令(十六进制数组)       ************************//

    public static byte[] PRINT_STATE = {(byte) 0xAA, (byte) 0x70, (byte) 0x00, (byte) 0x8F};     // AA 70 00 8F
    public static byte[] BUFFER_SIZE_ORDER = {(byte) 0xAA, (byte) 0x77, (byte) 0x00, (byte) 0x88};// AA 77 00 88
    public static byte[] PRINT_LINE = {(byte) 0xAA, (byte) 0x22, (byte) 0x01, (byte) 0x01, (byte) 0xDB};    // AA 22 01 01 DB
    public static byte[] START_TAG = {(byte) 0xAA, (byte) 0x20, (byte) 0x00, (byte) 0xDF};                // AA 20 00 DF
    public static byte[] END_TAG = {(byte) 0xAA, (byte) 0x28, (byte) 0x00, (byte) 0xD7};                  // AA 28 00 D7


    // 根据操作码和数据生成十六进制指令
    public static String createOrder(int cmd, String data) {
        // Builds one packet as a hex string: AA, the opcode, a length counting payload bytes (two
        // hex characters each), the payload and the calcCRC checksum; an unknown opcode throws.
        String order;
        //设置纸张宽度
        if (cmd == CMD_PRINT_WIDTH) { // 设置宽度为48个字的宽（48*8）
            order = "AA270130A7";
        } else if (cmd == CMD_PRINT_START) { // 打印准备
            order = createStartTag();
        } else if (cmd == CMD_PRINT_END) { //打印结束
            order = createEndTag();
        } else if (cmd == CMD_PRINT_LINE || cmd == CMD_PRINT_DATA) { //打印行
            // A null payload throws before its length is read, with a message naming the data or
            // blank-line command.
            if (data == null) {
                if (cmd == CMD_PRINT_DATA) {
                    throw new RuntimeException("设置打印数据的时候不能为空");
                }
                if (cmd == CMD_PRINT_LINE) {
                    throw new RuntimeException("设置打印空行的时候不能为空");
                }
            }
            // 打印机图片的时候
            int l = data.length() / 2; //因为字符串中每2个字符表示是一个值
            // The checksum uses the byte count before it is split below; 200 bytes add 0xC8, the
            // same as the split bytes C0 and 08 would.
            String check = calcCRC(cmd, l, data); //计算 check 值
            StringBuffer lenBuffer = new StringBuffer();
            // Lengths above 192 are written as repeated C0 bytes followed by the remainder, so 200
            // becomes C0 08 while 192 stays the single byte C0.
            while (l > 192) {
                lenBuffer.append(String.format("%02X", 0xC0));
                l = l - 192;
            }
            lenBuffer.append(String.format("%02X", l)); //设置长度
            order = String.format("AA%02X%s%s%s", cmd, lenBuffer.toString(),
                    data, check);
        } else if (cmd == CMD_PRINT_QUALITY || cmd == CMD_PRINT_SPEED ||
                cmd == CMD_PRINT_DENSITY || cmd == CMD_PRINT_GAP) {
            if (data == null) {
                if (cmd == CMD_PRINT_GAP) {
                    throw new RuntimeException("设置纸张间隙的时候不能为空");
                } else if (cmd == CMD_PRINT_QUALITY) {
                    throw new RuntimeException("设置纸张质量的时候不能为空");
                } else if (cmd == CMD_PRINT_SPEED) {
                    throw new RuntimeException("设置纸张速度的时候不能为空");
                } else if (cmd == CMD_PRINT_DENSITY) {
                    throw new RuntimeException("设置纸张浓度的时候不能为空");
                }
            }
            int l = data.length() / 2;
            String check = calcCRC(cmd, l, data);
            // Setting packets take a single length byte with no C0 splitting, so a two-digit
            // payload gives length 01.
            order = String.format("AA%02X%02X%s%s", cmd, l, data, check);
        } else {
            throw new RuntimeException("没有发现当前操作码");
        }
        return order;
    }

    // 打印准备
    private static String createStartTag() {
        // DF is opcode 0x20 plus length 0 inverted by the calcCRC rule, matching START_TAG.
        return "AA2000DF";
    }

    // 打印结束
    private static String createEndTag() {
        // D7 is 0x28 inverted the same way, matching END_TAG.
        return "AA2800D7";
    }


    // 生成图片高度指令
    private static String createHeightTag(int height) {
        String check;
        // Heights below 256 take one byte; larger ones take two with 0xC0 ORed into the high byte,
        // so 300 (0x12C) becomes C1 2C, checksum EA from 0x26+2+0xC1+0x2C.
        if (height < 256) {
            String heightStr = String.format("%02X", height);
            check = "AA2601" + heightStr + calcCRC(CMD_PRINT_HEIGHT, 1, heightStr);
        } else {
            String heightStr = String.format("%02X%02X", 0xc0 | height >> 8, height & 0xff); //高位加0xC0标记，占用2个字节
            check = "AA2602" + heightStr + calcCRC(CMD_PRINT_HEIGHT, 2, heightStr);
        }
        Log.i(T10ProtocolUtils.class.getSimpleName(), "高度为：" + height + " 指令为：" + check);
        return check;
    }


    // 计算校验码
    private static String calcCRC(int cmd, int l, String data) {
        // Sums opcode, length and each payload byte read as hex pairs, then keeps the inverted low
        // byte; for AA 20 00 the sum 0x20 gives DF.
        char[] hexValue = data.toCharArray();
        int result = 0;
        result = result + cmd + l;
        if ((hexValue.length & 1) == 1) { // 等价于：if(hexValue.length % 2 ==1),奇数的时候
            int num = Integer.valueOf("" + hexValue[0]);
            result = result + num;
        }
        // For an odd-length string, starting at index 1 skips the lone leading digit added above,
        // so the rest pair up.
        for (int i = hexValue.length % 2; i < hexValue.length; i = i + 2) {
            String str = "" + hexValue[i] + hexValue[i + 1];
            Integer value = Integer.valueOf(str, 16); //将十六进制的字符串转换为整形
            result += value;
        }
        result = (result ^ 0xff) & 0xff;
        return String.format("%02X", result);
    }

    /**
     * Packs each pixel row into hex bytes, then hands the rows to compressSpace to trim blanks and
     * to compressRepeat to group runs and add the start, height and end packets.
     */
    public static String[] bitmapParseStringArray(Bitmap bitmap) {
        //图片像素点
        List<String> orders = new ArrayList<>();
        int mod;
        StringBuilder order = null;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            order = new StringBuilder(); //十六进制指令
            int value = 0;
            mod = 0;
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int color = bitmap.getPixel(x, y); // 从左到右的顺序
                int r = Color.red(color);
                int g = Color.green(color);
                int b = Color.blue(color);
                // A gray value at or below 192 counts as a printed dot; bit 7 holds the leftmost
                // pixel of each group of eight, so x=0 sets 0x80.
                if (toGray(r, g, b) <= 192) {
                    value |= (1 << (7 - x % 8));
                }
                mod++;
                // A final group of fewer than eight pixels never reaches mod 8 and is not
                // appended.
                if (mod == 8) { // 8个像素点组成一个字节
                    order.append(String.format("%02X", value));
                    value = 0;
                    mod = 0;
                }// 每满8个像素点后将int值转换成十6进制字符串
            }
            orders.add(order.toString()); //添加到集合
        }
        // The bitmap is recycled here, so callers cannot draw from it after this call.
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        // The left offset is the byte count missing from the 48-byte line: a 256-pixel-wide image
        // (32 bytes) gets 16, and wider images get 0.
        int fillWidth = MAX_WIDTH; //宽度不够48的时候，左边填充
        if (bitmap.getWidth() / 8 > fillWidth) {
            fillWidth = bitmap.getWidth() / 8; //宽度太大的时候，不填充
        }
        return compressSpace(orders, fillWidth - (bitmap.getWidth() / 8), bitmap.getHeight()); //优化
    }


    // 压缩空白行(每一行不是空白行)
    private static String[] compressSpace(List<String> orders, int offset, int height) {
        // Reduces each row to a skip prefix plus the bytes from its first to last nonzero byte;
        // all-zero or empty rows become the marker spaceLine, which compressRepeat sends as
        // blank-line packets.
        List<String> data = new ArrayList<>();
        for (int j = 0; j < orders.size(); j++) {
            String lineStr = orders.get(j);
            char[] line = lineStr.toCharArray();
            int start = 0;
            int end = 0;
            boolean flag = true;
            for (int i = 0; i < line.length; i++) { //统计行首的0
                if (line[i] != '0') {   //计算空格数量
                    flag = false;
                    break;
                }
                start++;
            }
            if (flag) {
                data.add("spaceLine");
                continue;
            }

            // Trailing zeros are counted only down to the first nonzero digit found above.
            for (int i = line.length - 1; i > start; i--) {
                if (line[i] != '0') {
                    break;
                }
                end += 1;
            }
            int printStart = start;
            //保证printStart是偶数
            if (start % 2 == 1) {
                printStart = start - 1;
            }
            int printLen = line.length - end - printStart;
            //保证打印长度是偶数
            if (printLen % 2 == 1) {
                printLen = printLen + 1;
            }
            // 去除空格后的字符
            String printLine = new String(line, printStart, printLen);
            String space;
            // The prefix is the blank bytes skipped, start/2 plus the left offset; above 0xC0 it
            // becomes C0 plus the excess, so 200 is written C008.
            start = start / 2;
            if (start + offset > 0XC0) { //使用两个字节表示长度
                space = String.format("C0%02X", start + offset - 0XC0);
            } else {
                space = String.format("%02X", start + offset);
            }
            data.add(space + printLine);
        }
        return compressRepeat(data, height); //优化
    }

    // 压缩同样的部分
    private static String[] compressRepeat(List<String> orders, int height) {
        // Output order is start packet, height packet, the row packets, then end packet.
        List<String> data = new ArrayList<>();
        data.add(createStartTag()); //准备
        data.add(createHeightTag(height)); //图片的高度
        int count;
        for (int i = 0; i < orders.size(); ) {
            // Equal neighbouring entries, including runs of spaceLine, go out once with a repeat
            // count.
            count = findCount(orders, i); //查找后一个行重复的次数
            if (orders.get(i).equals("spaceLine")) {   //优化空行指令
                String order = dealPrintData(CMD_PRINT_LINE, count, null);
                data.add(order);
            } else { ////跟前面行相同的指令优化
                String order = dealPrintData(CMD_PRINT_DATA, count, orders.get(i));
                data.add(order);
            }
            // Advancing by the run length puts every entry in exactly one packet.
            i += count;
        }
        data.add(createEndTag()); //结束
        return (String[]) data.toArray(new String[data.size()]); //集合转数组
    }

    // 检查后一个行重复的次数
    private static int findCount(List<String> orders, int begin) {
        // Counts the entry at begin plus each directly following equal entry, so the result is at
        // least 1.
        int sum = 1;
        int i;
        for (i = begin + 1; i < orders.size(); ) {
            if (orders.get(begin).equals(orders.get(i))) { //寻找重复
                sum += 1;
                i++;
            } else {
                break;
            }
        }
        return sum;
    }

    // 处理重复行指令
    private static String dealPrintData(int cmd, int count, String data) {
        StringBuffer l = new StringBuffer();
        // The count is sent minus one, so a single row is 00; counts of 257 or more take two bytes
        // with 0xC0 on the high byte, e.g. 300 gives 299, written C1 2B.
        count -= 1;
        if (count < 256) {
            l.append(String.format("%02X", count));
        } else {
            l.append(String.format("%02X%02X", 0xc0 | count >> 8, 0xFF & count)); //长度占用2个字节
        }
        // The repeat bytes come before the row data and count toward the length in createOrder;
        // blank lines send only the repeat bytes.
        String orders = createOrder(cmd, String.format("%s%s", l.toString(),
                (data == null ? "" : data)));
        return orders;
    }

    /**
     * Encodes one pixel row as a binary data packet using at most the first 384 pixels
     * (MAX_WIDTH*8), padding narrower images on the left by their missing whole bytes.
     */
    public static byte[] bitmapRowToByteArray(Bitmap bit, int row) {
        int value = 0;
        int mod;
        int width = bit.getWidth();
        int useWidth = width >= (MAX_WIDTH * 8) ? (MAX_WIDTH * 8) : width;
        int paddingLeft = width >= (MAX_WIDTH * 8) ? 0 : (MAX_WIDTH - (width / 8));
        byte[] data = new byte[useWidth / 8];

        int z = 0;
        mod = 0;
        for (int x = 0; x < useWidth; x++) {
            int color = bit.getPixel(x, row);
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);

            if (toGray(r, g, b) <= 192) {
                value |= (1 << (7 - x % 8));
            }
            mod++;
            if (mod == 8) {
                data[z++] = (byte) value;
                value = 0;
                mod = 0;
            }
        }
        z = -1;
        // Scans from the right for the last nonzero byte; an all-zero row becomes a blank-line
        // packet with value 0, i.e. AA 22 01 00 DC.
        for (int i = data.length - 1; i >= 0; i--) {// 找最后一个有字节值的地方
            if (data[i] != 0) {
                z = i;
                break;
            }
        }
        if (z < 0) { //空行
            return cmdOrder(CMD_PRINT_LINE);
        }
        int x = z;
        // x ends as the first nonzero byte, or as z when only that byte is set.
        for (int i = 0; i < z; i++) {
            if (data[i] != 0) { //找第一个有字节值的地方
                x = i;
                break;
            }
        }
        return printData(data, paddingLeft, x, z);
    }


    /**
     * Passes 0 as the parameter.
     */
    public static byte[] cmdOrder(int cmd) {
        return cmdOrder(cmd, 0);
    }

    /**
     * Returns a binary control packet, or null for an unknown opcode; START, END and buffer-size
     * return the shared static arrays themselves, so callers must not change them.
     */
    public static byte[] cmdOrder(int cmd, int data) {
        byte[] order;
        if (cmd == CMD_PRINT_START) {
            order = START_TAG;
        } else if (cmd == CMD_PRINT_END) {
            order = END_TAG;
        } else if (cmd == CMD_PRINT_CHECK) {
            order = new byte[]{(byte) 0xAA, (byte) 0x70, (byte) 0x00, (byte) 0x8F};
        } else if (cmd == CMD_PRINT_WIDTH) {
            order = new byte[]{(byte) 0xAA, (byte) 0x27, (byte) 0x01, (byte) 0x30, (byte) 0xA7};
        } else if (cmd == CMD_PRINT_BUFFER_SIZE) {
            order = BUFFER_SIZE_ORDER;
        } else if (cmd == CMD_PRINT_DENSITY) {
            byte param = (byte) data;
            // 0xBB - data equals the inverted sum of 0x43, length 1 and data, e.g. data 0 gives
            // 0xBB; speed, gap and quality follow the same rule with their opcodes.
            byte check = (byte) (0xBB - data);
            order = new byte[]{(byte) 0xAA, (byte) 0x43, (byte) 0x01, param, check};
        } else if (cmd == CMD_PRINT_SPEED) {
            byte param = (byte) data;
            byte check = (byte) (0xBA - data);
            order = new byte[]{(byte) 0xAA, (byte) 0x44, (byte) 0x01, param, check};
        } else if (cmd == CMD_PRINT_GAP) {
            byte param = (byte) data;
            byte check = (byte) (0xBC - data);
            order = new byte[]{(byte) 0xAA, (byte) 0x42, (byte) 0x01, param, check};
        } else if (cmd == CMD_PRINT_QUALITY) {
            byte param = (byte) data;
            byte check = (byte) (0xB8 - data);
            order = new byte[]{(byte) 0xAA, (byte) 0x46, (byte) 0x01, param, check};
        } else if (cmd == CMD_PRINT_LINE) {
            // Blank-line and height packets share the variable-length value encoding of
            // createPrintData.
            order = createPrintData(cmd, data);
        } else if (cmd == CMD_PRINT_HEIGHT) {
            order = createPrintData(cmd, data);
        } else {
            order = null;
        }
        return order;
    }

    public static byte[] createPrintData(int cmd, int data) {
        // The packet is AA, opcode, value length, one or two value bytes, and checksum; values
        // from 256 up carry 0xC0 in the high byte, as createHeightTag does.
        int length = 4;
        if (data < 256) {
            length += 1;
        } else {
            length += 2;
        }
        byte[] datas = new byte[length];
        datas[0] = (byte) 0xAA;
        datas[1] = (byte) cmd;
        datas[2] = data < 256 ? (byte) 1 : (byte) 2;
        if (data < 256) {
            datas[3] = (byte) data;
            // calcCRC runs while the last slot is still 0, so it sums only opcode, length and
            // value.
            datas[4] = calcCRC(datas, 1);
        } else {
            datas[3] = (byte) (data >> 8 | 0xc0);
            datas[4] = (byte) (data & 0xff);
            datas[5] = calcCRC(datas, 1);
        }
        return datas;
    }

    private static byte[] printData(byte[] data, int start, int min, int max) {
        // Layout is AA 21, length, repeat byte 0 (one row, as in dealPrintData), skip byte, bytes
        // min to max, checksum; min 2 and max 5 give 4 data bytes and length 6.
        int dataLen = max - min + 1;
        byte[] printData = new byte[dataLen + 6];
        printData[0] = (byte) 0xAA;
        printData[1] = (byte) CMD_PRINT_DATA;
        printData[2] = (byte) (dataLen + 2);
        printData[3] = 0;
        // The skip is left padding plus leading blank bytes; with the 48-byte cap it is at most
        // 47, so one byte holds it.
        printData[4] = (byte) (start + min);
        for (int i = 0; i < dataLen; i++) {
            printData[5 + i] = data[min + i];
        }
        printData[5 + dataLen] = T10ProtocolUtils.calcCRC(printData, 1);
        return printData;
    }

    // 校验码计算
    public static byte calcCRC(byte[] data, int begin) {
        // Adds the bytes as signed values from begin to the end; only the low eight bits matter,
        // so the result is the inverted low byte, as in the string version.
        int total = 0;
        for (int i = begin; i < data.length; i++) {
            total += data[i];
        }
        return (byte) ((total ^ 0xFF) & 0xFF);
    }

    private static int toGray(int r, int g, int b) {
        // The weights 19661, 38666 and 7209 sum to 65536, so the shift gives a weighted average
        // from 0 to 255; white gives 255 and stays unprinted.
        return ((r * 19661 + g * 38666 + b * 7209) >> 16)
                & 0xFF;
    }
}
