/*
 * Reads saved presets from an existing SQLite database file through an open helper whose create
 * and upgrade callbacks do nothing. loadPresets turns each row into a PresetOld holding a label
 * and a time.
 */
package com.lansabex.stopwatch.timer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class PresetDatabase extends SQLiteOpenHelper {
	public PresetDatabase(final Context context) {
		super(context, "sw2", null, 1);
	}

	/**
	 * Loads all presets from the database.
	 *
	 * @return A list of all presets.
	 */
	public List loadPresets() {
		final List presets = new ArrayList();
		// The helper is closed again at the end of loadPresets, so every call opens the database
		// afresh.
		final SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM presetsTABLE", null);

		if(cursor.moveToFirst()) {
			do {
				PresetOld presetOld = new PresetOld();
				// Columns are read by position: 1 is the label and 2 the time, and column 0 is not
				// read.
				presetOld.setLabel(cursor.getString(1));
				presetOld.setTime(cursor.getLong(2));
				presets.add(presetOld);
			}
			while(cursor.moveToNext());
		}
		cursor.close();
		close();

		return presets;
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i2) {
	}

	public class PresetOld {
		public String label;
		public long time;

		public String getLabel()  {
			return this.label;
		}

		public long getTime() {
			return this.time;
		}

		public void setLabel(final String label) {
			this.label = label;
		}

		public void setTime(final long time) {
			this.time = time;
		}

		@Override
		public String toString() {
			return "PresetOld [oldLabel=" + label + ", oldTime=" + time
					+ "]";
		}

	}

}
