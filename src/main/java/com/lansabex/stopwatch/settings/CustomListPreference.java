/*
 * ListPreference that restyles its settings row and replaces the stock choice dialog with themed
 * dialogs, taking one of three paths by preference key. The theme key gets an icon preview in its
 * row and a card-style picker; for non-premium users the flip theme opens the premium screen, and
 * a successful pick also stores a focus view mode. The tick sound key shows its value in a
 * separate view and plays each sound as a preview, committing only on OK. Every other key commits
 * as soon as a row is tapped. Colours come from ThemeColors static fields, read at bind or show
 * time.
 */
package com.lansabex.stopwatch.settings;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lansabex.stopwatch.PremiumActivity;
import com.lansabex.stopwatch.R;

import unnamed.ThemeColors;

public class CustomListPreference extends ListPreference {
    public CustomListPreference(Context context) {
        super(context);
    }

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onAttached() {
        super.onAttached();
        // Only the theme preference sets its selector row layout, and only after super.onAttached()
        // has run.
        if ("themes_list_key".equals(getKey())) {
            setLayoutResource(R.layout.preference_theme_selector_item);
        }
    }

    /**
     * Runs each time the row is bound, so colours are reapplied from the current enabled state and
     * ThemeColors. Each looked-up view is null-checked because findViewById returns null for a
     * view the layout lacks.
     */
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        TextView summaryView = (TextView) holder.findViewById(android.R.id.summary);
        ImageView iconView = (ImageView) holder.findViewById(android.R.id.icon);
        // Stays null except for the tick sound key, which has its own value view.
        TextView tickSoundValue = null;

        if ("tick_sound_key".equals(getKey())) {
            tickSoundValue = (TextView) holder.findViewById(R.id.tick_sound_value);
        }

        // Full text colour while enabled, otherwise text colour at alpha 50.
        int titleColor = isEnabled() ? ThemeColors.textColor : ColorUtils.setAlphaComponent(ThemeColors.textColor, 50);

        if (titleView != null) {
            titleView.setTextColor(titleColor);
            // Allow long labels to wrap to 2 lines.
            if ("auto_repeat_finish_alarm_time_out_key".equals(getKey())) {
                titleView.setSingleLine(false);
                titleView.setMaxLines(2);
                titleView.setEllipsize(null);
            } else {
                titleView.setSingleLine(true);
                titleView.setMaxLines(1);
                titleView.setEllipsize(android.text.TextUtils.TruncateAt.END);
            }
        }

        // Tick sound hides the summary and shows the chosen entry in its own view. When disabled,
        // that view uses the text colour at alpha 50 rather than a faded accent.
        if ("tick_sound_key".equals(getKey())) {
            if (summaryView != null) {
                summaryView.setVisibility(View.GONE);
            }
            if (tickSoundValue != null) {
                int valueColor = isEnabled() ? ThemeColors.accentColor : ColorUtils.setAlphaComponent(ThemeColors.textColor, 50);
                tickSoundValue.setTextColor(valueColor);
                // getEntry is null when the value matches no entry, which leaves the view empty.
                tickSoundValue.setText(getEntry());
            }
        } else {
            // Alpha 150 while enabled, 50 otherwise.
            int summaryColor = isEnabled() ? ColorUtils.setAlphaComponent(ThemeColors.textColor, 150) : ColorUtils.setAlphaComponent(ThemeColors.textColor, 50);
            if (summaryView != null) {
                summaryView.setTextColor(summaryColor);
            }
        }

        if ("themes_list_key".equals(getKey()) && iconView != null) {
            // A null value falls back to modern, which themeIconRes also returns for any unknown
            // value.
            String current = getValue() != null ? getValue().toString() : "modern";
            int iconRes = themeIconRes(current);

            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(iconRes);
            iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Fundo igual ao preview do picker + borda que destaca seleção
            iconView.setBackground(createRoundedBackground(true));
            // The 6 dp padding keeps the image inside the 2 dp border; at density 2.0 that is 12
            // px per side.
            iconView.setPadding(dpToPx(6), dpToPx(6), dpToPx(6), dpToPx(6));

            // Set explicit layout params if possible
            ViewGroup.LayoutParams lp = iconView.getLayoutParams();
            // Without layout params the 72 dp size is not applied and the layout's own size stays.
            if (lp != null) {
                lp.width = dpToPx(72);
                lp.height = dpToPx(72);
                iconView.setLayoutParams(lp);
            }

            // Exibe o nome selecionado
            if (summaryView != null) {
                // When no entry matches, the summary keeps the text the superclass bound.
                if (getEntry() != null) {
                    summaryView.setText(getEntry());
                }
                summaryView.setVisibility(View.VISIBLE);
                // Remove compound drawables from the summary
                summaryView.setCompoundDrawablesRelative(null, null, null, null);
            }
        } else {
            if (summaryView != null) {
                // Garante que drawables do summary não apareçam nas outras preferências
                summaryView.setCompoundDrawablesRelative(null, null, null, null);
            }
        }
    }

    /**
     * Replaces ListPreference's stock dialog. The theme key goes to showThemePicker, the tick
     * sound key gets a dialog with OK and Cancel, and every other key gets a tap-to-commit list.
     */
    @Override
    public void onClick() {
        if ("themes_list_key".equals(getKey())) {
            showThemePicker();
            return;
        }
        if ("tick_sound_key".equals(getKey())) {
            // A one-element array so the lambdas can change it. It starts at the current index,
            // which is -1 when the value is in no entry; then no row starts checked.
            final int[] selectedIndex = new int[]{getCurrentIndex()};

            MaterialAlertDialogBuilder dlgbuilder = new MaterialAlertDialogBuilder(getContext());
            //here single choice item created by setSingleChoiceItems method
            dlgbuilder.setSingleChoiceItems(getEntries(), selectedIndex[0], (dialog, index)->{
                selectedIndex[0] = index;
                // Each tap plays that sound as a preview but does not change the stored value.
                ThemeColors.playTickSound(getContext(), getEntryValues()[index].toString());
                ViewGroup group = ((AlertDialog) dialog).getListView();
                // Restyles on every tap because the checked row changes. Each visible list child
                // is cast to CheckedTextView.
                for (int x = 0; x < group.getChildCount(); x++) {
                    CheckedTextView rb = (CheckedTextView) group.getChildAt(x);
                    if (rb.isChecked()) {
                        rb.setTextColor(ThemeColors.accentColor);
                        rb.setAlpha(1f);
                    } else {
                        rb.setTextColor(ThemeColors.textColor);
                        rb.setAlpha(0.5f);
                    }

                    Drawable[] drawables = rb.getCompoundDrawables();
                    Drawable icon = drawables[0]; // left drawable (the bullet)
                    if (icon != null) {
                        // A checked bullet is fully opaque (255) and the others about half (127),
                        // matching the row alpha of 1 and 0.5.
                        if (rb.isChecked()) {
                            DrawableCompat.setTint(icon, ThemeColors.accentColor);
                            icon.setAlpha(255);
                        } else {
                            DrawableCompat.setTint(icon, ThemeColors.textColor);
                            icon.setAlpha(127);
                        }
                    }
                }

            });
            dlgbuilder.setPositiveButton(R.string.ok_btn, (dialog, which) -> {
                // Commits only on OK, only when a row was chosen and only if the change listener
                // accepts. Cancel or dismissal leaves the value as it was.
                if (selectedIndex[0] >= 0 && callChangeListener(getEntryValues()[selectedIndex[0]].toString())) {
                    setValueIndex(selectedIndex[0]);
                }
            });
            dlgbuilder.setNegativeButton(R.string.cancel_btn, (dialog, which) -> dialog.dismiss());

            // The title is HTML whose font colour comes from ThemeColors.textColor.
            dlgbuilder.setTitle(Html.fromHtml("<font color='" + ThemeColors.textColor + "'>" + getDialogTitle() + "</font>"));

            final AlertDialog dialog = dlgbuilder.create();
            // The window exists once create() has run, so the background is tinted before the
            // dialog is shown.
            Drawable background = dialog.getWindow().getDecorView().getBackground();
            if (background != null)
                background.setTint(ThemeColors.dialogBackgroundColor);
            // List rows and buttons are styled on show because the list has no child views before
            // then; only rows the list has created at that moment are covered.
            dialog.setOnShowListener(d -> {
                ViewGroup group = dialog.getListView();
                for (int x = 0; x < group.getChildCount(); x++) {
                    CheckedTextView rb = (CheckedTextView) group.getChildAt(x);
                    if (rb.isChecked()) {
                        rb.setTextColor(ThemeColors.accentColor);
                        rb.setAlpha(1f);
                    } else {
                        rb.setTextColor(ThemeColors.textColor);
                        rb.setAlpha(0.5f);
                    }

                    Drawable[] drawables = rb.getCompoundDrawables();
                    Drawable icon = drawables[0]; // left drawable (the bullet)
                    if (icon != null) {
                        if (rb.isChecked()) {
                            DrawableCompat.setTint(icon, ThemeColors.accentColor);
                            icon.setAlpha(255);
                        } else {
                            DrawableCompat.setTint(icon, ThemeColors.textColor);
                            icon.setAlpha(127);
                        }
                    }
                }
                // Both buttons use the plain text colour instead of the dialog's default button
                // colour.
                Button button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                if (button != null)
                    button.setTextColor(ThemeColors.textColor);

                button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (button != null)
                    button.setTextColor(ThemeColors.textColor);
            });
            dialog.show();
            return;
        }

        // Default path: a tap commits at once if the change listener accepts and closes the dialog
        // either way; there is no OK button.
        MaterialAlertDialogBuilder dlgbuilder = new MaterialAlertDialogBuilder(getContext());
        dlgbuilder.setSingleChoiceItems(getEntries(), getCurrentIndex(), (dialog, index)->{
            if (callChangeListener(getEntryValues()[index].toString()))
                setValueIndex(index);
            dialog.dismiss();
        });
        dlgbuilder.setNegativeButton(R.string.cancel_btn, (dialog, which) -> dialog.dismiss());

        dlgbuilder.setTitle(getDialogTitle());
        dlgbuilder.setTitle(Html.fromHtml("<font color='" + ThemeColors.textColor + "'>" + getDialogTitle() + "</font>"));

        final AlertDialog dialog = dlgbuilder.create();
        Drawable background = dialog.getWindow().getDecorView().getBackground();
        if (background != null)
            background.setTint(ThemeColors.dialogBackgroundColor);
        // Same row styling as the tick sound dialog, applied once on show.
        dialog.setOnShowListener(d -> {
            ViewGroup group = dialog.getListView();
            for (int x = 0; x < group.getChildCount(); x++) {
                CheckedTextView rb = (CheckedTextView) group.getChildAt(x);
                if (rb.isChecked()) {
                    rb.setTextColor(ThemeColors.accentColor);
                    rb.setAlpha(1f);
                } else {
                    rb.setTextColor(ThemeColors.textColor);
                    rb.setAlpha(0.5f);
                }

                Drawable[] drawables = rb.getCompoundDrawables();
                Drawable icon = drawables[0]; // left drawable (the bullet)
                if (icon != null) {
                    if (rb.isChecked())
                        DrawableCompat.setTint(icon, ThemeColors.accentColor);
                    else {
                        DrawableCompat.setTint(icon, ThemeColors.textColor);
                        icon.setAlpha(127);
                    }
                }
            }
            Button button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (button != null)
                button.setTextColor(ThemeColors.textColor);
        });
        dialog.show();
    }

    /**
     * Returns -1 when the value is null or equals none of the entry values.
     */
    public final int getCurrentIndex() {
        CharSequence value = getValue();
        return findIndexOfValue(value != null ? value.toString() : null);
    }

    /**
     * Stores the same mode under both focus-view keys in the MainActivity preferences file: 1 only
     * for flip with premium and 0 otherwise, so retro gives 0. apply() writes asynchronously, and
     * a null theme writes nothing.
     */
    public final void saveFocusViewMode(String themeValue) {
        if (themeValue == null) return;

        int mode = ("flip".equals(themeValue) && ThemeColors.isPremium) ? 1 : 0;

        getContext()
                .getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit()
                .putInt("sw_focus_view_mode", mode)
                .putInt("tm_focus_view_mode", mode)
                .apply();

    }
    /**
     * Rounded card with 14 dp corners, a colorBrownBackground fill and a 2 dp border. The border
     * uses the accent colour when selected, otherwise the text colour at alpha 120 of 255.
     */
    public final Drawable createRoundedBackground(boolean isSelected) {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dpToPx(14));

        // Cor igual à do preview
        bg.setColor(getContext().getResources().getColor(R.color.colorBrownBackground));

        int strokeColor = isSelected
                ? ThemeColors.accentColor
                : ColorUtils.setAlphaComponent(ThemeColors.textColor, 120);

        bg.setStroke(dpToPx(2), strokeColor);
        return bg;
    }

    /**
     * Rounds to the nearest pixel: 14 dp at density 2.625 is 36.75, giving 37.
     */
    public final int dpToPx(int dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
    /**
     * Any value other than retro or flip, including null, maps to the modern drawable.
     */
    public final int themeIconRes(String themeValue) {
        if ("retro".equals(themeValue)) return R.drawable.retro;
        if ("flip".equals(themeValue)) return R.drawable.flip;
        return R.drawable.modern;
    }

    /**
     * Does nothing without a context; otherwise starts PremiumActivity from this preference's
     * context.
     */
    public final void openPremium() {
        Context context = getContext();
        if (context == null) return;
        context.startActivity(new android.content.Intent(context, PremiumActivity.class));
    }

    /**
     * Picker de tema com ícone premium no tema Flip.
     */
    public final void showThemePicker() {
        CharSequence[] entryTitles = getEntries();
        CharSequence[] entryValues = getEntryValues();
        // With no entries or no values the picker is not shown at all.
        if (entryValues == null || entryTitles == null) return;

        int checked = getCurrentIndex();
        // An unknown value shows the first option as selected in the list without changing the
        // stored value.
        if (checked < 0) checked = 0;

        // --- 1) Adapter com ícone de preview + radio ---
        final CharSequence[] valuesForAdapter = entryValues;
        final CharSequence[] titlesForAdapter = entryTitles;
        // checked is reassigned above, so the adapter and lambda receive this final copy.
        final int checkedForAdapter = checked;

        ThemeOptionAdapter adapter = new ThemeOptionAdapter(getContext(), titlesForAdapter, valuesForAdapter, checkedForAdapter);

        MaterialAlertDialogBuilder dlgBuilder = new MaterialAlertDialogBuilder(getContext());
        // Every tap closes the dialog. Flip without premium opens the premium screen and leaves
        // the value unchanged. Any other choice is stored only if the change listener accepts, and
        // the focus view mode is saved after the value.
        dlgBuilder.setAdapter(adapter, (dialog, which) -> {
            if (which >= 0 && which < valuesForAdapter.length) {
                String newValue = valuesForAdapter[which].toString();
                if ("flip".equals(newValue) && !ThemeColors.isPremium) {
                    openPremium();
                    dialog.dismiss();
                    return;
                }
                if (callChangeListener(newValue)) {
                    setValueIndex(which);
                    saveFocusViewMode(newValue);
                }
                dialog.dismiss();
                return;
            }
            // An out-of-range position only closes the dialog.
            dialog.dismiss();
        });
        dlgBuilder.setNegativeButton(R.string.cancel_btn, (dialog, which) -> dialog.dismiss());

        // Title styling
        dlgBuilder.setTitle(Html.fromHtml("<font color='" + ThemeColors.textColor + "'>" + getDialogTitle() + "</font>"));

        final AlertDialog dialog = dlgBuilder.create();
        // Unlike the other two dialogs, a missing window is tolerated here.
        Drawable background = dialog.getWindow() != null ? dialog.getWindow().getDecorView().getBackground() : null;
        if (background != null) background.setTint(ThemeColors.dialogBackgroundColor);

        // Only the negative button exists, since options are chosen by tapping.
        dialog.setOnShowListener(d -> {
            Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (negative != null) negative.setTextColor(ThemeColors.textColor);
        });

        dialog.show();
    }

    /**
     * Adapter do picker de Theme: mostra ícone do preview (drawables) + RadioButton.
     */
    public static class ThemeOptionAdapter extends android.widget.BaseAdapter {
        public final Context context;
        public final LayoutInflater inflater;
        public final CharSequence[] labels;
        public final CharSequence[] values;
        /**
         * Fixed at construction and not updated on taps, because each tap closes the dialog.
         */
        public final int selectedIndex;
        public final ColorStateList radioTint;

        public ThemeOptionAdapter(Context context, CharSequence[] labels, CharSequence[] values, int selectedIndex) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.labels = labels;
            this.values = values;
            this.selectedIndex = selectedIndex;

            // A ColorStateList takes the first state set that matches. Checked maps to the accent
            // colour, and the empty set, listed last, catches every other state with the text
            // colour at alpha 120.
            radioTint = new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_checked},
                            new int[]{}
                    },
                    new int[]{
                            ThemeColors.accentColor,
                            ColorUtils.setAlphaComponent(ThemeColors.textColor, 120)
                    }
            );
        }

        @Override
        public int getCount() {
            // The shorter array sets the count, so getView never reads past the end of either.
            return Math.min(labels.length, values.length);
        }

        @Override
        public Object getItem(int position) {
            return labels[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
            android.view.View row = convertView;
            // Recycled rows are reused and only missing ones are inflated; every view is set
            // below, so nothing from an earlier position stays.
            if (row == null) {
                row = inflater.inflate(R.layout.item_theme_preview_option, parent, false);
            }

            ImageView preview = row.findViewById(R.id.theme_preview_image);
            FrameLayout card = row.findViewById(R.id.theme_preview_card);
            TextView title = row.findViewById(R.id.theme_preview_title);
            RadioButton radio = row.findViewById(R.id.theme_preview_radio);

            CharSequence label = labels[position];
            CharSequence valueCs = values[position];
            String themeValue = valueCs.toString();

            title.setText(withPremiumBadge(label, themeValue));

            // Compares against the index fixed at construction.
            boolean isSelected = (position == selectedIndex);

            // Título com a cor do tema + visual "selecionado"
            title.setTextColor(isSelected ? ThemeColors.accentColor : ThemeColors.textColor);
            // Unselected titles are dimmed to 75 percent opacity.
            title.setAlpha(isSelected ? 1f : 0.75f);

            // Radio com tint do tema
            CompoundButtonCompat.setButtonTintList(radio, radioTint);
            radio.setChecked(isSelected);

            // Ícone do preview via res (não faz download)
            preview.setImageResource(themeIconRes(themeValue));

            // Fundo arredondado com borda que destaca seleção
            card.setBackground(createBackground(isSelected));

            return row;
        }

        /**
         * Only flip for a non-premium user gets a badge. Three spaces are appended and the last is
         * replaced by a 14 dp crown image, leaving two spaces as a gap. Example: Flip, length 4,
         * becomes length 7 with the span on [6, 7). If the drawable is missing, the plain label is
         * returned.
         */
        public final CharSequence withPremiumBadge(CharSequence label, String themeValue) {
            if ("flip".equals(themeValue) && !ThemeColors.isPremium) {
                Drawable crown = AppCompatResources.getDrawable(context, R.drawable.crown_premium_24px);
                if (crown != null) {
                    int size = dpToPx(14);
                    crown.setBounds(0, 0, size, size);
                    SpannableStringBuilder sb = new SpannableStringBuilder(label).append("   ");
                    int start = sb.length() - 1;
                    sb.setSpan(new ImageSpan(crown, ImageSpan.ALIGN_BOTTOM), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    return sb;
                }
            }
            return label;
        }

        /**
         * The same card as the outer createRoundedBackground. This static nested class has no
         * outer instance, so it repeats these helpers using its own context.
         */
        public final Drawable createBackground(boolean isSelected) {
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setCornerRadius(dpToPx(14));
            bg.setColor(context.getResources().getColor(R.color.colorBrownBackground));

            int strokeColor = isSelected
                    ? ThemeColors.accentColor
                    : ColorUtils.setAlphaComponent(ThemeColors.textColor, 120);
            bg.setStroke(dpToPx(2), strokeColor);
            return bg;
        }

        public final int dpToPx(int dp) {
            float density = context.getResources().getDisplayMetrics().density;
            return Math.round(dp * density);
        }
        public final int themeIconRes(String themeValue) {
            if ("retro".equals(themeValue)) return R.drawable.retro;
            if ("flip".equals(themeValue)) return R.drawable.flip;
            return R.drawable.modern;
        }
    }


}
