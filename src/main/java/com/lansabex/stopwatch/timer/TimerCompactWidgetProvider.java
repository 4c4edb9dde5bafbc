/*
 * A timer widget that reuses TimerWidgetProvider with only the compact layout swapped in.
 */
package com.lansabex.stopwatch.timer;

import com.lansabex.stopwatch.R;

public class TimerCompactWidgetProvider extends TimerWidgetProvider {

    @Override
    public int getLayoutId() {
        return R.layout.widget_timer_compact;
    }
}
