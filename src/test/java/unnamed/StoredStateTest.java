package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.StopwatchFragment;
import com.lansabex.stopwatch.widget.StopwatchWidgetProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Run states are stored by their enum name, and what one part stores another reads: the
 * stopwatch page's state in the home-screen widget, a delayed start's state in the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class StoredStateTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void widgetShowsStateTheStopwatchPageStored() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int id = widgets.createWidget(StopwatchWidgetProvider.class, R.layout.widget_stopwatch);
        TextView status = widgets.getViewFor(id).findViewById(R.id.widget_stopwatch_status);
        StopwatchFragment page = (StopwatchFragment) start().getSupportFragmentManager()
                .findFragmentByTag(MainActivity.getFragmentTag(0));

        page.startPauseButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.stopwatch_widget_status_running), status.getText().toString());

        page.startPauseButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.stopwatch_widget_status_paused), status.getText().toString());
    }

    /** The delay-start icon of the stopwatch page's menu takes the accent while a delay is set. */
    @Test
    public void menuReadsStoredDelayStartState() {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("DELAY_START_STATE", DelayStartState.IN_BACKGROUND.name()).commit();
        MainActivity activity = start();
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals(new PorterDuffColorFilter(ThemeColors.accentColor, PorterDuff.Mode.SRC_ATOP),
                menu.findItem(R.id.action_delay_countdown).getIcon().getColorFilter());

        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("DELAY_START_STATE", DelayStartState.INACTIVE.name()).commit();
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        menu = shadowOf(activity).getOptionsMenu();
        assertEquals(new PorterDuffColorFilter(ThemeColors.textColor, PorterDuff.Mode.SRC_ATOP),
                menu.findItem(R.id.action_delay_countdown).getIcon().getColorFilter());
    }
}
