package com.lansabex.stopwatch.widget;

import com.lansabex.stopwatch.R;

/**
 * Same behaviour as StopwatchWidgetProvider, using the compact layout.
 */
public class StopwatchCompactWidgetProvider extends StopwatchWidgetProvider {

    @Override
    public int getLayoutId() {
        return R.layout.widget_stopwatch_compact;
    }
}
