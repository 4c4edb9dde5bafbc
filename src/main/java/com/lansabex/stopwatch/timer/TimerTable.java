/*
 * Stores timers in the SQLite table hybridTimer: OpenHelper creates the table, TimerTable inserts
 * and updates rows through the SqliteTable helpers, and TimerData is the row model converting
 * among Cursor, Bundle and ContentValues. Running and paused are not columns: a non-null remaining
 * means paused and a non-null deadline means running. toContentValues writes null for whichever
 * state is off, and the Cursor constructor reads the flags back from that nullness. The Cursor
 * constructor reads by position, so a query must return the columns in COLUMNS order.
 */
package com.lansabex.stopwatch.timer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import unnamed.SqliteTable;

/*
 * Must :
 *  - Provide entities I/O as contentValues
 */
public class TimerTable extends SqliteTable {

    public TimerTable(SQLiteOpenHelper sqLiteOpenHelper) {
        super(sqLiteOpenHelper, "hybridTimer");
    }

    public int getMaxSortOrder() {
        // On an empty table max() returns one NULL row, which getInt reads as 0.
        Cursor c = rawQuery("select max(sort_order) from hybridTimer", null);
        int val = 0;
        if (c.moveToFirst())
            val = c.getInt(0);
        c.close();

        return val;
    }

    public long insert(TimerData data) {
        // Stores the new row id in data.id as well as returning it.
        return data.id = insertValues(data.toContentValues());
    }

    public void update(TimerData data) {
        // The row is found by data.id; _id is not among the values, so it is never rewritten.
        updateRow(data.id, data.toContentValues(), null, null);
    }

    public void updateSortOrder(long timerId, int newOrder) {
        // Only sort_order is written; other columns of the row keep their values.
        ContentValues values = new ContentValues(1);
        values.put("sort_order", newOrder);
        updateRow(timerId, values, null, null);
    }

    /**
     * The database file holding table hybridTimer, one column for each of TimerData.COLUMNS.
     * ThemeColors.getDatabase keeps the one instance the app uses.
     */
    public static class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context) {
            // onUpgrade does nothing, so raising this version alone leaves an existing table
            // unchanged.
            super(context, "timers.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS hybridTimer (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, duration INTEGER, usage INTEGER, remaining INTEGER, deadline INTEGER, loop_count INTEGER, loop_total INTEGER, vibrate_sound INTEGER, uri_tone TEXT, color INTEGER, sort_order INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public static class TimerData {

        /**
         * Indexes here match the read order of the Cursor constructor and the COLUMNS[n] keys of
         * toContentValues.
         */
        public static final String[] COLUMNS = { "_id", "name", "duration", "usage", "remaining", "deadline", "loop_count", "loop_total", "vibrate_sound", "uri_tone", "color", "sort_order" };

        public String name;

        public long id;

        // duration in seconds
        public long duration;

        public long usage;

        // toneUri, vibrateSound
        public String toneUri;

        public int vibrateSound;

        // remaining value in millis
        public long remaining;

        // deadline time in millis
        public long deadline;

        /**
         * running and pausing are derived from whether deadline and remaining are null in the row.
         */
        public boolean running;

        public boolean pausing;

        // time loops count
        public long loopCount;

        // time loops total
        public long loopTotal;

        // chrono color
        public int color;

        public int sortOrder;

        public TimerData() {}

        /**
         * For a row with remaining NULL and deadline 5000, pausing is false, running is true and
         * deadline is 5000; remaining stays 0.
         */
        public TimerData(Cursor c) {
            int index = 0;
            id = c.getLong(index++);
            name = c.getString(index++);
            duration = c.getLong(index++);
            usage = c.getLong(index++);

            pausing = !c.isNull(index);
            if (pausing)
                remaining = c.getLong(index);
            index++;

            running = !c.isNull(index);
            if (running)
                deadline = c.getLong(index);
            index++;

            loopCount = c.getLong(index++);
            loopTotal = c.getLong(index++);
            vibrateSound = c.getInt(index++);
            toneUri = c.getString(index++);
            color = c.getInt(index++);
            sortOrder = c.getInt(index);
        }

        /**
         * remaining and deadline are read only when their flag is set, otherwise they stay 0,
         * although toBundle always writes both.
         */
        public TimerData(Bundle b) {
            id = b.getLong("_id");
            name = b.getString("name");
            duration = b.getLong("duration");
            usage = b.getLong("usage");
            pausing = b.getBoolean("pausing");
            if (pausing)
                remaining = b.getLong("remaining");
            running = b.getBoolean("running");
            if (running)
                deadline = b.getLong("deadline");

            loopCount = b.getLong("loop_count");
            loopTotal = b.getLong("loop_total");
            vibrateSound = b.getInt("vibrate_sound");
            toneUri = b.getString("uri_tone");
            color = b.getInt("color");
            sortOrder = b.getInt("sort_order");
        }

        public boolean isPausing() {
            return pausing;
        }

        public boolean isRunning() {
            return running;
        }

        public void pause() {
            if (!isRunning())
                return;
            // A deadline 4200 ms ahead gives remaining 4200; a deadline already passed gives a
            // negative value.
            remaining = deadline - System.currentTimeMillis();
            pausing = true;
            running = false;
        }

        public void resume() {
            if (!isPausing())
                return;
            // The inverse of pause: remaining 4200 becomes a deadline 4200 ms from now.
            deadline = System.currentTimeMillis() + remaining;
            running = true;
            pausing = false;
        }

        public void start() {

            if (!isRunning()) {
                running = true;
                pausing = false;

                long startTime = System.currentTimeMillis();
                // A duration of 0 is stored as 1 second; a 5 second timer started at time T gets
                // deadline T + 4999. Calls while running change nothing.
                if (duration == 0) duration = 1;
                deadline = startTime - 1 + (duration * 1000);
            }
        }

        public void stop() {
            // remaining and deadline keep their values in memory, but toContentValues stores both
            // as null once both flags are false.
            pausing = false;
            running = false;
        }

        public Bundle toBundle() {

            Bundle b = new Bundle(13);
            b.putLong("_id", id);
            b.putString("name", name);
            b.putLong("duration", duration);
            b.putLong("usage", usage);
            b.putLong("remaining", remaining);
            b.putLong("deadline", deadline);
            b.putBoolean("running", running);
            b.putBoolean("pausing", pausing);
            b.putLong("loop_count", loopCount);
            b.putLong("loop_total", loopTotal);
            b.putInt("vibrate_sound", vibrateSound);
            b.putString("uri_tone", toneUri);
            b.putInt("color", color);
            b.putInt("sort_order", sortOrder);
            return b;
        }

        public ContentValues toContentValues() {

            // 7 only sizes the initial map; eleven columns are put and _id is left out.
            ContentValues values = new ContentValues(7);
            values.put(COLUMNS[1], name);
            values.put(COLUMNS[2], duration);
            values.put(COLUMNS[3], usage);
            if (isPausing())
                values.put(COLUMNS[4], remaining);
            else
                values.put(COLUMNS[4], (Long) null);
            if (isRunning())
                values.put(COLUMNS[5], deadline);
            else
                values.put(COLUMNS[5], (Long) null);
            values.put(COLUMNS[6], loopCount);
            values.put(COLUMNS[7], loopTotal);
            values.put(COLUMNS[8], vibrateSound);
            values.put(COLUMNS[9], toneUri);
            values.put(COLUMNS[10], color);
            values.put(COLUMNS[11], sortOrder);
            return values;
        }

        @Override
        public String toString() {
            return "{TimerTableHelper.Data: " + name + ", " + duration + ", " + usage + ", " + pausing + "/" + remaining + ", " + running + "/" + deadline + "}";
        }

        public static TimerData fromBundle(Bundle b) {
            return new TimerData(b);
        }
    }
}
