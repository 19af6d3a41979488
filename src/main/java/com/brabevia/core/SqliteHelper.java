package com.brabevia.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The saved labels' table: id, name, size "W×H", rotation, XML path and the time last used.
 */
public class SqliteHelper {
	public static SQLiteDatabase DB;

	//新建好表
	static public void init() {
		String Sql = "CREATE TABLE if not exists [LabelList] (";
		Sql += "LabelID nvarchar(50) primary key,";
		Sql += "LabelName nvarchar(200),";
		Sql += "LabelSize nvarchar(50),";
		Sql += "LabelRate int,";
		Sql += "LabelPath nvarchar(500),";
		Sql += "UpdateTime long";
		Sql += ")";
		DB.execSQL(Sql);
		b2d.CreateBarcode2DList();
	}

	/**
	 * Columns 0 id, 1 name, 2 size, 3 rotation, 4 path, most recently used first; type 0 gives only
	 * the last label, type 1 all of them.
	 */
	static public Cursor GetLabelInfos(int type) {
		String Sql = "select LabelID,LabelName,LabelSize,LabelRate,LabelPath from LabelList order by UpdateTime desc";
		if (type == 0)
			Sql += " limit 1";
		return DB.rawQuery(Sql, null);
	}

	/** id, name, size, rotation and path of the label, or null when there is no such row. */
	static public String[] GetLabelInfoById(String id) {
		return first("select LabelID,LabelName,LabelSize,LabelRate,LabelPath from LabelList where LabelID=?", id);
	}

	/** The same fields for the label with this name; [0] is null when there is none. */
	static public String[] GetLabelInfo(String name) {
		String[] infos = first("select LabelID,LabelName,LabelSize,LabelRate,LabelPath from LabelList where LabelName=?", name);
		return infos == null ? new String[5] : infos;
	}

	private static String[] first(String Sql, String arg) {
		Cursor cs = DB.rawQuery(Sql, new String[] { arg });
		String[] infos = null;
		if (cs.moveToFirst()) {
			infos = new String[5];
			for (int i = 0; i < 5; i++)
				infos[i] = cs.getString(i);
		}
		cs.close();
		return infos;
	}

	/** Inserts or replaces the row and makes it the last label used. */
	static public void Save(String id, String name, String size, int rate, String xmlPath) {
		DB.execSQL("replace into LabelList (LabelID,LabelName,LabelSize,LabelRate,LabelPath,UpdateTime) values (?,?,?,?,?,?)",
				new Object[] { id, name, size, rate, xmlPath, System.currentTimeMillis() });
	}

	static public void DelLabel(String id) {
		DB.execSQL("delete from LabelList where LabelID=?", new Object[] { id });
	}

	/** Makes the label the last one used. */
	static public void UpdateTime(String id) {
		DB.execSQL("update LabelList set UpdateTime=? where LabelID=?", new Object[] { System.currentTimeMillis(), id });
	}
}
