/*
 * Adapts an animator to one timer view: the view is fixed at construction, and each update hands
 * both the view and the animator to a static method.
 */
package com.lansabex.stopwatch.timer;

import android.animation.ValueAnimator;

/**
 * Forwards every animation frame to HSTimerMaterialView.updateSecondAngle for the held view.
 */
public final class TimerAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final HSTimerMaterialView view;

    public TimerAnimatorListener(HSTimerMaterialView view) {
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        HSTimerMaterialView.updateSecondAngle(this.view, animator);
    }
}
