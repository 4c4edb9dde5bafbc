/*
 * Lets the user set the timer's repeat mode with an auto-repeat switch, an endless-loop switch and
 * a number picker running from 2 to 9999. newInstance stores the starting count, the listener and
 * the accent color in static fields, and onCreateView reads them to set up the switches and the
 * picker, so newInstance must run before the view is created. Every switch or picker change
 * updates the instance flags and then calls applyRepeat. applyRepeat derives the final count,
 * updates the second tab's icon and badge, records the auto-repeat state and forwards the count to
 * the static listener.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.NumberPicker;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.tabs.TabLayout;
import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;

/*
 * Lets the user choose how many times the timer repeats, or loop it endlessly.
 * A repeat count of -1 stands for the endless loop and 0 for no repeat.
 */
public class RepeatPickerFragment extends Fragment {

    /**
     * Receives the count that applyRepeat derives after each switch or picker change.
     */
    public interface RepeatListener {
        void onRepeatChanged(long newRepeatCount);
    }

    /**
     * Because this field is static, the newest listener passed to newInstance replaces earlier
     * ones for every fragment; the wrapper in onCreateView reads it only when a change is
     * reported.
     */
    public static RepeatListener repeatListener;

    public static RepeatListener getRepeatListener() {
        return repeatListener;
    }

    public NumberPicker repeatPicker;
    /**
     * These views are static and point at the views of the most recently created fragment view.
     * The static tint and color methods do nothing while no such view exists.
     */
    public static MaterialSwitch autoRepeatSwitch;
    public static MaterialSwitch infinityLoopSwitch;
    public static View repeatCircleView;

    /**
     * Mirrors the auto-repeat switch; while it is false, applyRepeat reports 0 whatever the other
     * fields hold.
     */
    public boolean autoRepeatEnabled;
    public static boolean isAutoRepeatEnabled(RepeatPickerFragment repeatPickerFragment) {
        return repeatPickerFragment.autoRepeatEnabled;
    }
    public static boolean setAutoRepeatEnabled(RepeatPickerFragment repeatPickerFragment, boolean autoRepeatEnabled) {
        return repeatPickerFragment.autoRepeatEnabled = autoRepeatEnabled;
    }
    public static void updateRepeatTint(boolean enabled, int colorNow) {
        applyTint(enabled, colorNow);
    }

    public static void notifyRepeatChanged(RepeatPickerFragment repeatPickerFragment, RepeatListener repeatListener) {
        repeatPickerFragment.applyRepeat(repeatListener);
    }


    /**
     * Overrides savedRepeatCount in applyRepeat, but only while autoRepeatEnabled is also true.
     */
    public boolean infinityEnabled;
    public static boolean isInfinityEnabled(RepeatPickerFragment repeatPickerFragment) {
        return repeatPickerFragment.infinityEnabled;
    }
    public static boolean setInfinityEnabled(RepeatPickerFragment repeatPickerFragment, boolean infinityEnabled) {
        return repeatPickerFragment.infinityEnabled = infinityEnabled;
    }

    /**
     * Holds the last picker value or the starting count; onCreateView raises values below 2, and
     * -1, to 2 so that it fits the picker's range.
     */
    public long savedRepeatCount;
    public static long setSavedRepeatCount(RepeatPickerFragment repeatPickerFragment, long count) {
        return repeatPickerFragment.savedRepeatCount = count;
    }

    /**
     * Both values are static and are written by newInstance (and, for the color, by
     * setAccentColor), so all instances share them.
     */
    public static long repeatCount;
    public static int accentColor;

    /**
     * The values go into static fields rather than into the fragment's arguments, so every
     * instance reads whatever the most recent call stored.
     */
    public static RepeatPickerFragment newInstance(
            long repeatCount,
            RepeatListener repeatListener,
            int colorAccent
    ) {
        RepeatPickerFragment fragment = new RepeatPickerFragment();

        RepeatPickerFragment.repeatCount = repeatCount;
        RepeatPickerFragment.accentColor = colorAccent;
        RepeatPickerFragment.repeatListener = repeatListener;

        return fragment;
    }

    public static void applyTint(boolean enabled, int color) {
        if (repeatCircleView == null) {
            return;
        }
        // A disabled circle gets a fixed translucent white, so the color argument only matters
        // when enabled is true.
        int finalColor = enabled ? color : 0x1AFFFFFF;
        repeatCircleView.getBackground()
                .setTint(finalColor);
    }

    /**
     * The color is stored even when no view exists. Recoloring happens only while both switches
     * exist and auto-repeat is checked, and the tab is touched only when the loop switch is also
     * checked.
     */
    public static void setAccentColor(int newColor) {
        accentColor = newColor;
        if (autoRepeatSwitch == null || infinityLoopSwitch == null) {
            return;
        }
        if (autoRepeatSwitch.isChecked()) {
            ThemeColors.tintSwitch(autoRepeatSwitch,true, newColor);
            applyTint(true, accentColor);
            if (infinityLoopSwitch.isChecked()) {
                ThemeColors.tintSwitch(infinityLoopSwitch,true, newColor);
                // With the loop on, the circle gets the disabled tint; the color passed is ignored
                // because enabled is false.
                applyTint(false, 0x0FFFFFFF);

                // Tab index 1 is the same tab that applyRepeat maintains; its icon is filtered
                // white on a dark accent and black otherwise.
                TabLayout.Tab tab = ListenerHolder.tabLayout.
                        getTabAt(1);
                if (tab != null) {
                    tab.setIcon(R.drawable.ic_all_inclusive_24dp);
                    if (ThemeColors.isDarkColor(accentColor)) {
                        if(tab.getIcon() != null) {
                            tab.getIcon()
                                    .setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                        }
                    }
                    else {
                        if(tab.getIcon() != null) {
                            tab.getIcon().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                        }
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        final View repeatPickerFragmentView = inflater.inflate(
                R.layout.repeat_picker_fragment,
                container,
                false
        );

        // Example: a starting count of 5 turns auto-repeat on and the loop off; -1 turns both on;
        // 0 or 1 turns both off.
        autoRepeatEnabled = RepeatPickerFragment.repeatCount > 1 || RepeatPickerFragment.repeatCount == -1;
        infinityEnabled = RepeatPickerFragment.repeatCount == -1;
        savedRepeatCount = RepeatPickerFragment.repeatCount;

        autoRepeatSwitch =  repeatPickerFragmentView.findViewById(R.id.auto_repeat);
        repeatPicker = repeatPickerFragmentView.findViewById(R.id.repeat_picker);
        infinityLoopSwitch = repeatPickerFragmentView.findViewById(R.id.infinity_loop);
        repeatCircleView = repeatPickerFragmentView.findViewById(R.id.repeat_picker_circle);

        // NumberPicker has setTextColor and setSelectionDividerHeight only from API 29 (Q), which
        // is why the version check is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            repeatPicker.setTextColor(Color.WHITE);
            repeatPicker.setSelectionDividerHeight(0);
        }

        infinityLoopSwitch.setCompoundDrawablesWithIntrinsicBounds(
                AppCompatResources.getDrawable(getContext(),
                        R.drawable.ic_all_inclusive_24dp),
                null,
                null,
                null);

        // This wrapper looks up the static listener when a change is reported, so that listener
        // must be set before any switch or picker change.
        final RepeatListener repeatListener = new RepeatListener() {
            @Override
            public void onRepeatChanged(long newRepeatCount) {
                getRepeatListener().onRepeatChanged(newRepeatCount);
            }
        };

        autoRepeatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The flag is set first so that nested listener calls and applyRepeat see the new
                // state.
                setAutoRepeatEnabled(RepeatPickerFragment.this, isChecked);
                if (isChecked) {
                    repeatPicker.setAlpha(1);
                    infinityLoopSwitch.setAlpha(1);
                    autoRepeatSwitch.setTextColor(Color.WHITE);
                    // Toggle the tint here
                    updateRepeatTint(true, accentColor);
                    repeatPicker.invalidate();
                } else {
                    // At this point auto-repeat is already false, so the loop switch receives the
                    // disabled tint.
                    ThemeColors.tintSwitch(infinityLoopSwitch, isAutoRepeatEnabled(RepeatPickerFragment.this), accentColor);
                    // If the loop switch was checked, this call fires its listener, which tints
                    // the circle as enabled and reports 0. The lines below then restore the
                    // disabled look, and applyRepeat runs a second time with the same result.
                    infinityLoopSwitch.setChecked(false);
                    infinityLoopSwitch.setAlpha(0.3f);
                    repeatPicker.setAlpha(0.3f);
                    autoRepeatSwitch.setTextColor(0x50FFFFFF);
                    updateRepeatTint(false, Color.WHITE);
                    repeatPicker.invalidate();
                }

                notifyRepeatChanged(RepeatPickerFragment.this, repeatListener);

                // The tint is applied last so that it reflects the flag after any nested listener
                // has run.
                ThemeColors.tintSwitch(autoRepeatSwitch,isAutoRepeatEnabled(RepeatPickerFragment.this), accentColor);
            }
        });


        infinityLoopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                setInfinityEnabled(RepeatPickerFragment.this, isChecked);
                if (isChecked) {
                    // Checking the loop forces auto-repeat on. If auto-repeat was off, its
                    // listener runs first and already reports -1, because infinityEnabled was set
                    // just above. The enabled tint it applies is then replaced by the disabled
                    // tint on the next lines.
                    autoRepeatSwitch.setChecked(true);
                    // Index 0 is the left drawable set from ic_all_inclusive_24dp above; it is
                    // fully opaque while the loop is on and has alpha 0x80 while the loop is off.
                    infinityLoopSwitch.getCompoundDrawables()[0].setAlpha(0xFF);
                    updateRepeatTint(false, Color.WHITE);
                    repeatPicker.setAlpha(0.3f);
                    repeatPicker.invalidate();
                }
                else
                {
                    repeatPicker.setAlpha(1);
                    infinityLoopSwitch.getCompoundDrawables()[0].setAlpha(0x80);
                    updateRepeatTint(true, accentColor);
                    repeatPicker.invalidate();
                }

                notifyRepeatChanged(RepeatPickerFragment.this, repeatListener);

                ThemeColors.tintSwitch(infinityLoopSwitch,isInfinityEnabled(RepeatPickerFragment.this), accentColor);
            }
        });

        // Because the minimum is 2, a single repeat cannot be chosen here; counts below 2 only
        // occur when the switches are off.
        repeatPicker.setMinValue(2);
        repeatPicker.setMaxValue(9999);

        repeatPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Moving the picker cancels the endless loop and turns auto-repeat on. Each
                // setChecked call that changes a switch fires that switch's listener, which
                // reports a count before the final report below.
                if (infinityLoopSwitch.isChecked()) {
                    repeatPicker.setAlpha(1);
                    infinityLoopSwitch.setChecked(false);
                }

                if (!autoRepeatSwitch.isChecked()) {
                    autoRepeatSwitch.setChecked(true);
                    setAutoRepeatEnabled(RepeatPickerFragment.this, true);
                }

                // The new number is saved before notifying so that applyRepeat reports it, for
                // example 7 after the wheel stops on 7.
                setSavedRepeatCount(RepeatPickerFragment.this, repeatPicker.getValue());

                notifyRepeatChanged(RepeatPickerFragment.this, repeatListener);

                MainActivity.vibrateOnTap();
            }
        });

        // Without wrapping, scrolling stops at 2 and 9999 instead of jumping from one end to the
        // other.
        repeatPicker.setWrapSelectorWheel(false);

        // The listeners are attached before these calls, so a state that differs from the layout's
        // default fires its listener and reports a count while the view is being created.
        autoRepeatSwitch.setChecked(autoRepeatEnabled);
        infinityLoopSwitch.setChecked(infinityEnabled);

        // The initial look is set here directly, because the listeners only fire for switches
        // whose state actually changed.
        if (autoRepeatEnabled) {
            if (infinityEnabled){
                repeatPicker.setAlpha(0.3f);
                applyTint(false,Color.WHITE);
            } else {
                applyTint(true, accentColor);
                ThemeColors.tintSwitch(infinityLoopSwitch, false, 0);
            }
        } else {
            repeatPicker.setAlpha(0.3f);
            applyTint(false, Color.WHITE);
            infinityLoopSwitch.setAlpha(0.3f);
            ThemeColors.tintSwitch(autoRepeatSwitch,false,0);
            ThemeColors.tintSwitch(infinityLoopSwitch,false, 0);
        }
        // Counts outside the picker's range, such as 0, 1 and -1, are shown as 2. savedRepeatCount
        // follows, so turning auto-repeat on later reports 2; the static repeatCount is
        // overwritten as well.
        if (repeatCount < 2 || repeatCount == -1) {
            repeatCount = 2;
            savedRepeatCount = 2;
        }
        repeatPicker.setValue((int) repeatCount);

        // This records the starting auto-repeat state without calling applyRepeat, so the tab and
        // the listener are left untouched here.
        RepeatState.setAutoRepeat(autoRepeatEnabled);

        return repeatPickerFragmentView;
    }

    @Override
    public void onDestroyView() {
        View root = getView();
        // The static views are cleared only if they still belong to this view, so destroying an
        // older fragment does not drop the references held for a newer one.
        if (root != null && autoRepeatSwitch == root.findViewById(R.id.auto_repeat)) {
            autoRepeatSwitch = null;
            infinityLoopSwitch = null;
            repeatCircleView = null;
        }
        super.onDestroyView();
    }

    public final void applyRepeat(RepeatListener listener) {
        long finalCount;

        if (autoRepeatEnabled) {
            // Example: auto on, loop off and a saved count of 7 give 7; auto on with the loop on
            // gives -1; auto off gives 0.
            finalCount = infinityEnabled ? -1 : savedRepeatCount;
        } else {
            finalCount = 0;
        }

        // When the tab layout has no tab at index 1, nothing happens at all: the RepeatState
        // update and the listener call both sit inside this check.
        TabLayout.Tab tabOne = ListenerHolder.tabLayout.
                getTabAt(1);
        if (tabOne != null) {
            tabOne.getOrCreateBadge().setBackgroundColor(0xFF333333);
            tabOne.getOrCreateBadge().setBadgeTextColor(Color.WHITE);

            if (infinityEnabled) {
                tabOne.setIcon(R.drawable.ic_all_inclusive_24dp);
                // The endless loop is shown with a badge number of 10000, which is above any count
                // the picker allows.
                tabOne.getOrCreateBadge().setNumber(10000);
                tabOne.getOrCreateBadge().setVisible(true);
            } else if (finalCount >= 1) {
                tabOne.setIcon(R.drawable.ic_repeat_24dp);
                tabOne.getOrCreateBadge().setNumber((int) finalCount);
                tabOne.getOrCreateBadge().setVisible(true);
            } else {
                tabOne.getOrCreateBadge().setVisible(false);
                tabOne.setIcon(R.drawable.ic_repeat_24dp);
            }

            // Auto-repeat counts as on for -1 or for any count above 1, the same rule onCreateView
            // applies to the starting count.
            RepeatState.setAutoRepeat(finalCount > 1 || finalCount == -1);
            listener.onRepeatChanged(finalCount);

            // The icon is set again in each branch above, so the color filter must be applied
            // after that to reach the current icon.
            if (ThemeColors.isDarkColor(accentColor)) {
                if(tabOne.getIcon() != null) {
                    tabOne.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                }
            }
            else {
                if(tabOne.getIcon() != null) {
                    tabOne.getIcon().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }
}
