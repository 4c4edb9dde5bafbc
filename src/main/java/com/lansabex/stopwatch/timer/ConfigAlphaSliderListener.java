/*
 * Material slider touch listener that, while the transparency slider is held, hides the rest of
 * the floating timer's config dialog and shows it again on release, leaving the overlay whose
 * colour the slider previews uncovered. Both callbacks pass the same views to
 * TimerFloatingService.applyDialogVisibility and differ only in the visibility flag.
 */
package com.lansabex.stopwatch.timer;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.slider.Slider;

public class ConfigAlphaSliderListener implements Slider.OnSliderTouchListener {
    private final TimerFloatingService service;
    private final LinearLayout container;
    private final View extraView;
    private final androidx.appcompat.app.AlertDialog dialog;
    private final TextView label;
    /**
     * firstRow is the one container child kept visible; secondRow, label and extraView are hidden
     * and restored with the rest. In showConfigDialog the title view fills secondRow.
     */
    private final View firstRow;
    private final View secondRow;

    public ConfigAlphaSliderListener(TimerFloatingService service, LinearLayout container, androidx.appcompat.app.AlertDialog dialog, View firstRow, View secondRow, TextView label, View extraView) {
        this.container = container;
        this.dialog = dialog;
        this.firstRow = firstRow;
        this.secondRow = secondRow;
        this.label = label;
        this.extraView = extraView;
        this.service = service;
    }
    @Override
    public void onStartTrackingTouch(@NonNull Slider slider) {
        hideDialogElements(slider);
    }

    @Override
    public void onStopTrackingTouch(@NonNull Slider slider) {
        showDialogElements(slider);
    }

    public void hideDialogElements(Slider slider) {
        TimerFloatingService.applyDialogVisibility(service, container, dialog, firstRow, secondRow, false, label, extraView);
    }

    public void showDialogElements(Slider slider) {
        TimerFloatingService.applyDialogVisibility(service, container, dialog, firstRow, secondRow, true, label, extraView);
    }
}
