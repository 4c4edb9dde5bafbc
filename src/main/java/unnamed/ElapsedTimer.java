package unnamed;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.StopwatchFragment;

/**
 * The stopwatch's ticking engine. It runs on its own thread and, while running, hands the elapsed
 * time (now minus the start time, in wall-clock milliseconds) to the stopwatch page about every
 * {@link #TICK_MILLIS} ms. The page is looked up by its pager tag on every tick, so a page rebuilt
 * by the activity keeps receiving the time.
 */
public class ElapsedTimer implements Runnable {
    public static final long TICK_MILLIS = 10L;

    public final Context context;
    public final Activity activity;
    /**
     * Wall-clock time the run counts from. A resumed run is back-dated by the time already
     * elapsed, so now minus baseMillis is always the total.
     */
    public volatile long baseMillis;
    /**
     * Total elapsed milliseconds at the last tick.
     */
    public volatile long totalTime;
    public volatile boolean running;
    public volatile boolean stopped;

    /**
     * A new run; {@link #start()} sets its start time.
     */
    public ElapsedTimer(Context context, Activity activity) {
        this(context, System.currentTimeMillis(), activity);
    }

    /**
     * A run that counts from the given wall-clock start time; {@link #begin()} or
     * {@link #prepare()} sets it going.
     */
    public ElapsedTimer(Context context, long startTime, Activity activity) {
        this.context = context;
        this.activity = activity;
        this.baseMillis = startTime;
    }

    /**
     * Starts a new run from now.
     */
    public void start() {
        baseMillis = System.currentTimeMillis();
        totalTime = 0L;
        running = true;
    }

    /**
     * Sets the run going from the start time given to the constructor.
     */
    public void begin() {
        totalTime = Math.max(0L, System.currentTimeMillis() - baseMillis);
        running = true;
    }

    /**
     * Sets the run going from baseMillis; a resume sets baseMillis before calling this.
     */
    public void prepare() {
        begin();
    }

    /**
     * Ends the run; the thread leaves its loop at its next tick.
     */
    public void stop() {
        running = false;
        stopped = true;
    }

    public boolean isRunning() {
        return running;
    }

    public long getStartTime() {
        return baseMillis;
    }

    /**
     * The clock the run is measured against.
     */
    public long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Ticks until stopped, interrupted, or the activity it drives is gone: a page rebuilt in a new
     * activity starts its own timer from the stored start time.
     */
    @Override
    public void run() {
        while (!stopped && !Thread.currentThread().isInterrupted()
                && (activity == null || !activity.isDestroyed())) {
            if (running) {
                totalTime = Math.max(0L, System.currentTimeMillis() - baseMillis);
                StopwatchFragment page = findPage();
                if (page != null) {
                    page.updateDisplay(totalTime);
                }
            }
            try {
                Thread.sleep(TICK_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public final StopwatchFragment findPage() {
        if (!(activity instanceof FragmentActivity) || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(MainActivity.getFragmentTag(0));
        return fragment instanceof StopwatchFragment ? (StopwatchFragment) fragment : null;
    }
}
