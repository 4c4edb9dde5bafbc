/*
 * Starts MainActivity as a premium user and checks that a synthetic left swipe moves the pager
 * from page 0 to page 1. It then turns on focus mode through the options menu and checks that the
 * same swipe leaves the pager on page 0. tearDown restores the static premium and paging flags to
 * their defaults, because static fields outlive the destroyed activity.
 */
package com.lansabex.stopwatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.ThemeColors;

/** Swiping between the main screen's pages stops while the stopwatch page is in focus mode. */
@RunWith(RobolectricTestRunner.class)
public class CustomViewPagerTest {

    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        ThemeColors.isPremium = false;
        CustomViewPager.pagingEnabled = true;
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Drags right to left across 80% of the width, from 0.9w to 0.1w. The ten moves step 0.08w
     * each, 10 ms apart. For example, at w=400 the down is at 360, the moves go 328, 296, …, 40,
     * and the up is at 40.
     */
    private static void swipeLeft(CustomViewPager pager) {
        float y = pager.getHeight() / 2f;
        float x = pager.getWidth() * 0.9f;
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * pager.getWidth() * 0.08f, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x - pager.getWidth() * 0.8f, y, 0));
        // One second of idling lets the page settle animation finish before getCurrentItem is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    @Test
    public void focusModeStopsSwipingBetweenPages() {
        ThemeColors.isPremium = true; // focus mode is a premium job
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        CustomViewPager pager = MainActivity.viewPager;

        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
        // Jumps back without animation so the second swipe starts from the same page as the first.
        pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(controller.get()).clickMenuItem(R.id.menu_focus_mode);
        shadowOf(Looper.getMainLooper()).idle();
        swipeLeft(pager);
        // Staying on page 0 shows the focus-mode click stopped the pager from taking the swipe.
        assertEquals(0, pager.getCurrentItem());
    }
}
