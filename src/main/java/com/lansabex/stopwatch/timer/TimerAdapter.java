/*
 * Shows the saved timers as rows in a RecyclerView and wires each row's controls to TimerFragment,
 * TimerFloatingService and the shared selection in TimerFragment2 and MainActivity.
 * onBindViewHolder keeps a TimerViewHolder in the row view's tag, tints the switch, icons and
 * divider black or white to contrast with the timer color, and sets the click handlers. Only one
 * row is open by a tap at a time: expandedPosition, expandedHolder, expandButton and
 * expandedLayout remember it so the next tap can close it, and onExpansionUpdate scrolls the list
 * to the row being opened. The floating switch starts or hides the floating service for the timer
 * id, after checking premium status and overlay permission. The vibrator and recyclerView fields
 * are only set in onAttachedToRecyclerView.
 */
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
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.PremiumActivity;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.timer.TimerTable.TimerData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

import unnamed.ThemeColors;

public class TimerAdapter extends RecyclerView.Adapter<TimerViewHolder2>
        implements net.cachapa.expandablelayout.ExpandableLayout.OnExpansionUpdateListener {

    public final Context context;
    public final TimerFragment listener;
    /**
     * Positions and stable ids come from this list; setTimers replaces its contents, moveTimer
     * swaps entries and getTimers hands out this same list object.
     */
    public final List<TimerData> timers = new ArrayList<>();

    public Vibrator vibrator;
    /**
     * These three refer to the row last opened by its expand button, so a later tap on another row
     * can collapse it and restore its highlight; they are cleared together when that row is closed
     * by its own button.
     */
    public TimerViewHolder2 expandedHolder;
    /**
     * Adapter position of the open row, or NO_POSITION; every bind compares it with the holder's
     * position to show the row open or closed.
     */
    public int expandedPosition = RecyclerView.NO_POSITION;
    public int pendingPosition;
    public RelativeLayout expandButton;
    public ExpandableLayout expandedLayout;
    public RecyclerView recyclerView;

    public TimerAdapter(Context context, TimerFragment listener) {
        this.context = context;
        this.listener = listener;
        // Stable ids come from getItemId(), which returns each timer's database id, so two entries with
        // the same id would be taken for the same item.
        this.setHasStableIds(true);
    }

    @Override
    public TimerViewHolder2 onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.timer_row, parent, false);
        return new TimerViewHolder2(view);
    }

    @Override
    public void onBindViewHolder(TimerViewHolder2 holder, int position) {

        final TimerData data = timers.get(position);
        // The tag holds a TimerViewHolder created on the first bind of this view and rebound on
        // later ones; several click handlers read the current TimerData back from it.
        TimerViewHolder timerHolder = (TimerViewHolder) holder.itemView.getTag();
        if (timerHolder != null)
            timerHolder.bind(data);
        else {
            timerHolder = new TimerViewHolder(holder.itemView, data);
            holder.itemView.setTag(timerHolder);
        }

        // Chrono name LABEL color and FLOATING switch color

        int timerNameColor = ThemeColors.isDarkColor(data.color) ? Color.WHITE : Color.BLACK;

        // FLOATING SWITCH
        holder.floatingSwitch.setOnCheckedChangeListener(null);
        boolean active = TimerFloatingService.activeTimerIds.contains(data.id);
        holder.floatingSwitch.setChecked(active);
        updateFloatingIcon(holder, active, ThemeColors.neutralColor);

        // Checking goes to the premium screen when not premium, starts the service if overlays may
        // be drawn, and otherwise unchecks and asks for the overlay permission; unchecking sends
        // ACTION_HIDE with the timer id.
        holder.floatingSwitch.setOnCheckedChangeListener((compoundButton, bNewState) -> {
            Intent in = new Intent(context, TimerFloatingService.class);
            in.putExtra("dataId", data.id);
            if (bNewState) {
                if (!ThemeColors.isPremium) {
                    // Floating timers open the premium screen when locked
                    compoundButton.setChecked(false);
                    Intent premium = new Intent(context, PremiumActivity.class);
                    context.startActivity(premium);
                } else {
                    if (Settings.canDrawOverlays(context)) context.startService(in);
                    else {
                        compoundButton.setChecked(false);
                        int iconColor = ThemeColors.primaryColor;
                        int textColor = Color.WHITE;
                        int iconRes = R.drawable.baseline_layers_24;

                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                        builder.setTitle(R.string.overlay_permission);

                        // Carica l'icona monocromatica, applica il colore primario e la imposta
                        android.graphics.drawable.Drawable icon = AppCompatResources.getDrawable(context, iconRes);
                        if (icon != null) {
                            icon = DrawableCompat.wrap(icon);
                            DrawableCompat.setTint(icon, iconColor);
                            builder.setIcon(icon);
                        }
                        // The positive button opens the system overlay permission page for this
                        // package; FLAG_ACTIVITY_NEW_TASK is needed when context is not an
                        // Activity.
                        builder
                                .setMessage(R.string.overlay_permission_explain)
                                .setPositiveButton(R.string.open_settings, (dlg, which) -> {
                                    Intent intent = new Intent(
                                            android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                            android.net.Uri.parse("package:" + context.getPackageName())
                                    );
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                })
                                .setNegativeButton(R.string.cancel_btn, null);

                        // Accent is used when readable, otherwise neutral; the setTint after
                        // create() overrides the primaryColor tint put on this same drawable
                        // object.
                        int tintColor = ThemeColors.isAccentReadable(ThemeColors.accentColor)
                                ? ThemeColors.accentColor : ThemeColors.neutralColor;

                        AlertDialog dialog = builder.create();

                        if(icon != null)
                            icon.setTint(tintColor);

                        // Button colors are set on show because getButton only returns the buttons
                        // once the dialog has been shown.
                        dialog.setOnShowListener(dialogInterface -> {
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(textColor);
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(textColor);
                        });

                        dialog.show();
                    }

                    // Reached only in the premium branch; since the permission branch unchecks the
                    // switch, the highlight is applied only when the service was started.
                    if (compoundButton.isChecked())
                        holder.expandButton.setBackgroundColor(0x1AFFFFFF);
                }

            } else {
                in.setAction("ACTION_HIDE");
                context.startService(in);
                // The highlight is kept for the open row, which uses the same background.
                if (holder.getAdapterPosition() != expandedPosition)
                    holder.expandButton.setBackgroundColor(Color.TRANSPARENT);
            }
            // Uses the final checked state rather than bNewState, because either branch above may
            // have unchecked the switch.
            updateFloatingIcon(holder, compoundButton.isChecked(), ThemeColors.neutralColor);
        });

        // light · 0x80 · masked color
        //   dark · 0x50 · masked color
        int timerNameColorLight = (0x80 << 24) | (0xFFFFFF & timerNameColor);
        // With black text 0xFF000000 these give 0x80000000 and 0x50000000: the same RGB with about
        // 50% and 31% alpha.
        int timerNameColorDark = (0x50 << 24) | (0xFFFFFF & timerNameColor);

        // A ColorStateList takes the first matching entry, so the empty state set, which matches
        // anything, must stay last; checked gets the opaque color, unchecked the half-alpha one.
        ColorStateList thumbColors = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                },
                new int[]{timerNameColor, timerNameColorLight});

        // A transparent track in both states leaves only the thumb and the track decoration
        // visible.
        ColorStateList trackColors = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                },
                new int[]{Color.TRANSPARENT, Color.TRANSPARENT});

        // Checked decoration forces alpha to 0xFF whatever the input alpha, unchecked uses the
        // half-alpha color.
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
            Drawable colored = DrawableCompat.wrap(baseIcon).mutate();
            DrawableCompat.setTint(colored, timerNameColor);
            holder.floatingSwitch.setCompoundDrawablesRelativeWithIntrinsicBounds(colored, null, null, null);
        }

        // STOP BUTTON
        //
        bindTimerState(holder, data);
        if (AlarmReceiver.isActiveId(data.id)) {
            holder.stopButton.setVisibility(View.VISIBLE);
            holder.stopButton.setAlpha(1f);
        }

        // DELETE BUTTON
        //
        if (getItemCount() <= 1) {
            // getItemCount() returns the timer count, so the last remaining timer gets a disabled, dimmed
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
                if (MainActivity.vibrateOnTapEnabled)
                    vibrator.vibrate(40);
            }
        });

        holder.duplicateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The copy is made from the tag's TimerData; afterwards the snackbar takes the
                // timer color with white or black text, and this row is closed.
                listener.insertTimerCopy(((TimerViewHolder) holder.itemView.getTag()).getTimerData());

                final Snackbar snackbar = Snackbar.make(v,
                        context.getResources().getString(R.string.new_copy) + ": " + data.name,
                        Snackbar.LENGTH_LONG);
                View sb = snackbar.getView();
                TextView textView = sb.findViewById(R.id.snackbar_text);
                sb.getBackground().setTint(data.color);
                if (ThemeColors.isDarkColor(data.color))
                    textView.setTextColor(Color.WHITE);
                else
                    textView.setTextColor(Color.BLACK);
                snackbar.show();

                holder.expandableLayout.collapse();
                holder.expandButton.setBackgroundColor(Color.TRANSPARENT);
                // Only expandedPosition is reset here; expandedLayout and expandedHolder still
                // refer to this row until another row is opened.
                expandedPosition = RecyclerView.NO_POSITION;

                if (MainActivity.vibrateOnTapEnabled)
                    vibrator.vibrate(40);
            }
        });

        // ##ItemVisualisation## (priority) duplicate
        android.graphics.drawable.Drawable d4 = holder.duplicateButton.getDrawable();
        // Each icon is wrapped and mutated before tinting so the tint stays on this button's
        // drawable only; the same is done for edit and delete below.
        if (d4 != null) {
            android.graphics.drawable.Drawable wrapped = DrawableCompat.wrap(d4).mutate();
            DrawableCompat.setTint(wrapped, timerNameColor);
            holder.duplicateButton.setImageDrawable(wrapped);
        }

        // ##ItemVisualisation## (priority) edit
        android.graphics.drawable.Drawable d2 = holder.editButton.getDrawable();
        if (d2 != null) {
            android.graphics.drawable.Drawable wrapped = DrawableCompat.wrap(d2).mutate();
            DrawableCompat.setTint(wrapped, timerNameColor);
            holder.editButton.setImageDrawable(wrapped);
        }

        // ##ItemVisualisation## (priority) delete
        android.graphics.drawable.Drawable d3 = holder.deleteButton.getDrawable();
        if (d3 != null) {
            android.graphics.drawable.Drawable wrapped = DrawableCompat.wrap(d3).mutate();
            DrawableCompat.setTint(wrapped, timerNameColor);
            holder.deleteButton.setImageDrawable(wrapped);
        }

        // ##ItemVisualisation## divider
        holder.deleteDivider.setBackgroundColor(timerNameColorDark);

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The delete button is disabled on the last timer, so this runs only while at
                // least two timers are listed at bind time.
                listener.deleteTimer(((TimerViewHolder) holder.itemView.getTag()).getTimerData());

                expandedPosition = RecyclerView.NO_POSITION;

                if (MainActivity.vibrateOnTapEnabled)
                    vibrator.vibrate(40);
            }
        });

        // Expansion is set without animation so a recycled view shows the right state at once; the
        // background is reset and then highlighted if the switch is checked.
        final boolean isExpanded = (holder.getAdapterPosition() == expandedPosition);
        holder.expandButton.setSelected(isExpanded);
        holder.expandableLayout.setExpanded(isExpanded, false);
        holder.expandButton.setBackgroundColor(Color.TRANSPARENT);
        if (holder.floatingSwitch.isChecked())
            holder.expandButton.setBackgroundColor(0x1AFFFFFF);

        // The adapter is the expansion listener for every row, so onExpansionUpdate() fires for whichever row is
        // animating.
        holder.expandableLayout.setOnExpansionUpdateListener(TimerAdapter.this);

        // ##ItemVisualisation## timer name label + BUTTONS zones BACKGROUND
        int dBCol = data.color;
        // The timer color fills the buttons area that the black or white tints are chosen against.
        holder.buttonsContainer.setBackgroundColor(dBCol);
        holder.expandButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Read at click time rather than captured at bind, since moveTimer and inserts
                // change positions without rebinding every row.
                final int position = holder.getAdapterPosition();

                // Tapping the open row closes it and clears the three references, so no later tap
                // collapses it again.
                if (position == expandedPosition) {
                    expandedPosition = RecyclerView.NO_POSITION;

                    holder.expandableLayout.collapse();
                    if (holder.floatingSwitch.isChecked())
                        holder.expandButton.setBackgroundColor(0x1AFFFFFF);
                    else
                        holder.expandButton.setBackgroundColor(Color.TRANSPARENT);

                    expandedHolder = null;
                    expandButton = null;
                    expandedLayout = null;

                } else {
                    holder.expandableLayout.expand();

                    holder.expandButton.setBackgroundColor(0x1AFFFFFF);

                    expandedPosition = position;
                    // Kept for onExpansionUpdate(), which hands it to recyclerView once the expansion reports
                    // state 2.
                    pendingPosition = position;

                    // Collapses the previously opened row only if it is another view, restoring
                    // its highlight from its own switch state.
                    if (expandedLayout != null && expandedLayout != holder.expandableLayout) {
                        expandedLayout.collapse();

                        if (expandedHolder != null && expandedHolder.floatingSwitch.isChecked())
                            expandButton.setBackgroundColor(0x1AFFFFFF);
                        else
                            expandButton.setBackgroundColor(Color.TRANSPARENT);
                    }

                    expandButton = holder.expandButton;
                    expandedLayout = holder.expandableLayout;
                    expandedHolder = holder;
                }

                if (MainActivity.vibrateOnTapEnabled)
                    vibrator.vibrate(40);
            }
        });

        // (expandable) TIMER SELECT button
        //
        holder.toMainButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Makes this timer the current one, switches the pager to page 2 and stores the
                // choice; then calls expireTimer if it is running, pauseTimer if paused, otherwise
                // resetTimer with true.
                MainActivity.currentTitle = data.name;

                TimerFragment2.currentTimer = ((TimerViewHolder) holder.itemView.getTag()).getTimerData();
                // The selection is written to "timerPrefs" as well as to TimerFragment2.currentTimer.
                // apply() writes asynchronously.
                MainActivity.viewPager.setCurrentItem(2);

                SharedPreferences sp = holder.itemView.getContext().getSharedPreferences("timerPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = sp.edit();
                ed.putLong("selectedTimerId", TimerFragment2.currentTimer.id);
                ed.putInt("selectedTimerColor", TimerFragment2.currentTimer.color);
                ed.apply();

                if (((TimerViewHolder) holder.itemView.getTag()).getTimerData().isRunning())
                    listener.expireTimer(TimerFragment2.currentTimer);
                else if (((TimerViewHolder) holder.itemView.getTag()).getTimerData().isPausing())
                    listener.pauseTimer(TimerFragment2.currentTimer);
                else
                    listener.resetTimer(TimerFragment2.currentTimer, true);

                if (MainActivity.vibrateOnTapEnabled)
                    vibrator.vibrate(40);
            }
        });

        // (expandable) TIMER WIDGET View-clicks
        //
        holder.widgetArc.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The alarm check comes first, so a ringing timer that is neither running nor
                // paused is reset instead of started again; running pauses and paused calls
                // expireFromView.
                TimerData data = ((TimerViewHolder) holder.itemView.getTag()).getTimerData();

                if (AlarmReceiver.isActiveId(data.id) && !data.isRunning() && !data.isPausing())
                    listener.resetFromView(holder.itemView);
                else if (data.isRunning())
                    listener.pauseFromView(holder.itemView);
                else if (data.isPausing())
                    listener.expireFromView(holder.itemView);
                else
                    listener.startFromView(holder.itemView);

                if (MainActivity.vibrateOnTapEnabled)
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

                if (MainActivity.vibrateOnTapEnabled)
                    vibrator.vibrate(40);
            }
        });
    }

    @Override
    public void onExpansionUpdate(float expansionFraction, int state) {
        // state 2: expanding
        if (state == 2)
            recyclerView.smoothScrollToPosition(pendingPosition);
    }

    @Override
    public int getItemCount() {
        return timers.size();
    }

    @Override
    public long getItemId(int position) {
        return timers.get(position).id;
    }

    /**
     * recyclerView and vibrator are assigned only here, so onExpansionUpdate() and the vibrate calls in click
     * handlers depend on this having run.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        this.recyclerView = recyclerView;
    }

    public void moveTimer(int from, int to) {
        // Collections.swap exchanges only the two entries, so for positions one apart it equals a
        // move, e.g. 1 to 2 in [A,B,C] gives [A,C,B]; no sort order is written to the database
        // here.
        Collections.swap(timers, from, to);
        this.notifyItemMoved(from, to);
    }

    /**
     * A null list leaves the adapter empty; notifyDataSetChanged rebinds every row, which also
     * refreshes the delete buttons that depend on the count.
     */
    public void setTimers(List<TimerData> data) {
        timers.clear();
        if (data != null)
            timers.addAll(data);
        this.notifyDataSetChanged();
    }

    /**
     * Returns the live backing list, so changes made through it reach the adapter without any
     * notify call.
     */
    public List<TimerData> getTimers() {
        return timers;
    }

    /**
     * setCompoundDrawablesRelative uses the bounds already on the drawable, hence setBounds to
     * floating_icon_size; the 4 dp padding becomes 12 px at density 3.
     */
    public final void updateFloatingIcon(TimerViewHolder2 holder, boolean active, int timerColor) {
        if (active) {
            android.graphics.drawable.Drawable icon = ContextCompat.getDrawable(context, R.drawable.baseline_layers_24);

            if (icon != null) {
                icon = DrawableCompat.wrap(icon).mutate();
                DrawableCompat.setTint(icon, timerColor);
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
     * Any running animation is cleared and alpha restored first, so repeated binds do not stack
     * animations; when blinking, alpha goes 1 to 0.2 in 450 ms and back, repeating every 900 ms.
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
     * False unless both flags are set; then loopTotal decides, e.g. loopCount 3 of loopTotal 3
     * gives true and 2 of 3 gives false.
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

    /**
     * findViewById gives null when the row layout lacks the indicator, hence the guard; the tint
     * is the timer color, or black or white by darkness when the timer color equals the accent
     * color.
     */
    public final void updateAlarmIndicator(TimerViewHolder2 holder, TimerData data, boolean isFinished) {
        if (holder.alarmIndicator == null)
            return;

        if (!isFinished) {
            holder.alarmIndicator.setVisibility(View.GONE);
            holder.alarmIndicator.clearColorFilter();
            return;
        }

        int tint = ThemeColors.accentColor == data.color
                ? (ThemeColors.isDarkColor(data.color) ? Color.WHITE : Color.BLACK)
                : data.color;

        holder.alarmIndicator.setColorFilter(tint);
        holder.alarmIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * isPaused here is true when the timer is running or pausing; blinking needs ringing with
     * neither, while isFinished receives the same flag.
     */
    public final void bindTimerState(TimerViewHolder2 holder, TimerData data) {
        boolean isRinging = AlarmReceiver.isActiveId(data.id);
        boolean isPaused = data.isRunning() || data.isPausing();
        boolean shouldBlink = isRinging && !isPaused;
        boolean isFinished = isFinished(data, isRinging, isPaused);

        holder.toMainButton.clearAnimation();
        holder.widgetArc.setRinging(isRinging);

        updateAlarmIndicator(holder, data, isFinished);
        startBlink(holder, shouldBlink);

        // -1 when no timer is current; SQLite AUTOINCREMENT ids start at 1, so no row then
        // matches.
        long activeId = TimerFragment2.currentTimer != null ? TimerFragment2.currentTimer.id : -1;

        // The current timer gets the swap icon at full alpha, tinted with its color; every other
        // row gets the neutral arrow at 0.2 alpha.
        if (data.id == activeId) {
            holder.toMainButton.setImageResource(R.drawable.ic_swap_horiz_24dp);

            if (ThemeColors.accentColor == data.color) {
                holder.toMainButton.setColorFilter(ThemeColors.isDarkColor(data.color) ? Color.WHITE : Color.BLACK);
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
