package com.lansabex.stopwatch.timer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the boot/package flow: after a reboot or an app update, TimerServiceBoot restores the
 * timers, the stopwatch service and the widgets.
 */
public class TimerBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            TimerServiceBoot.enqueue(context);
        }
    }
}
