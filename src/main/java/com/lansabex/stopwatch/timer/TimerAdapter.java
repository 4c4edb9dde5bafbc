package com.lansabex.stopwatch.timer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.PremiumActivity;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.timer.TimerTable.TimerData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

import unnamed.AlertDialogBuilder;
import unnamed.DrawableLoader;
import unnamed.DrawableLoader2;
import unnamed.DrawableTintHelper;
import unnamed.ThemeColors;

/**
 * Binds TimerData entries to expandable rows. At most one row is tracked as expanded, through
 * expandedPosition and the fields expandedHolder, expandButton and expandedLayout, which are
 * always set together and cleared together.
 */
public class TimerAdapter extends RecyclerView.h<TimerViewHolder2>
        implements net.cachapa.expandablelayout.ExpandableLayout.c {

    public final Context context;
    public final TimerFragment listener;
    public final List<TimerData> timers = new ArrayList<>();

    public Vibrator vibrator;
    public TimerViewHolder2 expandedHolder;
    public int expandedPosition = RecyclerView.NO_POSITION;
    public int pendingPosition;
    public RelativeLayout expandButton;
    public ExpandableLayout expandedLayout;
    public RecyclerView recyclerView;

    public TimerAdapter(Context context, TimerFragment listener) {
        this.context = context;
        this.listener = listener;
        // Stable ids come from j(), which returns each timer's database id, so two entries with
        // the same id would be taken for the same item.
        this.setHasStableIds(true);
    }

    /**
     * Inflates with attachToRoot false, so parent only supplies layout params and the list
     * attaches the view itself.
     */
    @Override
    public TimerViewHolder2 y(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.timer_row, parent, false);
        return new TimerViewHolder2(view);
    }

    /**
     * Every listener, tint and state is set again on each call, because a recycled row still
     * carries the previous timer's listeners and colors.
     */
    @Override
    public void w(TimerViewHolder2 holder, int position) {

        final TimerData data = timers.get(position);
        // The TimerViewHolder kept in the tag outlives rebinds: it is created on the first bind
        // and refreshed through bind() after that. Click handlers below read the timer from it
        // rather than from the captured data.
        TimerViewHolder timerHolder = (TimerViewHolder) holder.itemView.getTag();
        if (timerHolder != null)
            timerHolder.bind(data);
        else {
            timerHolder = new TimerViewHolder(holder.itemView, data);
            holder.itemView.setTag(timerHolder);
        }

        // Chrono name LABEL color and FLOATING switch color

        int timerNameColor = ThemeColors.isLightColor(data.color) ? Color.WHITE : Color.BLACK;

        // FLOATING SWITCH
        holder.floatingSwitch.setOnCheckedChangeListener(null);
        boolean active = TimerFloatingService.activeTimerIds.contains(data.id);
        // The checked-change listener was cleared just above, so restoring the state here neither
        // starts nor hides a floating timer.
        holder.floatingSwitch.setChecked(active);
        updateFloatingIcon(holder, active, ThemeColors.neutralColor);

        holder.floatingSwitch.setOnCheckedChangeListener((compoundButton, bNewState) -> {
            Intent in = new Intent(context, TimerFloatingService.class);
            in.putExtra("dataId", data.id);
            if (bNewState) {
                if (ThemeColors.premiumLocked) {
                    // Floating timers open the premium screen when locked
                    compoundButton.setChecked(false);
                    Intent premium = new Intent(context, PremiumActivity.class);
                    context.startActivity(premium);
                } else {
                    if (Settings.canDrawOverlays(context)) context.startService(in);
                    else {
                        // Without overlay permission the switch goes back to off and the settings
                        // prompt is shown instead.
                        compoundButton.setChecked(false);
                        int iconColor = ThemeColors.primaryColor;
                        int textColor = Color.WHITE;
                        int iconRes = R.drawable.baseline_layers_24;

                        AlertDialogBuilder builder = new AlertDialogBuilder(context);
                        builder.setTitle(R.string.overlay_permission);

                        // Carica l'icona monocromatica, applica il colore primario e la imposta
                        android.graphics.drawable.Drawable icon = DrawableLoader.load(context, iconRes);
                        if (icon != null) {
                            icon = DrawableTintHelper.wrap(icon);
                            DrawableTintHelper.setTint(icon, iconColor);
                            builder.setIcon(icon);
                        }
                        builder
                                .setMessage(R.string.overlay_permission_explain)
                                .setPositiveButton(R.string.open_settings, (dlg, which) -> {
                                    Intent intent = new Intent(
                                            android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                            android.net.Uri.parse("package:" + context.getPackageName())
                                    );
                                    // Needed because context is not guaranteed to be an Activity.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                })
                                .setNegativeButton(R.string.cancel_btn, null);

                        int tintColor = ThemeColors.isAccentReadable(ThemeColors.accentColor)
                                ? ThemeColors.accentColor : ThemeColors.neutralColor;

                        AlertDialog dialog = builder.create();

                        if(builder.getIcon() != null)
                            builder.getIcon().setTint(tintColor);

                        dialog.setOnShowListener(dialogInterface -> {
                            dialog.l(AlertDialog.BUTTON_NEGATIVE).setTextColor(textColor);
                            dialog.l(AlertDialog.BUTTON_POSITIVE).setTextColor(textColor);
                        });

                        dialog.show();
                    }

                    holder.expandButton.setBackgroundColor(0x1AFFFFFF);
                }

            } else {
                // Hiding goes through the same service, with the same dataId extra and this action
                // set.
                in.setAction("ACTION_HIDE");
                context.startService(in);
                // A row whose value matches expandedPosition keeps its highlight.
                if (holder.k() != expandedPosition)
                    holder.expandButton.setBackgroundColor(Color.TRANSPARENT);
            }
            // Reads isChecked() instead of bNewState, because the branches above may have switched
            // it back to off.
            updateFloatingIcon(holder, compoundButton.isChecked(), ThemeColors.neutralColor);
        });

        // light · 0x80 · masked color
        //   dark · 0x50 · masked color
        int timerNameColorLight = (0x80 << 24) | (0xFFFFFF & timerNameColor);
        // With a white name color, 0xFFFFFFFF, the light value is 0x80FFFFFF and this one is
        // 0x50FFFFFF. Only the alpha byte changes.
        int timerNameColorDark = (0x50 << 24) | (0xFFFFFF & timerNameColor);

        ColorStateList thumbColors = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                },
                new int[]{timerNameColor, timerNameColorLight});

        // The track is transparent in both states, so only the thumb and the decoration show.
        ColorStateList trackColors = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                },
                new int[]{Color.TRANSPARENT, Color.TRANSPARENT});

        // Forcing the alpha to 0xFF keeps the checked decoration opaque, whatever alpha the name
        // color has.
        ColorStateList decorationColors = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                },
                new int[]{(0xFF << 24) | (0xFFFFFF & timerNameColor), timerNameColorLight});

        holder.floatingSwitch.setThumbTintList(thumbColors);
        holder.floatingSwitch.setTrackTintList(trackColors);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            holder.floatingSwitch.setTrackDecorationTintList(decorationColors);

        // Icona (compound drawable)
        Drawable baseIcon = holder.floatingSwitch.getCompoundDrawablesRelative()[0];
        if (baseIcon != null) {
            // mutate() gives this row its own drawable state, so the tint does not reach other
            // rows that share the same drawable. The same applies to the button icons below.
            Drawable colored = DrawableTintHelper.wrap(baseIcon).mutate();
            DrawableTintHelper.setTint(colored, timerNameColor);
            holder.floatingSwitch.setCompoundDrawablesRelativeWithIntrinsicBounds(colored, null, null, null);
        }

        // STOP BUTTON
        //
        bindTimerState(holder, data);
        // This block only ever shows the stop button. It never hides it.
        if (AlarmReceiver.isActiveId(data.id)) {
            holder.stopButton.setVisibility(View.VISIBLE);
            holder.stopButton.setAlpha(1f);
        }

        // DELETE BUTTON
        //
        if (i() <= 1) {
            // i() returns the timer count, so the last remaining timer gets a disabled, dimmed
            // delete button.
            holder.deleteButton.setEnabled(false);
            holder.deleteButton.setAlpha(0.4f);
        } else {
            holder.deleteButton.setEnabled(true);
            holder.deleteButton.setAlpha(1f);
        }

        // BUTTONS ACTIONS
        //
        holder.editButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                listener.editFromView(holder.itemView);
                if (MainActivity.vibrateOnTap)
                    vibrator.vibrate(40);
            }
        });

        holder.duplicateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The copy comes from the tag's current data. The snackbar text and color use the
                // data captured when this row was bound.
                listener.insertTimerCopy(((TimerViewHolder) holder.itemView.getTag()).getTimerData());

                final Snackbar snackbar = Snackbar.h0(v,
                        context.getResources().getString(R.string.new_copy) + ": " + data.name,
                        Snackbar.LENGTH_LONG);
                View sb = snackbar.F();
                TextView textView = sb.findViewById(R.id.snackbar_text);
                sb.getBackground().setTint(data.color);
                if (ThemeColors.isLightColor(data.color))
                    textView.setTextColor(Color.WHITE);
                else
                    textView.setTextColor(Color.BLACK);
                snackbar.V();

                holder.expandableLayout.c();
                holder.expandButton.setBackgroundColor(Color.TRANSPARENT);
                expandedPosition = RecyclerView.NO_POSITION;

                if (MainActivity.vibrateOnTap)
                    vibrator.vibrate(40);
            }
        });

        // ##ItemVisualisation## (priority) duplicate
        android.graphics.drawable.Drawable d4 = holder.duplicateButton.getDrawable();
        if (d4 != null) {
            android.graphics.drawable.Drawable wrapped = DrawableTintHelper.wrap(d4).mutate();
            DrawableTintHelper.setTint(wrapped, timerNameColor);
            holder.duplicateButton.setImageDrawable(wrapped);
        }

        // ##ItemVisualisation## (priority) edit
        android.graphics.drawable.Drawable d2 = holder.editButton.getDrawable();
        if (d2 != null) {
            android.graphics.drawable.Drawable wrapped = DrawableTintHelper.wrap(d2).mutate();
            DrawableTintHelper.setTint(wrapped, timerNameColor);
            holder.editButton.setImageDrawable(wrapped);
        }

        // ##ItemVisualisation## (priority) delete
        android.graphics.drawable.Drawable d3 = holder.deleteButton.getDrawable();
        if (d3 != null) {
            android.graphics.drawable.Drawable wrapped = DrawableTintHelper.wrap(d3).mutate();
            DrawableTintHelper.setTint(wrapped, timerNameColor);
            holder.deleteButton.setImageDrawable(wrapped);
        }

        // ##ItemVisualisation## divider
        holder.deleteDivider.setBackgroundColor(timerNameColorDark);

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                listener.deleteTimer(((TimerViewHolder) holder.itemView.getTag()).getTimerData());

                // Positions shift after a delete, so a kept expandedPosition would point at a
                // different timer.
                expandedPosition = RecyclerView.NO_POSITION;

                if (MainActivity.vibrateOnTap)
                    vibrator.vibrate(40);
            }
        });

        // The expanded state is derived from expandedPosition on every bind, because recycled
        // views keep the previous row's state.
        final boolean isExpanded = (holder.k() == expandedPosition);
        holder.expandButton.setSelected(isExpanded);
        holder.expandableLayout.h(isExpanded, false);
        // On bind, the highlight follows only the floating switch.
        holder.expandButton.setBackgroundColor(Color.TRANSPARENT);
        if (holder.floatingSwitch.isChecked())
            holder.expandButton.setBackgroundColor(0x1AFFFFFF);

        // The adapter is the expansion listener for every row, so b() fires for whichever row is
        // animating.
        holder.expandableLayout.setOnExpansionUpdateListener(TimerAdapter.this);

        // ##ItemVisualisation## timer name label + BUTTONS zones BACKGROUND
        int dBCol = data.color;
        holder.buttonsContainer.setBackgroundColor(dBCol);
        holder.expandButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                final int position = holder.k();

                // Tapping the expanded row collapses it and clears all tracking fields. Tapping
                // any other row expands it and collapses the one tracked before it.
                if (position == expandedPosition) {
                    expandedPosition = RecyclerView.NO_POSITION;

                    holder.expandableLayout.c();
                    if (holder.floatingSwitch.isChecked())
                        holder.expandButton.setBackgroundColor(0x1AFFFFFF);
                    else
                        holder.expandButton.setBackgroundColor(Color.TRANSPARENT);

                    expandedHolder = null;
                    expandButton = null;
                    expandedLayout = null;

                } else {
                    holder.expandableLayout.e();

                    holder.expandButton.setBackgroundColor(0x1AFFFFFF);

                    expandedPosition = position;
                    // Kept for b(), which hands it to recyclerView once the expansion reports
                    // state 2.
                    pendingPosition = position;

                    // A recycled holder can hold the same layout that was just expanded, so that
                    // layout is skipped here.
                    if (expandedLayout != null && expandedLayout != holder.expandableLayout) {
                        expandedLayout.c();

                        // expandButton is non-null whenever expandedLayout is, because both are
                        // assigned and cleared together.
                        if (expandedHolder != null && expandedHolder.floatingSwitch.isChecked())
                            expandButton.setBackgroundColor(0x1AFFFFFF);
                        else
                            expandButton.setBackgroundColor(Color.TRANSPARENT);
                    }

                    expandButton = holder.expandButton;
                    expandedLayout = holder.expandableLayout;
                    expandedHolder = holder;
                }

                if (MainActivity.vibrateOnTap)
                    vibrator.vibrate(40);
            }
        });

        // (expandable) TIMER SELECT button
        //
        holder.toMainButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                MainActivity.pendingTitle = data.name;

                TimerModel.currentTimer = ((TimerViewHolder) holder.itemView.getTag()).getTimerData();
                // The selection is written to "timerPrefs" as well as to TimerModel.currentTimer.
                // apply() writes asynchronously.
                MainActivity.pager.setCurrentItem(2);

                SharedPreferences sp = holder.itemView.getContext().getSharedPreferences("timerPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = sp.edit();
                ed.putLong("selectedTimerId", TimerModel.currentTimer.id);
                ed.putInt("selectedTimerColor", TimerModel.currentTimer.color);
                ed.apply();

                // Which listener call runs depends on the selected timer's state: running,
                // pausing, or neither.
                if (((TimerViewHolder) holder.itemView.getTag()).getTimerData().isRunning())
                    listener.expireTimer(TimerModel.currentTimer);
                else if (((TimerViewHolder) holder.itemView.getTag()).getTimerData().isPausing())
                    listener.pauseTimer(TimerModel.currentTimer);
                else
                    listener.resetTimer(TimerModel.currentTimer, true);

                if (MainActivity.vibrateOnTap)
                    vibrator.vibrate(40);
            }
        });

        // (expandable) TIMER WIDGET View-clicks
        //
        holder.widgetArc.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                TimerData data = ((TimerViewHolder) holder.itemView.getTag()).getTimerData();

                // The ringing check must come first. A ringing timer that is neither running nor
                // pausing would otherwise fall through to startFromView.
                if (AlarmReceiver.isActiveId(data.id) && !data.isRunning() && !data.isPausing())
                    listener.resetFromView(holder.itemView);
                else if (data.isRunning())
                    listener.pauseFromView(holder.itemView);
                else if (data.isPausing())
                    listener.expireFromView(holder.itemView);
                else
                    listener.startFromView(holder.itemView);

                if (MainActivity.vibrateOnTap)
                    vibrator.vibrate(40);
            }
        });

        // (expandable) TIMER STOP button
        //
        holder.stopButton.setColorFilter(ThemeColors.neutralColor);
        holder.stopButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                listener.resetFromView(holder.itemView);

                if (MainActivity.vibrateOnTap)
                    vibrator.vibrate(40);
            }
        });
    }

    /**
     * Runs for every row that has this adapter as its listener. Only state 2 acts, using
     * pendingPosition from the last expand tap.
     */
    @Override
    public void b(float expansionFraction, int state) {
        // state 2: expanding
        if (state == 2)
            recyclerView.D1(pendingPosition);
    }

    @Override
    public int i() {
        return timers.size();
    }

    @Override
    public long j(int position) {
        return timers.get(position).id;
    }

    /**
     * recyclerView and vibrator are assigned only here, so b() and the vibrate calls in click
     * handlers depend on this having run.
     */
    @Override
    public void v(RecyclerView recyclerView) {
        super.v(recyclerView);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        this.recyclerView = recyclerView;
    }

    /**
     * Only the entries at from and to trade places, and no sortOrder value is changed here.
     */
    public void moveTimer(int from, int to) {
        Collections.swap(timers, from, to);
        this.r(from, to);
    }

    /**
     * A null list leaves the adapter empty.
     */
    public void setTimers(List<TimerData> data) {
        timers.clear();
        if (data != null)
            timers.addAll(data);
        this.o();
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    public List<TimerData> getTimers() {
        return timers;
    }

    /**
     * setCompoundDrawablesRelative uses the drawable's existing bounds, so they are set
     * explicitly. Padding is 4 dp truncated: a density of 2.625 gives 10 px.
     */
    public final void updateFloatingIcon(TimerViewHolder2 holder, boolean active, int timerColor) {
        if (active) {
            android.graphics.drawable.Drawable icon = DrawableLoader2.load(context, R.drawable.baseline_layers_24);

            if (icon != null) {
                icon = DrawableTintHelper.wrap(icon).mutate();
                DrawableTintHelper.setTint(icon, timerColor);
                int size = context.getResources().getDimensionPixelSize(R.dimen.floating_icon_size);
                icon.setBounds(0, 0, size, size);
            }

            holder.name.setCompoundDrawablesRelative(icon, null, null, null);
            int padding = (int) (4 * context.getResources().getDisplayMetrics().density);
            holder.name.setCompoundDrawablePadding(padding);
        } else {
            holder.name.setCompoundDrawablesRelative(null, null, null, null);
        }
    }

    /**
     * Any running animation and alpha from a previous bind are cleared first. When blinking, alpha
     * swings between 1 and 0.2, 450 ms each way, without end.
     */
    public final void startBlink(TimerViewHolder2 holder, boolean blink) {
        holder.duration.clearAnimation();
        holder.duration.setAlpha(1f);

        if (!blink)
            return;

        Animation blinkAnim = new AlphaAnimation(1f, 0.2f);
        blinkAnim.setDuration(450);
        blinkAnim.setRepeatMode(Animation.REVERSE);
        blinkAnim.setRepeatCount(Animation.INFINITE);
        holder.duration.startAnimation(blinkAnim);
    }

    /**
     * Returns false unless both flags are true. After that, loopTotal 0 counts as finished, a
     * negative loopTotal never finishes, and loopTotal 3 with loopCount 3 is finished.
     */
    public final boolean isFinished(TimerData data, boolean isActiveAlarm, boolean isPaused) {
        if (!isActiveAlarm || !isPaused)
            return false;

        long total = data.loopTotal;
        long current = data.loopCount;

        if (total == 0)
            return true; // solo un'esecuzione
        if (total < 0)
            return false; // infinito

        return current >= total; // ha terminato tutti i loop
    }

    public final void updateAlarmIndicator(TimerViewHolder2 holder, TimerData data, boolean isFinished) {
        // The indicator may be absent from the layout. Then nothing is changed.
        if (holder.alarmIndicator == null)
            return;

        if (!isFinished) {
            holder.alarmIndicator.setVisibility(View.GONE);
            holder.alarmIndicator.clearColorFilter();
            return;
        }

        // When the timer color equals the accent color, white or black is used instead, picked by
        // isLightColor.
        int tint = ThemeColors.accentColor == data.color
                ? (ThemeColors.isLightColor(data.color) ? Color.WHITE : Color.BLACK)
                : data.color;

        holder.alarmIndicator.setColorFilter(tint);
        holder.alarmIndicator.setVisibility(View.VISIBLE);
    }

    public final void bindTimerState(TimerViewHolder2 holder, TimerData data) {
        boolean isRinging = AlarmReceiver.isActiveId(data.id);
        // isPaused is true while the timer is running or pausing. Blinking needs ringing with
        // neither of those.
        boolean isPaused = data.isRunning() || data.isPausing();
        boolean shouldBlink = isRinging && !isPaused;
        boolean isFinished = isFinished(data, isRinging, isPaused);

        holder.toMainButton.clearAnimation();
        holder.widgetArc.setRinging(isRinging);

        updateAlarmIndicator(holder, data, isFinished);
        startBlink(holder, shouldBlink);

        // -1 stands for no current timer, so it matches no stored id.
        long activeId = TimerModel.currentTimer != null ? TimerModel.currentTimer.id : -1;

        if (data.id == activeId) {
            holder.toMainButton.setImageResource(R.drawable.ic_swap_horiz_24dp);

            if (ThemeColors.accentColor == data.color) {
                holder.toMainButton.setColorFilter(ThemeColors.isLightColor(data.color) ? Color.WHITE : Color.BLACK);
            } else {
                holder.toMainButton.setColorFilter(data.color);
            }

            holder.toMainButton.setAlpha(1f);
        } else {
            holder.toMainButton.setImageResource(R.drawable.ic_keyboard_arrow_left_24dp);
            holder.toMainButton.setColorFilter(ThemeColors.neutralColor);
            holder.toMainButton.setAlpha(0.2f);
        }
    }
}
