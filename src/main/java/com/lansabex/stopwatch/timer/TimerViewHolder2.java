package com.lansabex.stopwatch.timer;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.timer.widget.HSTimerWidget;

import net.cachapa.expandablelayout.ExpandableLayout;

/**
 * Caches the views of one timer_row, found once by id, so TimerAdapter binds them without further
 * lookups. The expandable section's animation length is fixed here at 300 ms.
 */
public class TimerViewHolder2 extends RecyclerView.ViewHolder {

    public LinearLayout buttonsContainer;

    public View deleteDivider;

    public MaterialSwitch floatingSwitch;

    public ImageButton deleteButton;
    public ImageButton editButton;
    public ImageButton duplicateButton;
    public ImageButton toMainButton;
    public ImageButton stopButton;

    /**
     * TimerAdapter checks this for null before use.
     */
    public ImageView alarmIndicator;
    public TextView duration;

    public RelativeLayout expandButton;
    public TextView name;
    public HSTimerWidget widgetArc;

    public ExpandableLayout expandableLayout;

    public TimerViewHolder2(View itemView) {
        super(itemView);

        name = itemView.findViewById(R.id.timer_name);
        alarmIndicator = itemView.findViewById(R.id.timer_alarm_indicator);
        duration = itemView.findViewById(R.id.timer_duration);
        stopButton = itemView.findViewById(R.id.timer_stop);
        toMainButton = itemView.findViewById(R.id.timer_to_main);

        widgetArc = itemView.findViewById(R.id.timer_widget_arc);

        editButton = itemView.findViewById(R.id.edit_timer_list);
        deleteButton = itemView.findViewById(R.id.delete_timer);
        duplicateButton = itemView.findViewById(R.id.duplicate_timer);

        deleteDivider = itemView.findViewById(R.id.delete_divider);

        expandButton = itemView.findViewById(R.id.expand_button);

        buttonsContainer = itemView.findViewById(R.id.buttons_container);

        floatingSwitch = itemView.findViewById(R.id.floating_switch);

        expandableLayout = itemView.findViewById(R.id.expandable_layout);
        // Applies to the animated expand() and collapse() calls in TimerAdapter; setExpanded with
        // animation off during bind does not use it.
        expandableLayout.setDuration(300);
    }
}
