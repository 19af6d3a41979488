package com.brabevia.kmprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import com.brabevia.core.SqliteHelper;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The label table as MainActivity (the last label) and HistoryActivty (the list) use it. */
@RunWith(RobolectricTestRunner.class)
public class LabelTableTest {

	static void saveLabel(String id, String name, String size) throws Exception {
		File dir = new File(MainActivity.contentPathString + "/BrabeViaPrinter/labels");
		dir.mkdirs();
		FileWriter writer = new FileWriter(new File(dir, id + ".xml"));
		writer.write("<label><header><LabelName>" + name + "</LabelName></header></label>");
		writer.close();
		SqliteHelper.Save(id, name, size, 0, dir + "/" + id + ".xml");
		Thread.sleep(10);
	}

	@Test
	public void savedLabelsComeBackLastFirstByIdAndByNameAndGoOnDelete() throws Exception {
		MainActivityTest.launch(Start.launcherIntent());
		saveLabel("id-a", "first", "40×30");
		saveLabel("id-b", "second", "60×40");

		// The main screen opens the label saved last.
		MainActivityTest.launch(Start.launcherIntent());
		assertEquals("id-b", MainActivity.labelId);
		assertEquals(60f, MainActivity.currentLabel.lb.Width, 0f);

		// Opening a label from History makes it the last one.
		SqliteHelper.UpdateTime("id-a");
		MainActivityTest.launch(Start.launcherIntent());
		assertEquals("first", MainActivity.labelName);

		Cursor all = SqliteHelper.GetLabelInfos(1);
		assertEquals(2, all.getCount());
		all.moveToFirst();
		assertEquals("id-a", all.getString(0));
		all.close();

		assertEquals("second", SqliteHelper.GetLabelInfoById("id-b")[1]);
		assertEquals("id-b", SqliteHelper.GetLabelInfo("second")[0]);
		assertNull(SqliteHelper.GetLabelInfo("none")[0]);

		// Saving an existing id overwrites its row rather than adding one.
		saveLabel("id-b", "renamed", "60×40");
		assertEquals("id-b", SqliteHelper.GetLabelInfo("renamed")[0]);

		SqliteHelper.DelLabel("id-b");
		assertNull(SqliteHelper.GetLabelInfoById("id-b"));
		Cursor rest = SqliteHelper.GetLabelInfos(1);
		assertEquals(1, rest.getCount());
		rest.close();
	}
}
