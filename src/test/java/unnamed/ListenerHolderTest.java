/*
 * Checks how the timer edit dialog (ListenerHolder) turns its switches and pickers into the values
 * it reports to its target fragment. Each open call starts a fresh host activity, adds a Target
 * fragment, and shows the dialog with fixed arguments and the given loop count and alarm code. The
 * tests click switches on the returned view, press OK, and read Target.reported, where index 2
 * holds the loop count and index 4 the alarm code. A loop count of -1 stands for endless, 0 for no
 * repeat, and a positive value for that number of repeats.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lansabex.stopwatch.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The timer edit dialog's tabs: how switches and pickers become the loops and alarm code it reports. */
@RunWith(RobolectricTestRunner.class)
public class ListenerHolderTest {

    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle state) {
            // The theme is set before super.onCreate so the dialog's views inflate with the app's
            // attributes.
            setTheme(R.style.AppTheme);
            super.onCreate(state);
        }
    }

    /** The fragment the dialog reports to, as TimerFragment and TimerFragment2 are. */
    public static class Target extends Fragment implements ListenerHolder.ActionListener {
        /**
         * The arguments of the last report, in call order; stays null until the dialog reports.
         */
        Object[] reported;

        @Override
        public void updateTimerValues(String name, long duration, long loops, int color, int sound, String uriSound, long dataId) {
            reported = new Object[]{name, duration, loops, color, sound, uriSound, dataId};
        }
    }

    Target target;
    /**
     * Every host opened in a test, all destroyed after it, since one test opens the dialog several
     * times.
     */
    final List<ActivityController<Host>> hosts = new ArrayList<>();

    @After
    public void close() {
        for (ActivityController<Host> host : hosts) host.pause().stop().destroy();
    }

    View open(long loops, int vibrateSound) {
        // setup brings the host to resumed, so commitNow and show can run at once.
        ActivityController<Host> host = Robolectric.buildActivity(Host.class).setup();
        hosts.add(host);
        target = new Target();
        host.get().getSupportFragmentManager().beginTransaction().add(target, "target").commitNow();
        Bundle args = new Bundle();
        args.putLong("dataId", 7);
        // The spaces around the name are there to show that the dialog trims it before reporting.
        args.putString("name", " Tea ");
        args.putLong("duration", 3725);
        args.putLong("loops", loops);
        args.putInt("vibrate_sound", vibrateSound);
        args.putInt("color", 0xFF1976D2);
        ListenerHolder dialog = new ListenerHolder();
        dialog.setArguments(args);
        // The dialog reports to the fragment set as its target; the request code is not checked
        // here.
        dialog.setTargetFragment(target, 300);
        dialog.show(host.get().getSupportFragmentManager(), "dialog");
        // Idling the main looper lets the show transaction run, so getView is not null.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.getView();
    }

    void ok(View dialog) {
        // Idling after the click lets the dialog report and dismiss before the assertions.
        dialog.findViewById(R.id.timer_edit_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean checked(View dialog, int id) {
        // Both kinds of switch extend CompoundButton, so one cast serves every id.
        return ((CompoundButton) dialog.findViewById(id)).isChecked();
    }

    @Test
    public void theRepeatTabTurnsItsSwitchesIntoTheLoopCount() {
        View dialog = open(5, 1111);
        // A positive loop count goes into the picker and switches auto-repeat on, without the
        // endless loop.
        assertEquals(5, ((NumberPicker) dialog.findViewById(R.id.repeat_picker)).getValue());
        assertTrue(checked(dialog, R.id.auto_repeat));
        assertFalse(checked(dialog, R.id.infinity_loop));
        assertEquals("Auto-repeat finish alarm", ((TextView) dialog.findViewById(R.id.timer_alarm_title)).getText().toString());
        ok(dialog);
        // Reported unchanged when no switch is touched.
        assertEquals(5L, target.reported[2]);

        dialog = open(-1, 1111); // endless; auto-repeat off ends it
        assertTrue(checked(dialog, R.id.infinity_loop));
        // Turning auto-repeat off also clears the endless loop and sets the plain alarm title.
        dialog.findViewById(R.id.auto_repeat).performClick();
        assertFalse(checked(dialog, R.id.infinity_loop));
        assertEquals("Timer alarm", ((TextView) dialog.findViewById(R.id.timer_alarm_title)).getText().toString());
        ok(dialog);
        // With both switches off the dialog reports 0 loops.
        assertEquals(0L, target.reported[2]);

        dialog = open(0, 1111); // the endless loop turns auto-repeat on
        // Switching the endless loop on turns auto-repeat on with it, and the dialog reports -1.
        dialog.findViewById(R.id.infinity_loop).performClick();
        assertTrue(checked(dialog, R.id.auto_repeat));
        ok(dialog);
        assertEquals(-1L, target.reported[2]);

        dialog = open(0, 1111); // auto-repeat on alone repeats twice
        dialog.findViewById(R.id.auto_repeat).performClick();
        ok(dialog);
        // Auto-repeat alone, starting from 0 loops, reports 2.
        assertEquals(2L, target.reported[2]);
    }

    @Test
    public void theAlarmTabReadsAndWritesTheFourDigitCode() {
        View dialog = open(0, 1881);
        // Code 1881 opens with vibration on, sound off, vibration repeat off and sound repeat on.
        assertTrue(checked(dialog, R.id.vibration_switch));
        assertFalse(checked(dialog, R.id.sound_switch));
        assertFalse(checked(dialog, R.id.vibration_switch_repeat));
        assertTrue(checked(dialog, R.id.sound_switch_repeat));
        // Switching sound on and vibration off turns 1881 into 8181.
        dialog.findViewById(R.id.sound_switch).performClick();
        dialog.findViewById(R.id.vibration_switch).performClick();
        ok(dialog);
        assertEquals(8181, target.reported[4]);
        // The name is reported trimmed; duration and dataId pass through unchanged.
        assertEquals("Tea", target.reported[0]);
        assertEquals(3725L, target.reported[1]);
        assertEquals(7L, target.reported[6]);

        dialog = open(0, 1881); // cancel reports nothing
        // Cleared first, so a null afterwards shows that cancel made no report.
        target.reported = null;
        dialog.findViewById(R.id.timer_edit_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(target.reported);
    }
}
