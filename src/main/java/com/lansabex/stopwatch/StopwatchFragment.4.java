/*
 * Shows and drives the stopwatch screen: it sizes the round face and the bottom buttons, records
 * laps, builds layered button drawables, and rebuilds the on-screen state from saved preferences
 * whenever the fragment resumes. onResume first calls restoreStopwatchState, which finds views,
 * restores lap data and either starts an ElapsedTimer on its own thread or freezes the display.
 * Theming, locks, the proximity sensor, volume-key snackbars and two broadcast receivers are then
 * set up. Lap and timer values are shared with the HSWMaterialView face, the application object
 * and the laps fragment. The static state fields carry the restored stopwatch and delay-start
 * state between these steps.
 */
package com.lansabex.stopwatch;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;
import unnamed.DelayStartState;
import unnamed.DrawableLoader2;
import unnamed.DrawableTintHelper;
import unnamed.ElapsedTimer;
import unnamed.HostActivity;
import unnamed.LapsFragment;
import unnamed.StopwatchState;
import unnamed.ThemeColors;

/**
 * Touch and sensor callbacks come in through the two interfaces; onResume registers this fragment
 * itself as the proximity sensor listener.
 */
public class StopwatchFragment extends Fragment implements View.OnTouchListener, SensorEventListener {

    /**
     * Total running time at the moment a lap is taken; recordLap subtracts elapsed from it to get
     * the lap length.
     */
    public Long elapsedMillis;
    /**
     * Total time at the most recent lap, restored from LAST_LAP_TOTAL_TIME and overwritten at the
     * end of each recordLap.
     */
    public Long elapsed;
    public View container;
    public FrameLayout stopwatchContainer;
    public Snackbar sensorSnackbar;
    public Snackbar snackbar;

    public ElapsedTimer elapsedTimer;
    public SensorManager sensorManager;
    /**
     * lapCount is read from LAP_COUNTER on restore and only ever grows in recordLap; zero means no
     * laps have been taken yet.
     */
    public int lapCount = 0, bigTimeOffset, baseBottomPaddingRight, bottomBtnHeight;
    /**
     * In the paused state startTime holds the saved START_TIME value, which restoreStopwatchState
     * displays as the elapsed amount.
     */
    public long currentLapTime, startTime;
    //
    public View bigTimeButtonBar;
    public ImageView startPauseButton;
    public ImageButton lapButton, resetButton;
    public HSWMaterialView stopwatchView;
    public TextView prevLapText, currentLapText, timeText, hintView, currentLapView;
    //
    public boolean delayPending;
    /**
     * These two flags keep onResume from registering the same receiver again on each resume.
     */
    public boolean isTimeReceiverRegistered = false;
    public boolean isTickReceiverRegistered = false;
    //
    public SharedPreferences prefs;
    public HostActivity hostActivity;
    public Vibrator vibrator;
    public LapsFragment lapListFragment;
    // focus mode
    public boolean focusMode, bottomBarShown;


    /**
     * Runs the current ElapsedTimer; restoreStopwatchState interrupts and replaces it before
     * starting a new timer.
     */
    public Thread timerThread;

    /**
     * Makes the face a square that fits inside the stopwatch container, leaves side margins and a
     * small gap below, and splits any spare height evenly above and below. Example at density 3
     * with a 1080x1400 container: side margin max(24, 37)=37, width limit 1006, bottom gap 18,
     * height limit 1382, size 1006, spare 376, so top 188 and bottom 206. It then refreshes the
     * face and center layout.
     */
    public final void sizeStopwatchView() {
        // Tablet layouts, and calls made before the face view is bound, keep the XML size.
        if (stopwatchView == null || isTabletLayout()) return;

        ViewGroup.LayoutParams lpAny = stopwatchView.getLayoutParams();
        // If it's not a ConstraintLayout.LayoutParams, allow the view to stay at its XML-declared size
        if (!(lpAny instanceof ConstraintLayout.LayoutParams)) return;

        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) lpAny;

        // constraint anchors
        lp.i = 0;
        lp.j = -1;
        lp.l = 0;
        lp.k = -1;

        // try to obtain the actual size of the container (guard for null)
        int availableW = 0, availableH = 0;
        // A local lookup that shadows the stopwatchContainer field, so the measured size always
        // comes from the current view tree.
        android.view.View stopwatchContainer = (getView() != null) ? getView().findViewById(R.id.stopwatch_container) : null;
        if (stopwatchContainer != null) {
            // inner content size (exclude padding)
            availableW = stopwatchContainer.getWidth() - stopwatchContainer.getPaddingLeft() - stopwatchContainer.getPaddingRight();
            availableH = stopwatchContainer.getHeight() - stopwatchContainer.getPaddingTop() - stopwatchContainer.getPaddingBottom();
        }

        final int MIN_MARGIN_DP = 8;   // minimal left/right margin
        final int MARGIN_BOTTOM_DP = 6; // gap below the face

        int minMarginPx = (int) (getResources().getDisplayMetrics().density * MIN_MARGIN_DP);
        int bottomGapPx = (int) (getResources().getDisplayMetrics().density * MARGIN_BOTTOM_DP);

        // if the container has no size yet, fall back to the view's current size or the screen width
        if (availableW <= 0 || availableH <= 0) {
            int sideMargin = minMarginPx;
            if (stopwatchContainer != null && stopwatchContainer.getWidth() > 0) {
                // Same 3.5% side margin as the measured path, but only when the container already
                // has a width.
                sideMargin = Math.max(minMarginPx, (int) (stopwatchContainer.getWidth() * 0.035f));
            }

            int viewSize;
            if (stopwatchView.getWidth() > 1 && stopwatchView.getHeight() > 1) {
                viewSize = Math.min(stopwatchView.getWidth(), stopwatchView.getHeight());
            } else if (lp.width > 1 && lp.height > 1) {
                viewSize = Math.min(lp.width, lp.height);
            } else {
                int screenW = getResources().getDisplayMetrics().widthPixels;
                // At least 2 px, so a very narrow screen never yields a zero or negative square.
                viewSize = Math.max(2, screenW - sideMargin * 2);
            }

            lp.leftMargin = sideMargin;
            lp.topMargin = 0;
            lp.rightMargin = sideMargin;

            lp.bottomMargin = bottomGapPx;
            lp.H = 0.5f;

            lp.width = viewSize;
            lp.height = viewSize;

            stopwatchView.setLayoutParams(lp);
            updateFaceLayout();
            updateCenterSize();
            // Only this fallback path also resizes the landscape lap button.
            sizeLapButtonLandscape();
            return;
        }

        // side margin scales with the container width
        final float sideMarginFactor = 0.035f;
        // Example: a 1080 px wide container gives (int)(1080*0.035)=37 px, which beats an 8 dp
        // minimum of 24 px at density 3.
        int sideMargin = Math.max(minMarginPx, (int) (availableW * sideMarginFactor));

        // maximum size allowed horizontally
        int maxWidthSize = Math.max(1, availableW - 2 * sideMargin);

        // actual bottom gap and maximum size allowed vertically
        int actualBottomGap = Math.min(bottomGapPx, Math.max(0, availableH - 2));
        int maxHeightSize = Math.max(2, availableH - actualBottomGap);

        // square size is the smaller of width/height so it stays inside the container
        int size = Math.min(maxWidthSize, Math.max(2, maxHeightSize));
        size = Math.max(2, size);

        // split the leftover height between the top and bottom margins
        int extraSpace = Math.max(0, availableH - size - actualBottomGap);
        int topShift = extraSpace / 2;
        // An odd remainder goes to the bottom; for example, 377 spare pixels give 188 on top and
        // 189 below.
        int bottomShift = extraSpace - topShift;

        // apply margins & dims
        lp.leftMargin = sideMargin;
        lp.rightMargin = sideMargin;
        lp.topMargin = topShift;
        // The fixed gap below the face is added on top of its share of the spare space.
        lp.bottomMargin = bottomShift + actualBottomGap;
        lp.H = 0.5f;

        lp.width = size;
        lp.height = size;

        stopwatchView.setLayoutParams(lp);
        updateFaceLayout();
        updateCenterSize();
    }

    /**
     * Takes a lap from the running totals and pushes it to the face, the application, the laps
     * fragment and the on-screen labels, then plays the optional sound and vibration and refreshes
     * the controls.
     */
    public final void recordLap() {
        // With no timer there is nothing to measure, so a short warning is shown and nothing
        // changes.
        if (elapsedTimer == null) {
            Toast.makeText(getActivity(), R.string.warning_lap_button, Toast.LENGTH_SHORT).show();
        } else {

            // The first lap is the whole elapsed time; each later lap is measured from the
            // previous lap total. Example: elapsedMillis 95000 and elapsed 60000 give a lap of
            // 35000 ms.
            if (lapCount > 0) {
                currentLapTime = elapsedMillis - elapsed;
            } else {
                currentLapTime = elapsedMillis;
            }

            // Shows the number of the lap being closed before the counter moves; the label is set
            // again below once the count has been incremented.
            setLapText(lapCount + 1, true);
            if (isBigTimeAllowed()) {
                showBigTimeLap();
            } else if (lapButton != null && lapButton.getBackground() != null) {
                // tint the lap button when big time is off
                lapButton.getBackground().setColorFilter(new PorterDuffColorFilter(ThemeColors.lapColor, PorterDuff.Mode.SRC_IN));
            }

            // The counter goes up only after the lap length is computed, and before the face and
            // listeners receive the new count.
            lapCount += 1;
            stopwatchView.timerTime = elapsedMillis;
            stopwatchView.lapCount = lapCount;
            stopwatchView.timerDuration = currentLapTime;
            setLapText(stopwatchView.lapCount, true);

            ThemeColors.currentLap = lapCount;
            setLapTime(prevLapText, currentLapTime, ThemeColors.lapColor);
            // Moving the lap base forward last makes the next lap measure from this moment.
            elapsed = elapsedMillis;
            
            if(getActivity() != null) {
                ((StopwatchApplication) getActivity().getApplication()).dispatchAddLap(lapCount, currentLapTime, elapsedTimer.totalTime);
            }

            // The laps fragment is found lazily by its tag and cached, so later laps skip the
            // lookup.
            if (lapListFragment == null) lapListFragment = (LapsFragment) hostActivity.getSupportFragmentManager().findFragmentByTag(MainActivity.fragmentTag(1));

            if (lapListFragment != null) lapListFragment.addLap(currentLapTime, elapsedMillis, lapCount);

            if (MainActivity.lapSoundEnabled) {
                ThemeColors.playLapSound(getContext());
            }

            if (MainActivity.lapVibrationEnabled && vibrator != null) {
                // A short 40 ms pulse, only when lap vibration is on and a vibrator was obtained.
                vibrator.vibrate(40L);
            }

            onLapRecorded();
            refreshControls(false);

            // When the lap picker is showing it is refreshed instead of the lap layout, and the
            // lap label is left as set above.
            if (isLapPickerShown()) {
                refreshLapPicker();
            } else {
                refreshLapLayout();

                // Set the text content
                setLapText(lapCount, lapCount > 0);
            }
        }
    }

    /**
     * Does nothing outside focus mode; otherwise it applies immersive mode right away and again
     * after 120 and 260 ms, so that the window still ends up immersive if later layout passes
     * change it.
     */
    public final void scheduleWindowLayoutUpdates(Window window, View popupView) {
        if (!focusMode) return;
        popupView.post(() -> applyImmersiveMode(window, popupView));
        popupView.postDelayed(() -> applyImmersiveMode(window, popupView), 120);
        popupView.postDelayed(() -> applyImmersiveMode(window, popupView), 260);
    }

    /**
     * Picks one of two bottom-bar layouts: a lap and reset pair when in primary mode with big time
     * off, otherwise a single start/pause button sized for the current style.
     */
    public final void updateButtonLayout() {
        if (startPauseButton == null) return;
        // In this case the lap and reset buttons share the row at a fixed 52 dp height, and
        // start/pause is hidden; each button's params name the other's id.
        if (isPrimaryMode() && !isBigTimeAllowed() && this.lapButton != null && this.resetButton != null) {
            int defaultMargin = dpToPixels(16);
            int smallMargin = dpToPixels(10);
            // The bottom margin comes from the delay icon size, so the buttons clear the delay
            // indicator.
            int bottomMargin = getDelayIconSize();
            int fixedHeight = (int) (dpToPixels(52));

            ViewGroup.LayoutParams lpLapAny = lapButton.getLayoutParams();
            if (lpLapAny instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) lpLapAny;
                lp.i = -1;
                lp.j = -1;
                lp.k = -1;
                lp.l = 0;
                lp.t = 0;
                lp.s = -1;
                lp.u = R.id.btn_reset;
                lp.v = -1;
                lp.leftMargin = defaultMargin;
                // Half of the 10 dp gap goes on each inner side, so the two buttons sit 10 dp
                // apart.
                lp.rightMargin = smallMargin / 2;
                lp.topMargin = 0;
                lp.bottomMargin = bottomMargin;
                lp.width = 0;
                lp.height = fixedHeight;
                lp.L = 1f;
                lapButton.setLayoutParams(lp);
            }
            ViewGroup.LayoutParams lpResetAny = resetButton.getLayoutParams();
            if (lpResetAny instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) lpResetAny;
                lp.i = -1;
                lp.j = -1;
                lp.k = -1;
                lp.l = 0;
                lp.t = -1;
                lp.s = R.id.btn_lap_land;
                lp.u = -1;
                lp.v = 0;
                lp.leftMargin = smallMargin / 2;
                lp.rightMargin = defaultMargin;
                lp.topMargin = 0;
                lp.bottomMargin = bottomMargin;
                lp.width = 0;
                lp.height = fixedHeight;
                lp.L = 1f;
                resetButton.setLayoutParams(lp);
            }
            lapButton.setVisibility(View.VISIBLE);
            resetButton.setVisibility(View.VISIBLE);
            startPauseButton.setVisibility(View.GONE);
            return;
        }
        // Other layouts are left as they are if the button is not inside a ConstraintLayout.
        ViewGroup.LayoutParams lpAny = startPauseButton.getLayoutParams();
        if (!(lpAny instanceof ConstraintLayout.LayoutParams)) return;

        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) lpAny;
        lp.i = -1;
        lp.j = -1;
        lp.k = -1;
        lp.l = 0;
        lp.t = 0;
        lp.s = -1;
        lp.u = -1;
        lp.v = 0;
        lp.leftMargin = 0;
        lp.topMargin = 0;
        lp.rightMargin = 0;
        boolean tc = isTabletLayout();

        final int bottomMargin = getDelayIconSize();
        lp.bottomMargin = bottomMargin;

        // With big time allowed the button is a square whose side is getBottomBtnHeight, shown
        // fully opaque.
        if (isBigTimeAllowed()) {
            // square button
            int size = getBottomBtnHeight();
            lp.height = size;
            lp.width = size;
            startPauseButton.setLayoutParams(lp);

            startPauseButton.setAlpha(1f);
        } else {
            int bottomBtnHeight = getResources().getDimensionPixelSize(R.dimen.bottom_btn_height);
            int bottomBtnWidth = getResources().getDimensionPixelSize(R.dimen.bottom_btn_width);

            // safe minimum (24dp)
            int minimalSizePx = (int) (24 * getResources().getDisplayMetrics().density);

            // Round buttons on phones use 82% of the bottom bar height, never under 24 dp; tablets
            // use the full height. Example: a height of 168 px at density 3 gives
            // round(137.76)=138 px, which is above the 72 px minimum.
            int defaultSize = tc ? bottomBtnHeight : Math.max(minimalSizePx, Math.round(bottomBtnHeight * 0.82f));

            // Non-round buttons keep the separate width and height dimensions.
            lp.width = ThemeColors.roundButtons ? defaultSize : bottomBtnWidth;
            lp.height = ThemeColors.roundButtons ? defaultSize : bottomBtnHeight;
            startPauseButton.setLayoutParams(lp);

        }
    }

    /**
     * Builds a button background from a base drawable, an optional shine overlay and an optional
     * countdown ring, and returns the base alone when no extra layer is added. It returns null
     * when the fragment has no context or the drawable cannot be loaded.
     */
    public final Drawable createButtonDrawable(int id, Integer tint, boolean shine, boolean enableDelayRing) {
        if (getContext() == null) return null;
        Drawable base = DrawableLoader2.getDrawable(getContext(), id);
        if (base == null) return null;
        // The two retro drawables are tinted through the wrapper with SRC_IN, which replaces their
        // color; all other drawables are multiplied by the tint.
        boolean flat = (id == R.drawable.start_retro_btn || id == R.drawable.pause_retro_btn);
        // mutate gives this drawable its own state, so tinting it does not recolor other users of
        // the same resource.
        Drawable mutableBase = flat ? DrawableTintHelper.wrap(base.mutate()) : base.mutate();
        if (tint != null) {
            PorterDuff.Mode mode = flat ? PorterDuff.Mode.SRC_IN : PorterDuff.Mode.MULTIPLY;
            if (flat) {
                DrawableTintHelper.setTint(mutableBase, tint);
                DrawableTintHelper.setTintMode(mutableBase, mode);
            }
            mutableBase.setColorFilter(tint, mode);
        } else {
            // A null tint clears any earlier filter on the mutated base.
            mutableBase.clearColorFilter();
        }
        List<Drawable> layers = new ArrayList<>();
        layers.add(mutableBase);
        if (shine) {
            Drawable overlay = DrawableLoader2.getDrawable(getContext(), R.drawable.start_btn_shine);
            if (overlay != null) layers.add(overlay.mutate());
        }
        if (enableDelayRing && prefs != null) {
            // Falls back to 3 when no delay is saved, and the ring always counts at least 1
            // second.
            long delay = prefs.getLong("DELAY_START_TIME", 3);
            int totalSeconds = (int) Math.max(1, Math.round(delay));
            CountdownRingDrawable ring = new CountdownRingDrawable(totalSeconds, ThemeColors.startColor, getButtonTextColor());
            layers.add(ring);
        }
        // With no overlays, the base is returned directly instead of being wrapped in a one-layer
        // LayerDrawable.
        if (layers.size() == 1) return layers.get(0);
        LayerDrawable ld = new LayerDrawable(layers.toArray(new Drawable[0]));
        if (enableDelayRing && prefs != null) {
            int baseH = getResources().getDimensionPixelSize(R.dimen.bottom_btn_height);
            int ringSize = Math.round(baseH * 1.18f);
            int inset = dpToPixels(3);
            // Example with a 168 px bar height at density 3: ring size round(198.24)=198, inset 9,
            // and 198-9-66=123 px of right and bottom inset, which keeps the ring near the
            // top-left.
            int intrinsic = Math.max(inset, ringSize - inset - dpToPixels(22));
            // The ring is always the last layer, so the inset targets it.
            ld.setLayerInset(layers.size() - 1, inset, inset, intrinsic, intrinsic);
        }
        return ld;
    }

    /**
     * Rebuilds the screen from two preference stores: the MainActivity file holds laps, state and
     * start time, and the prefs field holds the delay-start data. It binds any missing views,
     * restores the lap labels, merges a finished delayed start, and then either runs a timer,
     * shows a paused value or clears the face.
     */
    public final void restoreStopwatchState() {
        Context context = getContext();
        ensurePrefs();
        Long mElapsedMillis = 0L;
        View root = getView();

        if (root != null) {
            if (stopwatchView == null) {
                stopwatchView = root.findViewById(R.id.stopwatchView);
            }
            if (lapButton == null) {
                lapButton = root.findViewById(R.id.btn_lap_land);
            }
            if (resetButton == null) {
                resetButton = root.findViewById(R.id.btn_reset);
            }
            // Button params are saved only after the lap and reset buttons have been bound above.
            saveFlagButtonParams();
            saveReplayButtonParams();
            if (currentLapView == null) currentLapView = root.findViewById(R.id.prev_lap_number);
            if (prevLapText == null) prevLapText = root.findViewById(R.id.tv_prevLap);
            if (currentLapText == null) currentLapText = root.findViewById(R.id.tv_currentLap);
        }

        if (getActivity() != null) {

            SharedPreferences mSharedPreferences = getActivity().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);

            lapCount = mSharedPreferences.getInt("LAP_COUNTER", 0);

            String mStopwatchState = mSharedPreferences.getString("STOPWATCH_STATE", String.valueOf(StopwatchState.STOPPED));
            long mCurrentLapTime = mSharedPreferences.getLong("LAST_LAP_TIME", 0L);
            // With saved laps, the face and lap label show the last lap, its total and the
            // lap-colored lap button; without laps, the labels use the plain text color.
            if (lapCount > 0) {

                elapsed = mSharedPreferences.getLong("LAST_LAP_TOTAL_TIME", 0L);
                if(stopwatchView != null) {
                    stopwatchView.timerTime = elapsed;
                    stopwatchView.timerDuration = mCurrentLapTime;
                }
                currentLapTime = mCurrentLapTime;
                setLapTime(prevLapText, mCurrentLapTime, ThemeColors.lapColor);
                if (lapButton != null && lapButton.getBackground() != null) {
                    lapButton.getBackground().setColorFilter(new PorterDuffColorFilter(ThemeColors.lapColor, PorterDuff.Mode.SRC_IN));
                }
                setLapText(lapCount, true);
            } else {
                setLapTime(prevLapText, mCurrentLapTime, ThemeColors.textColor);
                setLapTime(currentLapText, mCurrentLapTime, ThemeColors.textColor);

                // In portrait the lap badge background is tinted according to how dark the
                // background is; in other orientations the badge shows a zero lap count as text
                // instead.
                if (currentLapView != null && isAdded() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (currentLapView.getBackground() != null) {
                        if (ThemeColors.isDarkColor(ThemeColors.backgroundColor)) {
                            currentLapView.getBackground().setColorFilter(new PorterDuffColorFilter(ThemeColors.lapBadgeColor, PorterDuff.Mode.SRC_IN));
                        } else {
                            currentLapView.getBackground().setColorFilter(new PorterDuffColorFilter(436207616, PorterDuff.Mode.SRC_IN));
                        }
                    }
                } else if (currentLapView != null) {
                    currentLapView.setText(getResources().getString(R.string.lap) + " " + 0);

                }
                if (currentLapView != null) {

                    currentLapView.setTextColor(ThemeColors.textColor);
                }

                if (lapButton != null && lapButton.getBackground() != null) {
                    lapButton.getBackground().setColorFilter(new PorterDuffColorFilter(ThemeColors.startColor, PorterDuff.Mode.SRC_IN));
                }
            }

            if(stopwatchView != null) stopwatchView.lapCount = lapCount;

            long mStartTime = mSharedPreferences.getLong("START_TIME", 0L);

            if (prefs != null) {
                // A missing prefs store counts as no delayed start.
                delayStartState2 = DelayStartState.valueOf(prefs.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
            } else delayStartState2 = DelayStartState.INACTIVE;

            // A finished delayed start fills in state and start time from prefs, but only when the
            // main file still says STOPPED. The flag is then set to STOPPED so the merge happens
            // once.
            if (delayStartState2.equals(DelayStartState.FINISHED)) {
                String mStopwatchState2 = prefs.getString("STOPWATCH_STATE", String.valueOf(StopwatchState.STOPPED));
                long mStartTime2 = prefs.getLong("START_TIME", 0L);

                if (StopwatchState.STOPPED.name().equals(mStopwatchState)) {
                    mStopwatchState = mStopwatchState2;
                    mStartTime = mStartTime2;
                }
                //Reset the values
                SharedPreferences.Editor editor = prefs.edit();

                editor.putString("DELAY_START_STATE", String.valueOf(DelayStartState.STOPPED));

                editor.apply();


            }
            // stop any leftover timer unless the stopwatch is running
            if (!mStopwatchState.equals(StopwatchState.RUNNING.name()) || mStartTime == 0L) {
                if (elapsedTimer != null) {
                    stopTimer();
                } else if (timerThread != null && timerThread.isAlive()) {
                    stopTimer();
                }
            }

            if (mStopwatchState.equals(StopwatchState.RUNNING.name())) {
                if (mStartTime != 0L) {
                    // A new timer and thread are created only when none exists, after interrupting
                    // any stale thread. The service start and lap re-send below run on every
                    // restore while running.
                    if (elapsedTimer == null) {
                        if (timerThread != null) {
                            timerThread.interrupt();
                            timerThread = null;
                        }

                        elapsedTimer = new ElapsedTimer(context, mStartTime, getActivity());
                        timerThread = new Thread(elapsedTimer);
                        timerThread.start();
                        elapsedTimer.begin();
                        state = StopwatchState.RUNNING;
                    }
                    StopwatchApplication installer = (StopwatchApplication) getActivity().getApplication();
                    installer.startStopwatchService(mStartTime);
                    if (lapCount > 0) {
                        installer.addLapWithTotal(lapCount, currentLapTime, elapsed, mStartTime);
                    }
                }
            } else if (mStopwatchState.equals(StopwatchState.PAUSED.name())) {
                    // In the paused state the saved START_TIME is shown as the frozen elapsed
                    // value.
                    mElapsedMillis = startTime = mSharedPreferences.getLong("START_TIME", 0L);

                    state = StopwatchState.PAUSED;
                    updateDisplay(mElapsedMillis);

                    // With more than one lap, the current partial lap is the paused value minus
                    // the last lap total. Its color shows whether it has reached the previous lap:
                    // 100000-70000=30000 against a 25000 lap uses the text color.
                    if (lapCount > 1) {
                        if ((startTime - elapsed) >= currentLapTime) {

                            setLapTime(currentLapText, startTime - elapsed, ThemeColors.textColor);
                        } else {

                            setLapTime(currentLapText, startTime - elapsed, ThemeColors.startColor);
                        }

                        if(stopwatchView != null) stopwatchView.elapsedTime = startTime - elapsed;
                    }

                    if(stopwatchView != null) stopwatchView.invalidate();

            } else {

                // Reset the values for the STOPPED state
                state = StopwatchState.STOPPED;
                currentLapTime = 0L;
                elapsed = 0L;
                if(stopwatchView != null) {
                    stopwatchView.lapCount = 0;
                    stopwatchView.timerTime = 0L;
                    stopwatchView.timerDuration = 0L;
                    stopwatchView.elapsedTime = 0L;
                    stopwatchView.baseTime = 0L;
                    stopwatchView.clockHandAngle = 0.0;
                    stopwatchView.timerAngle = 0.0;
                }

                long mElapsedMillis2 = 0L;
                updateDisplay(mElapsedMillis2);

                if(stopwatchView != null) stopwatchView.invalidate();

            }
        }
    }

    // Re-applies the focus mode layout now and after short delays, once the view has settled.
    public final void scheduleFocusModeUpdates() {
        if (focusMode && isAdded()) {
            // Prefers the stored container view and falls back to the fragment root when it is not
            // set.
            View root = container;
            if (root == null) {
                root = getView();
            }
            if (root != null) {
                root.post(() -> applyFocusModeLayout());
                root.postDelayed(() -> applyFocusModeLayout(), 120);
                root.postDelayed(() -> applyFocusModeLayout(), 260);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (hostActivity == null) hostActivity = (HostActivity) getActivity();
        restoreStopwatchState();
        applyThemeColors();
        restoreStateIfDefault();

        if (state == StopwatchState.STOPPED) {
            // A restored STOPPED state is fully reset once the theme has been applied.
            resetStopwatch(true);

        }
        if (getActivity() != null) {
            View snackbarView = null;
            int snackbarTextId = 0;
            // The snackbar anchor is looked up only when a control that uses snackbars is enabled.
            if (MainActivity.proximityControl || MainActivity.volumeKeyControl) {
                snackbarView = getActivity().findViewById(android.R.id.content);
                snackbarTextId = R.id.snackbar_text;
            }
            // A local that shadows the prefs field and reads the activity's own preferences, where
            // the UI lock flag is kept.
            SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
            if (prefs.getBoolean("swUiLocked", false)) {
                restoreLocks(prefs);
            }
            if (MainActivity.proximityControl) {
                sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
                if (sensorManager != null) {
                    Sensor rotationV = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                    // Proximity readings come back to this fragment's SensorEventListener methods
                    // at the normal rate.
                    sensorManager.registerListener(this, rotationV, SensorManager.SENSOR_DELAY_NORMAL);
                }
                // 2000 is a custom Snackbar duration in milliseconds; the snackbar is only built
                // and styled here, with a hand icon beside its text.
                sensorSnackbar = Snackbar.make(snackbarView, "None", 2000);
                View sensorSnackbarView = sensorSnackbar.getView();
                hintView = sensorSnackbarView.findViewById(snackbarTextId);
                hintView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pan_tool_24dp, 0, 0, 0);
                sensorSnackbarView.getBackground().setTint(ThemeColors.snackbarColor);
                hintView.setCompoundDrawablePadding(50);
                sensorSnackbarView.setClickable(false);
            }
            if (MainActivity.volumeKeyControl) {
                // A second, volume-key snackbar is built the same way but with white text and a
                // volume icon.
                snackbar = Snackbar.make(snackbarView, "None", 2000);
                View v = snackbar.getView();
                TextView tv = v.findViewById(snackbarTextId);
                tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_volume_up_24dp, 0, 0, 0);
                tv.setTextColor(Color.WHITE);
                v.getBackground().setTint(ThemeColors.snackbarColor);
                tv.setCompoundDrawablePadding(50);
                v.setClickable(false);
            }
        }
        if (hostActivity != null) {
            if (!isTimeReceiverRegistered) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On API 26 and above the overload with a flags argument is used, passing
                    // RECEIVER_EXPORTED.
                    hostActivity.registerReceiver(delayStartReceiver, new IntentFilter("com.lansabex.stopwatch.delayStart"), Context.RECEIVER_EXPORTED);
                } else {
                    hostActivity.registerReceiver(delayStartReceiver, new IntentFilter("com.lansabex.stopwatch.delayStart"));
                }
                isTimeReceiverRegistered = true;
            }
            if (!isTickReceiverRegistered) {
                // One receiver handles both widget actions, state changes and reset triggers.
                IntentFilter filter = new IntentFilter("com.lansabex.stopwatch.widget.action.STOPWATCH_WIDGET_STATE_CHANGED");
                filter.addAction("com.lansabex.stopwatch.widget.action.STOPWATCH_WIDGET_RESET_TRIGGERED");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    (hostActivity).registerReceiver(widgetReceiver, filter, Context.RECEIVER_EXPORTED);
                } else {
                    ((hostActivity)).registerReceiver(widgetReceiver, filter);
                }
                isTickReceiverRegistered = true;
            }
        }
        refreshControls(false);
    }

    /**
     * Static, so the state restored in restoreStopwatchState is what onResume checks, and it is
     * shared by every instance of this fragment.
     */
    public static StopwatchState state;
    /**
     * Static delay-start state, read from prefs on each restore.
     */
    public static DelayStartState delayStartState2;
}
