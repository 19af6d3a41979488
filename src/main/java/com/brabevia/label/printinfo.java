package com.brabevia.label;

import java.io.Serializable;

// Print settings of a label; the public fields are the tags of <printinfo>.
public class printinfo implements Cloneable, Serializable {
	private static final long serialVersionUID = -2870213525071735061L;
	public int PageType = 2;
	public int PrintDirect = 0;
	public int PrintDestiny = 6;
	public int PrintSpeed = 3;
	public int PrintQuantity = 2;
	public String PrintName = "";

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
