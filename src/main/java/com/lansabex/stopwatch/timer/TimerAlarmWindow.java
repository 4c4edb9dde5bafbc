/*
 * Shows a full-screen alert over the lock screen when a timer ends, tinted with the timer's color.
 * The timer is rebuilt from intent extras. A java.util.Timer closes the window after a timeout
 * taken from preferences. With overtime enabled, a main-thread Handler redraws the time elapsed
 * past the deadline every 60 ms and a reset button is shown. On destroy, without overtime,
 * dismissAlarm clears the notification and marks the timer stopped; with overtime, only the
 * notification is dismissed.
 */
package com.lansabex.stopwatch.timer;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;

import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.timer.TimerTable.TimerData;

import java.util.Timer;
import java.util.TimerTask;

import unnamed.ThemeColors;

public class TimerAlarmWindow extends AppCompatActivity {


    /**
     * Timeout task, cancelled in onDestroy so it cannot call finish after destruction.
     */
    public TimerTask t;
    /**
     * Reschedules itself every 60 ms on the handler until counting is cleared.
     */
    public final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (counting) {
                long time = System.currentTimeMillis();
                ThemeColors.setTimeText(ThemeColors.formatTime(time - startTime), timerText, alarm.color, true);
                handler.postDelayed(tickRunnable, 10 * 6);
            }
        }
    };
    /**
     * Stays 0 if the preference holds an unlisted value, and then the first one-second tick closes
     * the window.
     */
    public long timeoutMillis;
    /**
     * "8888" followed by the timer id, parsed as the notification id; id 5 gives 88885.
     */
    public String alarmKey;
    public TimerTable alarmStore;
    public long elapsedMillis;
    public boolean counting;
    public Handler handler;
    public TimerData alarm;
    public long startTime;
    public TextView timerText;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Window window1 = this.getWindow();
        // These flags let the alert show over the keyguard, wake the screen and keep it on while
        // open.
        window1.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window1.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window1.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window1.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            alarm = new TimerData(bundle);
        }

        String alarmTime = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext())
                .getString("alarm_time_out_key", "10min");
        switch (alarmTime) {
            case "2sec":
                timeoutMillis = 2000L;
                break;
            case "5sec":
                timeoutMillis = 5000L;
                break;
            case "10sec":
                timeoutMillis = 10000L;
                break;
            case "15sec":
                timeoutMillis = 15000L;
                break;
            case "30sec":
                timeoutMillis = 30000L;
                break;
            case "1min":
                timeoutMillis = 60000L;
                break;
            case "5min":
                timeoutMillis = 5 * 60000L;
                break;
            case "10min":
                timeoutMillis = 10 * 60000L;
                break;
            case "30min":
                timeoutMillis = 30 * 60000L;
                break;
        }
        t = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread, adding 1000 ms per tick; with a 5000 ms
                // timeout the window closes on the fifth tick.
                elapsedMillis += 1000;
                if (elapsedMillis >= timeoutMillis) {
                    this.cancel();

                    // Only the overtime case dismisses here; otherwise onDestroy calls
                    // dismissAlarm once finish runs.
                    if (ThemeColors.overtimeEnabled)
                        AlarmReceiver.dismissNotification(TimerAlarmWindow.this.getBaseContext(), Integer.parseInt(alarmKey), alarm.id);

                    TimerAlarmWindow.this.finish();
                }
            }
        };
        (new Timer()).scheduleAtFixedRate(t, 1000L, 1000L);

        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
        setContentView(R.layout.timer_dialog_alert);

        final LinearLayout container = findViewById(R.id.container_trigger_alarm);
        final LinearLayout topLayout = findViewById(R.id.top_layout);
        final LinearLayout bottomLayout = findViewById(R.id.bottom_layout);
        TextView timerNameText = findViewById(R.id.timer_name_alert);

        Drawable round_top_dr = this.getResources().getDrawable(R.drawable.round_timer_window_top);
        // MULTIPLY tints the top drawable with the timer's color and the bottom one with the theme
        // background.
        round_top_dr.setColorFilter(new PorterDuffColorFilter(alarm.color, PorterDuff.Mode.MULTIPLY));
        topLayout.setBackground(round_top_dr);

        Drawable round_bot_dr = this.getResources().getDrawable(R.drawable.round_timer_window_bottom);
        round_bot_dr.setColorFilter(new PorterDuffColorFilter(ThemeColors.backgroundColor, PorterDuff.Mode.MULTIPLY));
        bottomLayout.setBackground(round_bot_dr);

        timerText = findViewById(R.id.timer_alert);
        timerText.setTextColor(ThemeColors.textColor);

        if (ThemeColors.overtimeEnabled) {
            handler = new Handler();
            counting = true;
            handler.postDelayed(tickRunnable, 10 * 6);

            // The two currentTimeMillis calls cancel out, so startTime equals the deadline and the
            // tick shows the time past it.
            startTime = Math.abs(alarm.deadline - System.currentTimeMillis() + System.currentTimeMillis());

            timerNameText.setText(alarm.name);
        } else {
            timerText.setText(alarm.name);
            timerText.setTextSize(30);
            timerNameText.setText(R.string.time_over);
        }

        // Must be set before the timeout task or onDestroy parses it.
        alarmKey = "8888" + alarm.id;
        alarmStore = new TimerTable(ThemeColors.getDatabase(this));

        final FrameLayout reset = findViewById(R.id.reset_frame_btn);
        if (!ThemeColors.overtimeEnabled)
            reset.setVisibility(View.GONE);
        reset.setOnClickListener(new DismissClickListener(this, reset, container));

        ImageButton close_frame = findViewById(R.id.close_btn);
        close_frame.setBackground(AppCompatResources.getDrawable(this.getBaseContext(), R.drawable.ic_close_24dp));

        ImageButton reset_frame = findViewById(R.id.reset_btn);
        reset_frame.setBackground(AppCompatResources.getDrawable(this.getBaseContext(), R.drawable.ic_replay_24dp));
        reset_frame.getBackground().setColorFilter(new PorterDuffColorFilter(ThemeColors.textColor, PorterDuff.Mode.SRC_IN));

        TextView app_name = findViewById(R.id.app_name);
        app_name.setTextColor(ThemeColors.textColor);

        final FrameLayout close = findViewById(R.id.close_frame_btn);
        topLayout.setOnClickListener(new RotateClickListener(this, close, container));

    }

    /**
     * Hides the content first and disables the exit animation, so the window does not visibly fade
     * out.
     */
    public void finishWithFade(LinearLayout container) {
        container.setAlpha(0f);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Dismisses the notification, then stores the stopped timer. If the timer screen is open and
     * showing this timer, it resets that timer through the fragment; otherwise it clears the
     * running and pausing flags and writes the timer to the table directly. It also stops the tick
     * and shows the full duration.
     */
    public final void dismissAlarm(TimerTable alarmStore) {

        AlarmReceiver.dismissNotification(this.getBaseContext(), Integer.parseInt(alarmKey), alarm.id);
        if (MainActivity.activeInstance != null) {
            TimerFragment timerfragment =
                    (TimerFragment) MainActivity.activeInstance.getSupportFragmentManager().findFragmentByTag(MainActivity.getFragmentTag(3));
            if (timerfragment != null) {
                timerfragment.saveTimer(alarm);
            }

            if ((timerfragment != null) && (TimerFragment2.currentTimer.id == alarm.id)) {
                timerfragment.resetTimer(TimerFragment2.currentTimer, true);
            } else {
                alarm.pausing = false;
                alarm.running = false;
                alarmStore.update(alarm);
            }
        } else {
            alarm.pausing = false;
            alarm.running = false;
            alarmStore.update(alarm);
        }

        counting = false;
        if (handler != null) {
            handler.removeCallbacks(tickRunnable);
            // duration is multiplied by 1000, so it is treated as seconds.
            String timerTick = ThemeColors.formatTime(alarm.duration * 1000);
            ThemeColors.setTimeText(timerTick, timerText, alarm.color, true);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the timeout task before the dismissal so it cannot fire again.
        t.cancel();
        if (!ThemeColors.overtimeEnabled)
            dismissAlarm(alarmStore);
        else
            AlarmReceiver.dismissNotification(this.getBaseContext(), Integer.parseInt(alarmKey), alarm.id);
        counting = false;
        if (handler != null) {
            handler.removeCallbacks(tickRunnable);
        }
    }
}
