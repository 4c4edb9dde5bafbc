/*
 * Shows the saved timers in a RecyclerView, runs their start, pause, resume, reset, edit, copy and
 * delete actions, and keeps the stored rows, alarms, widgets and the application's running-timer
 * service in step. Most actions change a TimerData and write it through saveTimer, which updates
 * the table and widgets and queues reloadTimers. The reload queries on one background executor,
 * publishes the running timers and their count, and hands the fresh list to the static adapter on
 * the main looper. The selected timer lives in the static fields TimerFragment2.currentTimer and
 * currentTimerTask, and most actions mirror their change onto a fresh currentTimerTask when the
 * row is the selected one. A 40 ms handler loop refreshes the visible rows while any still tick;
 * it starts in onResume and on scroll, and stops in onPause. The sort choice is an index from 0 to
 * 7 kept both in sortMode and in the "selected_menu" preference, and it selects both the ORDER BY
 * clause and whether rows can be dragged.
 */
package com.lansabex.stopwatch.timer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.StopwatchApplication;
import com.lansabex.stopwatch.timer.TimerTable.TimerData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ListenerHolder;
import unnamed.SqliteTable;
import unnamed.ThemeColors;

public class TimerFragment extends Fragment implements ListenerHolder.ActionListener {
    public static final String packageName = TimerFragment.class.getPackage().getName();
    public static final String className = TimerFragment.class.getName();
    /**
     * Static, so one adapter is shared by every instance and by the static notifyAdapter.
     * onActivityCreated replaces it, and it must be set before any reloadTimers main-looper block
     * runs.
     */
    public static TimerAdapter adapter;
    public ItemTouchHelper itemTouchHelper;
    /**
     * When true, the next queryTimers that finds at least one row makes the first row the selected
     * timer and clears the flag; an empty result leaves the flag set for a later load.
     */
    public boolean selectFirstOnLoad;
    /**
     * Index into getSortOptions and getSortOrder: 0 keeps the table's order, and 7 is the custom
     * order, the only mode that allows dragging.
     */
    public int sortMode;
    /**
     * Last deadline toast, kept so showToast can cancel it before showing another.
     */
    public Toast toast;
    /**
     * Its only message is what 1, the tick. The Handler(Callback) constructor binds it to the
     * looper of the thread that creates the fragment.
     */
    public Handler refreshHandler = new Handler(new TickCallback());
    /**
     * Static single-thread executor, so reloads from every instance run one at a time in
     * submission order and never overlap each other.
     */
    private static final ExecutorService reloadExecutor = Executors.newSingleThreadExecutor();

    /**
     * Maps the stored index to an ORDER BY clause: 0 gives null for the table's own order, 1 to 7
     * give the clauses below, and any other value gives an empty string. The indexes line up with
     * the entries of getSortOptions, so 3 is name ascending ignoring case, and 7 orders by the
     * sort_order column that updatePositions writes.
     */
    public static String getSortOrder(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("timerPrefs", Context.MODE_PRIVATE);
        int selectedMenu = sharedPref.getInt("selected_menu", 0);
        switch (selectedMenu) {
            case 0:
                return null;
            case 1:
                return "deadline is null, deadline, remaining is null, remaining, duration asc, usage asc, name";
            case 2:
                return "deadline is null, deadline desc, remaining is null, remaining, duration desc, usage asc, name";
            case 3:
                return "name COLLATE NOCASE ASC ";
            case 4:
                return "name COLLATE NOCASE DESC ";
            case 5:
                return "duration ASC ";
            case 6:
                return "duration DESC ";
            case 7:
                return "sort_order ASC";
            default:
                return "";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        // Needed for onOptionsItemSelected to receive the toolbar actions.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.timers_recyclerview, parent, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Starts the row whose button was pressed. When that row is the selected timer, the shared
     * currentTimerTask is rebuilt around the row's data and completed first, and currentTimer is
     * pointed at that same object. Then the row is completed, saved (which reloads the list) and
     * given an alarm, and the tick loop and deadline toast start. The beep plays only when
     * MainActivity.startBeep is set.
     */
    public void startFromView(View v) {
        TimerViewHolder holder = getTimerHolder(v);
        if (holder.getTimerData().id == TimerFragment2.currentTimer.id) {
            TimerFragment2.currentTimerTask = new TimerViewHolder(holder.getTimerData());
            TimerFragment2.currentTimerTask.setHost(getActivity());
            TimerFragment2.currentTimerTask.complete();
            TimerFragment2.currentTimer = holder.getTimerData();
        }
        holder.complete();
        TimerData timer = holder.getTimerData();
        // usage goes up by exactly one per start, and it is persisted by the save that
        // follows.
        timer.usage += 1L;
        Context context = v.getContext();
        saveTimer(timer);
        AlarmReceiver.scheduleAlarm(context, timer);
        scheduleRefresh();
        showToast(holder.getTimerData());
        if (MainActivity.startBeep) {
            ThemeColors.handleTimerAction(getContext());
        }
    }

    /**
     * Starts a timer that may have no visible row, always through a new currentTimerTask, and
     * counts one use. keepLoops decides only whether an alarm is scheduled; the save, tick loop
     * and toast happen either way, and no beep is played.
     */
    public void startTimer(TimerData timerData, boolean keepLoops) {
        TimerFragment2.currentTimerTask = new TimerViewHolder(timerData);
        TimerFragment2.currentTimerTask.setHost(getActivity());
        TimerFragment2.currentTimerTask.complete();
        timerData.usage += 1L;
        Context context = getContext();
        saveTimer(timerData);
        if (keepLoops) {
            AlarmReceiver.scheduleAlarm(context, timerData);
        }
        scheduleRefresh();
        showToast(timerData);
    }

    /**
     * Drops any pending tick before posting a new one 40 ms out, so at most one tick is ever
     * queued and repeated calls push it back instead of stacking.
     */
    public final void scheduleRefresh() {
        refreshHandler.removeMessages(1);
        refreshHandler.sendEmptyMessageDelayed(1, 40);
    }

    /**
     * Resets the pressed row. When it is the selected timer, that timer's loop count is cleared
     * and its task stopped first; then the row is stopped, its loop count zeroed, saved and its
     * alarm cancelled. The tick loop stops by itself once no row reports more ticks.
     */
    public void resetFromView(View view) {
        TimerViewHolder holder = getTimerHolder(view);
        if (holder.getTimerData().id == TimerFragment2.currentTimer.id) {
            TimerFragment2.currentTimer.loopCount = 0L;
            TimerFragment2.currentTimerTask.stop();
        }
        holder.stop();
        TimerData timerData = holder.getTimerData();
        timerData.loopCount = 0L;
        saveTimer(timerData);
        AlarmReceiver.cancelTimer(view.getContext(), timerData);
        if (MainActivity.resetBeep) {
            ThemeColors.handleTimerAction(getContext());
        }
    }

    /**
     * Stops a timer through a new currentTimerTask and zeroes its loops. The alarm is cancelled
     * only when keepLoops is true; updateTimerValues and queryTimers both pass true.
     */
    public void resetTimer(TimerData timerData, boolean keepLoops) {
        TimerFragment2.currentTimerTask = new TimerViewHolder(timerData);
        TimerFragment2.currentTimerTask.setHost(getActivity());
        TimerFragment2.currentTimerTask.stop();
        timerData.loopCount = 0L;
        saveTimer(timerData);
        if (keepLoops) {
            AlarmReceiver.cancelTimer(getContext(), timerData);
        }
    }

    /**
     * Removing the pending tick ends the loop until the next scheduleRefresh.
     */
    public final void cancelRefresh() {
        refreshHandler.removeMessages(1);
    }

    /**
     * Writes the record synchronously on the calling thread, refreshes all widgets when the
     * fragment still has a context, then queues a background reload, so every caller's change
     * reaches the list asynchronously.
     */
    public void saveTimer(TimerData timer) {
        new TimerTable(ThemeColors.getDatabase(getContext())).update(timer);
        if (getContext() != null) {
            TimerWidgetProvider.updateAllWidgets(getContext().getApplicationContext());
        }
        reloadTimers();
    }

    /**
     * Runs one tick of the refresh loop and returns whether another tick is needed. Every child of
     * timer_list must carry its TimerViewHolder as a tag. The selected task is refreshed
     * separately and does not count toward the result, because TickCallback checks it on its own.
     * Example: three visible rows answering false, true, false give true. With no activity or no
     * list it returns false.
     */
    public final boolean updateTicks() {
        if (getActivity() != null) { // only while attached to an activity
            RecyclerView recyclerView = getActivity().findViewById(R.id.timer_list);

            boolean needsMore = false; // true while any visible timer still ticks
            if (TimerFragment2.currentTimerTask.getTimerData().isRunning()) {
                TimerFragment2.currentTimerTask.refreshRemaining(); // Update the current timer's tick
            }
            if (recyclerView != null) {
                // Only the rows laid out now are visited; rows that scroll into view are picked up
                // because the scroll listener schedules a tick.
                int count = recyclerView.getChildCount();
                for (int i = 0; i < count; i++) {
                    TimerViewHolder tHolder = (TimerViewHolder) recyclerView.getChildAt(i).getTag();
                    // If active, update ticks
                    boolean refresh = tHolder.refreshRemaining();
                    needsMore |= refresh;
                }
                return needsMore;
            }
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action_reset opens the sort chooser and action_save opens an empty editor for a new
        // timer; any other item goes to the superclass.
        int itemId = item.getItemId();
        if (itemId == R.id.action_reset) {
            showSortDialog();
            return true;
        } else if (itemId == R.id.action_save) {
            showTimerDialog(null, null, true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the tick loop while the fragment is not in the foreground.
        cancelRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the list and restarts the tick loop that onPause stopped.
        reloadTimers();
        scheduleRefresh();
    }

    /**
     * Persists the adapter's current order as sort_order 0, 1, 2 and so on, both in the table and
     * in each in-memory TimerData. Example: after C is moved to the top of A, B, C, the writes are
     * C 0, A 1, B 2. It runs on the calling thread, with one update per timer.
     */
    public final void updatePositions() {
        TimerTable table = new TimerTable(ThemeColors.getDatabase(getContext()));
        List<TimerData> timers = adapter.getTimers();
        for (int i = 0; i < timers.size(); i++) {
            table.updateSortOrder(timers.get(i).id, i);
            timers.get(i).sortOrder = i;
        }
    }

    /**
     * Hands the running-timer map built in queryTimers to the application's service. It is called
     * on the reload executor and is skipped when the fragment is detached.
     */
    public final void publishTimerData(HashMap<Long, String[]> timerData) {
        if (getActivity() != null) {
            ((StopwatchApplication) getActivity().getApplication()).startTimerService(timerData);
        }
    }

    /**
     * Counterpart of publishTimerData for when no running timer counts; it is also skipped when
     * detached.
     */
    public final void clearTimerData() {
        if (getActivity() != null) {
            ((StopwatchApplication) getActivity().getApplication()).stopTimerService();
        }
    }

    @Override
    public void updateTimerValues(String name, long duration, long loops, int color, int sound, String uriSound, long dataId) {
        // Receives the editor's values through ListenerHolder.ActionListener and applies them in
        // one of three ways: to the selected timer, to a stored timer loaded by its id, or to a
        // new row when dataId is 0.
        if (dataId == TimerFragment2.currentTimer.id) {
            boolean restartTimer = true;
            // A running selected timer keeps going only when its duration, loop total and sound
            // setting are unchanged, so editing just the name or color leaves it running. A
            // selected timer that is not running is always reset.
            if (duration == TimerFragment2.currentTimer.duration
                    && loops == TimerFragment2.currentTimer.loopTotal
                    && sound == TimerFragment2.currentTimer.vibrateSound
                    && TimerFragment2.currentTimer.isRunning()) {
                restartTimer = false;
            }
            // A non-null tone that differs from the stored one forces the reset even when
            // everything else matched; a null tone never forces it.
            if (uriSound != null) {
                if (TimerFragment2.currentTimer.toneUri == null || !uriSound.equals(TimerFragment2.currentTimer.toneUri)) {
                    restartTimer = true;
                }
            }

            TimerFragment2.currentTimer.name = name;
            TimerFragment2.currentTimer.duration = duration;
            TimerFragment2.currentTimer.loopTotal = loops;
            TimerFragment2.currentTimer.color = color;
            TimerFragment2.currentTimer.vibrateSound = sound;
            TimerFragment2.currentTimer.toneUri = uriSound;

            // the edited timer is the currently selected one
            saveTimer(TimerFragment2.currentTimer);
            // The reset saves again and cancels the alarm, so the list reloads a second time.
            if (restartTimer) {
                resetTimer(TimerFragment2.currentTimer, true);
            }
        } else {
            if (dataId != 0) { // already has an id, data exists
                TimerTable db = new TimerTable(ThemeColors.getDatabase(getContext()));
                // Reads the stored row fresh, so fields the editor does not cover are kept. When
                // the id is not found, nothing is written. The alarm is cancelled after saving.
                Cursor cursor = db.queryById(dataId, TimerData.COLUMNS, null, null, null);
                if (cursor.moveToFirst()) {
                    TimerData timer = new TimerData(cursor);
                    timer.name = name;
                    timer.duration = duration;
                    timer.loopTotal = loops;
                    timer.color = color;
                    timer.vibrateSound = sound;
                    timer.toneUri = uriSound;
                    saveTimer(timer);
                    AlarmReceiver.cancelTimer(getContext(), timer);
                }
                cursor.close();
            } else { // No id and the timer data is new
                TimerTable timerTable = new TimerTable(ThemeColors.getDatabase(getContext()));
                TimerData timer = new TimerData();
                timer.duration = duration;
                timer.loopTotal = loops;
                timer.color = color;
                timer.vibrateSound = sound;
                timer.toneUri = uriSound;

                timer.name = name;
                // New timers go after the current maximum sort_order, so they land at the end of
                // the custom order.
                int maxSortOrder = timerTable.getMaxSortOrder();
                timer.sortOrder = maxSortOrder + 1;

                // An empty name is replaced by the timer string, a space and the id that insert
                // returned, so the row has to be inserted first. For example, id 12 yields that
                // string followed by " 12", and the update then writes that name.
                if (name.isEmpty()) {
                    timer.name = "";
                    long newTimerId = timerTable.insert(timer);
                    timer.name = getString(R.string.timer) + ' ' + newTimerId;
                    timerTable.update(timer);
                } else {
                    timer.name = name;
                    timerTable.insert(timer);
                }
                // Neither insert goes through saveTimer, so the reload is requested here and the
                // widgets are not updated.
                reloadTimers();
            }
        }
    }

    /**
     * Padding the list had before any inset was added. It is captured once, so repeated inset
     * passes start from the same base instead of growing.
     */
    public int basePaddingLeft, basePaddingTop, basePaddingRight, basePaddingBottom;
    public boolean paddingSaved;

    // Pads the list by the window insets on top of its original padding
    public final void showToastAndRefresh(RecyclerView view) {
        if (view == null) return;
        // The base padding is recorded only on the first call. Left, right and bottom add the
        // system bar and cutout insets, or MainActivity's computed ones, while the top keeps only
        // its base. Example: a base left padding of 8 px and a 24 px left inset give 32 px.
        // clipToPadding is turned off so rows scroll under the padded edges.
        if (!paddingSaved) {
            basePaddingLeft = view.getPaddingLeft();
            basePaddingTop = view.getPaddingTop();
            basePaddingRight = view.getPaddingRight();
            basePaddingBottom = view.getPaddingBottom();
            paddingSaved = true;
        }
        view.setClipToPadding(false);
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets sysInsets;
            if (getActivity() instanceof MainActivity) {
                sysInsets = ((MainActivity) getActivity()).computeStatusInsets(v, insets);
            } else {
                sysInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            }
            v.setPadding(basePaddingLeft + sysInsets.left, basePaddingTop, basePaddingRight + sysInsets.right, basePaddingBottom + sysInsets.bottom);
            // The insets are returned unconsumed so other views still receive them.
            return insets;
        });
        // Triggers the first inset pass, so the listener runs without waiting for a layout change.
        ViewCompat.requestApplyInsets(view);
    }

    public void deleteTimer(TimerData timerData) {
        // Deleting the selected timer sets selectFirstOnLoad, so the reload queued here makes the
        // first remaining row the selected one. The alarm is cancelled before the row is removed.
        if (TimerFragment2.currentTimer.id == timerData.id) { // deleting the current timer
            selectFirstOnLoad = true;
        }
        AlarmReceiver.cancelTimer(getContext(), timerData);
        TimerTable db = new TimerTable(ThemeColors.getDatabase(getContext()));
        db.delete(timerData.id, null, null);
        reloadTimers();
    }

    public void insertTimerCopy(TimerData timerData) {
        // Changes the passed object in place: it is marked neither running nor pausing and placed
        // after the highest sort_order before it is inserted.
        TimerTable db = new TimerTable(ThemeColors.getDatabase(getContext()));
        timerData.running = false;
        timerData.pausing = false;
        int maxSortOrder = db.getMaxSortOrder();
        timerData.sortOrder = (maxSortOrder + 1);
        db.insert(timerData);
        reloadTimers();
    }

    public void editFromView(View view) {
        // Opens the editor filled from the pressed row.
        TimerViewHolder tHolder = getTimerHolder(view);
        showTimerDialog(tHolder.getTimerData(), view, false);
    }

    public static void notifyAdapter() {
        // Can be called from any thread: the refresh is posted to the main looper, and the adapter
        // is checked again when the block runs.
        if (adapter == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adapter != null) adapter.notifyDataSetChanged();
        });
    }

    public final void reloadTimers() {
        // All calls share one serial executor, so the query runs off the main thread. The adapter is
        // touched only in the posted block on the main looper, and every reload collapses any
        // expanded row.
        reloadExecutor.execute(() -> {
            Cursor cursor = queryTimers();
            List<TimerData> timerData = new ArrayList<>();
            if (cursor != null) {
                // queryTimers has rewound the cursor, so this loop reads every row from the first
                // one.
                while (cursor.moveToNext()) {
                    TimerData data = new TimerData(cursor);
                    timerData.add(data);
                }
                cursor.close();
            }

            new Handler(Looper.getMainLooper()).post(() -> {
                adapter.expandedPosition = RecyclerView.NO_POSITION;
                adapter.setTimers(timerData);
            });
        });
    }

    public final Cursor queryTimers() {
        // Runs on the reload executor. Besides returning the ordered rows, it walks the cursor
        // once to put every row whose column 5 is positive into a map keyed by column 0 and to
        // count which of those rows are active. It then publishes or clears the service, stores
        // the count in ThemeColors.activeTimerCount, and may pick a new selected timer. The column
        // indexes follow TimerData.COLUMNS.
        SqliteTable db = new TimerTable(ThemeColors.getDatabase(getContext()));
        Cursor cursor;
        // The ORDER BY comes from the "selected_menu" preference, not from sortMode, so both must
        // hold the same index; showSortDialog writes both, and onActivityCreated reads the
        // preference back into sortMode.
        if (sortMode > 0) {
            cursor = db.query(TimerData.COLUMNS, null, null, getSortOrder(getContext()));
        } else {
            cursor = db.query(TimerData.COLUMNS, null, null, null);
        }
        HashMap<Long, String[]> timerMap = new HashMap<>();
        int count = 0;
        while (cursor.moveToNext()) {
            if (cursor.getLong(5) > 0) { // running value is present
                // With countAllRunning set, every such row counts. Otherwise a row counts when its
                // column 7 deadline is 0 or -1, or when column 6 is below a nonzero deadline: 1000
                // against a deadline of 5000 counts, but 6000 against 5000 does not.
                boolean isValidAlarm = ThemeColors.countAllRunning;
                if (!isValidAlarm) {
                    long milliseconds = cursor.getLong(6);
                    long timerDeadline = cursor.getLong(7);
                    // timer is still running and needs to be notified
                    isValidAlarm = (milliseconds < timerDeadline && timerDeadline != 0);
                    if (timerDeadline == 0 || timerDeadline == -1) {
                        isValidAlarm = true;
                    }
                    if (isValidAlarm) count++;
                } else {
                    count++;
                }

                // Every row with a positive column 5 goes into the map, counted or not. Each entry
                // holds columns 1, 5, 2, 6, 7 and 10 as strings, in that order.
                String[] values = {cursor.getString(1), String.valueOf(cursor.getLong(5)), String.valueOf(cursor.getLong(2)),
                        String.valueOf(cursor.getLong(6)), String.valueOf(cursor.getLong(7)), String.valueOf(cursor.getLong(10))};
                timerMap.put(cursor.getLong(0), values);
            }
        }
        // Hand the running timers to the application, or clear them when none counts
        if (count > 0) {
            publishTimerData(timerMap);
        } else {
            // This branch also runs when rows were mapped but none of them counted.
            clearTimerData();
        }

        ThemeColors.activeTimerCount = count;

        // The flag is cleared before the UI block runs. Each branch of that block ends in
        // saveTimer and another reload, but that reload no longer picks a timer, so the cycle
        // stops there. The choice is also stored as selectedTimerId.
        if (selectFirstOnLoad && cursor.moveToFirst()) {
            TimerFragment2.currentTimer = new TimerData(cursor);
            selectFirstOnLoad = false;
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Restores the first row's state on the main thread: a running timer goes
                        // through expireTimer, a pausing one through pauseTimer, and any other
                        // through resetTimer.
                        if (TimerFragment2.currentTimer.isRunning())
                            expireTimer(TimerFragment2.currentTimer);
                        else if (TimerFragment2.currentTimer.isPausing())
                            pauseTimer(TimerFragment2.currentTimer);
                        else
                            resetTimer(TimerFragment2.currentTimer, true);
                    }
                });
            }
            if (getContext() != null) {
                SharedPreferences sharedPref = getContext().getSharedPreferences("timerPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putLong("selectedTimerId", TimerFragment2.currentTimer.id);
                editor.apply();
            }
        }
        // Rewinds to before the first row, because the counting loop and moveToFirst moved the
        // cursor, so reloadTimers can iterate from the start.
        cursor.moveToPosition(-1);
        return cursor;
    }

    public final TimerViewHolder getTimerHolder(View view) {
        // Rows tag their root view with the holder, and views inside a row fall back to their
        // direct parent's tag. Only one level is searched, and a tag of another type throws
        // ClassCastException.
        TimerViewHolder tHolder = (TimerViewHolder) view.getTag();
        if (tHolder == null) {
            // fall back to the parent's tag
            tHolder = (TimerViewHolder) ((View) view.getParent()).getTag();
        }
        return tHolder;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Wires up the list once the activity exists: a new static adapter, inset padding, a
        // linear layout, a scroll listener that ticks rows coming into view, and a drag helper.
        // sortMode is read from the preference last, which still comes before the first reload in
        // onResume.
        if (getActivity() != null) {
            RecyclerView recyclerView = getActivity().findViewById(R.id.timer_list);
            adapter = new TimerAdapter(getActivity(), this);
            recyclerView.setAdapter(adapter);
            recyclerView.setHasFixedSize(true);
            recyclerView.setBackgroundColor(ThemeColors.backgroundColor);

            showToastAndRefresh(recyclerView);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // User has scrolled, so schedule an update
                    requestRefresh(TimerFragment.this);
                }
            });

            // Allows only vertical drags and no swipe directions. dragFrom keeps the first
            // position of a gesture and dragTo the latest, so the order is stored once, on
            // release. Example: dragging from 2 past 3 to 4 stores the new order, but dragging
            // from 2 to 3 and back to 2 writes nothing.
            ItemTouchHelper.SimpleCallback callback =
                    new ItemTouchHelper.SimpleCallback(
                            ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
                        public int dragFrom = -1;
                        public int dragTo = -1;

                        @Override
                        public boolean isLongPressDragEnabled() {
                            // Dragging is allowed only in the custom order, the one mode whose
                            // ORDER BY reads sort_order.
                            return getSortMode(TimerFragment.this) == 7;
                        }

                        @Override
                        public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
                            super.onSelectedChanged(viewHolder, actionState);
                            // Highlights the row while it is lifted; clearView sets it back to
                            // transparent.
                            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                                if (viewHolder != null) {
                                    viewHolder.itemView.setBackgroundColor(ThemeColors.highlightColor);
                                }
                            }
                        }

                        @Override
                        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                            super.clearView(recyclerView, viewHolder);
                            viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
                            // Both ends are reset to -1 after every gesture, so the next drag
                            // starts fresh.
                            if (dragFrom != -1 && dragTo != -1 && dragFrom != dragTo) {
                                // Save the new order
                                updatePositions();
                                requestRefresh(TimerFragment.this);
                            }
                            dragFrom = -1;
                            dragTo = -1;
                        }

                        @Override
                        public boolean onMove(
                                @NonNull RecyclerView recyclerView,
                                @NonNull RecyclerView.ViewHolder source,
                                @NonNull RecyclerView.ViewHolder target) {
                            int fromPosition = source.getAdapterPosition();
                            int toPosition = target.getAdapterPosition();
                            if (dragFrom == -1) dragFrom = fromPosition;
                            dragTo = toPosition;
                            // Moves the item in the adapter only; the table is written in
                            // clearView through updatePositions.
                            adapter.moveTimer(fromPosition, toPosition);
                            return true;
                        }

                        @Override
                        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                            // swiping is not supported
                        }
                    };
            itemTouchHelper = new ItemTouchHelper(callback);
            itemTouchHelper.attachToRecyclerView(recyclerView);

            Intent intent = getActivity().getIntent();
            // Passes the launching intent to AlarmReceiver.handleClearNotification each time the
            // activity is created.
            AlarmReceiver.handleClearNotification(getActivity(), intent);
            SharedPreferences sharedPref = getContext().getSharedPreferences("timerPrefs", Context.MODE_PRIVATE);
            sortMode = sharedPref.getInt("selected_menu", 0);
        }
    }

    public final CharSequence[] getSortOptions() {
        // These labels must stay in the same order as the indexes of getSortOrder, because the
        // chosen index is stored and later mapped to a clause.
        String[] allOptions = {
                getString(R.string.no_sort),
                getString(R.string.sort_active_time_ascending),
                getString(R.string.sort_active_time_descending),
                getString(R.string.sort_name_ascending),
                getString(R.string.sort_name_descending),
                getString(R.string.sort_time_ascending),
                getString(R.string.sort_time_descending)
        };

        CharSequence[] options = new CharSequence[8];
        // Copies the seven plain labels into indexes 0 to 6; index 7 holds the two-line custom
        // entry.
        System.arraycopy(allOptions, 0, options, 0, 7);

        // Create custom option with two lines
        String title = getString(R.string.sort_custom_title);
        String subtitle = getString(R.string.sort_custom_subtitle);
        // Title and subtitle are joined by a newline so the entry shows on two lines.
        SpannableString customOption = new SpannableString(title + "\n" + subtitle);

        // Smaller text for subtitle
        customOption.setSpan(new RelativeSizeSpan(0.8f),
                title.length() + 1,
                customOption.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The smaller span starts after the newline, at title.length() + 1, and runs to the end,
        // so a six-letter title puts its start at index 7.
        options[7] = customOption;
        return options;
    }

    /**
     * Shows a single editor dialog under the tag "dialog", dismissing any earlier one. Arguments
     * are set only when editing an existing timer; with timerData null, the dialog gets none. The
     * dialog's target is this fragment with request code 300, and updateTimerValues is this
     * fragment's ActionListener method.
     */
    public final void showTimerDialog(TimerData timerData, View alarmView, Boolean newTimer) {
        if (getActivity() != null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            Fragment prev = fm.findFragmentByTag("dialog");
            if (prev instanceof DialogFragment) {
                ((DialogFragment) prev).dismiss();
            }
            ListenerHolder newFragment = new ListenerHolder();
            if (timerData != null) {
                Bundle args = new Bundle();
                args.putLong("dataId", timerData.id);
                args.putString("name", timerData.name);
                args.putLong("duration", timerData.duration);
                args.putLong("loops", timerData.loopTotal);
                args.putInt("vibrate_sound", timerData.vibrateSound);
                args.putString("uriTones", timerData.toneUri);
                args.putInt("color", timerData.color);
                newFragment.setArguments(args);
            }
            newFragment.setTargetFragment(TimerFragment.this, 300);
            newFragment.show(fm, "dialog");
        }
    }

    public void pauseFromView(View v) {
        // Pauses the pressed row, mirrors the pause onto a new currentTimerTask when it is the
        // selected timer, then saves and cancels the alarm; the beep follows
        // MainActivity.pauseBeep. Here the row is paused before the selected task, the reverse of
        // the order in startFromView.
        TimerViewHolder tHolder = getTimerHolder(v);
        tHolder.pause();
        TimerData timerData = tHolder.getTimerData();
        if (tHolder.getTimerData().id == TimerFragment2.currentTimer.id) {
            TimerFragment2.currentTimerTask = new TimerViewHolder(tHolder.getTimerData());
            TimerFragment2.currentTimerTask.setHost(getActivity());
            TimerFragment2.currentTimerTask.pause();
            TimerFragment2.currentTimer = tHolder.getTimerData();
        }
        saveTimer(timerData);
        AlarmReceiver.cancelTimer(v.getContext(), timerData);
        if (MainActivity.pauseBeep) {
            ThemeColors.handleTimerAction(getContext());
        }
    }

    public void pauseTimer(TimerData timerData) {
        // Pauses a timer that may have no row, always through a new currentTimerTask and without a
        // beep.
        TimerFragment2.currentTimerTask = new TimerViewHolder(timerData);
        TimerFragment2.currentTimerTask.setHost(getActivity());
        TimerFragment2.currentTimerTask.pause();
        saveTimer(timerData);
        AlarmReceiver.cancelTimer(getContext(), timerData);
    }

    public void expireFromView(View v) {
        // Resumes the pressed row and, when it is the selected timer, a new currentTimerTask for
        // it. The save and tick loop always run, but the toast and alarm happen only while time
        // remains, so a row with 0 remaining resumes without an alarm.
        TimerViewHolder tHolder = getTimerHolder(v);
        tHolder.resume();
        if (tHolder.getTimerData().id == TimerFragment2.currentTimer.id) {
            TimerFragment2.currentTimerTask = new TimerViewHolder(tHolder.getTimerData());
            TimerFragment2.currentTimerTask.setHost(getActivity());
            TimerFragment2.currentTimerTask.resume();
        }
        TimerData timer = tHolder.getTimerData();
        Context context = v.getContext();
        saveTimer(timer);
        scheduleRefresh();
        if (MainActivity.resumeBeep) {
            ThemeColors.handleTimerAction(getContext());
        }
        if (tHolder.getTimerData().remaining > 0) {
            showToast(timer);
            AlarmReceiver.scheduleAlarm(context, timer);
        }
    }

    public void expireTimer(TimerData timer) {
        // Resumes a timer that may have no row, through a new currentTimerTask and without a beep;
        // queryTimers uses it to restore a running first row.
        TimerFragment2.currentTimerTask = new TimerViewHolder(timer);
        TimerFragment2.currentTimerTask.setHost(getActivity());
        TimerFragment2.currentTimerTask.resume();

        Context context = getContext();
        saveTimer(timer);
        scheduleRefresh();
        if (timer.remaining > 0) {
            showToast(timer);
            AlarmReceiver.scheduleAlarm(context, timer);
        }
    }

    public void expireRecord(Context context, TimerData timer) {
        // Resumes the TimerData itself rather than a row holder, mirrors the resume onto
        // currentTimerTask when it is the selected timer, and schedules the alarm through the
        // given context instead of the fragment's.
        timer.resume();
        if (timer.id == TimerFragment2.currentTimer.id) {
            TimerFragment2.currentTimerTask = new TimerViewHolder(timer);
            TimerFragment2.currentTimerTask.setHost(getActivity());
            TimerFragment2.currentTimerTask.resume();
        }
        saveTimer(timer);
        scheduleRefresh();
        if (MainActivity.resumeBeep) {
            ThemeColors.handleTimerAction(getContext());
        }
        if (timer.remaining > 0) {
            showToast(timer);
            AlarmReceiver.scheduleAlarm(context, timer);
        }
    }

    public final void showSortDialog() {
        // Lets the user pick one of eight sort modes, with the current sortMode checked. A pick
        // sets sortMode and the "selected_menu" preference together, which queryTimers depends on,
        // then refreshes the menu, reloads, schedules a tick and closes the dialog.
        if (getContext() == null) return;
        CharSequence[] sortOptions = getSortOptions();
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        builder.setTitle(new SpannableString("Sort timers"));
        Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.ic_baseline_sort_by_alpha_24);
        if (icon != null) {
            icon = DrawableCompat.wrap(icon);
            DrawableCompat.setTint(icon, ThemeColors.textColor);
        }
        if (icon != null) {
            builder.setIcon(icon);
        }

        builder.setSingleChoiceItems(sortOptions, sortMode, (dialog, which) -> {
            setSortMode(TimerFragment.this, which);
            if (getContext() != null) {
                SharedPreferences sharedPref = getContext().getSharedPreferences("timerPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt("selected_menu", getSortMode(TimerFragment.this));
                editor.apply();
            }
            if (getActivity() != null) getActivity().invalidateOptionsMenu(); // Force menu update
            reloadTimersOf(TimerFragment.this);
            requestRefresh(TimerFragment.this);
            dialog.dismiss();
        });

        builder.setNegativeButton(R.string.cancel_btn, null);
        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            GradientDrawable background = new GradientDrawable();
            background.setColor(ThemeColors.backgroundColor);
            background.setCornerRadius(getResources().getDimension(R.dimen.sort_menu_corner_radius));
            dialog.getWindow().setBackgroundDrawable(background);

            // Adjust dialog layout parameters
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Screen width minus 24 dp on each side: 1080 px at density 3 gives 1080 - 72 * 2 =
            // 936 px.
            int width = metrics.widthPixels - (int) (metrics.density * 24) * 2;
            params.width = width;
            params.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(params);
        }

        // Set list background and text color after dialog is shown
        dialog.setOnShowListener(dialog2 -> {
            // Coloring waits for onShow because the list's child views exist only then, and only
            // the rows laid out at that moment are tinted.
            ListView listView = dialog.getListView();
            listView.setBackgroundColor(ThemeColors.backgroundColor);

            // Get the title TextView directly
            TextView alertTitle = dialog.findViewById(R.id.alertTitle);
            if (alertTitle != null) {
                alertTitle.setTextColor(ThemeColors.textColor);
            }

            // Set Cancel button text color
            TextView cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (cancelButton != null) {
                cancelButton.setTextColor(ThemeColors.textColor);
            }

            for (int i = 0; i < listView.getChildCount(); i++) {
                View child = listView.getChildAt(i);
                if (child instanceof CheckedTextView) {
                    CheckedTextView item = (CheckedTextView) child;
                    // The checked row, which matches the current sortMode, gets the accent color
                    // on its text and compound drawables; the other rows use the text color.
                    if (item.isChecked()) {
                        // Selected item: apply accent color
                        item.setTextColor(ThemeColors.accentColor);
                        // Apply tint to compound drawables (start and end)
                        for (Drawable drawable : item.getCompoundDrawables()) {
                            if (drawable != null) {
                                DrawableCompat.setTint(drawable, ThemeColors.accentColor);
                            }
                        }
                    } else {
                        // Unselected item: apply primary text color
                        item.setTextColor(ThemeColors.textColor);
                        for (Drawable drawable : item.getCompoundDrawables()) {
                            if (drawable != null) {
                                DrawableCompat.setTint(drawable, ThemeColors.textColor);
                            }
                        }
                    }
                }
            }
        });

        dialog.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    public final void showToast(TimerData timerData) {
        // Cancels any earlier toast first, even when no new one is shown. A new toast appears only
        // when showDeadlineToast is set, the loop total is 0, and the fragment is attached with a
        // view; it shows the deadline, formatted in the default locale, on the timer's color.
        if (toast != null) toast.cancel();
        if (ThemeColors.showDeadlineToast && timerData.loopTotal == 0) {
            String message = new SimpleDateFormat("E, MMM d yyyy / HH:mm:ss", Locale.getDefault()).format(timerData.deadline);
            if (isAdded() && getView() != null) {
                // Inflate the custom toast layout
                View layout = LayoutInflater.from(getContext()).inflate(R.layout.custom_toast, null);
                layout.getBackground().setTint(timerData.color);
                TextView text = layout.findViewById(R.id.text);
                text.setText(message);

                ImageView icon = layout.findViewById(R.id.icon);
                // Uses white text and icon on a dark timer color and black on a light one.
                if (ThemeColors.isDarkColor(timerData.color)) {
                    text.setTextColor(Color.WHITE);
                    icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                } else {
                    text.setTextColor(Color.BLACK);
                    icon.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                }
                toast = new Toast(getContext());
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(layout);
                toast.show();
            }
        }
    }

    /**
     * One pass of the tick loop: it reschedules while the selected task runs or any visible row
     * still ticks, and cancels when the fragment is detached. Both reschedule calls may fire in
     * one pass, but scheduleRefresh leaves only one message queued, and the loop stops once
     * neither condition holds.
     */
    public class TickCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {

            if (TimerFragment2.currentTimerTask.getTimerData().isRunning()) {
                requestRefresh(TimerFragment.this);
            }

            FragmentActivity activity = getActivity();
            if (activity != null) {
                boolean needsMoreTimers = shouldRefresh(TimerFragment.this);
                if (needsMoreTimers) {
                    requestRefresh(TimerFragment.this);
                }
            } else {
                cancelRefreshOf(TimerFragment.this);
            }

            return true;
        }
    }

    /**
     * Static wrappers used from callbacks and inner classes; each one forwards to the instance
     * member of the given fragment.
     */
    public static boolean shouldRefresh(TimerFragment fragment) {
        return fragment.updateTicks();
    }

    public static void cancelRefreshOf(TimerFragment fragment) {
        fragment.cancelRefresh();
    }

    public static void requestRefresh(TimerFragment fragment) {
        fragment.scheduleRefresh();
    }

    public static void reloadTimersOf(TimerFragment fragment) {
        fragment.reloadTimers();
    }

    public static void updatePositionsOf(TimerFragment fragment) {
        fragment.updatePositions();
    }

    public static int getSortMode(TimerFragment fragment) {
        return fragment.sortMode;
    }

    /**
     * Returns the value just assigned.
     */
    public static int setSortMode(TimerFragment fragment, int value) {
        return fragment.sortMode = value;
    }
}
