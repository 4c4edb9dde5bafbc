/*
 * Handles the rotate-to-dismiss button. It stops the alarm, shrinks the content in a circle from
 * the button and turns the button a quarter turn; RotateEndRunnable fades the window out when the
 * rotation ends.
 */
package com.lansabex.stopwatch.timer;

import android.animation.Animator;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import unnamed.ThemeColors;

/**
 * Rotate and dismiss
 */
class RotateClickListener implements View.OnClickListener
{
	final TimerAlarmWindow outer;
	final FrameLayout button;
	final LinearLayout rootLayout;

	RotateClickListener(TimerAlarmWindow outer, FrameLayout btn, LinearLayout rootLayout)
	{
		this.outer = outer;
		this.button = btn;
		this.rootLayout = rootLayout;
	}

	@Override
	public void onClick(View v)
	{
		// With overtime off the alarm is fully dismissed; with it on only the notification is
		// removed.
		if (!ThemeColors.overtimeEnabled)
		{
			outer.dismissAlarm(outer.alarmStore);
		}
		else
		{
			// alarmKey must hold a decimal integer, or parseInt throws NumberFormatException.
			AlarmReceiver.dismissNotification(outer.getBaseContext(), Integer.parseInt(outer.alarmKey), outer.alarm.id);
		}
		int[] location = new int[2];
		button.getLocationOnScreen(location);
		int posX = location[0];
		int posY = location[1];

		Animator animator = ViewAnimationUtils.createCircularReveal(rootLayout,
																	posX + button.getWidth() / 2, posY, rootLayout
			.getHeight(), 0);
		animator.setDuration(500);
		animator.start();

		// The fade is started by the end of this 470 ms rotation rather than by the 500 ms reveal.
		button.animate().rotation(-90f).setDuration(470).setInterpolator(new OvershootInterpolator()).withEndAction(
			new RotateEndRunnable(this)).start();
	}
}
