package com.lansabex.stopwatch;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.CompoundButtonCompat;

import java.util.List;

import unnamed.ButtonRowItem;

/**
 * The single-choice list of the layout pickers of the stopwatch and timer pages: one row per
 * ButtonRowItem with its icon, label and check mark in the colour. A tapped row becomes the one
 * checked row unless the listener refuses it.
 */
public class StopwatchAdapter extends ArrayAdapter<ButtonRowItem> {

    /** Asked before a tapped row is selected; false keeps the current selection. */
    public interface OnItemSelectListener {
        boolean onItemSelect(int position, ButtonRowItem item);
    }

    private final int color;
    private OnItemSelectListener listener;

    public StopwatchAdapter(Context context, List<ButtonRowItem> items, int color) {
        super(context, R.layout.share_menu_row, items);
        this.color = color;
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        this.listener = listener;
    }

    /** The position of the checked row, or -1 when none is checked. */
    public int getSelectedPosition() {
        for (int i = 0; i < getCount(); i++) {
            ButtonRowItem item = getItem(i);
            if (item != null && item.isChecked()) return i;
        }
        return -1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.share_menu_row, parent, false);
        final ButtonRowItem item = getItem(position);
        ImageView icon = row.findViewById(R.id.share_menu_icon);
        TextView label = row.findViewById(R.id.share_menu_label);
        CheckBox check = row.findViewById(R.id.share_menu_check);

        if (item.getIconRes() != 0) {
            icon.setImageResource(item.getIconRes());
            icon.setColorFilter(color);
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setImageDrawable(null);
            icon.setVisibility(View.INVISIBLE);
        }
        label.setText(item.getLabel());
        CompoundButtonCompat.setButtonTintList(check, ColorStateList.valueOf(color));
        check.setChecked(item.isChecked());

        row.setOnClickListener(v -> {
            if (listener != null && !listener.onItemSelect(position, item)) return;
            for (int i = 0; i < getCount(); i++) {
                ButtonRowItem other = getItem(i);
                if (other != null) other.setChecked(i == position);
            }
            notifyDataSetChanged();
        });
        return row;
    }
}
