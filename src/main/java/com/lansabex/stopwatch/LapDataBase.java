/*
 * Opens the app's SQLite database, creating a lap table and a saved-state table seeded with one
 * all-zero row on first use, and adding the systemMillis column when the version rises. Callers
 * reach the database through the inherited SQLiteOpenHelper getters, which run onCreate or
 * onUpgrade as needed.
 */
package com.lansabex.stopwatch;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class LapDataBase extends SQLiteOpenHelper {

    private static final String TAG = "LapDataBase";

    // Database Info
    private static final String DATABASE_NAME = "stopWatchTable106";

    // Database Version
    private static final int DATABASE_VERSION = 2;

    public LapDataBase(Context mContext){
        // A null cursor factory selects default cursors; raising DATABASE_VERSION makes existing
        // installs pass through onUpgrade.
        super(mContext,DATABASE_NAME,null,DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.w(TAG, "Creating tables");
        db.execSQL("CREATE TABLE IF NOT EXISTS lapsTABLE  (_id INTEGER PRIMARY KEY AUTOINCREMENT, lapName VARCHAR, lapTime VARCHAR, lapDiff LONG, lapInMillis LONG,lapCount INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS savedMillisTABLE  (_id INTEGER PRIMARY KEY AUTOINCREMENT, timeInMillis LONG, mode INTEGER, timerValueSaved INTEGER, timerSet LONG, running INTEGER, systemMillis LONG)");
        // Inserts one starting row, so the saved-state table holds a row from creation onward.
        db.execSQL("INSERT INTO savedMillisTABLE (timeInMillis, mode, timerValueSaved, timerSet, running, systemMillis) VALUES (0, 0, 0, 0, 0, 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Add the systemMillis column when upgrading from older schemas
        if (oldVersion < newVersion){
            String sql = "";
            switch(oldVersion){
                case 3:
                    sql="";
                    break;
                default:
                    // Any old version other than 3, such as upgrading from 1 to 2, takes this
                    // branch and appends the column; fresh installs already get it from onCreate.
                    sql="alter table savedMillisTABLE add systemMillis LONG;" +"" +
                            "";
            }


            Log.d("EventsData", "onUpgrade\t: " + sql);
            db.execSQL(sql);
        }
    }

}
