/*
 * Drives a timer screen. It picks the accent color from an override, the current timer or the
 * theme, and styles the start/pause image and the edit button to match. It lays out the timer text
 * in ConstraintLayout params and reconciles the delay-start state stored in shared preferences
 * with the static timer state. It also opens the edit dialog for the current timer. The static
 * fields timerState, currentTimer and delayStartState are shared by every instance. The nested
 * drawables paint a progress arc, a clock icon and a numbered badge, and TimerData carries fixed
 * display values.
 */
package com.lansabex.stopwatch.timer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import com.google.android.material.snackbar.Snackbar;
import com.lansabex.stopwatch.DelayStartArcView;
import com.lansabex.stopwatch.R;
import unnamed.BaseDialogFragment;
import unnamed.ColorMath;
import unnamed.DelayStartState;
import unnamed.DrawableLoader2;
import unnamed.FragmentRegistry;
import unnamed.HostActivity;
import unnamed.ListenerHolder;
import unnamed.ThemeColors;
import unnamed.TimerState;
import unnamed.ViewUtils;

public class TimerFragment2 extends Fragment implements View.OnTouchListener, ListenerHolder.ActionListener, SensorEventListener {
    /**
     * Shared by all instances; refreshControlStyles and updateStartButton read it to choose
     * between the pause and play images, and to decide whether a pending delay start may continue.
     */
    public static TimerState timerState;
    /**
     * showTimerDialog, applyButtonTint, addDuration and the classic branch of refreshControlStyles
     * read this without a null check, so it must be set before any of them runs.
     */
    public static TimerStore.Entry currentTimer;
    /**
     * Loaded from the TIMER_DELAY_START_STATE preference in refreshControlStyles, passed through
     * resolveDelayStartState, and written back there when it is promoted from IN_BACKGROUND to
     * RUNNING.
     */
    public static DelayStartState delayStartState;
    /**
     * Assigned in refreshControlStyles from the private preferences file named after the package.
     */
    public SharedPreferences preferences;
    public DelayStartArcView delayArcView;
    /**
     * Zero means no override, so the color resolvers fall back to the current timer's color; an
     * override whose value is 0 can therefore never take effect.
     */
    public int colorOverride;
    public LinearLayout flipRepeatRow;
    public TextView flipRepeatCard;
    /**
     * When set, refreshControlStyles hides the start image and applyTextLayout uses 0.50 instead
     * of 0.34 for H.
     */
    public boolean focusMode;
    /**
     * Guards unregisterDelayReceiver, which clears it whether or not unregistering succeeds.
     */
    public boolean receiverRegistered;
    public boolean animatingFlag;
    /**
     * restoreButtonLayout does nothing until this is true, so the saved width, margins and padding
     * below must be filled in before it is set.
     */
    public boolean buttonLayoutSaved;
    public ImageButton editButton;
    /**
     * Cleared by restoreButtonLayout once the edit button is back to its saved layout.
     */
    public boolean buttonAdjusted;
    public TextView timerText;
    /**
     * This field, the two margin fields that follow and the start margin are the edit button's
     * saved layout values, written back by restoreButtonLayout.
     */
    public int bottomButtonWidth;
    public HSTimerMaterialView timerView;
    public int bottomButtonBottomMargin;
    public int bottomButtonLeftMargin;
    public int savedPaddingBottom;
    public ImageView backgroundImage;
    public int bottomButtonStartMargin;
    public long lastTickTime;
    /**
     * Saved edit-button padding, restored as a group by restoreButtonLayout.
     */
    public int buttonPaddingLeft;
    public int buttonPaddingTop;
    public int buttonPaddingRight;
    public int buttonPaddingBottom;
    public TextView elapsedText;
    public TextView secondaryText;
    public ImageButton resetButton;
    public int stateCode;
    public HostActivity hostActivity;
    /**
     * In the non-classic style the start image is shown only when this equals 1.
     */
    public int displayMode = 0;

    /**
     * A generated background takes priority; only when createButtonBackground returns null does
     * the start_retro_btn icon get drawn, tinted with the color and without a delay badge.
     */
    public final void applyStartButtonStyle(int color) {
        Drawable drawable = createButtonBackground(color);
        ImageView image = this.backgroundImage;
        if (drawable != null) {
            applyDrawableToView(image, drawable);
            return;
        }
        setIconDrawable(image, R.drawable.start_retro_btn, color, true, false);
    }

    /**
     * Resolves in order: the override if non-zero, then the current timer's color, then the
     * default accent. For example, with no override and no timer the default accent is used.
     * Unlike resolveTimerColor, it also rejects invisible or near-white colors before the
     * background check.
     */
    public final int resolveAccentColor() {
        int color = colorOverride;
        if (color == 0) {
            TimerStore.Entry timer = currentTimer;
            if (timer != null) {
                color = timer.color;
            } else {
                color = ThemeColors.defaultAccent;
            }
        }
        // Transparent or very bright colors fall back to the default accent
        if (Color.alpha(color) == 0 || ColorMath.luminance(color) > 0.92F) {
            color = ThemeColors.defaultAccent;
        }
        // Keep the color distinguishable from the background
        if (color == ThemeColors.backgroundColor) {
            if (ThemeColors.isDark(color)) {
                // A dark match is lightened by 0.3 and returned at once, while a light match is
                // darkened and returned below.
                return ThemeColors.lighten(color, 0.3F);
            }
            color = ThemeColors.darken(color);
        }
        return color;
    }

    /**
     * Copies the timer view's constraint fields, its four margins, G, H and its width and height
     * onto the delay arc view's params, so the arc gets the same placement and size. It does
     * nothing unless both views exist and both use ConstraintLayout params.
     */
    public final void syncDelayStartLayout() {
        if (delayArcView == null || timerView == null) {
            return;
        }
        ViewGroup.LayoutParams timerViewParams = timerView.getLayoutParams();
        ViewGroup.LayoutParams arcParams = delayArcView.getLayoutParams();
        if (!(timerViewParams instanceof ConstraintLayout.b) || !(arcParams instanceof ConstraintLayout.b)) {
            return;
        }
        ConstraintLayout.b source = (ConstraintLayout.b) timerViewParams;
        ConstraintLayout.b target = (ConstraintLayout.b) arcParams;
        target.e = source.e;
        target.f = source.f;
        target.g = source.g;
        target.h = source.h;
        target.t = source.t;
        target.s = source.s;
        target.u = source.u;
        target.v = source.v;
        target.i = source.i;
        target.j = source.j;
        target.k = source.k;
        target.l = source.l;
        target.leftMargin = source.leftMargin;
        target.topMargin = source.topMargin;
        target.rightMargin = source.rightMargin;
        target.bottomMargin = source.bottomMargin;
        target.G = source.G;
        target.H = source.H;
        target.width = source.width;
        target.height = source.height;
        // Reassigning the params makes the view request a new layout; editing the field values
        // alone would not do that.
        delayArcView.setLayoutParams(target);
    }

    /**
     * Shows the repeat-progress row only when every gate passes. The first two gates (missing
     * views, i0() false) return without touching visibility. Each later gate, meaning flip-repeat
     * not visible, landscape with a pending delay start, or no timer or no repeats, hides the row.
     */
    public final void updateInfoText() {
        if (flipRepeatRow == null || flipRepeatCard == null) {
            return;
        }
        if (!i0()) {
            return;
        }
        if (!isFlipRepeatVisible()) {
            flipRepeatRow.setVisibility(View.GONE);
            return;
        }
        if (isLandscapeMode() && isDelayStartPending()) {
            flipRepeatRow.setVisibility(View.GONE);
            return;
        }
        TimerStore.Entry currentTimer = TimerFragment2.currentTimer;
        if (currentTimer == null || !ThemeColors.hasRepeats(currentTimer.loops)) {
            flipRepeatRow.setVisibility(View.GONE);
            return;
        }

        flipRepeatRow.setVisibility(View.VISIBLE);
        // The card is reset to plain text on no background in the theme text color before the
        // progress text and offset are applied.
        flipRepeatCard.setBackground(null);
        flipRepeatCard.setTextColor(ThemeColors.textColor);
        flipRepeatCard.setText(getProgressText());
        applyOffset();
    }

    /**
     * True only in landscape and only when the repeat row, its card and the timer text all exist.
     */
    public final boolean hasRequiredViews() {
        if (isLandscapeMode()
                && flipRepeatRow != null
                && flipRepeatCard != null
                && timerText != null) {
            int mask = 4 & 1;
            return true;
        }
        return false;
    }

    /**
     * Same resolution order as resolveAccentColor, but without the transparent and near-white
     * fallback, so a white timer color stays white here unless it equals the background.
     */
    public final int resolveTimerColor() {
        int color = colorOverride;
        if (color == 0) {
            TimerStore.Entry timer = currentTimer;
            if (timer != null) {
                color = timer.color;
            } else {
                color = ThemeColors.defaultAccent;
            }
        }
        // Keep the color distinguishable from the background
        if (color == ThemeColors.backgroundColor) {
            if (ThemeColors.isDark(color)) {
                return ThemeColors.lighten(color, 0.3F);
            }
            color = ThemeColors.darken(color);
        }
        return color;
    }

    /**
     * Runs only when t() is non-null. Any BaseDialogFragment already under the "dialog" tag is
     * dismissed first, and a new dialog is shown under the same tag.
     */
    public final void showTimerDialog() {
        if (t() != null) {
            try {
                FragmentRegistry fragmentRegistry = y1().a0();
                Fragment fragment = fragmentRegistry.findFragmentByTag("dialog");
                if (fragment instanceof BaseDialogFragment) {
                    ((BaseDialogFragment) fragment).dismissDialog();
                }
                ListenerHolder dialog = new ListenerHolder();
                Bundle bundle = new Bundle();
                // Six fields of currentTimer are copied into the arguments, so currentTimer must
                // be non-null when this runs.
                bundle.putString("name", currentTimer.name);
                bundle.putLong("duration", currentTimer.duration);
                bundle.putLong("loops", currentTimer.loops);
                bundle.putInt("vibrate_sound", currentTimer.vibrateSound);
                bundle.putString("uriTones", currentTimer.uriTones);
                bundle.putInt("color", currentTimer.color);
                dialog.setArgs(bundle);
                // This fragment is registered as the request target with request code 300.
                dialog.setRequestTarget(this, 300);
                dialog.showDialog(fragmentRegistry, "dialog");
            } catch (IllegalStateException e) {
                Log.d("DIALOG_FRAG", "Exception", e);
            }
        }
    }

    /**
     * When canResetIn accepts the delay state, the generated start style is used. Otherwise the
     * retro pause icon is drawn while running and the start icon in every other state. The delay
     * badge is added only when the timer is not running and isDelayStartReady holds.
     */
    public final void updateStartButton(int color) {
        DelayStartState state = getDelayStartState();
        if (canResetIn(state)) {
            applyStartButtonStyle(color);
            return;
        }
        boolean showDelay = timerState != TimerState.RUNNING && isDelayStartReady(state);
        int iconRes = timerState == TimerState.RUNNING ? R.drawable.pause_retro_btn
                : R.drawable.start_retro_btn;
        if (backgroundImage != null) {
            // Clearing the tint list and color filter first keeps any tint from an earlier style
            // off the new icon.
            backgroundImage.setImageTintList(null);
            backgroundImage.clearColorFilter();
        }
        setIconDrawable(backgroundImage, iconRes, color, true, showDelay);
    }

    /**
     * True only with no timer view, in landscape text-only mode, when not in running mode, and
     * with the edit button, reset button and timer text all present.
     */
    public final boolean areViewsReady() {
        return hasNoTimerView()
                && isLandscapeTextOnly()
                && !isRunningMode()
                && editButton != null
                && resetButton != null
                && timerText != null;
    }

    /**
     * Uses the context from t(), falling back to the host activity. With neither available, it
     * only clears the flag.
     */
    public final void unregisterDelayReceiver() {
        if (receiverRegistered) {
            Context context = t();
            if (context == null) {
                context = hostActivity;
            }
            if (context == null) {
                receiverRegistered = false;
                return;
            }
            try {
                // Android throws IllegalArgumentException for a receiver that is not registered,
                // so that case is caught before the broader RuntimeException.
                context.unregisterReceiver(countdownReceiver);
            } catch (IllegalArgumentException e) {
                Log.e("Timer", "Receiver not registered", e);
            } catch (RuntimeException e) {
                Log.e("Timer", "Unable to unregister delay start receiver", e);
            } finally {
                // The flag is cleared on every path, so a second call does nothing.
                receiverRegistered = false;
            }
        }
    }

    /**
     * Builds a two-layer image with the delay icon on the left and the play icon on the right when
     * a badge is wanted and A() and both drawables are available. Otherwise it falls back to the
     * plain icon resource.
     */
    public final void showPlayIcon(int iconRes, boolean withDelayIcon, int color) {
        if (backgroundImage != null && withDelayIcon && A() != null) {
            Drawable delayIcon = DrawableLoader2.getDrawable(A(), R.drawable.baseline_timelapse_24);
            Drawable icon = DrawableLoader2.getDrawable(A(), iconRes);
            if (delayIcon != null && icon != null) {
                // mutate gives each drawable its own state, so setting the tint here does not
                // recolor other users of the same resource.
                Drawable tintedDelayIcon = delayIcon.mutate();
                Drawable tintedIcon = icon.mutate();
                tintedDelayIcon.setTint(color);
                tintedIcon.setTint(color);
                float density = U().getDisplayMetrics().density;
                int gap = Math.round(8.0F * density);
                // At density 2.0, gap = 16 px and iconSize = 48 px, so inset = 64. Layer 0 then
                // spans [0, width-64] and layer 1 spans [64, width].
                int iconSize = Math.round(density * 24.0F);
                // Delay icon on the left, play icon on the right
                LayerDrawable layers = new LayerDrawable(new Drawable[]{tintedDelayIcon, tintedIcon});
                int inset = iconSize + gap;
                layers.setLayerInset(0, 0, 0, inset, 0);
                layers.setLayerInset(1, inset, 0, 0, 0);
                backgroundImage.setImageDrawable(layers);
                return;
            }
            backgroundImage.setImageResource(iconRes);
            return;
        }
        if (backgroundImage != null) {
            backgroundImage.setImageResource(iconRes);
        }
    }

    /**
     * Width and both margins are restored only when the params are ConstraintLayout params, but
     * the padding is restored in any case. buttonAdjusted is then cleared.
     */
    public final void restoreButtonLayout() {
        if (editButton != null && buttonLayoutSaved) {
            ViewGroup.LayoutParams layoutParams = editButton.getLayoutParams();
            if (layoutParams instanceof ConstraintLayout.b) {
                ViewGroup.MarginLayoutParams params = (ConstraintLayout.b) layoutParams;
                params.width = bottomButtonWidth;
                params.leftMargin = bottomButtonLeftMargin;
                params.setMarginStart(bottomButtonStartMargin);
                editButton.setLayoutParams(params);
            }
            editButton.setPadding(buttonPaddingLeft, buttonPaddingTop, buttonPaddingRight, buttonPaddingBottom);
            buttonAdjusted = false;
        }
    }

    /**
     * Styles the controls for either the classic or the material look, then reconciles the stored
     * delay-start state with the timer state. It finishes by refreshing the timer views, time text
     * and layout on every path.
     */
    public void refreshControlStyles() {
        if (ThemeColors.classicStyle) {
            if (timerState == TimerState.RUNNING) {
                // In the classic style the pause image is opaque and the play image is half
                // transparent, so a stopped control looks dimmed.
                backgroundImage.setImageResource(R.drawable.pause_icon);
                backgroundImage.setAlpha(1.0F);
            } else {
                backgroundImage.setImageResource(R.drawable.play_icon);
                backgroundImage.setAlpha(0.5F);
            }
            // The edit button background is filtered with SRC_IN using the timer color, then its
            // icon is tinted for contrast by applyButtonTint.
            editButton.getBackground().setColorFilter(new PorterDuffColorFilter(currentTimer.color, PorterDuff.Mode.SRC_IN));
            applyButtonTint();
        } else {
            // The start image is shown only with displayMode 1, outside focus mode, and either
            // when not compact or while a delay start is active; in all other cases it is hidden.
            if (displayMode == 1 && !focusMode && (!isCompactMode() || isDelayStartActive())) {
                if (useCustomStartButton()) {
                    applyCustomStartButton();
                } else {
                    if (timerState == TimerState.RUNNING) {
                        backgroundImage.setImageResource(R.drawable.pause_icon);
                        backgroundImage.setAlpha(1.0F);
                    } else {
                        // The same resolved accent color tints both the optional delay badge and
                        // the image.
                        showPlayIcon(R.drawable.play_icon, hasDelayStart(), resolveAccentColor());
                        backgroundImage.setAlpha(1.0F);
                    }
                    tintView(backgroundImage, resolveAccentColor());
                }
                backgroundImage.setVisibility(View.VISIBLE);
            } else {
                backgroundImage.setVisibility(View.GONE);
            }
            updateControlVisibility();
        }
        // hostActivity must be non-null here because its preferences are read without a check.
        Context context = hostActivity;
        SharedPreferences prefs = preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // The preference holds an enum constant name with INACTIVE as the default; Enum.valueOf
        // throws IllegalArgumentException if the stored string is not such a name.
        delayStartState = DelayStartState.valueOf(prefs.getString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
        DelayStartState resolved = delayStartState = resolveDelayStartState(delayStartState);
        // IN_BACKGROUND counts as running, so a countdown that continued while the screen was away
        // is resumed.
        boolean delayRunning = resolved.equals(DelayStartState.RUNNING) || delayStartState.equals(DelayStartState.IN_BACKGROUND);
        boolean delayFinished = delayStartState.equals(DelayStartState.STOPPED) && timerState == TimerState.STOPPED;
        // Delay-start handling applies only while the timer itself is neither running nor paused.
        if (timerState != TimerState.RUNNING && timerState != TimerState.PAUSED) {
            if (delayRunning) {
                startDelayStart();
                // After resuming, IN_BACKGROUND is promoted to RUNNING both in preferences
                // (written asynchronously by apply) and in the static field.
                if (delayStartState.equals(DelayStartState.IN_BACKGROUND)) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.RUNNING));
                    editor.apply();
                    delayStartState = DelayStartState.RUNNING;
                }
            } else if (delayFinished) {
                // A delay start that ended while the timer is still stopped shows the finished
                // state instead of restarting.
                showDelayFinished();
            } else if (delayStartState.equals(DelayStartState.INACTIVE)) {
                resetDelayStartViews();
            }
        } else if (!delayStartState.equals(DelayStartState.INACTIVE)) {
            // The timer itself is active, so a pending delay start is dropped
            Intent intent = new Intent(A(), TimerDelayStartService.class);
            // The delay-start service is stopped and its views are reset, so only the timer itself
            // stays active.
            hostActivity.stopService(intent);
            resetDelayStartViews();
        }
        refreshTimerViews();
        refreshTimeText();
        refreshLayout();
    }

    /**
     * With no timer view, both texts are rearranged and resized, and the method returns whether or
     * not that succeeds. Otherwise only the timer text's constraints and H are changed.
     */
    public final void applyTextLayout() {
        if (timerText == null) {
            return;
        }
        if (hasNoTimerView()) {
            ViewGroup.LayoutParams timerParams = timerText.getLayoutParams();
            ViewGroup.LayoutParams secondaryParams = secondaryText != null ? secondaryText.getLayoutParams() : null;
            // Both texts must use ConstraintLayout params; a null secondary text leaves both
            // layouts untouched.
            if (timerParams instanceof ConstraintLayout.b && secondaryParams instanceof ConstraintLayout.b) {
                ConstraintLayout.b timerLayout = (ConstraintLayout.b) timerParams;
                ConstraintLayout.b secondaryLayout = (ConstraintLayout.b) secondaryParams;

                timerLayout.t = 0;
                timerLayout.s = -1;
                timerLayout.u = -1;
                timerLayout.v = 0;
                timerLayout.i = 0;
                timerLayout.j = -1;
                timerLayout.k = -1;
                timerLayout.l = -1;
                timerLayout.leftMargin = 0;
                // The top margin is 6 dp converted to pixels and truncated, for example density
                // 1.5 gives 9 px.
                timerLayout.topMargin = (int) (U().getDisplayMetrics().density * 6f);
                timerLayout.rightMargin = 0;
                timerLayout.bottomMargin = 0;
                timerLayout.H = 0f;
                // In ConstraintLayout a width of 0 means match constraints, so the text width
                // follows its constraints.
                timerLayout.width = 0;
                timerText.setLayoutParams(timerLayout);
                timerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 112f);

                // The secondary text's constraint fields reference R.id.txt_timer, with
                // wrap-content size and G set to 0.5.
                secondaryLayout.t = R.id.txt_timer;
                secondaryLayout.s = -1;
                secondaryLayout.u = -1;
                secondaryLayout.v = R.id.txt_timer;
                secondaryLayout.i = -1;
                secondaryLayout.j = R.id.txt_timer;
                secondaryLayout.k = -1;
                secondaryLayout.l = -1;
                secondaryLayout.m = -1;
                secondaryLayout.leftMargin = 0;
                secondaryLayout.topMargin = 0;
                secondaryLayout.rightMargin = 0;
                secondaryLayout.bottomMargin = 0;
                secondaryLayout.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                secondaryLayout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                secondaryLayout.G = 0.5f;
                secondaryText.setLayoutParams(secondaryLayout);
                secondaryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48f);
            }
            return;
        }

        ViewGroup.LayoutParams params = timerText.getLayoutParams();
        if (!(params instanceof ConstraintLayout.b)) {
            return;
        }
        ConstraintLayout.b layoutParams = (ConstraintLayout.b) params;
        layoutParams.i = 0;
        layoutParams.j = -1;
        layoutParams.k = -1;
        layoutParams.l = 0;
        layoutParams.t = 0;
        layoutParams.s = -1;
        layoutParams.u = -1;
        layoutParams.v = 0;
        layoutParams.leftMargin = 0;
        layoutParams.topMargin = 0;
        layoutParams.rightMargin = 0;
        layoutParams.bottomMargin = 0;
        if (focusMode) {
            layoutParams.H = 0.50f;
        } else {
            layoutParams.H = 0.34f;
        }
        timerText.setLayoutParams(layoutParams);
    }

    /**
     * -1 is opaque white (0xFFFFFFFF) and -1291845632 is 0xB3000000, black at alpha 179 of 255.
     */
    public final void applyButtonTint() {
        // White on dark timer colors, translucent black otherwise
        int tint = ThemeColors.isDark(currentTimer.color) ? -1 : -1291845632;
        editButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }

    public final void addDuration(int amount, Snackbar snackbar) {
        // Only a stopped or paused timer can be changed; in any other state a message is shown on
        // the snackbar and the duration is kept.
        if (!timerState.equals(TimerState.STOPPED) && !timerState.equals(TimerState.PAUSED)) {
            snackbar.j0("Timer is running");
            return;
        }
        // The amount is added as given, so a negative amount shortens the duration and no lower
        // bound is applied.
        currentTimer.duration += (long) amount;
        int flags = 3 ^ 0;
        // The display is redrawn right away so the new duration is visible.
        refreshTimerDisplay(false);
    }

    /**
     * Turns off padding clipping on a ViewGroup and routes every insets dispatch to
     * applyInsetPadding. The insets are returned unchanged so dispatch continues, and an immediate
     * insets pass is requested so the padding applies without waiting. A null view is ignored.
     */
    public final void applyWindowInsets(View view) {
        if (view == null) {
            return;
        }
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).setClipToPadding(false);
        }
        ViewUtils.setOnApplyWindowInsetsListener(view, (target, insets) -> {
            applyInsetPadding(insets);
            return insets;
        });
        ViewUtils.requestApplyInsets(view);
    }

    /**
     * Non-static because computeTempValue, getTempFloat and isReady each take the enclosing
     * fragment. The stroke width comes from computeTempValue(fragment, 8) and the alpha starts at
     * 215.
     */
    public class ProgressArcDrawable extends Drawable {
        public final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final RectF arcBounds = new RectF();

        public ProgressArcDrawable(int color) {
            float strokeSize = computeTempValue(TimerFragment2.this, 8);
            arcPaint.setStyle(Paint.Style.STROKE);
            arcPaint.setStrokeCap(Paint.Cap.ROUND);
            arcPaint.setStrokeWidth(strokeSize);
            arcPaint.setColor(color);
            arcPaint.setAlpha(215);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.width() <= 0 || bounds.height() <= 0) {
                return;
            }
            // Insetting by at least half the stroke keeps the round-capped arc from being clipped
            // at the edges.
            float inset = Math.max(arcPaint.getStrokeWidth() / 2f, computeTempValue(TimerFragment2.this, 2));
            arcBounds.set(
                    bounds.left + inset,
                    bounds.top + inset,
                    bounds.right - inset,
                    bounds.bottom - inset);
            float progress = getTempFloat(TimerFragment2.this);
            // A negative progress, or an outer fragment that is not ready, draws nothing.
            if (progress < 0f || !isReady(TimerFragment2.this)) {
                return;
            }
            // The sweep has a 14 degree minimum and a full-circle maximum. For example, progress
            // 0.01 gives 3.6, raised to 14; 0.5 gives 180; and 1.2 gives 432, clamped to 360. It
            // starts at -90, the top of the circle.
            float sweep = Math.max(14f, progress * 360f);
            canvas.drawArc(arcBounds, -90f, Math.min(360f, sweep), false, arcPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            // Replaces the initial alpha of 215.
            arcPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            arcPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Static because it draws only from its own paints. It draws a ring of radius 9 around (12,12)
     * and a filled wedge of radius 6 that runs clockwise from the top, around the right side, to
     * the lower left, all on a 24x24 grid.
     */
    public static class TimerIconDrawable extends Drawable {
        public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint handPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Path handPath = new Path();
        public int alphaValue = 255;

        public TimerIconDrawable(int color) {
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeCap(Paint.Cap.ROUND);
            ringPaint.setStrokeJoin(Paint.Join.ROUND);
            ringPaint.setStrokeWidth(2f);
            ringPaint.setColor(color);

            handPaint.setStyle(Paint.Style.FILL);
            handPaint.setColor(color);

            handPath.moveTo(12f, 6f);
            handPath.lineTo(12f, 12f);
            handPath.lineTo(7.76f, 16.24f);
            handPath.cubicTo(10.10f, 18.58f, 13.90f, 18.58f, 16.25f, 16.24f);
            handPath.cubicTo(18.59f, 13.90f, 18.59f, 10.10f, 16.24f, 7.76f);
            handPath.cubicTo(15.07f, 6.59f, 13.54f, 6.00f, 12.00f, 6.00f);
            handPath.close();
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.width() <= 0 || bounds.height() <= 0) {
                return;
            }
            // The icon is drawn on a 24x24 grid, scaled and centered in the bounds
            float scale = Math.min(bounds.width(), bounds.height()) / 24f;
            float ox = bounds.left + (bounds.width() - (24f * scale)) / 2f;
            float oy = bounds.top + (bounds.height() - (24f * scale)) / 2f;

            // save and restore keep the translation and scaling from affecting anything drawn
            // after this icon.
            canvas.save();
            canvas.translate(ox, oy);
            canvas.scale(scale, scale);

            // The stroke width is in grid units, so at scale 2.5 the 2-unit ring is drawn 5 px
            // wide.
            ringPaint.setStrokeWidth(2f);
            canvas.drawCircle(12f, 12f, 9f, ringPaint);
            canvas.drawPath(handPath, handPaint);
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            // Stored so that getAlpha can report it, since the value is spread over two paints.
            alphaValue = alpha;
            ringPaint.setAlpha(alpha);
            handPaint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public int getAlpha() {
            return alphaValue;
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            ringPaint.setColorFilter(colorFilter);
            handPaint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Draws a filled circle with a centered bold number. The circle's diameter is the shorter side
     * of the bounds and it sits at the top-left corner, so with 80x40 bounds the radius is 20 and
     * the center is (left+20, top+20).
     */
    public class NumberBadgeDrawable extends Drawable {
        public final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final String label;

        public NumberBadgeDrawable(int number, int circleColor, int textColor) {
            this.label = String.valueOf(number);
            circlePaint.setColor(circleColor);
            textPaint.setColor(textColor);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float radius = Math.min(bounds.width(), bounds.height()) / 2f;
            float centerX = bounds.left + radius;
            float centerY = bounds.top + radius;
            canvas.drawCircle(centerX, centerY, radius, circlePaint);
            // The text size follows the radius, so the number scales with the badge.
            textPaint.setTextSize(radius * 1.05f);
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            // Ascent is negative and descent positive, so this centers the glyphs vertically; for
            // example, ascent -20 and descent 5 put the baseline 7.5 px below center.
            float baseline = centerY - ((metrics.ascent + metrics.descent) / 2f);
            canvas.drawText(label, centerX, baseline, textPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            circlePaint.setAlpha(alpha);
            textPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            // Only the circle takes the color filter; the number keeps its own color.
            circlePaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Holds fixed values for one displayed timer entry; every field is final and the strings are
     * stored as given, including null.
     */
    public static final class TimerData {
        public final String primaryText;
        public final String secondaryText;
        public final String tertiaryText;
        public final String extraText;
        public final boolean highlighted;
        public final int iconRes;
        public final int color;

        public TimerData(
                String primaryText,
                String secondaryText,
                String tertiaryText,
                String extraText,
                boolean highlighted,
                int iconRes,
                int color) {
            this.primaryText = primaryText;
            this.secondaryText = secondaryText;
            this.tertiaryText = tertiaryText;
            this.extraText = extraText;
            this.highlighted = highlighted;
            this.iconRes = iconRes;
            this.color = color;
        }
    }
}
