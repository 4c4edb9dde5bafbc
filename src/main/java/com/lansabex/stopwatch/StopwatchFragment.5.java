/*
 * Implements part of the stopwatch screen: styling and sizing the centre number and its icon,
 * building the layered start-button drawable, the dialog that chooses which buttons to lock, the
 * main-button and volume-key actions, pausing, and helpers that post layout or display work to a
 * view's message queue. Lock choices are stored in the host activity's private preferences as
 * lockSwArray_0 to lockSwArray_3 plus a lockSwArray_size count. The dialog writes these keys, and
 * the click path reads index 0 back. styleTimeText runs first inside applyTextSize because it
 * captures the view's first text size into cachedTextSize. Flags such as refreshPending and
 * marginScheduled collapse repeated schedule calls into one pending post.
 */
package com.lansabex.stopwatch;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;
import unnamed.ColorMixer;
import unnamed.ThemeColors;
import unnamed.HostActivity;
import unnamed.AnalyticsLogger;
import unnamed.LockOption;
import unnamed.ShareMenu;
import unnamed.AlertDialogBuilder;
import unnamed.ElapsedTimer;
import unnamed.StopwatchState;
import unnamed.DrawableLoader2;

// This file holds one section of the stopwatch fragment: the centre time readout,
// the start button drawables, the lock dialog, volume-key handling, pausing,
// and the deferred layout and display updates.
// Members used here, declared in other sections of the class:
//   private void stopTicking()
//   private boolean isLandscapeLayout()
//   public static ImageView getStartPauseIcon(StopwatchFragment fragment)
//   public static void refreshLockState(StopwatchFragment fragment)
//   public static boolean setLockEnabled(StopwatchFragment fragment, boolean enabled)
//   public static ImageButton getResetButton(StopwatchFragment fragment)
//   public static ImageButton getLapButton(StopwatchFragment fragment)
//   public static void updateLockViews(StopwatchFragment fragment)
//   public static HostActivity getHostActivity(StopwatchFragment fragment)
//   public final void syncTimerState()
//   public final void resumeStopwatch()
//   public final void finishReset()
//   public final void reattachViews()
//   public final void resetContainerLayout()
//   public final boolean isBigTimeVisible()
//   public final void saveStateToPrefs()
//   public final void refreshBigTimeBar()
//   public void updateDisplay(Long millis)
//   public final boolean isAttached()
//   public final void recordLap()
//   public void restoreLocks(SharedPreferences preferences)
//   public final int dpToPixels(int dp)
//   public final void resetStopwatch()
//   public final void applyTextLayout()
//   public final void adjustButtonWidth(int width)
//   public final void adjustRightButton(int width)
//   public final boolean isSensorActive()
//   public final boolean isRingVisible()
//   public void showUnlockDialog()
//   public final void updateRunState(boolean running)
//   public final float getRingWidth()
//   public final void updateLapButton(int index)
//   public final float getRingRadius()
//   public final int getBottomBtnHeight()
//   public final void startTimer()
//   public final int getStrokeWidthPx()
//   public class ButtonRingDrawable extends Drawable
//   public static class StopwatchIconDrawable extends Drawable
public class StopwatchFragment extends Fragment implements View.OnTouchListener, SensorEventListener {

    /**
     * Static, so every instance of this fragment shares one run state. The main-button, pause and
     * volume-key paths all branch on it.
     */
    public static StopwatchState state;

    public TextView centerNumber, timeText;

    /**
     * May be null. When it is null, pauseStopwatch skips all pause work and only saves state.
     */
    public Long elapsedMillis;
    /**
     * Set once saveLayoutParams has captured the starting constraints, so later calls do not
     * overwrite them.
     */
    public boolean contentInflated;
    public HSWMaterialView stopwatchView;

    public View bigTimeButtonBar;

    public ElapsedTimer elapsedTimer;

    public HostActivity hostActivity;
    public Context context;

    public ImageView startPauseButton;

    public FrameLayout frameContainer;

    /**
     * Copies of the stopwatch view, time text and start button constraint values as they were at
     * first capture. They are filled only by saveLayoutParams, and only for views whose params are
     * ConstraintLayout params.
     */
    public int defaultWidth, defaultHeight;
    public int mainLeftAnchor, mainTopAnchor, mainRightAnchor, mainEndAnchor;
    public int mainLeftMargin, mainTopMargin, mainWidth, mainHeight, bigTimeOffset, bottomBarHeight;
    public float mainHorizontalBias;
    public int hintLeftTarget, hintTopTarget, hintRightTarget, hintBottomTarget;
    public int hintStartTarget, hintEndTarget, hintStartSide, hintEndSide;
    public float hintBias;
    public int hintLeftMargin, hintTopMargin, hintRightMargin, hintBottomMargin;
    public int pendingRequest, ringTopAnchor, ringRightAnchor, ringBottomAnchor;
    public int ringStartAnchor, ringEndAnchor, ringStartTarget, ringEndTarget;
    public int ringLeftMargin, ringTopMargin, ringRightMargin, ringBottomMargin;
    public int bottomBtnHeight;
    public Snackbar snackbar;

    /**
     * Passed to the analytics event logged on each pause.
     */
    public int lapCount = 0;

    /**
     * When true, the main-button path checks the saved start/pause lock before acting. The lock
     * dialog also offers its OFF button while this is set.
     */
    public boolean lockEnabled;
    /**
     * In the alternate style, focus mode together with focusViewMode 1 makes the main button
     * ignore taps unless the stopwatch is stopped. scheduleTimeRefresh also requires focusViewMode
     * 0.
     */
    public boolean focusMode;
    public int focusViewMode = 0;
    public int activePointerId = MotionEvent.INVALID_POINTER_ID;

    /**
     * On pause, this takes the current elapsedMillis, but only when an elapsedTimer exists, before
     * being logged.
     */
    public long startTime;
    public int ringStartShade, ringEndShade;
    public int buttonWidthOverride;

    public ImageButton resetButton;
    public Vibrator vibrator;
    /**
     * Holds -1 until cacheTextSize reads a size from the current centre TextView.
     * cachedTextIdentity records which TextView instance that size came from.
     */
    public float cachedTextSize = -1f;
    public int cachedTextIdentity = 0;

    /**
     * Reset to 0 by resetLayoutOffsets in portrait before the button adjustments run.
     */
    public int lastWidth;
    public int lastHeight;

    /**
     * Each flag is true while a posted task is queued, so further schedule calls return early
     * instead of queuing more.
     */
    public boolean refreshPending;
    public boolean marginScheduled;
    public boolean delayPending;

    /**
     * Restyles the centre number, then chooses its pixel size. It starts from the cached size, or
     * the view's current size if nothing is cached. When the ring is visible, a positive ring
     * width overrides that. Otherwise the size is raised to at least a third-and-a-half of the
     * dial radius; for example, with a radius of 350 px and a 80 px start, 350 / 3.5 = 100 px
     * wins.
     */
    public final void applyTextSize() {
        styleTimeText();

        TextView centerNumber = this.centerNumber;
        if (centerNumber == null || stopwatchView == null) {
            return;
        }

        float targetTextSize = cachedTextSize;
        // Written as a negation so that the -1 sentinel and NaN both fall back to the live text
        // size.
        if (!(targetTextSize > 0f)) {
            targetTextSize = centerNumber.getTextSize();
        }
        if (isRingVisible()) {
            float ringWidth = getRingWidth();
            if (ringWidth > 0f) {
                targetTextSize = ringWidth;
            }
        } else if (stopwatchView.getDialRadius() > 0f) {
            targetTextSize = Math.max(targetTextSize, stopwatchView.getDialRadius() / 3.5f);
        }
        // A zero or negative result leaves the current size untouched.
        if (targetTextSize > 0f) {
            centerNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);
        }
    }

    /**
     * Builds an oval background shaded top to bottom from a lightened tint through the colour to a
     * darkened one. Its 1 dp outline is the colour blended with black at 0.45.
     */
    public final Drawable createButtonBackground(int color) {
        GradientDrawable shape = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ThemeColors.lighten(color, 0.3), color, ThemeColors.darken(color)});
        shape.setShape(GradientDrawable.OVAL);
        shape.setStroke(dpToPixels(1), ColorMixer.blend(color, android.graphics.Color.BLACK, 0.45f));
        return shape;
    }

    /**
     * Shows the lock dialog with four options: start/pause, reset, lap, and a lock_start entry
     * that has no icon (resource 0). Indexes 0 to 2 match the three buttons, and index 3 is the
     * separate start lock. Saved checks are loaded from preferences into the option list before
     * the dialog is built.
     */
    public final void showLockDialog() {
        List<LockOption> m;

        m = new ArrayList<>();

        LockOption secondLock = new LockOption(
                U().getString(R.string.start) + "/" +
                        U().getString(R.string.pause),
                R.drawable.baseline_play_arrow_24);

        LockOption secondLock1 = new LockOption(
                U().getString(R.string.reset),
                R.drawable.ic_replay_dialog_24dp);
        LockOption secondLock2 = new LockOption(
                U().getString(R.string.lap),
                R.drawable.ic_flag_24dp);
        LockOption secondLock3 = new LockOption(
                U().getString(R.string.lock_start), 0);
        m.add(secondLock);
        m.add(secondLock1);
        m.add(secondLock2);
        m.add(secondLock3);

        SharedPreferences savedPreferences = hostActivity.getPreferences(Context.MODE_PRIVATE);

        // The saved count decides how many lockSwArray_ booleans are read. Each one checks the
        // option at the same index in m.
        int sizeOfEnabledButtons = savedPreferences.getInt("lockSwArray_size", 0);
        // Counts every saved true value, including index 3.
        Integer totalEnabled = 0;

        Boolean[] lockSwArray = new Boolean[sizeOfEnabledButtons];
        for (int i = 0; i < sizeOfEnabledButtons; i++) {
            lockSwArray[i] =
                    savedPreferences.getBoolean("lockSwArray_" + i, false);
            if (lockSwArray[i]) {
                totalEnabled++;
            }
            m.get(i).setChecked(lockSwArray[i]);
        }
        // With nothing saved as locked, the three buttons start out checked
        if(totalEnabled <=0){

            m.get(0).setChecked(true);
            m.get(1).setChecked(true);
            m.get(2).setChecked(true);
        }

        ShareMenu listview = new ShareMenu(A(), m, ThemeColors.accentColor);

        int layouttextcolor = ThemeColors.isVisibleColor(ThemeColors.secondaryColor)
                ? ThemeColors.secondaryColor : ThemeColors.textColor;

        AlertDialogBuilder builder = new AlertDialogBuilder(context)
                .setTitle(U().getString(R.string.lock_buttons))
                .setIcon(R.drawable.outline_lock_24)
                .setAdapter(listview,null)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(U().getString(R.string.cancel_btn),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int i) {

                            }
                        });
        // The OFF button appears only while locking is on or the index 3 option is checked. It
        // clears just lockSwArray_3 and leaves the three button locks as saved.
        if (lockEnabled || m.get(3).isChecked()) {
            builder.setNeutralButton("OFF",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i) {
                            SharedPreferences.Editor editor = savedPreferences.edit();
                            m.get(3).setChecked(false);
                            editor.putBoolean("lockSwArray_" + 3, false);
                            editor.apply();
                            refreshLockState(StopwatchFragment.this);
                        }
                    });


        }

       // The icon tint is applied after create, through the builder's icon drawable.
       androidx.appcompat.app.a alertDialog = builder.create();

        if (builder.getIcon() != null) {
            builder.getIcon().setTint(layouttextcolor);
        }

        // Button colours and the OK behaviour are set once the dialog is showing, because the
        // buttons are fetched from the dialog at that point.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.l(DialogInterface.BUTTON_NEGATIVE).setTextColor(-1);
                alertDialog.l(DialogInterface.BUTTON_POSITIVE).setTextColor(-1);
                // A one-element array so the nested runnables can change it. While false, OK taps
                // are ignored, which blocks presses during the 200 + 150 ms flash below.
                final boolean[] enabled = {true};
                alertDialog.l(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        if (enabled[0]) {


                            // Every option's check state is written to the editor first. The edits
                            // are applied only in the success branch, so a rejected press saves
                            // nothing.
                            SharedPreferences.Editor editor = savedPreferences.edit();
                            editor.putInt("lockSwArray_size", listview.getCount());
                            for (int i = 0; i < listview.getCount(); i++) {
                                editor.putBoolean("lockSwArray_" + i, listview.getItem(i).isChecked());
                            }
                            // The count leaves out the index 3 start lock, so at least one of the
                            // three buttons must be checked. For example, checking only lock_start
                            // gives 1 - 1 = 0 and takes the flash branch.
                            int totalEnabled = listview.getCheckedItems().size();
                            if (listview.getItem(3).isChecked())
                                totalEnabled = totalEnabled - 1;

                            if (totalEnabled > 0) {

                                // Turns locking on, then marks each checked button with a lock
                                // image; the start/pause icon is also dimmed to half alpha. The
                                // saved locks are then reapplied. The dialog is closed here only
                                // by the explicit dismiss call.
                                setLockEnabled(StopwatchFragment.this, true);

                                if (listview.getItem(0).isChecked()) {
                                    getStartPauseIcon(StopwatchFragment.this).setAlpha(.5f);
                                    getStartPauseIcon(StopwatchFragment.this).setImageResource(R.drawable.baseline_lock_24);
                                }
                                if (listview.getItem(1).isChecked()) {
                                    getResetButton(StopwatchFragment.this).setImageResource(R.drawable.outline_lock_24);
                                }
                                if (listview.getItem(2).isChecked()) {
                                    getLapButton(StopwatchFragment.this).setImageResource(R.drawable.outline_lock_24);
                                }
                                updateLockViews(StopwatchFragment.this);
                                editor.apply();
                                getHostActivity(StopwatchFragment.this).invalidateOptionsMenu();
                                refreshLockState(StopwatchFragment.this);

                                restoreLocks(savedPreferences);
                                alertDialog.dismiss();

                            }else{
                                // Nothing picked: flash the button rows to show what can be locked
                                enabled[0] = false;
                                listview.getItem(0).setChecked(true);
                                listview.getItem(1).setChecked(true);
                                listview.getItem(2).setChecked(true);

                                listview.notifyDataSetChanged();
                                // The flash has two steps: checks go on at once, go off after 200
                                // ms, and OK taps are re-enabled 150 ms after that.
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    public void run() {
                                        listview.getItem(0).setChecked(false);
                                        listview.getItem(1).setChecked(false);
                                        listview.getItem(2).setChecked(false);
                                        listview.notifyDataSetChanged();

                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                            public void run() {
                                                enabled[0] = true;
                                            }
                                        }, 150);
                                    }
                                }, 200);

                            }



                        }


                    }
                });
            }
        });

        alertDialog.show();
        // The neutral button's colour is set after show, and only for the OFF button when it was
        // added.
        alertDialog.l(DialogInterface.BUTTON_NEUTRAL)
                .setTextColor(
                        ThemeColors.accentColor);

    }

    /**
     * Only in landscape, outside focus mode, while the fragment's view exists. Runs
     * resetLayoutOffsets now and again at 120 and 260 ms on the reset button's queue, or the root
     * view's if there is no reset button. Layout changes that land between runs are therefore
     * overridden again.
     */
    public final void scheduleLayoutUpdate() {
        if (!i0() || d0() == null || !isLandscapeLayout() || focusMode) return;
        View anchor = resetButton;
        if (anchor == null) {
            anchor = d0();
        }
        if (anchor == null) return;
        anchor.post(() ->     resetLayoutOffsets());
        anchor.postDelayed(() ->     resetLayoutOffsets(), 120L);
        anchor.postDelayed(() ->     resetLayoutOffsets(), 260L);
    }

    /**
     * Clears any compound icon, centres the text, drops font padding and sets a theme-dependent
     * colour. It then applies the cached size, or the ring radius when the ring is visible and
     * that radius is positive. cacheTextSize runs first so the size it reads is captured before
     * any resize here.
     */
    public final void styleTimeText() {

        if (centerNumber == null || stopwatchView == null) return;
        cacheTextSize();
        centerNumber.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        centerNumber.setGravity(Gravity.CENTER_HORIZONTAL);
        centerNumber.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        centerNumber.setIncludeFontPadding(false);

        centerNumber.setCompoundDrawablePadding(getStrokeWidthPx());

        if (!ThemeColors.darkTheme)
            centerNumber.setTextColor(-1946157056);
        else
            centerNumber.setTextColor(ThemeColors.textColor);

        float textSizePx = cachedTextSize;
        if (isRingVisible()) {
            float ringWidth = getRingRadius();
            if (ringWidth > 0f) textSizePx = ringWidth;
        }
        if (textSizePx > 0f) {
            centerNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        }

    }

    /**
     * Sets a timelapse icon above the centre number. Its square size equals the ring radius when
     * the ring shows. Otherwise it is 24 dp, or the dial radius / 6.2 clamped between 20 dp and 26
     * dp. For example, at density 2 a dial radius of 310 px gives 50 px, while 620 px gives 100
     * and is clamped to 52.
     */
    public final void applyTimeIcon() {
        if (centerNumber == null) return;
        Drawable icon = DrawableLoader2.getDrawable(A(), R.drawable.baseline_timelapse_24);
        if (icon == null) return;
        int iconSize;
        if (isRingVisible()) {
            iconSize = (int) getRingRadius();
        } else {
            int minSize = (int) (U().getDisplayMetrics().density * 20f);
            int maxSize = (int) (U().getDisplayMetrics().density * 26f);
            iconSize = (int) (U().getDisplayMetrics().density * 24f);
            if (stopwatchView != null && stopwatchView.getDialRadius() > 0f) {
                iconSize = Math.max(minSize, Math.min(maxSize, (int) (stopwatchView.getDialRadius() / 6.2f)));
            }
        }
        icon.setBounds(0, 0, iconSize, iconSize);
        // mutate keeps the tint from reaching other users of the same drawable resource.
        if (!ThemeColors.darkTheme)
            icon.mutate().setTint(-1946157056);
        else
            icon.mutate().setTint(ThemeColors.accentColor);
        centerNumber.setCompoundDrawables(null, icon, null, null);
        centerNumber.setCompoundDrawablePadding(getStrokeWidthPx());
    }

    /**
     * Routes a main-button tap by state: running pauses, paused resumes, and stopped starts. When
     * locking is on and lockSwArray_0 is saved true, the unlock dialog opens instead of the
     * action. The tap vibration runs in every case except the early return.
     */
    public final void onMainButtonClick() {
        if (ThemeColors.altStyle &&
                focusMode &&
                focusViewMode == 1 &&
                state != StopwatchState.STOPPED) {
            return;
        }
        if (state == StopwatchState.RUNNING) {
            if (lockEnabled) {
                SharedPreferences savedPreferences = hostActivity.getPreferences(Context.MODE_PRIVATE);
                boolean lock = savedPreferences.getBoolean("lockSwArray_" + 0, false);
                if (lock) {
                    showUnlockDialog();
                } else {
                    pauseStopwatch();
                }
            } else {
                pauseStopwatch();
            }
        } else if (state == StopwatchState.PAUSED) {
            if (lockEnabled) {
                SharedPreferences savedPreferences = hostActivity.getPreferences(Context.MODE_PRIVATE);
                boolean lock = savedPreferences.getBoolean("lockSwArray_" + 0, false);
                if (lock) {
                    showUnlockDialog();
                } else {
                    resumeStopwatch();
                }
            } else {
                resumeStopwatch();
            }
        } else {

            if (lockEnabled) {
                SharedPreferences savedPreferences = hostActivity.getPreferences(Context.MODE_PRIVATE);
                boolean lock = savedPreferences.getBoolean("lockSwArray_" + 0, false);
                if (lock) {
                    showUnlockDialog();
                } else {
                    startTimer();
                }
            } else {
                startTimer();
            }

        }
        if (MainActivity.vibrateOnTap) {
            if (vibrator != null)
                vibrator.vibrate(40);
        }
    }

    /**
     * After the superclass call, the timer state is re-synced.
     */
    @Override
    public void U0() {
        super.U0();
        syncTimerState();
    }

    /**
     * Pausing sets the shared state to PAUSED and stops ticking. It then reapplies saved locks if
     * locking is on, redraws the dial, optionally records a lap, copies elapsedMillis into
     * startTime when a timer exists, logs the pause, notifies the application and optionally runs
     * the configured pause action. State is saved to preferences whether or not elapsedMillis was
     * null.
     */
    public final void pauseStopwatch() {
        if (elapsedMillis != null) {
            state = StopwatchState.PAUSED;
            stopTicking();
            if (lockEnabled) {
                restoreLocks(t().getPreferences(Context.MODE_PRIVATE));
            }
            stopwatchView.postInvalidate();
            if (MainActivity.lapOnPause) {
                recordLap();
            }
            if (elapsedTimer != null) {
                startTime = elapsedMillis;
                syncTimerState();
            }
            AnalyticsLogger.logEvent(A(), "pause", startTime, lapCount);
            if (t() != null) {
                ((StopwatchApplication) t().getApplication()).onTimerPaused();
            }
            if (MainActivity.pauseActionEnabled) {
                ThemeColors.runPauseAction(A());
            }
        }
        saveStateToPrefs();
    }


    /**
     * The portrait counterpart of scheduleLayoutUpdate. It runs resetContainerLayout now and again
     * at 120 and 260 ms, under the same anchor choice and focus-mode check.
     */
    public final void scheduleSecondaryLayoutUpdate() {
        if (!i0() || d0() == null || isLandscapeLayout() || focusMode) return;
        View anchor = resetButton;
        if (anchor == null) {
            anchor = d0();
        }
        if (anchor == null) return;
        anchor.post(() ->    resetContainerLayout());
        anchor.postDelayed(() ->    resetContainerLayout(), 120L);
        anchor.postDelayed(() ->    resetContainerLayout(), 260L);
    }

    /**
     * Collapses any number of calls made before the post runs into one refresh. The flag is
     * cleared first inside the task so a later call can schedule again. The conditions are
     * re-checked at run time, since the view may have changed while the task was queued.
     */
    public final void scheduleTimeRefresh() {
        if (refreshPending || d0() == null) return;
        refreshPending = true;
        d0().post(() -> {
            refreshPending = false;
            if (!i0() || !isLandscapeLayout() || focusViewMode != 0) return;
            applyTextLayout();
            // Shows zero when no elapsed time exists yet.
            long timeForDisplay = elapsedMillis != null ? elapsedMillis : 0L;
            updateDisplay(timeForDisplay);
        });
    }

    /**
     * Runs only when the big time view is shown and the theme is not dark. It sizes the button bar
     * to the parent width minus a 22 dp gutter each side, capped at 360 dp and never below 1 px.
     * For example, at density 1 a 300 px parent gives 256 px, and a 500 px parent gives 456,
     * capped to 360.
     */
    public final void adjustLayoutWidth() {
        if (!isBigTimeVisible() || ThemeColors.darkTheme) return;
        if (bigTimeButtonBar == null) return;
        View parent = (View) bigTimeButtonBar.getParent();
        if (parent == null) return;
        int availableWidth = parent.getWidth();
        if (availableWidth <= 0) {
            // Not laid out yet; try again once the parent has a width
            bigTimeButtonBar.post(() ->     refreshBigTimeBar());
            return;
        }
        ViewGroup.LayoutParams params = bigTimeButtonBar.getLayoutParams();
        if(params instanceof ConstraintLayout.b) {
            ConstraintLayout.b constraintParams = (ConstraintLayout.b) params;
            int gutter = dpToPixels(22);
            int desiredWidth = Math.min(dpToPixels(360), Math.max(1, availableWidth - (gutter * 2)));
            constraintParams.width = desiredWidth;
            // Margins are zeroed so that only the width and the 0.5 bias decide placement.
            constraintParams.leftMargin = 0;
            constraintParams.rightMargin = 0;
            constraintParams.setMarginStart(0);
            constraintParams.setMarginEnd(0);
            constraintParams.G = 0.5f;
            bigTimeButtonBar.setLayoutParams(constraintParams);
        }
    }

    /**
     * Asks the main activity, when it is the host, to refresh its UI. Then it reattaches views on
     * the next post and again after 120 ms.
     */
    public final void scheduleDisplayRefresh() {
        if (!i0() || d0() == null) return;
        if (t() instanceof MainActivity) {
            ((MainActivity) t()).refreshUi();
        }
        final View anchor = d0();
        anchor.post(() ->     reattachViews());
        anchor.postDelayed(() ->     reattachViews(), 120L);
    }

    /**
     * Records the stopwatch view, time text and start button constraint anchors, margins, bias and
     * size into the fields above. The contentInflated guard means this happens only once. A view
     * whose params are not ConstraintLayout params is skipped, and its fields keep their previous
     * values.
     */
    public final void saveLayoutParams() {
        if (contentInflated) return;
        if (stopwatchView == null || timeText == null) return;
        ViewGroup.LayoutParams mainParams = stopwatchView.getLayoutParams();
        if(mainParams instanceof ConstraintLayout.b) {
            ConstraintLayout.b constraintParams = (ConstraintLayout.b) mainParams;
            mainLeftAnchor = constraintParams.i;
            mainTopAnchor = constraintParams.j;
            mainRightAnchor = constraintParams.k;
            mainEndAnchor = constraintParams.l;
            mainLeftMargin = constraintParams.leftMargin;
            mainTopMargin = constraintParams.topMargin;
            // The right and bottom margins are stored in bigTimeOffset and bottomBarHeight under
            // those names.
            bigTimeOffset = constraintParams.rightMargin;
            bottomBarHeight = constraintParams.bottomMargin;
            mainHorizontalBias = constraintParams.H;
            mainWidth = constraintParams.width;
            mainHeight = constraintParams.height;
        }
        ViewGroup.LayoutParams hintParams = timeText.getLayoutParams();
        if (hintParams instanceof ConstraintLayout.b) {
            ConstraintLayout.b constraintParams = (ConstraintLayout.b) hintParams;
            hintLeftTarget = constraintParams.i;
            hintTopTarget = constraintParams.j;
            hintRightTarget = constraintParams.k;
            hintBottomTarget = constraintParams.l;
            hintStartTarget = constraintParams.t;
            hintEndTarget = constraintParams.s;
            hintStartSide = constraintParams.u;
            hintEndSide = constraintParams.v;
            hintBias = constraintParams.H;
            hintLeftMargin = constraintParams.leftMargin;
            hintTopMargin = constraintParams.topMargin;
            hintRightMargin = constraintParams.rightMargin;
            hintBottomMargin = constraintParams.bottomMargin;
        }
        if (startPauseButton != null) {
            ViewGroup.LayoutParams ringParams = startPauseButton.getLayoutParams();
            if (ringParams instanceof ConstraintLayout.b) {
                ConstraintLayout.b constraintParams = (ConstraintLayout.b) ringParams;

                pendingRequest = constraintParams.i;
                ringTopAnchor = constraintParams.j;
                ringRightAnchor = constraintParams.k;
                ringBottomAnchor = constraintParams.l;
                ringStartAnchor = constraintParams.t;
                ringEndAnchor = constraintParams.s;
                ringStartTarget = constraintParams.u;
                ringEndTarget = constraintParams.v;
                ringLeftMargin = constraintParams.leftMargin;
                ringTopMargin = constraintParams.topMargin;
                ringRightMargin = constraintParams.rightMargin;
                ringBottomMargin = constraintParams.bottomMargin;
                defaultWidth = constraintParams.width;
                defaultHeight = constraintParams.height;
            }
        }
        contentInflated = true;
    }

    /**
     * Returns at least 1 px. Outside the alternate style, or for null text, it is the plain
     * measured width of the text, or of an empty string. In the alternate style, each run of
     * consecutive digits is measured as one piece plus a gap of 0.56 × the text size. For example,
     * "12:34" at size 100 is width("12") + 56 + width(":") + width("34") + 56.
     */
    public final float measureTextWidth(TextPaint paint, String text) {
        if (!ThemeColors.altStyle || text == null) {
            return Math.max(1f, paint.measureText(text == null ? "" : text));
        }
        // Each run of digits gets extra spacing after it
        float gap = paint.getTextSize() * 0.56f;
        float width = 0f;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isDigit(c)) {
                width += paint.measureText(String.valueOf(c));
                continue;
            }
            int digitEnd = i;
            while (digitEnd < text.length() && Character.isDigit(text.charAt(digitEnd))) {
                digitEnd++;
            }
            width += paint.measureText(text.substring(i, digitEnd)) + gap;
            // Jumps past the digit run; the loop's i++ then lands on the first non-digit.
            i = digitEnd - 1;
        }
        return Math.max(1f, width);
    }

    /**
     * In landscape, the lap button is updated before the two width adjustments. In portrait, the
     * saved last width and height are cleared first, and the lap button is updated last.
     */
    public final void resetLayoutOffsets() {
        if (isLandscapeLayout()) {
            updateLapButton(0);
            adjustButtonWidth(0);
            adjustRightButton(0);
            return;
        }
        lastWidth = 0;
        lastHeight = 0;
        adjustButtonWidth(0);
        adjustRightButton(0);
        updateLapButton(0);
    }

    /**
     * Uses the TextView's identity hash to detect a new instance. The size is re-read only when
     * the view changes, so later setTextSize calls on the same view do not change the cached
     * baseline.
     */
    public final void cacheTextSize() {
        if (centerNumber == null) return;
        int identity = System.identityHashCode(centerNumber);
        if (cachedTextIdentity != identity) {
            cachedTextIdentity = identity;
            cachedTextSize = centerNumber.getTextSize();
        }
    }

    /**
     * The colour is darkened twice before building the icon drawable.
     */
    public final Drawable createRingDrawable(int color) {
        int base = ThemeColors.darken(ThemeColors.darken(color));
        return new StopwatchIconDrawable(base);
    }

    /**
     * Stacks the oval background, the optional shine image, the icon drawable and a ring overlay.
     * All but the overlay are inset by 15 dp, and the icon drawable gets a further 0.32 × the
     * bottom button height; for example, a 100 px height adds 32 px. The overlay is the last
     * layer, 3 with the shine image or 2 without it, and has no inset. Returns null when the host
     * is absent or a base layer could not be built.
     */
    public final Drawable createStartButtonDrawable() {
        if (A() == null) return null;
        Drawable base = createButtonBackground(ThemeColors.accentColor);
        Drawable progress = createRingDrawable(ThemeColors.accentColor);
        if (base == null || progress == null) {
            return null;
        }
        Drawable icon = DrawableLoader2.getDrawable(A(), R.drawable.start_btn_shine);
        Drawable overlay = new ButtonRingDrawable(ColorMixer.blend(ThemeColors.accentColor, android.graphics.Color.BLACK, 0.2f));
        LayerDrawable drawable = icon != null
                ? new LayerDrawable(new Drawable[]{base, icon.mutate(), progress, overlay})
                : new LayerDrawable(new Drawable[]{base, progress, overlay});
        int overlayLayer = icon != null ? 3 : 2;
        // Clamped to 1 px so a height that is not yet measured still gives a non-negative inset.
        int height = Math.max(1, getBottomBtnHeight());
        int inset = dpToPixels(15);
        int ringInset = Math.round(height * 0.32f);
        drawable.setLayerInset(0, inset, inset, inset, inset);
        if (icon != null) {
            drawable.setLayerInset(1, inset, inset, inset, inset);
            drawable.setLayerInset(2, inset + ringInset, inset + ringInset, inset + ringInset, inset + ringInset);
        } else {
            drawable.setLayerInset(1, inset + ringInset, inset + ringInset, inset + ringInset, inset + ringInset);
        }
        drawable.setLayerInset(overlayLayer, 0, 0, 0, 0);
        return drawable;
    }

    /**
     * Runs only while attached and while the sensor is active. It calls updateRunState(true) on
     * the next post of the button bar, or the start button when there is no bar, and once more on
     * the post after that. Each run re-checks both conditions. The flag is cleared when the first
     * task starts, so a new request can queue while the second run is still pending.
     */
    public final void scheduleMarginUpdate() {
        if (marginScheduled || !isAttached() || !isSensorActive()) return;
        final View targetView = bigTimeButtonBar != null ? bigTimeButtonBar : startPauseButton;
        if (targetView == null) return;
        marginScheduled = true;
        targetView.post(() -> {
            marginScheduled = false;
            if (!isAttached() || !isSensorActive()) return;
            updateRunState(true);
            final View postSelf = bigTimeButtonBar != null ? bigTimeButtonBar : startPauseButton;
            if (postSelf == null) return;
            postSelf.post(() -> {
                if (!isAttached() || !isSensorActive()) return;
                updateRunState(true);

            });
        });
    }

    /**
     * Ignores every key except volume up and down. The action string for the pressed key comes
     * from the main activity settings, and each action sets a matching snackbar text before the
     * snackbar is shown at the end.
     */
    public void handleVolumeKey(int keyCode) {
        if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
            return;
        }
        String value = keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                ? MainActivity.volumeDownStopwatchAction
                : MainActivity.volumeUpStopwatchAction;
        switch (value) {
            case "start_pause":
                if (state.equals(StopwatchState.RUNNING)) {
                    pauseStopwatch();
                    snackbar.j0(U().getString(R.string.pause));
                } else if (state.equals(StopwatchState.PAUSED)) {
                    resumeStopwatch();
                    snackbar.j0(U().getString(R.string.resume));
                } else if (state.equals(StopwatchState.STOPPED)) {
                    startTimer();
                    snackbar.j0(U().getString(R.string.start));
                }
                break;
            case "add_lap":
                recordLap();
                snackbar.j0(U().getString(R.string.lap));
                break;
            // Starts with the lap_reset text. When paused it resets and finishes the reset; when
            // running it records a lap, and either case replaces the text. When stopped, nothing
            // happens and the lap_reset text stays.
            case "lap_restart":
                snackbar.j0(U().getString(R.string.lap_reset));
                if (state.equals(StopwatchState.PAUSED)) {
                    resetStopwatch();
                    snackbar.j0(U().getString(R.string.reset));
                    finishReset();
                } else if (state.equals(StopwatchState.RUNNING)) {
                    recordLap();
                    snackbar.j0(U().getString(R.string.lap));
                }
                break;
            // Resets in any state and does not call finishReset.
            case "restart":
                resetStopwatch();
                snackbar.j0(U().getString(R.string.reset));
                break;
            case "none":
                snackbar.j0(U().getString(R.string.none));
                break;
        }
        //Display informative snackbar
        snackbar.V();
    }
}
