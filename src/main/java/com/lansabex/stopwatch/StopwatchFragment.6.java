/*
 * Positions, sizes and colors the controls of a stopwatch screen: the start/pause button, the lap
 * and reset buttons, the stopwatch dial view, a delay-start arc with its center number, and the
 * lap text views. The save methods snapshot the original button geometry into fields once. The
 * layout methods then rewrite ConstraintLayout params so the dial and the buttons become squares,
 * placed for whichever focusViewMode is active. Most sizing work is posted to stopwatchView or run
 * from a one-shot global layout listener, so it reads sizes after a layout pass. Button colors
 * depend on the shared static stopwatch state, lapCount and ThemeColors flags, and setFocusMode
 * drives a fixed chain of visibility, window and layout updates.
 */
package com.lansabex.stopwatch;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.hardware.SensorEventListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import unnamed.DelayStartState;
import unnamed.HostActivity;
import unnamed.RoundedDrawable;
import unnamed.StopwatchState;
import unnamed.ThemeColors;

/**
 * Keeps view references and cached geometry in public fields so the layout helpers can share them;
 * the two static fields below are shared by every instance of the fragment.
 */
public class StopwatchFragment extends Fragment implements View.OnTouchListener, SensorEventListener {

    public FrameLayout stopwatchContainer;
    public HSWMaterialView stopwatchView;
    public TextView timeText;
    public HostActivity hostActivity;
    /**
     * Shared by all fragment instances; refreshButtons compares it against RUNNING to pick the lap
     * button color.
     */
    public static StopwatchState state;
    /**
     * Read by the layout listener, which refreshes the delay display only when this is non-null
     * and not INACTIVE.
     */
    public static DelayStartState delayStartState2;
    /**
     * Any value above zero switches the lap button to ThemeColors.lapActiveColor in both coloring
     * methods.
     */
    public int lapCount = 0;
    /**
     * Set to true by restoreLocks when any lock preference is on; nothing in this class sets it
     * back to false.
     */
    public boolean lockEnabled;
    public int lapIndex;


    /**
     * The height is filled by saveFlagButtonParams and the width by saveReplayButtonParams, each
     * from the original layout params of its button.
     */
    public int cachedBottomBtnHeight;
    public int cachedBottomBtnWidth;


    /**
     * Guard for saveReplayButtonParams: once true, the reset button's original geometry is not
     * captured again.
     */
    public boolean isLayoutReady;
    /**
     * Original padding of the lap button, snapshotted by saveFlagButtonParams before any relayout
     * changes it.
     */
    public int baseBottomPaddingLeft;
    public int baseBottomPaddingTop;
    public int baseBottomPaddingRight;
    public int baseBottomPaddingBottom;
    public int baseBottomMargin;
    /**
     * This field and the ones down to bottomPadding2 (including leftPadding and lapIndex) hold the
     * reset button's original margins, size and padding, saved by saveReplayButtonParams.
     */
    public int bottomMargin;
    public int baseRightMargin;
    public int baseRightMarginEnd;
    public int replayPaddingRight;

    public int leftPadding;

    public int bottomBtnHeight;
    public int bottomPadding2;

    public ImageButton resetButton;

    /**
     * Filled once by inflateConstraintSet; constraintSetReady stays false until a ConstraintLayout
     * root has been captured.
     */
    public androidx.constraintlayout.widget.c constraintSet;
    public boolean constraintSetReady;

    public boolean focusMode;
    public ImageButton lapButton;
    public ImageView startPauseButton;
    /**
     * Mode selector: layoutCenterPortrait acts only for 0, layoutStopwatchLarge and
     * layoutCenterLandscape only for 2, and 1 outside focus mode takes the compact branch of the
     * layout listener.
     */
    public int focusViewMode = 0;
    public int flagLeftMargin;
    public int flagStartMargin;
    /**
     * Guard for saveFlagButtonParams so the lap button's original geometry is captured only once.
     */
    public boolean flagParamsSaved;
    public TextView currentLapView;

    public LinearLayout flipLapRow;
    public TextView flipLapNumberCard;
    public TextView flipCurrentLapCard;
    public TextView prevLapText;
    public TextView currentLapText;
    public TextView elapsedLabel;

    public boolean delayPending;
    public TextView centerNumber;
    public DelayStartArcView delayArcView;
    /**
     * Lap button width captured by saveFlagButtonParams.
     */
    public int buttonWidthOverride;
    public int bottomBarHeight;


    /**
     * Restyles the lap and reset buttons with rounded backgrounds, fixed icons and computed icon
     * tints. It does nothing with tinted theme buttons or before both buttons exist, and it hands
     * off entirely to applyBigTimeButtons when big time is allowed.
     */
    public final void refreshButtons() {
        if (ThemeColors.useTintedButtons || lapButton == null || resetButton == null) {
            return;
        }

        if (isBigTimeAllowed()) {
            applyBigTimeButtons();
            return;
        }

        int defaultColor = pickTextColor();

        // While RUNNING, the lap color is lapActiveColor once at least one lap exists, else
        // lapButtonColor; in any other state it equals the reset button's default color. For
        // example, RUNNING with lapCount 2 gives lapActiveColor.
        int startPauseBg;
        if (state == StopwatchState.RUNNING) {
            startPauseBg = lapCount > 0 ? ThemeColors.lapActiveColor : ThemeColors.lapButtonColor;
        } else {
            startPauseBg = defaultColor;
        }

        int lapBg = startPauseBg;

        // Each tint is computed from that button's own background color rather than from a shared
        // value.
        int lapTint = getAccentTextColor(lapBg);
        int replayTint = getAccentTextColor(defaultColor);

        lapButton.setBackground(
                new RoundedDrawable(
                        lapBg,
                        ThemeColors.rippleColor(lapBg),
                        false,
                        false
                )
        );
        resetButton.setBackground(
                new RoundedDrawable(
                        defaultColor,
                        ThemeColors.rippleColor(defaultColor),
                        false,
                        false
                )
        );

        // Icons are set again here, so a lock icon placed on these buttons by restoreLocks is
        // replaced by the flag and replay icons.
        lapButton.setImageResource(R.drawable.ic_flag_24dp);
        resetButton.setImageResource(R.drawable.ic_replay_24dp);

        applyIconTint(lapButton, lapTint);
        applyIconTint(resetButton, replayTint);
    }

    /**
     * Captures a freshly inflated stopwatch_main_fragment layout into constraintSet once, only for
     * the flip layout and only when i0() holds.
     */
    public final void inflateConstraintSet() {
        if (constraintSetReady || !isFlipLayout() || !i0()) {
            return;
        }
        // Inflated with a null parent and attachToRoot false, so the live view tree is untouched;
        // the result is only passed to constraintSet.f.
        View rootView = LayoutInflater.from(A1())
                .inflate(R.layout.stopwatch_main_fragment, null, false);
        // The ready flag is set only for a ConstraintLayout root; any other root leaves it false,
        // so the next call inflates again.
        if (rootView instanceof ConstraintLayout) {
            constraintSet = new androidx.constraintlayout.widget.c();
            constraintSet.f((ConstraintLayout) rootView);
            constraintSetReady = true;
        }
    }

    /**
     * Makes the start/pause button a square the size of getBottomBtnHeight() and rewrites its
     * anchor fields so that only the given bottom margin offsets it. All horizontal margins are
     * zeroed, in both the left/right and the start/end forms.
     */
    public final void applyCenterLayout(int bottomMargin) {
        if (startPauseButton == null) {
            return;
        }
        ViewGroup.LayoutParams paramsRaw = startPauseButton.getLayoutParams();
        // Params of any other type are left alone, since the anchor fields assigned below exist
        // only on that type.
        if (!(paramsRaw instanceof ConstraintLayout.b)) {
            return;
        }

        ConstraintLayout.b params = (ConstraintLayout.b) paramsRaw;

        params.width = getBottomBtnHeight();
        params.height = getBottomBtnHeight();

        params.i = -1;
        params.j = -1;
        params.k = -1;
        params.l = 0;
        params.t = 0;
        params.s = -1;
        params.u = -1;
        params.v = 0;
        params.L = 0f;

        params.bottomMargin = bottomMargin;

        params.leftMargin = 0;
        params.rightMargin = 0;
        params.setMarginStart(0);
        params.setMarginEnd(0);

        startPauseButton.setLayoutParams(params);
    }

    /**
     * Posted to stopwatchView, so the resize runs on a later message-queue turn, after the calling
     * layout code has finished.
     */
    public final void updateCenterSize() {
        if (stopwatchView == null) {
            return;
        }

        stopwatchView.post(() -> {
            // Skips the compact case (focusViewMode 1 outside focus mode), which
            // installLayoutListener handles on its own; a size of zero or less also leaves the
            // params unchanged.
            if (startPauseButton == null || (focusViewMode == 1 && !focusMode)) {
                return;
            }
            ViewGroup.LayoutParams paramsRaw = startPauseButton.getLayoutParams();
            if (!(paramsRaw instanceof ConstraintLayout.b)) {
                return;
            }
            int buttonSize = getLapButtonSize();
            if (buttonSize <= 0) {
                return;
            }
            ConstraintLayout.b params = (ConstraintLayout.b) paramsRaw;
            params.width = buttonSize;
            params.height = buttonSize;
            startPauseButton.setLayoutParams(params);
        });
    }

    /**
     * Only for the lap layout: restores the flag and replay icons, then reapplies colors through
     * refreshButtons, which sets the same icons again.
     */
    public final void resetButtonIcons() {
        if (!isLapLayoutEnabled()) {
            return;
        }
        if (lapButton == null || resetButton == null) {
            return;
        }
        lapButton.setImageResource(R.drawable.ic_flag_24dp);
        resetButton.setImageResource(R.drawable.ic_replay_24dp);
        refreshButtons();
    }

    /**
     * Snapshots the lap button's original size, margins and padding; flagParamsSaved blocks repeat
     * calls, so the values are never re-read from an already modified button.
     */
    public final void saveFlagButtonParams() {
        if (lapButton == null || flagParamsSaved) {
            return;
        }
        ViewGroup.LayoutParams paramsRaw = lapButton.getLayoutParams();
        if (paramsRaw instanceof ConstraintLayout.b) {
            ConstraintLayout.b params = (ConstraintLayout.b) paramsRaw;
            buttonWidthOverride = params.width;
            cachedBottomBtnHeight = params.height;
            flagLeftMargin = params.leftMargin;
            baseBottomMargin = params.bottomMargin;
            flagStartMargin = params.getMarginStart();
        } else {
            buttonWidthOverride = U().getDimensionPixelSize(R.dimen.bottom_btn_width);
            cachedBottomBtnHeight = U().getDimensionPixelSize(R.dimen.bottom_btn_height);
            flagLeftMargin = baseBottomMargin = flagStartMargin = 0;
        }
        // Padding is read from the view itself in both branches.
        baseBottomPaddingLeft = lapButton.getPaddingLeft();
        baseBottomPaddingTop = lapButton.getPaddingTop();
        baseBottomPaddingRight = lapButton.getPaddingRight();
        baseBottomPaddingBottom = lapButton.getPaddingBottom();

        flagParamsSaved = true;
    }

    /**
     * Places a bottom button as a square of getBottomBtnHeight() with the given margins. Anchoring
     * differs for lapButton and resetButton, and any other view keeps its existing horizontal
     * anchor fields.
     */
    public final void layoutButton(View view, int leftMargin, int rightMargin, int bottomMargin) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (!(layoutParams instanceof ConstraintLayout.b)) {
            return;
        }
        ConstraintLayout.b params = (ConstraintLayout.b) layoutParams;

        params.width = getBottomBtnHeight();
        params.height = getBottomBtnHeight();

        params.i = -1;
        params.j = -1;
        params.k = -1;
        params.l = 0;
        params.L = 0f;
        params.bottomMargin = bottomMargin;

        // Set both legacy left/right and start/end margins
        params.leftMargin = leftMargin;
        params.rightMargin = rightMargin;
        params.setMarginStart(leftMargin);
        params.setMarginEnd(rightMargin);

        // Anchor horizontally based on which button this is
        if (view == lapButton) {
            params.t = 0;
            params.s = -1;
            params.u = -1;
            params.v = -1;
        } else if (view == resetButton) {
            params.t = -1;
            params.s = -1;
            params.u = -1;
            params.v = 0;
        }
        view.setLayoutParams(params);
    }

    /**
     * Registers a one-shot global layout listener that sizes the start/pause button after a layout
     * pass; it needs both the button and stopwatchView to exist.
     */
    public final void installLayoutListener() {
        if (startPauseButton == null || stopwatchView == null) {
            return;
        }

        startPauseButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Returning here leaves the listener registered, so it runs again on each layout
                // pass until the button exists.
                if (getStartPauseButton(StopwatchFragment.this) == null) {
                    return;
                }

                // Compact case: runs the compact layout pair and removes the listener without
                // touching the button's size.
                if (getFocusViewMode(StopwatchFragment.this) == 1 && !isFocusModeOn(StopwatchFragment.this)) {
                    applyCompactLayout(StopwatchFragment.this);
                    finishCompactLayout(StopwatchFragment.this);
                    getStartPauseButton(StopwatchFragment.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    return;
                }

                ViewGroup.LayoutParams paramsRaw = getStartPauseButton(StopwatchFragment.this).getLayoutParams();

                // A positive measured center size is applied to both sides. Otherwise a missing or
                // non-positive size becomes WRAP_CONTENT, and an existing positive size is kept.
                int centerSize = measureCenterSize(StopwatchFragment.this);
                if (centerSize > 0) {
                    paramsRaw.width = centerSize;
                    paramsRaw.height = centerSize;
                } else if (paramsRaw.width <= 0 || paramsRaw.height <= 0) {
                    paramsRaw.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    paramsRaw.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                getStartPauseButton(StopwatchFragment.this).setLayoutParams(paramsRaw);

                // Only positive sizes are stored; WRAP_CONTENT is a negative constant, so it never
                // reaches storeCenterWidth or storeCenterHeight.
                int btnWidth = paramsRaw.width;
                if (btnWidth > 0 && paramsRaw.height > 0) {
                    storeCenterWidth(StopwatchFragment.this, btnWidth);
                    storeCenterHeight(StopwatchFragment.this, paramsRaw.height);
                }

                // The delay display is refreshed only when its text view exists and a delay start
                // is active.
                if (getDelayTextView(StopwatchFragment.this) != null) {
                    DelayStartState s = delayStartState2;
                    if (s != null && !s.equals(DelayStartState.INACTIVE)) {
                        refreshDelayDisplay(StopwatchFragment.this);
                    }
                }

                // Removed after one full pass, so later layout passes do not resize the button
                // again.
                getStartPauseButton(StopwatchFragment.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Colors the lap button. Precedence is big time first, then the lap layout (handed to
     * refreshButtons), then this method's own coloring.
     */
    public final void updateFlagButtonColor(boolean forceGray) {
        if (lapButton == null) {
            return;
        }

        if (isBigTimeAllowed()) {
            applyBigTimeButtons();
            return;
        }

        if (isLapLayoutEnabled()) {
            refreshButtons();
            return;
        }

        int backgroundColor = ThemeColors.lapButtonColor;

        // forceGray keeps lapButtonColor even after laps exist; for example, lapCount 3 with
        // forceGray true stays lapButtonColor.
        if (lapCount > 0 && !forceGray) {
            backgroundColor = ThemeColors.lapActiveColor;
        }

        // Without tinted theme buttons only the icon takes the color and the background is left as
        // it is.
        if (!ThemeColors.useTintedButtons) {
            applyIconTint(lapButton, backgroundColor);
            return;
        }

        if (ThemeColors.useTintedButtons && lapButton.getBackground() != null) {
            // mutate() gives this button its own drawable state, so the color filter does not
            // spread to other users of the same drawable.
            lapButton.getBackground().mutate().setColorFilter(
                    new PorterDuffColorFilter(backgroundColor,
                            PorterDuff.Mode.SRC_IN));
        }
        // The icon is white on a background ThemeColors.isDark accepts, and the fixed 0x73000000
        // color otherwise.
        int contrastColor = ThemeColors.isDark(backgroundColor) ? 0xFFFFFFFF : 0x73000000;
        lapButton.setColorFilter(contrastColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Restyles every lap text chip through styleTextChip, hides the flip row, then resets the lap
     * views' layout through layoutLapViews.
     */
    public final void hideLapViews() {
        styleTextChip(currentLapView, false, true);
        styleTextChip(prevLapText, false, false);
        styleTextChip(currentLapText, false, false);
        styleTextChip(flipLapNumberCard, false, true);
        styleTextChip(flipCurrentLapCard, false, false);
        if (flipLapRow != null) {
            flipLapRow.setVisibility(View.GONE);
        }
        layoutLapViews(-1f, -1f, false);
    }

    /**
     * Counterpart of saveFlagButtonParams for the reset button, guarded by isLayoutReady; note
     * that the top padding is stored in lapIndex.
     */
    public final void saveReplayButtonParams() {
        if (resetButton == null || isLayoutReady) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = resetButton.getLayoutParams();
        if (layoutParams instanceof ConstraintLayout.b) {
            ConstraintLayout.b params = (ConstraintLayout.b) layoutParams;
            cachedBottomBtnWidth = params.width;
            bottomBtnHeight = params.height;
            baseRightMargin = params.rightMargin;
            bottomMargin = params.bottomMargin;
            baseRightMarginEnd = params.getMarginEnd();
        } else {
            // Same fallback as for the lap button: dimension resources for the size and 0 for all
            // three margins.
            cachedBottomBtnWidth = U().getDimensionPixelSize(R.dimen.bottom_btn_width);
            bottomBtnHeight = U().getDimensionPixelSize(R.dimen.bottom_btn_height);
            baseRightMargin = bottomMargin = baseRightMarginEnd = 0;
        }

        leftPadding = resetButton.getPaddingLeft();
        lapIndex = resetButton.getPaddingTop();
        replayPaddingRight = resetButton.getPaddingRight();
        bottomPadding2 = resetButton.getPaddingBottom();

        isLayoutReady = true;
    }

    /**
     * Fits stopwatchView as a square inside the stopwatch_container content box for focusViewMode
     * 2, keeping side margins and a small bottom gap; does nothing for the flip layout.
     */
    public final void layoutStopwatchLarge() {
        if (stopwatchView == null || d0() == null) {
            return;
        }

        if (isFlipLayout()) {
            return;
        }

        // Posted so the container size is read later; every guard is checked again inside, because
        // the mode or the views may have changed by then.
        stopwatchView.post(() -> {
            if (!i0() || focusViewMode != 2 || stopwatchView == null || d0() == null) {
                return;
            }

            if (isFlipLayout()) {
                return;
            }

            View contentArea = d0().findViewById(R.id.stopwatch_container);
            if (contentArea == null) {
                return;
            }

            // The content box excludes the container's padding, and a zero or negative size leaves
            // the view unchanged.
            int contentWidth = contentArea.getWidth() - contentArea.getPaddingLeft() - contentArea.getPaddingRight();
            int contentHeight = contentArea.getHeight() - contentArea.getPaddingTop() - contentArea.getPaddingBottom();

            if (contentWidth <= 0 || contentHeight <= 0) {
                return;
            }

            // With density 2 and a 1000 x 1400 content box: sideMarginPx is 16, minBottomGapPx is
            // 12, horizontalMargin is max(16, 35) = 35 and sideBySize is 930.
            int sideMarginPx = (int) (8 * U().getDisplayMetrics().density);
            int minBottomGapPx = (int) (6 * U().getDisplayMetrics().density);
            int horizontalMargin = Math.max(sideMarginPx, (int) (contentWidth * 0.035f));
            int sideBySize = Math.max(1, contentWidth - (horizontalMargin * 2));

            // The gap is capped at contentHeight - 2 and the square floored at 2. In the example,
            // bottomGap is 12, verticalSize is 1388 and squareSize is min(930, 1388) = 930.
            int bottomGap = Math.min(minBottomGapPx, Math.max(0, contentHeight - 2));
            int verticalSize = Math.max(2, contentHeight - bottomGap);
            int squareSize = Math.min(sideBySize, verticalSize);
            squareSize = Math.max(2, squareSize);

            // Leftover height is split evenly, with the odd pixel and the gap going to the bottom:
            // 1400 - 930 - 12 = 458 gives top 229 and bottom 241, which sum back to 1400.
            int sidePadding = Math.max(0, contentHeight - squareSize - bottomGap);
            int topPadding = sidePadding / 2;
            int bottomPadding = sidePadding - topPadding + bottomGap;

            ViewGroup.LayoutParams paramsRaw = stopwatchView.getLayoutParams();
            if (!(paramsRaw instanceof ConstraintLayout.b)) {
                return;
            }

            ConstraintLayout.b params = (ConstraintLayout.b) paramsRaw;
            params.i = 0;
            params.j = -1;
            params.l = 0;
            params.k = -1;
            params.leftMargin = horizontalMargin;
            params.rightMargin = horizontalMargin;
            params.topMargin = topPadding;
            params.bottomMargin = bottomPadding;
            params.H = 0.5f;
            params.width = squareSize;
            params.height = squareSize;

            stopwatchView.setLayoutParams(params);

            // After the dial moves, the delay arc copies its layout, and the center button is
            // resized on a later post.
            copyLayoutToDelayArc();
            updateCenterSize();
        });
    }

    /**
     * Same square fit as layoutStopwatchLarge, but with no side margins, centered on both axes,
     * and skipped when ThemeColors.useTintedButtons is set; it also requires focusViewMode 2.
     */
    public final void layoutCenterLandscape() {
        if (stopwatchView == null || d0() == null) {
            return;
        }

        if (isFlipLayout()) {
            return;
        }

        stopwatchView.post(() -> {
            if (!i0() || ThemeColors.useTintedButtons || focusViewMode != 2 || stopwatchView == null || d0() == null) {
                return;
            }

            if (isFlipLayout()) {
                return;
            }

            View contentArea = d0().findViewById(R.id.stopwatch_container);
            if (contentArea == null) {
                return;
            }

            int contentWidth = contentArea.getWidth() - contentArea.getPaddingLeft() - contentArea.getPaddingRight();
            int contentHeight = contentArea.getHeight() - contentArea.getPaddingTop() - contentArea.getPaddingBottom();

            // Boxes of 2 pixels or less are rejected, so the 2-pixel minimum square always fits.
            if (contentWidth <= 2 || contentHeight <= 2) {
                return;
            }

            // With density 3 and a 1200 x 700 box: reserve 18, verticalAreaAvail 682, squareSize
            // min(1200, 682) = 682, remainingHeight 0, giving top margin 0 and bottom margin 18.
            int verticalReservePx = (int) (6.0f * U().getDisplayMetrics().density);

            int verticalAreaAvail = Math.max(2, contentHeight - verticalReservePx);
            int squareSize = Math.min(Math.max(1, contentWidth), verticalAreaAvail);
            squareSize = Math.max(2, squareSize);

            int remainingHeight = Math.max(0, contentHeight - squareSize - verticalReservePx);
            int topMargin = remainingHeight / 2;
            // The reserve always goes into the bottom margin, below the square.
            int bottomMargin = remainingHeight - topMargin + verticalReservePx;

            ViewGroup.LayoutParams paramsRaw = stopwatchView.getLayoutParams();
            if (!(paramsRaw instanceof ConstraintLayout.b)) {
                return;
            }

            ConstraintLayout.b params = (ConstraintLayout.b) paramsRaw;
            params.i = 0;
            params.j = -1;
            params.k = -1;
            params.l = 0;
            params.t = 0;
            params.s = -1;
            params.u = -1;
            params.v = 0;
            params.leftMargin = 0;
            params.rightMargin = 0;
            params.topMargin = topMargin;
            params.bottomMargin = bottomMargin;
            params.width = squareSize;
            params.height = squareSize;
            params.G = 0.5f;
            params.H = 0.5f;

            stopwatchView.setLayoutParams(params);

            copyLayoutToDelayArc();
            updateCenterSize();
        });
    }

    /**
     * Portrait counterpart of layoutCenterLandscape for focusViewMode 0, with the same arithmetic
     * and anchors. Unlike the two mode-2 methods, it checks the flip layout only inside the post.
     */
    public final void layoutCenterPortrait() {
        if (stopwatchView == null || d0() == null) {
            return;
        }

        stopwatchView.post(() -> {
            if (!i0() || ThemeColors.useTintedButtons || focusViewMode != 0 || stopwatchView == null || d0() == null) {
                return;
            }

            if (isFlipLayout()) {
                return;
            }

            View contentArea = d0().findViewById(R.id.stopwatch_container);
            if (contentArea == null) {
                return;
            }

            int contentWidth = contentArea.getWidth() - contentArea.getPaddingLeft() - contentArea.getPaddingRight();
            int contentHeight = contentArea.getHeight() - contentArea.getPaddingTop() - contentArea.getPaddingBottom();

            if (contentWidth <= 2 || contentHeight <= 2) {
                return;
            }

            // With density 2 and a 1000 x 1600 box: reserve 12, squareSize 1000 (limited by
            // width), remainingHeight 588, giving top margin 294 and bottom margin 306.
            int verticalReservePx = (int) (6.0f * U().getDisplayMetrics().density);

            int verticalAreaAvail = Math.max(2, contentHeight - verticalReservePx);
            int squareSize = Math.min(Math.max(1, contentWidth), verticalAreaAvail);
            squareSize = Math.max(2, squareSize);

            int remainingHeight = Math.max(0, contentHeight - squareSize - verticalReservePx);
            int topMargin = remainingHeight / 2;
            int bottomMargin = remainingHeight - topMargin + verticalReservePx;

            ViewGroup.LayoutParams paramsRaw = stopwatchView.getLayoutParams();
            if (!(paramsRaw instanceof ConstraintLayout.b)) {
                return;
            }

            ConstraintLayout.b params = (ConstraintLayout.b) paramsRaw;
            params.i = 0;
            params.j = -1;
            params.k = -1;
            params.l = 0;
            params.t = 0;
            params.s = -1;
            params.u = -1;
            params.v = 0;
            params.leftMargin = 0;
            params.rightMargin = 0;
            params.topMargin = topMargin;
            params.bottomMargin = bottomMargin;
            params.width = squareSize;
            params.height = squareSize;
            params.G = 0.5f;
            params.H = 0.5f;

            stopwatchView.setLayoutParams(params);

            copyLayoutToDelayArc();
            updateCenterSize();
        });
    }

    /**
     * For the non-flip layout only: hides the flip row and resets lap views to wrap-content
     * sizing. It then zeroes the heights of prevLapText and the current lap container and
     * re-anchors both to R.id.prev_lap_number.
     */
    public final void layoutLapViews(float lapContainerWeight, float flagActiveWeight, boolean flagHasLeftMargin) {
        if (d0() == null) return;
        if (isFlipLayout()) {
            return;
        }
        View tvTime = currentLapView;
        View containerLap = d0().findViewById(R.id.current_lap_container);
        if (flipLapRow != null) {
            flipLapRow.setVisibility(View.GONE);
        }

        setViewWidth(tvTime, ViewGroup.LayoutParams.WRAP_CONTENT);
        setViewWidth(prevLapText, ViewGroup.LayoutParams.WRAP_CONTENT);
        setViewWidth(containerLap, ViewGroup.LayoutParams.WRAP_CONTENT);

        setViewHeight(tvTime, ViewGroup.LayoutParams.WRAP_CONTENT);
        setViewHeight(currentLapText, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (containerLap instanceof LinearLayout) {
            ((LinearLayout) containerLap).setGravity(0);
        }

        if (!isFlipLayout()) {
            setViewHeight(prevLapText, 0);
            setViewHeight(containerLap, 0);
        }

        if (tvTime != null) {
            ViewGroup.LayoutParams layoutParams = tvTime.getLayoutParams();
            if (layoutParams instanceof ConstraintLayout.b) {
                ConstraintLayout.b params = (ConstraintLayout.b) layoutParams;
                params.t = 0;
                params.u = -1;
                params.v = 0;
                tvTime.setLayoutParams(params);
            }
        }
        if (prevLapText != null) {
            ViewGroup.LayoutParams layoutParams = prevLapText.getLayoutParams();
            if (layoutParams instanceof ConstraintLayout.b) {
                ConstraintLayout.b params = (ConstraintLayout.b) layoutParams;
                params.t = -1;
                params.u = R.id.prev_lap_number;
                prevLapText.setLayoutParams(params);
            }
        }
        if (containerLap != null) {
            ViewGroup.LayoutParams layoutParams = containerLap.getLayoutParams();
            if (layoutParams instanceof ConstraintLayout.b) {
                ConstraintLayout.b params = (ConstraintLayout.b) layoutParams;
                params.s = R.id.prev_lap_number;
                params.v = -1;
                containerLap.setLayoutParams(params);
            }
        }
    }

    /**
     * Reapplies the locks stored under lockSwArray_0 to lockSwArray_2 to the start/pause, reset
     * and lap buttons, in that order. All three buttons must already be bound, since they are used
     * without null checks.
     */
    public void restoreLocks(SharedPreferences preferences) {
        if (preferences.getBoolean("lockSwArray_0", false)) {
            // A locked start/pause button is also dimmed to half alpha.
            startPauseButton.setAlpha(0.5f);
            startPauseButton.setImageResource(R.drawable.baseline_lock_24);
            lockEnabled = true;
        }
        if (preferences.getBoolean("lockSwArray_1", false)) {
            resetButton.setImageResource(R.drawable.outline_lock_24);
            lockEnabled = true;
        }
        if (preferences.getBoolean("lockSwArray_2", false)) {
            lapButton.setImageResource(R.drawable.outline_lock_24);
            lockEnabled = true;
        }
        // Runs only when lockEnabled is true; since it is never cleared here, a true value left
        // from an earlier call also triggers the menu rebuild and save.
        if (lockEnabled) {
            hostActivity.invalidateOptionsMenu();
            saveUiLocked();
        }
    }


    /**
     * Switches focus mode. Paging is turned off while focused, and the choice is saved under
     * sw_focus_mode only when force is true; then the visibility, window, inset and layout updates
     * run in a fixed order.
     */
    public final void setFocusMode(boolean isFocused, boolean force) {
        boolean prevMode = focusMode;
        focusMode = isFocused;

        boolean isFocusedActual = isFocused;
        // pagingEnabled is static, so this setting is seen by every CustomViewPager.
        CustomViewPager.pagingEnabled = !isFocusedActual;
        if (force && t() != null) {
            SharedPreferences.Editor prefs = t().getPreferences(Context.MODE_PRIVATE).edit();
            prefs.putBoolean("sw_focus_mode", focusMode);
            prefs.apply();
        }

        updateControlVisibility();

        updateLayoutForMode();

        applyFullscreenWindow();

        applySystemWindowInsets();

        clearSurfaceLayout();

        // Exactly one of the two schedules runs, chosen by the new mode.
        if (focusMode) {
            scheduleFocusModeUpdates();
        }

        if (!focusMode) {
            scheduleSecondaryLayoutUpdate();
        }

        handlePendingStart();

        scheduleLayoutRefresh();

        // Only a change from focused to unfocused schedules the extra display refresh; entering
        // focus or repeating the same mode does not.
        if (prevMode && !focusMode) {
            scheduleDisplayRefresh();
        }

        // The options menu is invalidated last, after every state change above.
        if (t() != null) {
            t().invalidateOptionsMenu();
        }
    }


    public final void clearSurfaceLayout() {
        applyContentPadding(null);
    }

    /**
     * Looks up centerNumber and delayArcView first in the fragment's root view, then in the host
     * activity, filling only those still null; returns true only when both are found.
     */
    public final boolean findViews() {
        if (centerNumber == null || delayArcView == null) {
            View rootView = d0();
            if (rootView != null) {
                if (centerNumber == null) {
                    centerNumber = rootView.findViewById(R.id.center_number_sw);
                }
                if (delayArcView == null) {
                    delayArcView = rootView.findViewById(R.id.stopwatch_delay_arc);
                }
            }
        }

        // hostActivity is taken from t() only when a view is still missing and no host has been
        // set.
        if ((centerNumber == null || delayArcView == null) && hostActivity == null) {
            hostActivity = t();
        }
        if (hostActivity != null) {
            if (centerNumber == null) {
                centerNumber = hostActivity.findViewById(R.id.center_number_sw);
            }
            if (delayArcView == null) {
                delayArcView = hostActivity.findViewById(R.id.stopwatch_delay_arc);
            }
        }

        // cacheTextSize runs on every call that has centerNumber, even while delayArcView is still
        // missing.
        if (centerNumber != null) {
            cacheTextSize();
        }

        return centerNumber != null && delayArcView != null;
    }

    /**
     * Applies the given visibility to the lap texts and to the inline separator in the root view;
     * elapsedLabel is always set to GONE, whatever the argument.
     */
    public final void setLapViewsVisibility(int visibility) {
        if (currentLapView != null) currentLapView.setVisibility(visibility);
        if (prevLapText != null) prevLapText.setVisibility(visibility);

        View separator = null;
        if (d0() != null) {
            separator = d0().findViewById(R.id.lap_inline_separator);
        }
        if (separator != null) {
            separator.setVisibility(visibility);
        }

        if (currentLapText != null) currentLapText.setVisibility(visibility);

        if (elapsedLabel != null) elapsedLabel.setVisibility(View.GONE);

    }

}
