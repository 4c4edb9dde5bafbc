/*
 * Creates the SQLite database "sw2" at version 1 with a laps table and a presets table, and seeds
 * one default preset.
 */
package com.lansabex.stopwatch;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBase extends SQLiteOpenHelper {

	private final static String TAG = "DataBase";
			
	private final static String DATABASE_NAME = "sw2";
	private final static int DATABASE_VERSION = 1; 
	
	

	
	
	
	public DataBase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);


	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
	// onCreate runs only when the database file does not yet exist, so the seed row is inserted
	// once.
	db.execSQL("CREATE TABLE IF NOT EXISTS lapsTABLE  (_id INTEGER PRIMARY KEY AUTOINCREMENT, lapName VARCHAR, lapTime VARCHAR, lapDiff LONG, lapInMillis LONG,lapCount INTEGER)");
	db.execSQL("CREATE TABLE IF NOT EXISTS presetsTABLE  (_id INTEGER PRIMARY KEY AUTOINCREMENT, presetName TEXT, presetTime LONG, presetString TEXT)");

		//Initialize the presets table with a default timer preset
	db.execSQL("INSERT INTO presetsTABLE (presetName, presetTime, presetString ) VALUES ('Timer 1', 60000, '00:01:00')");

	}

	/**
	 * Left empty, so raising DATABASE_VERSION changes no existing schema.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Nothing yet		
	}

}
