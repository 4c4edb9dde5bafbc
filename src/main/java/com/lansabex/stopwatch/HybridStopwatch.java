package com.lansabex.stopwatch;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * The main activity of the older, ActionBarSherlock generation of the app: the host of its
 * stopwatch, timer, lap list and preset pages. Only what those pages and its services use is here:
 * the shared context, the pager, the interstitial and the settings they read as static fields.
 */
public class HybridStopwatch extends Activity {

	public static Context ctx;
	public static Activity myActivity;
	public static CustomViewPager mViewPager;
	public static InterstitialAd interstitial;
	/** Resets since the last interstitial; -1000 after one is shown. */
	public static int resetCount;

	// Settings
	public static boolean CheckboxPrefshowMillis;
	public static boolean CheckboxPrefHaptics;
	public static boolean CheckboxPrefProximity;
	public static boolean CheckboxPrefanimationHand;
	public static boolean CheckboxPreflapStop;
	public static boolean StartStopSoundCheckbox;
	public static boolean hasProximity;

	// Look of the dials
	public static boolean retro;
	/** 0 light, 1 dark. */
	public static int lightOrDark;
	public static int actionBarColor;
	/** Configuration.SCREENLAYOUT_SIZE_*: 2 normal, 3 large, 4 xlarge. */
	public static int screenSize;
	/** The dial's scale, kept by the views across an orientation change. */
	public static float scaleFactor2;
	public static boolean orientationChanged;

	// A preset chosen in the preset list, taken by the timer page
	public static int presetTouched;
	public static String timerPresetLabel;
}
