package com.brabevia.label;

import java.io.Serializable;

// Defaults for new text; FontSize is an index into Global.fontSize like element.fontIndex.
public class font implements Serializable {
	private static final long serialVersionUID = -5108835937446236690L;
	public int FontSize = 8;
}
