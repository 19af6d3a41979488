package com.brabevia.label;

public class other {
	/**
	 * Three slots that all start empty, so indexes 0 to 2 never return null.
	 */
	public String[] printinfo = { "", "", "" };// 打印机属性（ip:port,打印机名）,[蓝牙id或ip，端口或电量，打印机名称]
	public String printtype = "";// 打印机类型 bt,net,uinit
	public int barckgroundTransparency = 0;
	public float lineWidth = 0.4f;
	public int textmode = 0;// 0 普通，1 长按复制 ，2，拖拽编辑
	public int recttype = 0;// 0 矩形，1 圆形
	public float roundradius = 2f;
	public String defaultimageurl = "";
	public int fill = 0;// 0 透明
}
