package com.lansabex.stopwatch.timer;

import static com.lansabex.stopwatch.timer.TimerTestSupport.shownNames;
import static com.lansabex.stopwatch.timer.TimerTestSupport.stored;
import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.lansabex.stopwatch.DataBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The presets of the old "sw2" database become timers at the first start, and only then. */
@RunWith(RobolectricTestRunner.class)
public class TimerPresetMigrationTest {

    @Rule
    public final TimerTestSupport app = new TimerTestSupport();

    @Test
    public void oldPresetsBecomeTimersOnce() {
        // the old version's database: its default preset plus one the user saved
        SQLiteDatabase old = new DataBase(RuntimeEnvironment.getApplication()).getWritableDatabase();
        old.execSQL("INSERT INTO presetsTABLE (presetName, presetTime, presetString) VALUES ('Eggs', 300000, '00:05:00')");
        old.close();

        app.startApp();
        app.showPage(3);
        assertEquals(Arrays.asList("Timer 1", "Eggs"), shownNames());
        List<TimerTable.TimerData> timers = stored(null);
        assertEquals(60, timers.get(0).duration);
        assertEquals(300, timers.get(1).duration);
        assertEquals("Timer 1", TimerFragment2.currentTimer.name);

        // the next start finds the timers and migrates nothing again
        app.restartApp();
        app.showPage(3);
        assertEquals(Arrays.asList("Timer 1", "Eggs"), shownNames());
        assertEquals(2, stored(null).size());
    }
}
