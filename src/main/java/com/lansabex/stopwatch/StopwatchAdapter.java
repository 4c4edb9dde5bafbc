package com.lansabex.stopwatch;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import unnamed.ButtonRowItem;
import unnamed.ShareMenu;

/**
 * The single-choice list of the layout pickers of the stopwatch and timer pages: ShareMenu's rows
 * (icon, label and check mark in the colour), but a tapped row becomes the one checked row unless
 * the listener refuses it.
 */
public class StopwatchAdapter extends ShareMenu {

    /** Asked before a tapped row is selected; false keeps the current selection. */
    public interface OnItemSelectListener {
        boolean onItemSelect(int position, ButtonRowItem item);
    }

    private OnItemSelectListener listener;

    public StopwatchAdapter(Context context, List<ButtonRowItem> items, int color) {
        super(context, items, color);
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
        View row = super.getView(position, convertView, parent);
        final ButtonRowItem item = getItem(position);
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
