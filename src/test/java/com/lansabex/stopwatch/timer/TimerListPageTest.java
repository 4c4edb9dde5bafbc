/*
 * Drives the timers list page through the running MainActivity with Robolectric, in one long test
 * whose steps build on each other. A new timer is added and then edited through the shared edit
 * dialog, duplicated, and the default timer is deleted. The list is then sorted from the menu, and
 * a row is dragged. Each step waits for the list, or reads the timer table, before the next step
 * acts. The rule object app supplies the activity, rows and page switching, and the helpers
 * shownNames and stored read what is displayed and what is saved.
 */
package com.lansabex.stopwatch.timer;

import static com.lansabex.stopwatch.TestSupport.idle;
import static com.lansabex.stopwatch.timer.TimerTestSupport.await;
import static com.lansabex.stopwatch.timer.TimerTestSupport.shownNames;
import static com.lansabex.stopwatch.timer.TimerTestSupport.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import unnamed.ListenerHolder;

/** Page 3, the timers list, driven through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class TimerListPageTest {

    @Rule
    public final TimerTestSupport app = new TimerTestSupport();

    /**
     * Waits 100 ms for the fragment transaction, then finds the fragment tagged "dialog" and
     * returns its content view. A click that opens the dialog must come before this call, or the
     * lookup finds no fragment.
     */
    View openDialog() {
        idle(100);
        return ((ListenerHolder) app.activity.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
    }

    /**
     * Clicks the menu item with id action_reset, lets the dialog appear, then clicks the entry at
     * position mode in that dialog's list. The value mode serves as both the position and the item
     * id, so the list's order must match the sort mode numbers.
     */
    void chooseSort(int mode) {
        shadowOf(app.activity).clickMenuItem(R.id.action_reset);
        idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, mode, mode);
    }

    @Test
    public void timersAreAddedEditedCopiedDeletedAndSortedInTheDatabase() {
        app.startApp();
        app.showPage(3);
        // first start: the default timer, whose delete button is off
        assertEquals(Arrays.asList("Timer 1"), shownNames());
        assertFalse(app.row(0).findViewById(R.id.delete_timer).isEnabled());

        // add: the menu's add item opens the edit dialog for a new timer
        shadowOf(app.activity).clickMenuItem(R.id.action_save);
        View dialog = openDialog();
        ((EditText) dialog.findViewById(R.id.timer_edit_name)).setText("Tea");
        ((NumberPicker) dialog.findViewById(R.id.timer_edit_minutes)).setValue(3);
        dialog.findViewById(R.id.auto_repeat).performClick();
        dialog.findViewById(R.id.timer_edit_ok).performClick();
        await(() -> shownNames().size() == 2);
        TimerTable.TimerData tea = stored(null).get(1);
        assertEquals("Tea", tea.name);
        // Duration is stored in seconds: 3 minutes with 0 seconds gives 180.
        assertEquals(180, tea.duration);
        assertEquals(2, tea.loopTotal);

        // edit it from its row: name, time, colour, endless loop, alarms and tone
        app.row(1).findViewById(R.id.expand_button).performClick();
        app.row(1).findViewById(R.id.edit_timer_list).performClick();
        dialog = openDialog();
        assertEquals(3, ((NumberPicker) dialog.findViewById(R.id.timer_edit_minutes)).getValue());
        ((EditText) dialog.findViewById(R.id.timer_edit_name)).setText("Green tea");
        ((NumberPicker) dialog.findViewById(R.id.timer_edit_seconds)).setValue(30);
        View swatch = ((ViewGroup) dialog.findViewById(R.id.timer_edit_colors)).getChildAt(2);
        swatch.performClick();
        dialog.findViewById(R.id.infinity_loop).performClick();
        dialog.findViewById(R.id.vibration_switch).performClick();
        dialog.findViewById(R.id.sound_switch_repeat).performClick();
        // Grants READ_MEDIA_AUDIO to the Robolectric application before the tone button is
        // clicked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        dialog.findViewById(R.id.timer_tone).performClick();
        idle(100);
        ListView tones = ShadowDialog.getLatestDialog().findViewById(R.id.tone_list);
        // Picks the tone at position 1, passing the adapter's own item id for it.
        tones.performItemClick(null, 1, tones.getAdapter().getItemId(1));
        dialog.findViewById(R.id.timer_edit_ok).performClick();
        await(() -> shownNames().contains("Green tea"));
        tea = stored(null).get(1);
        // The minutes picker keeps the 3 it was opened with, and 30 seconds is added: 3 × 60 + 30
        // = 210.
        assertEquals(210, tea.duration);
        // Each colour swatch carries its colour as an Integer tag, and the saved colour must equal
        // the tag of the clicked swatch.
        assertEquals((int) (Integer) swatch.getTag(), tea.color);
        // Turning on infinity_loop is saved as a loopTotal of -1.
        assertEquals(-1, tea.loopTotal);
        assertEquals(8118, tea.vibrateSound);
        // The tone is saved inside a JSON-like string, so the slashes in the android.resource URI
        // appear escaped as \/ and the test matches that escaped text.
        assertTrue(tea.toneUri, tea.toneUri.contains("uriTimer\":\"android.resource:\\/\\/com.lansabex.stopwatch\\/" + R.raw.alarm_cheerful));

        // duplicate it, then delete the default timer
        app.row(1).findViewById(R.id.duplicate_timer).performClick();
        await(() -> shownNames().size() == 3);
        assertEquals(Arrays.asList("Timer 1", "Green tea", "Green tea"), shownNames());
        app.row(0).findViewById(R.id.delete_timer).performClick();
        await(() -> shownNames().size() == 2);
        assertEquals(2, stored(null).size());
        long original = stored(null).get(0).id, copy = stored(null).get(1).id;
        // Row 0 is now the original Green tea timer, and with two timers stored its delete button
        // is enabled.
        assertTrue(app.row(0).findViewById(R.id.delete_timer).isEnabled());

        // sort dialog: by time descending, then the custom order, changed by dragging
        app.row(1).findViewById(R.id.edit_timer_list).performClick();
        dialog = openDialog();
        ((NumberPicker) dialog.findViewById(R.id.timer_edit_minutes)).setValue(9);
        dialog.findViewById(R.id.timer_edit_ok).performClick();
        // Row 1 is the copy: 9 minutes plus the 30 seconds it kept gives 9 × 60 + 30 = 570,
        // against 210 for the original.
        await(() -> TimerFragment.adapter.getTimers().get(1).duration == 570);
        chooseSort(6);
        // Mode 6 puts the longer timer first, so the copy with 570 seconds leads.
        await(() -> TimerFragment.adapter.getTimers().get(0).id == copy);
        chooseSort(7);
        await(() -> TimerFragment.adapter.getTimers().get(0).id == original);
        // Choosing a sort mode also saves it under selected_menu in the timerPrefs preferences.
        assertEquals(7, app.activity.getSharedPreferences("timerPrefs", 0).getInt("selected_menu", 0));
        // In mode 7, dragging the first row down one place swaps the two timers' sort_order in the
        // table. The adapter's order follows the drag as well.
        app.dragDownOneRow(app.row(0));
        List<TimerTable.TimerData> byOrder = stored("sort_order ASC");
        assertEquals(copy, byOrder.get(0).id);
        assertEquals(original, byOrder.get(1).id);
        assertEquals(copy, TimerFragment.adapter.getTimers().get(0).id);
    }
}
