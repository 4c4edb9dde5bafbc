/*
 * Arguments are read into fields, the pickers are split from the duration in seconds, and the
 * swatches and tabs are built. onViewCreated then puts the two tab pages in place, and their
 * callbacks write the sound, tone and loop choices back into the same fields. OK sums the pickers
 * into seconds and hands the fields to the target fragment. The colour field is shared by the
 * swatches, applyColor and both tab pages; buildColorList must run before applyColor, which reads
 * the colour stored on each swatch.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.lansabex.stopwatch.R;

/**
 * The timer edit dialog: name, duration (hours, minutes, seconds), colour, and two tabs, the
 * alarm tab (RepeatState: vibration, sound and tones) and the repeat tab (RepeatPickerFragment).
 * Arguments: dataId, name, duration (seconds), loops, vibrate_sound, uriTones, color; without
 * arguments it edits a new timer (dataId 0). OK reports the values to the target fragment, which
 * implements ActionListener.
 */
public class ListenerHolder extends DialogFragment {

    /**
     * Duration arrives in whole seconds as summed on OK; the other values are the fields as last
     * set by the arguments, the tab callbacks or a swatch tap.
     */
    public interface ActionListener {
        void updateTimerValues(String name, long duration, long loops, int color, int sound, String uriSound, long dataId);
    }

    /**
     * The tabs of the dialog shown last; the repeat tab marks tab 1 with its count.
     */
    public static TabLayout tabLayout;

    public long dataId;
    /**
     * A value of -1 or above 1 counts as auto repeat when the tone tab is built.
     */
    public long loops;
    public int vibrateSound;
    public String uriTones;
    public int color;

    public EditText nameEdit;
    public NumberPicker hoursPicker;
    public NumberPicker minutesPicker;
    public NumberPicker secondsPicker;
    public LinearLayout colorList;
    public View toneContainer;
    public View repeatContainer;
    public Button okButton;
    public Button cancelButton;

    public ListenerHolder() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With no arguments every read below falls to its default: dataId 0, no loops, a 60-second
        // duration and the accent colour.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        dataId = args.getLong("dataId", 0L);
        loops = args.getLong("loops", 0L);
        vibrateSound = args.getInt("vibrate_sound", 1111);
        uriTones = args.getString("uriTones");
        color = args.getInt("color", ThemeColors.accentColor);
        long duration = args.getLong("duration", 60L);

        View view = inflater.inflate(R.layout.timer_edit_dialog, container, false);
        nameEdit = view.findViewById(R.id.timer_edit_name);
        hoursPicker = view.findViewById(R.id.timer_edit_hours);
        minutesPicker = view.findViewById(R.id.timer_edit_minutes);
        secondsPicker = view.findViewById(R.id.timer_edit_seconds);
        colorList = view.findViewById(R.id.timer_edit_colors);
        // This is a static field, so each new dialog replaces the tabs an earlier one stored
        // there.
        tabLayout = view.findViewById(R.id.timer_edit_tabs);
        toneContainer = view.findViewById(R.id.timer_edit_tone_tab);
        repeatContainer = view.findViewById(R.id.timer_edit_repeat_tab);
        okButton = view.findViewById(R.id.timer_edit_ok);
        cancelButton = view.findViewById(R.id.timer_edit_cancel);

        nameEdit.setText(args.getString("name", ""));

        hoursPicker.setMinValue(0);
        hoursPicker.setMaxValue(99);
        minutesPicker.setMinValue(0);
        minutesPicker.setMaxValue(59);
        secondsPicker.setMinValue(0);
        secondsPicker.setMaxValue(59);
        // Hours are capped at the picker's 99. For example, 3725 s gives 1 h 2 min 5 s, while
        // 400000 s gives 99 h 6 min 40 s, so OK reports less time than it was given.
        hoursPicker.setValue((int) Math.min(99, duration / 3600));
        minutesPicker.setValue((int) (duration / 60 % 60));
        secondsPicker.setValue((int) (duration % 60));

        buildColorList();

        tabLayout.addTab(tabLayout.newTab().setText(R.string.timer_edit_alarm_tab).setIcon(R.drawable.baseline_notifications_24));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.timer_edit_repeat_tab).setIcon(R.drawable.ic_repeat_24dp));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Selecting a tab only switches which container is visible; both pages stay attached.
        showTab(0);

        okButton.setOnClickListener(v -> {
            // For example, 1 h 2 min 5 s gives 3600 + 120 + 5 = 3725 seconds.
            long seconds = hoursPicker.getValue() * 3600L + minutesPicker.getValue() * 60L + secondsPicker.getValue();
            Fragment target = getTargetFragment();
            // Without a target implementing ActionListener the values are dropped, but the dialog
            // still closes.
            if (target instanceof ActionListener) {
                ((ActionListener) target).updateTimerValues(nameEdit.getText().toString().trim(), seconds, loops, color, vibrateSound, uriTones, dataId);
            }
            dismiss();
        });
        cancelButton.setOnClickListener(v -> dismiss());

        applyColor();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loops of 2, or -1, make autoRepeat true; 0 and 1 leave it false.
        boolean autoRepeat = loops > 1 || loops == -1;
        // The callbacks store into this dialog's fields, so OK reports whatever was last chosen on
        // the tab pages.
        RepeatState toneTab = RepeatState.newInstance(vibrateSound, (code, json) -> {
            vibrateSound = code;
            uriTones = json;
        }, color, uriTones, autoRepeat);
        RepeatPickerFragment repeatTab = RepeatPickerFragment.newInstance(loops, count -> loops = count, color);
        // This runs each time the view is created, so new pages are built from the fields' current
        // values.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.timer_edit_tone_tab, toneTab)
                .replace(R.id.timer_edit_repeat_tab, repeatTab)
                .commit();
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window != null) {
            GradientDrawable background = new GradientDrawable();
            background.setColor(getResources().getColor(R.color.timer_edit_background));
            background.setCornerRadius(getResources().getDimension(R.dimen.timer_edit_corner_radius));
            window.setBackgroundDrawable(background);
            // The width is 92% of the display width; the height follows the content.
            window.setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.92f), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void showTab(int position) {
        toneContainer.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        repeatContainer.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * One round swatch per colour of R.array.timer_colors; the chosen one has a white ring.
     */
    public void buildColorList() {
        TypedArray array = getResources().obtainTypedArray(R.array.timer_colors);
        int[] colors = new int[array.length()];
        for (int i = 0; i < colors.length; i++) colors[i] = array.getColor(i, Color.GRAY);
        array.recycle();
        int size = getResources().getDimensionPixelSize(R.dimen.timer_edit_swatch_size);
        // For example, a 48 px swatch gets an 8 px margin on each side.
        int margin = size / 6;
        colorList.removeAllViews();
        for (int c : colors) {
            View swatch = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            swatch.setLayoutParams(params);
            // The colour int kept in the tag is read back by the click handler and by applyColor.
            swatch.setTag(c);
            swatch.setOnClickListener(v -> {
                // A tap updates the shared colour, repaints this dialog, and pushes the colour to
                // both tab pages through their static methods.
                color = (int) v.getTag();
                applyColor();
                RepeatPickerFragment.setAccentColor(color);
                RepeatState.applyColors(color, requireContext());
            });
            colorList.addView(swatch);
        }
    }

    /**
     * Marks the chosen swatch and paints the tab indicator and the OK button in the colour (a
     * swatch tap repaints the two tab pages as well).
     */
    public void applyColor() {
        // The ring is a twelfth of the swatch size, but at least 2 px; a 48 px swatch gets a 4 px
        // ring.
        int ring = Math.max(2, getResources().getDimensionPixelSize(R.dimen.timer_edit_swatch_size) / 12);
        for (int i = 0; i < colorList.getChildCount(); i++) {
            View swatch = colorList.getChildAt(i);
            int c = (int) swatch.getTag();
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(c);
            // The match is on the exact colour int, so a colour that is not in the array, such as
            // the default accent colour, rings no swatch.
            if (c == color) circle.setStroke(ring, Color.WHITE);
            swatch.setBackground(circle);
        }
        tabLayout.setSelectedTabIndicatorColor(color);
        tabLayout.setTabIconTint(ColorStateList.valueOf(Color.WHITE));
        okButton.setBackgroundTintList(ColorStateList.valueOf(color));
        // The OK text is white on a dark colour and black on a light one.
        okButton.setTextColor(ThemeColors.isDarkColor(color) ? Color.WHITE : Color.BLACK);
    }
}
