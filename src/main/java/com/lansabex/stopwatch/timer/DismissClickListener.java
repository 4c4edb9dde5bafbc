/*
 * Handles the dismiss button on the timer alarm window. It dismisses the alarm, shrinks the
 * content in a circular animation from the button, and scales the button away;
 * AnimationEndListener then fades the window out.
 */
package com.lansabex.stopwatch.timer;

import android.animation.Animator;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

class DismissClickListener implements View.OnClickListener
{
	final TimerAlarmWindow outer;
	final FrameLayout button;
	final LinearLayout rootLayout;

	DismissClickListener(TimerAlarmWindow outer, FrameLayout btn, LinearLayout rootLayout)
	{
		this.outer = outer;
		this.button = btn;
		this.rootLayout = rootLayout;
	}

	@Override
	public void onClick(View v)
	{
		outer.dismissAlarm(outer.alarmStore);
		int[] location = new int[2];
		button.getLocationOnScreen(location);
		int posX = location[0];
		int posY = location[1];

		// The circle is centred horizontally on the button at its top edge, and its radius shrinks
		// from the layout's full height to zero.
		Animator animator = ViewAnimationUtils.createCircularReveal(rootLayout, posX + button.getWidth() / 2, posY, rootLayout.getHeight(), 0);
		animator.setDuration(600);
		animator.start();
		// The 600 ms reveal outlasts the 580 ms button shrink, so the fade starts after both have
		// finished.
		animator.addListener(new AnimationEndListener(this));

		button.animate().scaleX(0F).scaleY(0F).alpha(0F).setDuration(580).setInterpolator(
			new AnticipateOvershootInterpolator()).start();
	}
}
