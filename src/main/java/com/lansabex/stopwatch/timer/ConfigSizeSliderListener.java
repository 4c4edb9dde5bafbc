package com.lansabex.stopwatch.timer;

import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.slider.Slider;

import unnamed.SliderTouchListener;

/**
 * Does the same for the size slider. firstRow stays visible, and secondRow is hidden with the rest
 * of the dialog; there are no extra views.
 */
public class ConfigSizeSliderListener implements SliderTouchListener {
    private final TimerFloatingService service;
    private final LinearLayout container;
    private final androidx.appcompat.app.AlertDialog dialog;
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
    public void onTouchStarted(Object slider) {
        hideDialogElements((Slider) slider);
    }

    @Override
    public void onTouchStopped(Object slider) {
        showDialogElements((Slider) slider);
    }

    public void hideDialogElements(Slider slider) {
        TimerFloatingService.applyDialogVisibility(service, container, dialog, firstRow, secondRow, false);
    }

    public void showDialogElements(Slider slider) {
        TimerFloatingService.applyDialogVisibility(service, container, dialog, firstRow, secondRow, true);
    }
}
