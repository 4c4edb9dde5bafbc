/*
 * Runs when RotateClickListener's button rotation ends and fades out the window, using that
 * listener's window and root layout.
 */
package com.lansabex.stopwatch.timer;

/**
 * The end callback for {@link RotateClickListener}
 */
class RotateEndRunnable implements Runnable
{
	final RotateClickListener clickListener;

	RotateEndRunnable(RotateClickListener clickListener)
	{
		this.clickListener = clickListener;
	}

	@Override
	public void run()
	{
		clickListener.outer.finishWithFade(clickListener.rootLayout);
	}
}
