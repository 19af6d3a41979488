/*
 * Holds a label's size in millimetres, margins, print settings and its list of drawable elements,
 * and loads a label from an XML file under the app's content path. getLabelById runs an
 * XmlPullParser event loop. The document-start event builds the label from a database row. Flags
 * set by the header, printinfo and element start tags then send each nested tag to initHeader,
 * initPrintInfo or initElement, and an element end tag finishes the element being built and
 * appends it. labelToXlsd writes a line-based text export, and the private builders turn header
 * fields and elements into XML fragments through the createTag overloads.
 */
package com.brabevia.label;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import com.google.zxing.BarcodeFormat;
import com.brabevia.core.SqliteHelper;
import com.brabevia.kmprinter.Global;
import com.brabevia.kmprinter.MainActivity;
import com.brabevia.tool.utility;
import com.brabevia.utils.Base64Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.xmlpull.v1.XmlPullParser;

public class label implements Cloneable,Serializable
{
	private static final long serialVersionUID = 1538244019260047733L;
	public String LabelId;
	public String LabelName;
	public int rate = 0;//比例
	public float scale = 1.0f;//比例
	
	public float Width;//宽度（MM)
    public float Height;//高度（MM）
    public float gap = 3f;//标签间隙（MM）
    public float leftMargin = 0f;//左边界（MM）
    public float topMargin = 0f;//上边界（MM）
    public String backGroundImageUrl = "";
    /**
     * Replaced in the constructor by a clone of the global print info; this default instance
     * remains only if that clone throws.
     */
    public printinfo Printinfo  = new printinfo();
	public boolean isNotSave = false;
	public int dpi =0;
	public int printCopies = 1;
	public String DataSourcePath = "";
	/**
	 * AddElement and RemoveAll set this to Elements.size(). initHeader overwrites it with the
	 * file's value, and getLabelById appends elements without touching it.
	 */
	public int ElementCount = 0;
	/**
	 * After each AddElement an empty Message is passed to dispatchMessage, which runs the handler
	 * at once on the calling thread rather than queuing it.
	 */
	public Handler ElementHandler;
	/**
	 * The lock is taken only inside AddElement; getLabelById, RemoveAll and callers of GetElements
	 * reach this list directly.
	 */
	public List<element> Elements = new ArrayList<element>() ;
	public String[] colNameStrings;
	/**
	 * The constructor assigns the same clone to both Printinfo and currentPrintInfo, so settings
	 * read by initPrintInfo show through either field until one of them is reassigned.
	 */
	public printinfo currentPrintInfo = null;
	/**
	 * LabelId starts empty and is set by the loader. If cloning the global print info throws, the
	 * stack trace is printed, Printinfo keeps its field default and currentPrintInfo stays null.
	 */
	public label(String lbName,float LbWidth,float LbHeight)
	{
		LabelId = "";
		LabelName = lbName;
		Width = LbWidth;
        Height = LbHeight;
        try {
			this.Printinfo = this.currentPrintInfo = (printinfo)Global.globalPrintInfo().clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 锁
	 */
	Lock lock = new ReentrantLock();
	/**
	 * 插入元素
	 */
	public void AddElement(String key,element el)
	{
		// Only the add itself runs under the lock. The count update and the handler call happen
		// after the lock is released.
		lock.lock();
		Elements.add(el);
		lock.unlock();
		ElementCount = Elements.size();
		if(ElementHandler!=null)
		    ElementHandler.dispatchMessage(new Message());
	}
	/**
	 * 获取元素
	 */
	public List<element> GetElements()
	{
		// Returns the live list itself, so changes made through it skip the lock and leave
		// ElementCount stale.
		return Elements;
	}
	/**
	 * 删除所有元素
	 */
	public void RemoveAll()
	{
		// Sets ElementCount to 0 but sends no message to ElementHandler, unlike AddElement.
		Elements.clear();
		ElementCount = Elements.size();
	}
	/**
	 * 复制label
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone gives a shallow copy, so the copy shares the Elements list, both print info
		// objects and the handler with the original.
		return super.clone();
	}
	/**
	 * Returns null when the database has no row for the id, or when any exception escapes the
	 * loop, such as a missing file or an unparsable size. The three flags record which container
	 * tag the parser is inside.
	 */
	public static label getLabelById(String labelId)
	{
		label lb = null;
		boolean isheader = false;
		boolean iselement = false;
		boolean isprintinfo = false;
		// For id "7" the file read is <contentPath>/BrabeViaPrinter/labels/7.xml.
		String lpath = MainActivity.contentPathString +"/BrabeViaPrinter/labels/"+labelId+".xml";
		File xmlFile = new File(lpath);
		FileInputStream fileIS = null;
        XmlPullParser parser = null;
		try {
	           fileIS = new FileInputStream(xmlFile);
			 //创建一个XmlPullParser 解析对象
            parser = Xml.newPullParser();
            parser.setInput(fileIS, "utf-8");
            int eventType = parser.getEventType();
            element lbElement = null;
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                //读取元素名
                String nodeName = parser.getName();
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                	// Index 0 of the row is used as the id, index 1 as the name and index 2 as the
                	// size text.
                	String[] lbinfo = SqliteHelper.GetLabelInfoById(labelId);
                    if (lbinfo == null) return null;
                    // A size of "40×30" splits into width 40 and height 30. Width and Height
                    // header tags read later overwrite these values.
                    String[] lengtharr = lbinfo[2].split("×");
                    // 文档开始事件,可以进行数据初始化处理
                    lb = new label(lbinfo[1], Float.parseFloat(lengtharr[0]),Float.parseFloat(lengtharr[1]));
                    lb.LabelId = lbinfo[0];
                    break;
                case XmlPullParser.START_TAG:
                    // 开始元素事件
                    if ("header".equals(nodeName)) isheader = true;
                    if ("element".equals(nodeName)) iselement = true;
                    if ("printinfo".equals(nodeName)) isprintinfo = true;

                    if (isheader) label.initHeader(lb, parser);
                    
                    if (isprintinfo) label.initPrintInfo(lb, parser);
                    
                    // If a child tag's text fails to parse, or a subtype cast fails, initElement
                    // returns null. The element being built is then dropped, and its later
                    // children are ignored until the next element tag.
                    if (iselement) lbElement = label.initElement(lb,parser,lbElement);
                    break;
                case XmlPullParser.END_TAG:
                    // 结束元素事件
                    if ("header".equals(nodeName)) isheader = false;
                    
                    if ("printinfo".equals(nodeName)) isprintinfo = false;
                    
                    if ("element".equals(nodeName))
                    {
                    	iselement = false;
                    	if (lbElement != null) 
                    	{
                    		// Case 6 in initElement builds a txtelement, so a type of 6 marks a
                    		// text element whose text image is drawn before init runs.
                    		if (lbElement.type == 6) 
                    		{
	 		                    ((txtelement) lbElement).drawTxtImage();
							}
	 		                lbElement.init();
	 		                // Appended directly rather than through AddElement, so no lock is
	 		                // taken, ElementCount is not updated and no handler message is sent.
	 		                lb.Elements.add(lbElement);
						}
					}
                    break;
                default:
                	break;
				}
                // nextText inside the handlers leaves the parser on the child's end tag, and this
                // call steps past it. As a result the END_TAG case only sees container tags and
                // tags with no handled text.
                eventType = parser.next();
            }
		} catch (Exception e) {
			// Every failure yields null. The finally block still closes the stream.
			return null;
		} finally {
			if (fileIS != null) try { fileIS.close(); } catch (Exception e) { }
		}
		return lb;
	}
	
	/**
	 * An element start tag creates a new element from the type code in its first attribute. Codes
	 * 1 to 6 give a CODE_128 one-dimensional barcode, a 2D barcode, an image, a line, a table and
	 * a text element. Any other start tag sets one field on the element passed in, and that
	 * element is returned. Codes outside 1 to 6 return null.
	 */
	public static element initElement(label lb,XmlPullParser parser,element Lbelement)
	{
		element ele = null;
		try {
			String elementName = parser.getName();
			if (elementName.equals("element"))
            {
                // Reads the attribute by position, so the type must be the first attribute on the
                // tag.
                int ValueType = Integer.parseInt(parser.getAttributeValue(0));
				switch (ValueType)
				{
					case 1:
						Lbelement = new barcode1delement("", BarcodeFormat.CODE_128, 0f, 0f, 0f, 0f, 1.0f);
						break;
					case 2:
						Property property = new Property();
						Lbelement = new barcode2delement("", property, 0f, 0f, 0f, 0f, 1.0f);
						break;
					case 3:
						Lbelement = new imageelement(null, 0f , 0f);
						break;
					case 4:
						Lbelement = new lineelement(0f, 0f, 0f, 0f, 0f, 0f,1.0f);
						break;
					case 5:
						Lbelement = new tableelement(0,0, 0f, 0f, 0f, 0f,0f,1.0f);
						break;
					case 6:
						// The default text box is 30 mm by 5 mm, converted with utility.MM2Px
						// before being handed to txtelement.
						float txtwidth = utility.MM2Px(30f);
						float txtheight = utility.MM2Px(5f);
						Lbelement = new txtelement("", 0f, 0f, txtwidth, txtheight,  0f, 1f,1f);
						break;
					default:
						return null;
				}
			}
			else
			{
				// Child tags that arrive before any element tag, or after an unknown type code,
				// are ignored because no element is being built.
				if (Lbelement == null) return null;
				if ("LbSelectRectBottom".equals(elementName))
				{
					Lbelement.LbSelectRectBottom = Float.parseFloat(parser.nextText());
				}
				else if ("LbSelectRectLeft".equals(elementName))
				{
					Lbelement.LbSelectRectLeft = Float.parseFloat(parser.nextText());
				}
				else if ("LbelectRectRight".equals(elementName))
				{
					Lbelement.LbelectRectRight = Float.parseFloat(parser.nextText());
				}
				else if ("LbelectRectTop".equals(elementName))
				{
					Lbelement.LbelectRectTop = Float.parseFloat(parser.nextText());
				}
				else if ("LtSelectRectBottom".equals(elementName))
				{
					Lbelement.LtSelectRectBottom = Float.parseFloat(parser.nextText());
				}
				else if ("LtSelectRectLeft".equals(elementName))
				{
					Lbelement.LtSelectRectLeft = Float.parseFloat(parser.nextText());
				}
				else if ("LtSelectRectRight".equals(elementName))
				{
					Lbelement.LtSelectRectRight = Float.parseFloat(parser.nextText());
				}
				else if ("LtSelectRectTop".equals(elementName))
				{
					Lbelement.LtSelectRectTop = Float.parseFloat(parser.nextText());
				}
				else if ("RbSelectRectBottom".equals(elementName))
				{
					Lbelement.RbSelectRectBottom = Float.parseFloat(parser.nextText());
				}
				else if ("RbSelectRectLeft".equals(elementName))
				{
					Lbelement.RbSelectRectLeft = Float.parseFloat(parser.nextText());
				}
				else if ("RbSelectRectRight".equals(elementName))
				{
					Lbelement.RbSelectRectRight = Float.parseFloat(parser.nextText());
				}
				else if ("RbSelectRectTop".equals(elementName))
				{
					Lbelement.RbSelectRectTop = Float.parseFloat(parser.nextText());
				}
				else if ("RectBottom".equals(elementName))
				{
					Lbelement.RectBottom = Float.parseFloat(parser.nextText());
				}
				else if ("RectLeft".equals(elementName))
				{
					Lbelement.RectLeft = Float.parseFloat(parser.nextText());
				}
				else if ("RectRight".equals(elementName))
				{
					Lbelement.RectRight = Float.parseFloat(parser.nextText());
				}
				else if ("RectTop".equals(elementName))
				{
					Lbelement.RectTop = Float.parseFloat(parser.nextText());
				}
				else if ("RtSelectRectBottom".equals(elementName))
				{
					Lbelement.RtSelectRectBottom = Float.parseFloat(parser.nextText());
				}
				else if ("RtSelectRectLeft".equals(elementName))
				{
					Lbelement.RtSelectRectLeft = Float.parseFloat(parser.nextText());
				}
				else if ("RtSelectRectRight".equals(elementName))
				{
					Lbelement.RtSelectRectRight = Float.parseFloat(parser.nextText());
				}
				else if ("RtSelectRectTop".equals(elementName))
				{
					Lbelement.RtSelectRectTop = Float.parseFloat(parser.nextText());
				}
				else if ("Title".equals(elementName))
				{
					Lbelement.Title = parser.nextText();
				}
				else if ("_content".equals(elementName))
				{
					Lbelement._content = parser.nextText();
				}
				else if ("barckgroundTransparency".equals(elementName))
				{
					Lbelement.barckgroundTransparency = Integer.parseInt(parser.nextText());
				}
				else if ("barcodeType".equals(elementName))
				{
					Lbelement.barcodeType = Integer.parseInt(parser.nextText());
				}
				else if ("blankSpaceWidth".equals(elementName))
				{
					Lbelement.blankSpaceWidth = Integer.parseInt(parser.nextText());
				}
				else if ("Title".equals(elementName))
				{
					Lbelement.Title = parser.nextText();
				}
				else if ("dataSourceColIndex".equals(elementName))
				{
					Lbelement.dataSourceColIndex = Integer.parseInt(parser.nextText());
				}
				else if ("dataSourceColName".equals(elementName))
				{
					Lbelement.dataSourceColName = parser.nextText();
				}
				else if ("encoding".equals(elementName))
				{
					Lbelement.encoding = Integer.parseInt(parser.nextText());
				}
				else if ("errorCorrectionLevel".equals(elementName))
				{
					Lbelement.errorCorrectionLevel = Integer.parseInt(parser.nextText());
				}
				else if ("fontBlod".equals(elementName))
				{
					Lbelement.fontBlod = Integer.parseInt(parser.nextText());
				}
				else if ("fontIndex".equals(elementName))
				{
					Lbelement.fontIndex = Integer.parseInt(parser.nextText());
				}
				else if ("fontItalic".equals(elementName))
				{
					Lbelement.fontItalic = Integer.parseInt(parser.nextText());
				}
				else if ("fontUnderline".equals(elementName))
				{
					Lbelement.fontUnderline = Integer.parseInt(parser.nextText());
				}
				else if ("height".equals(elementName))
				{
					Lbelement.height = Float.parseFloat(parser.nextText());
				}
				else if ("id".equals(elementName))
				{
					Lbelement.id = parser.nextText();
				}
				else if ("isLock".equals(elementName))
				{
					Lbelement.isLock = Integer.parseInt(parser.nextText());
				}
				else if ("isPrinter".equals(elementName))
				{
					Lbelement.isPrinter = Integer.parseInt(parser.nextText());
				}
				else if ("left".equals(elementName))
				{
					Lbelement.left = Float.parseFloat(parser.nextText());
				}
				else if ("rate".equals(elementName))
				{
					int eleMentrate = Integer.parseInt(parser.nextText());
					// The file's value is applied only if the element's rate is not already
					// positive.
					if (Lbelement.rate <= 0) Lbelement.rate = eleMentrate;
				}
				else if ("scale".equals(elementName))
				{
					Lbelement.scale = Float.parseFloat(parser.nextText());
				}
				else if ("textPlace".equals(elementName))
				{
					((barcode1delement)Lbelement).textPlace = Integer.parseInt(parser.nextText());
				}
				else if ("top".equals(elementName))
				{
					Lbelement.top = Float.parseFloat(parser.nextText());
				}
				else if ("type".equals(elementName))
				{
					Lbelement.type = Integer.parseInt(parser.nextText());
				}
				else if ("width".equals(elementName))
				{
					Lbelement.width = Float.parseFloat(parser.nextText());
				}
				else if ("zoomdirect".equals(elementName))
				{
					Lbelement.zoomdirect = Integer.parseInt(parser.nextText());
				}
				else if ("id".equals(elementName))
				{
					Lbelement.id = parser.nextText();
				}
				else if ("rowcount".equals(elementName))
				{
					((tableelement) Lbelement).rowcount = Integer.parseInt(parser.nextText());
				}
				else if ("cellcount".equals(elementName))
				{
					((tableelement) Lbelement).cellcount = Integer.parseInt(parser.nextText());
				}
				else if ("strokeWidth".equals(elementName))
				{
					((tableelement) Lbelement).strokeWidth = Float.parseFloat(parser.nextText());
				}
				else if ("lineType".equals(elementName))
				{
					((lineelement)Lbelement).lineType = Integer.parseInt(parser.nextText());
				}
				else if ("rectRound".equals(elementName))
				{
					((lineelement)Lbelement).rectRound = Float.parseFloat(parser.nextText());
				}
				else if ("lineStrokeWidth".equals(elementName))
				{
					((lineelement)Lbelement).lineStrokeWidth = Float.parseFloat(parser.nextText());
				}
				else if ("fillRect".equals(elementName))
				{
					((lineelement)Lbelement).fillRect = Integer.parseInt(parser.nextText());
				}
				else if ("imageUrlString".equals(elementName))
				{
					((imageelement)Lbelement).imageUrlString = parser.nextText();
					((imageelement)Lbelement).img = BitmapFactory.decodeFile(((imageelement)Lbelement).imageUrlString);
				}
				else if ("familyName".equals(elementName))
				{
					Lbelement.familyName = parser.nextText();
				}
				else if ("tempWidth".equals(elementName))
				{
					Lbelement.tempWidth = Float.parseFloat(parser.nextText());
				}
				else if ("tempHeight".equals(elementName))
				{
					Lbelement.tempHeight = Float.parseFloat(parser.nextText());
				}
			}
            // A tag with no matching branch falls through and returns the element unchanged.
            ele = Lbelement;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ele;
	}
	
	/**
	 * Writes into lb.Printinfo. A value that fails to parse prints a stack trace and leaves the
	 * field as it was.
	 */
	public static void initPrintInfo(label lb,XmlPullParser parser)
	{
		try {
			String elementName = parser.getName();
			if ("PageType".equals(elementName))
			{
				lb.Printinfo.PageType = Integer.parseInt(parser.nextText());
			}
			else if ("PrintDirect".equals(elementName))
			{
				lb.Printinfo.PrintDirect = Integer.parseInt(parser.nextText());
			}
			else if ("PrintQuantity".equals(elementName))
			{
				lb.Printinfo.PrintQuantity = Integer.parseInt(parser.nextText());
			}
			else if ("PrintDestiny".equals(elementName))
			{
				lb.Printinfo.PrintDestiny = Integer.parseInt(parser.nextText());
			}
			else if ("PrintSpeed".equals(elementName))
			{
				lb.Printinfo.PrintSpeed = Integer.parseInt(parser.nextText());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Header values override the width and height the constructor took from the database row. A
	 * number that fails to parse prints a stack trace and leaves the field as it was.
	 */
	public static void initHeader(label lb,XmlPullParser parser)
	{
		try {
			String elementName = parser.getName();
			if ("DataSourcePath".equals(elementName))
			{
				lb.DataSourcePath = parser.nextText();
			}
			else if ("ElementCount".equals(elementName))
			{
				lb.ElementCount = Integer.parseInt(parser.nextText());
			}
			else if ("Height".equals(elementName))
			{
				lb.Height = Float.parseFloat(parser.nextText());
			}
			else if ("Width".equals(elementName))
			{
				lb.Width = Float.parseFloat(parser.nextText());
			}
			else if ("backGroundImageUrl".equals(elementName))
			{
				lb.backGroundImageUrl = parser.nextText();
			}
			else if ("gap".equals(elementName))
			{
				lb.gap = Float.parseFloat(parser.nextText());
			}
			else if ("leftMargin".equals(elementName))
			{
				lb.leftMargin = Float.parseFloat(parser.nextText());
			}
			else if ("printCopies".equals(elementName))
			{
				lb.printCopies = Integer.parseInt(parser.nextText());
			}
			else if ("rate".equals(elementName))
			{
				lb.rate = Integer.parseInt(parser.nextText());
			}
			else if ("scale".equals(elementName))
			{
				lb.scale = Float.parseFloat(parser.nextText());
			}
			else if ("topMargin".equals(elementName))
			{
				lb.topMargin = Float.parseFloat(parser.nextText());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/*label转xlsd文件*/
	public static File labelToXlsd(label lb)
	{
		// The export has one line each for the name and for the size. The size is cast to int, so
		// 40.7 by 30.2 is written as "40|30".
		StringBuffer sb = new StringBuffer();
		sb.append(lb.LabelName + "\n");
		sb.append(String.format("%d|%d\n", (int)lb.Width,(int) lb.Height));
		BufferedReader br = null;
		try {
			String lbPath = MainActivity.contentPathString + "/BrabeViaPrinter/labels/"+lb.LabelId + ""
			    ;
			File lbfile = new File(lbPath + ".xml");
            br = new BufferedReader(new FileReader(lbfile));
            String s = null;
            // readLine strips line breaks, so the whole XML file ends up on a single third line,
            // keeping the export's line-per-section layout.
            while ((s = br.readLine()) != null)
            {
            	sb.append(s);
            }
            br.close();
		} catch (Exception e) {
			// If the XML file can't be read, the stack trace is printed and the export continues
			// with an empty XML line.
			e.printStackTrace();
		} finally {
			if (br != null) try { br.close(); } catch (Exception e) { }
		}
		sb.append("\n");
		String lbbitPath = MainActivity.contentPathString + "/BrabeViaPrinter/labels/"+lb.LabelId + ".png";
		File lbBitfile = new File(lbbitPath);
		// The preview PNG is optional. When it exists but fails to decode, only a line break is
		// written. A decoded bitmap is recycled after encoding to release its pixel memory.
		if (lbBitfile.exists())
		{
			Bitmap img = BitmapFactory.decodeFile(lbbitPath);
		    if (img != null) sb.append(Base64Utils.bitmapToBase64(img,false));
		    sb.append("\n");
		    if (img != null && !img.isRecycled())
		    	img.recycle();
		}
		String basePath = MainActivity.contentPathString + "/BrabeViaPrinter/xlsd/";
		File basefile = new File(basePath);
		if (!basefile.exists())
		{
			basefile.mkdirs();
		}
		// The output file is named after LabelName, so two labels with the same name write to the
		// same file, and FileWriter replaces earlier contents.
		String ms = lb.LabelName+".xlsd";
		File file = new File(basefile,ms);
		FileWriter out = null;
		try {
			out = new FileWriter(file);
			out.append(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
			// A write failure returns null, but the finally block still runs first.
			return null;
		}
		finally {
			try {
				out.flush();
			    out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		return file;
	}
	
	/**
	 * Width and Height are truncated to int. ElementCount is taken from the real list size rather
	 * than the field. The background image is embedded as Base64 and left empty when its path is
	 * null or the file fails to decode.
	 */
	private static String createXlsdHeader(label lb)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<header>");
		sb.append(createTag("Width", (int)lb.Width));
		sb.append(createTag("Height",(int)lb.Height));
		sb.append(createTag("LabelName",lb.LabelName));
		sb.append(createTag("LabelId", lb.LabelId));
		if (lb.Elements != null)
		{
			sb.append(createTag("ElementCount", lb.Elements.size()));
		}
		else
		{
			sb.append(createTag("ElementCount", 0));
		}
		sb.append(createTag("gap", lb.gap));
		sb.append(createTag("leftMargin", lb.leftMargin));
		sb.append(createTag("topMargin", lb.topMargin));
		sb.append(createTag("rate", lb.rate));
		sb.append(createTag("scale", lb.scale));
		sb.append("<backGroundBMP>");
		if (lb.backGroundImageUrl != null)
		{
            Bitmap bgbmp = BitmapFactory.decodeFile(lb.backGroundImageUrl);
            if (bgbmp != null)
            {
            	String s = Base64Utils.bitmapToBase64(bgbmp,false);
				sb.append(s);
				if (!bgbmp.isRecycled())
					bgbmp.recycle();
			}
		}
		sb.append("</backGroundBMP></header>");
		return sb.toString();
	}
	/*元素列表转xlsd的elements片段*/
	private static String createXlsdElement(label lb)
	{
		// Each element gets its type as an attribute and a fixed datamode of 1. Image content is
		// Base64; text and barcode content is the UTF-8 bytes as signed decimals, so "Aé" becomes
		// "65,-61,-87". Other types, or a null text, leave the content empty.
		StringBuffer sb = new StringBuffer();
		sb.append("<elements>");
		for (element e : lb.Elements)
		{
		    sb.append("<element type=\"" + e.type + "\">");
		    sb.append(createTag("tempWidth", e.tempWidth));
		    sb.append(createTag("tempHeight", e.tempHeight));
			sb.append(createTag("width", e.width));
			sb.append(createTag("height", e.height));
			sb.append(createTag("rate", e.rate));
			sb.append(createTag("RectLeft", e.RectLeft));
			sb.append(createTag("RectTop", e.RectTop));
			sb.append(createTag("RectBottom",e.RectBottom));
			sb.append(createTag("RectRight", e.RectRight));
			sb.append(createTag("fontIndex", e.fontIndex));
			sb.append(createTag("scale", e.scale));
			sb.append(createTag("datamode",1));
			sb.append("<_content>");
			if (e instanceof imageelement)
			{
                imageelement ie = (imageelement)e;
				sb.append(Base64Utils.bitmapToBase64(ie.img,false));
			}
			else if((e instanceof txtelement || e instanceof barcode1delement || e instanceof barcode2delement))
			{
			    try {
				    byte[] btye = e._content.getBytes("UTF-8");
				    for(int s =0;s<btye.length;s++)
				    {
					   if (s>0) sb.append(",");
					   sb.append(btye[s]);
				    }
				} catch (Exception e2) {
				}
			}
			sb.append("</_content>");
			sb.append("</element>");
		}
		sb.append("</elements>");
		return sb.toString();
	}
	
	private static String createTag(String name,String value)
	{
		// createTag("LabelName", "A") gives "<LabelName>A</LabelName>". A null value is written as
		// the text "null".
		return String.format("<%s>%s</%s>", name,value,name);
	}
	private static String createTag(String name,int value)
	{
		return String.format("<%s>%d</%s>", name,value,name);
	}
	private static String createTag(String name,float value)
	{
		// The float is joined with string concatenation, which uses Float.toString, rather than
		// with a format specifier. A gap of 3f is written as "3.0", where %f would give
		// "3.000000".
		return String.format("<%s>"+value+"</%s>", name,name);
	}
}
