/*
 * Creates the Barcode2DList SQLite table keyed by LabelID and seq, and builds a comma-joined
 * string of a 2D barcode element's public field values.
 */
package com.brabevia.core;

import android.util.Log;

import com.brabevia.label.barcode2delement;

import java.lang.reflect.Field;

public class b2d
{
	//新建好表
	static public void CreateBarcode2DList() {
		String Sql = "CREATE TABLE if not exists [Barcode2DList] (";
		Sql += "[LabelID] [nvarchar(50)],seq int,";
		Sql += "Title nvarchar(50),";
		Sql += "id nvarchar(50),";
		Sql += "_content nvarchar(200),";
		Sql += "dataSourceColName nvarchar(500),";
		Sql += "property ntext";
		Sql += ")";
		// Skipped when no database is open; since the statement uses "if not exists", repeated
		// calls are harmless, and errors are only logged.
		if (SqliteHelper.DB != null) {
			try {
				SqliteHelper.DB.execSQL(Sql);
			} catch (Exception ex) {
				Log.println(Log.ERROR, "create Barcode2DList table", ex
						.getMessage());
				ex.printStackTrace();
			}
		}
	}
	
	static public void Save(String LabelID, int seq,
			barcode2delement variableElement) {
		String contentString = "";

		// getFields returns public fields, inherited ones included, and reflection does not
		// promise their order.
		Field[] fields = variableElement.getClass().getFields();
		for (Field field : fields) { // 拼接各公共字段的值
			if (contentString.length() > 0)
				contentString += ",";
			try {
				// A null field is appended as "null". A field that throws leaves its value out,
				// but the separator for it has already been added.
				contentString += field.get(variableElement);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}
}
