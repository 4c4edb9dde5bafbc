/*
 * Extends o2 to copy drawer events into MainActivity's drawer flags and pending action. Each
 * override calls the superclass first and then updates state through MainActivity's static
 * setters.
 */
package com.lansabex.stopwatch;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import unnamed.o2;

public class DrawerToggleListener extends o2 {
    private final MainActivity activity;

    /**
     * The activity argument is kept for state updates, while mainActivity, the drawer layout, the
     * toolbar and the two ids go only to the superclass.
     */
    public DrawerToggleListener(MainActivity activity,
                                Activity mainActivity,
                                DrawerLayout mainDrawerLayout,
                                Toolbar mainToolbar,
                                int openResId,
                                int closeResId) {
        super(mainActivity, mainDrawerLayout, mainToolbar, openResId, closeResId);
        this.activity = activity;
    }

    // Drawer opened
    @Override
    public void a(View view) {
        super.a(view);
        MainActivity.setDrawerOpen(this.activity, true);
        MainActivity.setDrawerActive(this.activity, true);
        // The pending action is cleared now and again in a task posted to the drawer content view,
        // so an action set before that task runs is also dropped.
        MainActivity.setPendingAction(this.activity, null);
        MainActivity.getDrawerContent(this.activity).post(() -> {
            MainActivity.setPendingAction(this.activity, null);
        });
    }

    // Drawer closed
    @Override
    public void b(View view) {
        super.b(view);
        MainActivity.setDrawerOpen(this.activity, false);
        MainActivity.setDrawerActive(this.activity, false);
    }

    // Drawer state changed
    @Override
    public void c(int newState) {
        super.c(newState);
        // Any state except idle counts as active; a return to idle leaves the flag to the other
        // callbacks.
        if (newState != DrawerLayout.STATE_IDLE) {
            MainActivity.setDrawerActive(this.activity, true);
        }
        if (newState == DrawerLayout.STATE_SETTLING) {
            MainActivity.setPendingAction(this.activity, null);
            // onDrawerSettling is skipped while MainActivity suppresses drawer actions, but the
            // pending action is still cleared.
            if (!MainActivity.isSuppressDrawerAction(this.activity)) {
                MainActivity.getDrawerHelper(this.activity).onDrawerSettling();
            }
        }
    }

    // Drawer slide
    @Override
    public void d(View drawerView, float slideOffset) {
        super.d(drawerView, slideOffset);
        // The drawer counts as active only while the offset is above zero, so an offset of exactly
        // 0 (fully closed) clears the flag.
        MainActivity.setDrawerActive(this.activity, slideOffset > 0f);
    }
}
