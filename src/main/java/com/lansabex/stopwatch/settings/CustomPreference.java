/*
 * Preference row tinted with the app's current theme text colour, read from shared static state on
 * every bind, so a rebind after a theme change picks up the new colour.
 */
package com.lansabex.stopwatch.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import unnamed.ThemeColors;

/**
 * Preference whose title and icon take ThemeColors.textColor each time onBindViewHolder runs.
 */
public class CustomPreference extends Preference {
    public CustomPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        //set title com a cor do theme
        TextView titleView = (TextView)holder.findViewById(android.R.id.title);
        if (titleView != null) titleView.setTextColor(ThemeColors.textColor);

        Drawable drawable = getIcon();
        if (drawable != null) {
            // DrawableCompat.setTint changes the preference's own icon drawable; passing it back
            // through setIcon makes the row show the tinted version.
            DrawableCompat.setTint(drawable, ThemeColors.textColor);
            setIcon(drawable);
        }
    }
}
