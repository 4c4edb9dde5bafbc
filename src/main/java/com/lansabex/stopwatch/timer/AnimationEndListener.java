/*
 * Waits for the end of the reveal animation started by DismissClickListener, then fades out the
 * alarm window; the start, cancel and repeat callbacks do nothing.
 */
package com.lansabex.stopwatch.timer;

import android.animation.Animator;

class AnimationEndListener implements Animator.AnimatorListener
{
	final DismissClickListener dismissListener;

	AnimationEndListener(DismissClickListener dismissListener)
	{
		this.dismissListener = dismissListener;
	}

	@Override
	public void onAnimationStart(Animator animation)
	{

	}

	@Override
	public void onAnimationEnd(Animator animation)
	{
		// Reads the window and root layout through the stored click listener.
		dismissListener.outer.finishWithFade(dismissListener.rootLayout);
	}

	@Override
	public void onAnimationCancel(Animator animation)
	{

	}

	@Override
	public void onAnimationRepeat(Animator animation)
	{

	}
}
