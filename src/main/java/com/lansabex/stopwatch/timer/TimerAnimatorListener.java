package com.lansabex.stopwatch.timer;

import android.animation.ValueAnimator;

/**
 * Forwards every animation frame to HSTimerMaterialView.applyAnimatedAngle for the held view.
 */
public final class TimerAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final HSTimerMaterialView findViewById;

    public TimerAnimatorListener(HSTimerMaterialView view) {
        this.findViewById = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        HSTimerMaterialView.applyAnimatedAngle(this.findViewById, animator);
    }
}
