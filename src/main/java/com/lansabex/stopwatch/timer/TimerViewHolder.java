/*
 * Ties one timer's data to its row views and carries out its state changes. pause, resume,
 * complete and stop each change the TimerData first. When that timer is the fragment's current
 * timer, they copy the new state into TimerFragment2's static fields and refresh that fragment,
 * found through the host activity. Each then redraws through updateDisplay or refreshRemaining.
 * updateDisplay renders a remaining time in milliseconds and stops the timer when its last loop
 * reaches zero with overtime off. Colors are static and shared by all holders; the constructors
 * without a view leave every view null.
 */
package com.lansabex.stopwatch.timer;

import android.content.Context;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.timer.TimerTable.TimerData;
import com.lansabex.stopwatch.timer.widget.HSTimerWidget;

import unnamed.TimerState;
import unnamed.ThemeColors;
import unnamed.DelayStartState;

public class TimerViewHolder {
    /**
     * Used only to find the timer fragment; while it is null, the fragment is not updated.
     */
    public FragmentActivity host;

    /**
     * Partial wake lock taken in complete() for short timers; it is not reference counted, so one
     * release frees it.
     */
    public PowerManager.WakeLock wakeLock;
    public TextView nameView;
    public TextView durationView;
    public ImageButton stopButton;

    public HSTimerWidget arcWidget;

    public TextView loopsView;
    public TimerData timerData;
    /**
     * 0 marks the shared colors as not yet read; initColors fills them once for all holders.
     */
    public static int defaultTextColor = 0;
    public static int primaryColor;
    public static int disabledColor;

    public TimerViewHolder(View b) {
        nameView = b.findViewById(R.id.timer_name);
        durationView = b.findViewById(R.id.timer_duration);
        loopsView = b.findViewById(R.id.timer_loops);
        // Loop text always uses the inactive color, whatever the timer's own color is.
        loopsView.setTextColor(ThemeColors.inactiveColor);

        initColors(durationView);

        stopButton = b.findViewById(R.id.timer_stop);

        arcWidget = b.findViewById(R.id.timer_widget_arc);
    }

    // constructor for bind()
    public TimerViewHolder(View b, TimerData data) {
        this(b);
        bind(data);
    }

    /**
     * Sets the fragment's state and time text from the data, without any views. A paused timer
     * shows its remaining milliseconds, a stopped one its duration in seconds times 1000, and a
     * running one gets no text here.
     */
    public TimerViewHolder(TimerData data, TimerFragment2 timerFragment) {
        if (timerFragment != null) {
            if (data.isRunning()) {
                timerFragment.timerState = TimerState.RUNNING;
            } else if (data.isPausing()) {
                timerFragment.timerState = TimerState.PAUSED;
                timerFragment.updateTimeText(ThemeColors.formatTime(Math.abs(data.remaining)), Math.abs(data.remaining), false);
            } else {
                timerFragment.timerState = TimerState.STOPPED;
                timerFragment.updateTimeText(ThemeColors.formatTime(Math.abs(data.duration*1000)), Math.abs(data.duration*1000), false);
            }
        }
        setTimerData(data);
    }

    public TimerViewHolder(TimerData data) {
        setTimerData(data);
    }

    public TimerData getTimerData() {
        return timerData;
    }

    public static void initColors(TextView view) {
        // The disabled color is refreshed on every call, while the other colors are read only on
        // the first.
        disabledColor = ThemeColors.inactiveColor;
        // initialized only once
        if (defaultTextColor != 0)
            return;
        defaultTextColor = view.getTextColors().getDefaultColor();
        Context c = view.getContext();
        primaryColor = c.getResources().getColor(R.color.colorPrimary);
    }

    /**
     * remaining is in milliseconds; a negative value means overtime and is shown as its absolute
     * value.
     */
    public final void updateDisplay(long remaining) {
        if (durationView != null) {
            if (ThemeColors.hasLoops(timerData.loopTotal)) {
                loopsView.setText(ThemeColors.formatLoopInfo(timerData.loopCount, timerData.loopTotal, timerData.isRunning() || timerData.isPausing()));
                loopsView.setVisibility(View.VISIBLE);
            } else {
                loopsView.setVisibility(View.GONE);
            }

            boolean isOvertime = remaining < 0;
            int colorNormal = resolveColor();
            // The disabled color applies only in overtime after the last loop, and never for a
            // loopTotal of -1. With loopTotal 3, loopCount 3 and remaining -2000 the row turns
            // disabled; with loopCount 2 it keeps its normal color.
            boolean usesDisabledColor = isOvertime && (timerData.loopCount >= timerData.loopTotal && timerData.loopTotal != -1);
            int designatedColor = usesDisabledColor ? disabledColor : colorNormal;
            ThemeColors.setTimeText(ThemeColors.formatTime(Math.abs(remaining)), durationView, designatedColor, usesDisabledColor);
            // duration is in seconds, so it is scaled to milliseconds to match remaining.
            arcWidget.update(remaining, timerData.duration*1000, timerData.isRunning(), timerData.isPausing(), timerData.color);
        }

        // TimerFragment2.currentTimer must be set here, since its id is read without a null check.
        if (timerData.id == TimerFragment2.currentTimer.id) {
            if(host != null) {
                TimerFragment2 timerFragment = (TimerFragment2) host.getSupportFragmentManager().findFragmentByTag(MainActivity.getFragmentTag(2));
                boolean overtime = remaining < 0;
                boolean usesDisabledColor = (timerData.loopCount >= timerData.loopTotal && timerData.loopTotal != -1);
                // Overtime styling in the fragment follows the same rule as the disabled color
                // above.
                overtime = (overtime && usesDisabledColor) ? true : false;
                if (timerFragment != null)
                    timerFragment.updateTimeText(ThemeColors.formatTime(Math.abs(remaining)), Math.abs(remaining), overtime);
            }
        }

        // stop timer
        if (remaining <= 0 && !ThemeColors.overtimeEnabled) {
            // Stops only on the final loop of a running timer. loopCount is reset first so the
            // stopped row starts over. For a positive duration, stop() redraws with the full
            // duration, so this branch is not reached again from that call.
            if (timerData.loopCount == timerData.loopTotal && timerData.isRunning()) {
                if (nameView != null) {
                    nameView.setTextColor(ThemeColors.inactiveColor);
                }
                timerData.loopCount = 0;
                stop();
            }
        }
    }

    public void pause() {
        // The data is paused before redrawing, so updateDisplay shows the remaining time it holds.
        timerData.pause();
        if (timerData.id == TimerFragment2.currentTimer.id) {
            TimerFragment2.timerState = TimerState.PAUSED;
            if(host != null) {
                TimerFragment2 timerFragment = (TimerFragment2) host.getSupportFragmentManager().findFragmentByTag(MainActivity.getFragmentTag(2));
                if (timerFragment != null) {
                    timerFragment.updateDisplay(timerData.name, timerData.duration);
                    timerFragment.refreshFragment();
                }
            }
        }
        if(stopButton != null) {
            stopButton.setVisibility(View.VISIBLE);
        }
        updateDisplay(timerData.remaining);
    }

    public void resume() {
        timerData.resume();
        if (timerData.id == TimerFragment2.currentTimer.id) {
            TimerFragment2.timerState = TimerState.RUNNING;
            // The fragment's current timer becomes this holder's data object, so later id checks
            // and fragment updates use it.
            TimerFragment2.currentTimer = timerData;
            if(host != null) {
                TimerFragment2 timerFragment = (TimerFragment2) host.getSupportFragmentManager().findFragmentByTag(MainActivity.getFragmentTag(2));
                if (timerFragment != null) {
                    timerFragment.updateDisplay(timerData.name, timerData.duration);
                    timerFragment.refreshFragment();
                }
            }
        }
        if(stopButton != null) {
            stopButton.setVisibility(View.VISIBLE);
        }
        // Redraws from the deadline rather than from a stored remaining value.
        refreshRemaining();
    }

    public void setHost(FragmentActivity host) {
        this.host = host;
    }

    /**
     * Picks the transition from the data's own state: paused rows go through pause(), running ones
     * through complete(), and all others through stop(). That way the stop button, the display and
     * the fragment state match the data.
     */
    public void bind(TimerData data) {
        this.timerData = data;

        if(nameView != null) {
            nameView.setText(timerData.name);
            if (data.isPausing() || data.isRunning()) {
                nameView.setTextColor(resolveColor());
            } else {
                nameView.setTextColor(ThemeColors.inactiveColor);
            }
        }

        if(timerData.isPausing()){
            pause();
        } else if(timerData.isRunning()){
            complete();
        } else {
            stop();
        }
    }

    public void setTimerData(TimerData data) {
        this.timerData = data;
    }

    public void complete() {
        timerData.start();
        if(timerData.id == TimerFragment2.currentTimer.id) {
            TimerFragment2.timerState = TimerState.RUNNING;
            // A pending delay start is marked FINISHED once the timer actually starts; INACTIVE
            // stays as it is.
            if (!TimerFragment2.delayStartState.equals(DelayStartState.INACTIVE)) {
                TimerFragment2.delayStartState = DelayStartState.FINISHED;
            }
            if(host != null) {
                TimerFragment2 timerFragment = (TimerFragment2) host.getSupportFragmentManager().findFragmentByTag(MainActivity.getFragmentTag(2));
                if (timerFragment != null)
                    timerFragment.refreshFragment();

                // Timers of at most shortTimerSeconds get a partial wake lock lasting twice that
                // in milliseconds, e.g. 10 s gives 20000 ms. Any held lock is released before a
                // new one is taken.
                if (timerData.duration <= ThemeColors.shortTimerSeconds) {
                    if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                    }

                    wakeLock = ((PowerManager) host.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HybridStopwatch::wakelockAtStart");
                    wakeLock.setReferenceCounted(false);
                    wakeLock.acquire(ThemeColors.shortTimerSeconds * 2000L);
                }
            }
        }
        if(stopButton != null) {
            stopButton.setVisibility(View.VISIBLE);
        }
        refreshRemaining();
    }


    public void stop() {
        timerData.stop();
        if (timerData.id == TimerFragment2.currentTimer.id) {
            TimerFragment2.timerState = TimerState.STOPPED;
            if(host != null) {
                TimerFragment2 timerFragment = (TimerFragment2) host.getSupportFragmentManager().findFragmentByTag(MainActivity.getFragmentTag(2));
                if (timerFragment != null) {
                    timerFragment.updateDisplay(timerData.name, timerData.duration);
                    timerFragment.refreshFragment();
                }
            }
        }
        if(stopButton != null) {
            // A stopped timer hides its stop button; the other transitions show it.
            stopButton.setVisibility(View.GONE);
        }
        // A positive duration in seconds is shown in milliseconds, e.g. 90 becomes 90000; zero or
        // less is passed on as it is.
        if(timerData.duration > 0) {
            updateDisplay(timerData.duration * 1000L);
        } else {
            updateDisplay(timerData.duration);
        }
    }

    /**
     * Active timers use their own color, unless it matches the background: then it is lightened by
     * 0.3 if dark or darkened if light, so it stays visible. Inactive timers use the inactive
     * color.
     */
    public final int resolveColor() {
        if (timerData.isRunning() || timerData.isPausing()) {
            if (ThemeColors.backgroundColor == timerData.color) {
                if (ThemeColors.isDarkColor(timerData.color)) {
                    return ThemeColors.lighten(timerData.color, 0.3f);
                } else {
                    return ThemeColors.darken(timerData.color);
                }
            }
            return timerData.color;
        }
        return ThemeColors.inactiveColor;
    }

    /**
     * Returns false without drawing when the timer is not running, so a paused row keeps its last
     * display. Otherwise remaining is the deadline minus now: a deadline 5000 ms ahead shows 5000,
     * and a passed one gives a negative overtime value.
     */
    public boolean refreshRemaining() {
        if (!timerData.isRunning()) {
            return false;
        }
        long now = System.currentTimeMillis();
        updateDisplay(timerData.deadline - now);
        return true;
    }
}
