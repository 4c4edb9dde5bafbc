package com.lansabex.stopwatch.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;

import com.lansabex.stopwatch.R;

import unnamed.ThemeColors;

/**
 * The settings screen, opened from the drawer. Every value is stored in the default preferences,
 * where MainActivity (applyPreferences and ThemeColors on resume), the pages, the alarm and the
 * widgets read it the next time they run.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The rows take dark or light text and controls to match the theme's background.
        ThemeColors.initialize(this);
        setTheme(ThemeColors.isDarkColor(ThemeColors.backgroundColor) ? R.style.SettingsThemeDark : R.style.SettingsThemeLight);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        ThemeColors.applyTheme(this);

        Toolbar toolbar = findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setBackgroundColor(ThemeColors.backgroundColor);
        toolbar.setTitleTextColor(ThemeColors.textColor);
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().mutate().setTint(ThemeColors.textColor);
        }

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * The preference screen itself (res/xml/preferences.xml).
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }
    }
}
