/*
 * Turns a list of ButtonRowItem into check-list rows, each showing the item's icon and check box
 * tinted with one colour, plus its label. The checked state lives in the items, not the views:
 * getView copies it into the box, and a row tap flips the item and then the box, so
 * getCheckedItems reads the items alone.
 */
package unnamed;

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

import com.lansabex.stopwatch.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of a check-list dialog: one row per ButtonRowItem with its icon, its label and a check
 * box, both tinted with the colour. Tapping a row toggles its item.
 */
public class ShareMenu extends ArrayAdapter<ButtonRowItem> {

    private final int color;

    public ShareMenu(Context context, List<ButtonRowItem> items, int color) {
        super(context, R.layout.share_menu_row, items);
        this.color = color;
    }

    /** The items that are checked, in list order. */
    public List<ButtonRowItem> getCheckedItems() {
        List<ButtonRowItem> checked = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) {
            ButtonRowItem item = getItem(i);
            if (item != null && item.isChecked()) checked.add(item);
        }
        return checked;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is fully rebound below, so it never keeps the previous item's icon or
        // check state.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.share_menu_row, parent, false);
        final ButtonRowItem item = getItem(position);
        ImageView icon = row.findViewById(R.id.share_menu_icon);
        TextView label = row.findViewById(R.id.share_menu_label);
        final CheckBox check = row.findViewById(R.id.share_menu_check);

        // An icon resource of 0 means no icon; INVISIBLE rather than GONE keeps the icon's space
        // in the row.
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

        // The listener is set again on every bind, so a recycled row toggles only the item now at
        // its position.
        row.setOnClickListener(v -> {
            item.setChecked(!item.isChecked());
            check.setChecked(item.isChecked());
        });
        return row;
    }
}
