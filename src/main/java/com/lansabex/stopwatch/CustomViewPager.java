package com.lansabex.stopwatch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The ViewPager of the main screen. Swiping between pages stops while a page is in focus mode
 * (pagingEnabled false) or while a hand on the timer dial is dragged (swipeEnabled false); the
 * pages can still be changed with setCurrentItem.
 */
public class CustomViewPager extends ViewPager {

    /** Cleared while a page is in focus mode. */
    public static boolean pagingEnabled = true;
    /** Cleared while a dial hand is dragged, set again when the drag ends. */
    public static boolean swipeEnabled = true;
    /** True while the timer page (page 2) is the current page. */
    public static boolean timerPageSelected = false;

    public CustomViewPager(Context context) {
        super(context);
        init();
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                timerPageSelected = position == 2;
            }
        });
    }

    public static boolean canSwipe() {
        return pagingEnabled && swipeEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return canSwipe() && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return canSwipe() && super.onTouchEvent(event);
    }
}
