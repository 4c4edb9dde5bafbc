package com.lansabex.stopwatch.timer;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lansabex.stopwatch.DataBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PresetDatabaseTest {

    @Test
    public void presetsOfTheOldSw2DatabaseAreRead() {
        Context context = RuntimeEnvironment.getApplication();
        new DataBase(context).getWritableDatabase().close();

        List<?> presets = new PresetDatabase(context).loadPresets();

        assertEquals(1, presets.size());
        PresetDatabase.PresetOld preset = (PresetDatabase.PresetOld) presets.get(0);
        assertEquals("Timer 1", preset.getLabel());
        assertEquals(60000L, preset.getTime());
    }
}
