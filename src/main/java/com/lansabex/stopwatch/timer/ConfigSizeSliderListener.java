/*
 * Material slider touch listener that reduces the floating timer's config dialog to the size
 * slider's row while it is held and restores the dialog on release. Both callbacks call
 * TimerFloatingService.applyDialogVisibility with the same views and only flip the visibility
 * flag.
 */
package com.lansabex.stopwatch.timer;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.google.android.material.slider.Slider;

public class ConfigSizeSliderListener implements Slider.OnSliderTouchListener {
    private final TimerFloatingService service;
    private final LinearLayout container;
    private final androidx.appcompat.app.AlertDialog dialog;
    /**
     * firstRow is the row left showing. In showConfigDialog the size slider's row fills it and the
     * dialog's title view fills secondRow, which is hidden.
     */
    private final View firstRow;
    private final View secondRow;

    public ConfigSizeSliderListener(TimerFloatingService service, LinearLayout container, androidx.appcompat.app.AlertDialog dialog, View firstRow, View secondRow) {
        this.container = container;
        this.dialog = dialog;
        this.firstRow = firstRow;
        this.secondRow = secondRow;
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
        TimerFloatingService.applyDialogVisibility(service, container, dialog, firstRow, secondRow, false);
    }

    public void showDialogElements(Slider slider) {
        TimerFloatingService.applyDialogVisibility(service, container, dialog, firstRow, secondRow, true);
    }
}
