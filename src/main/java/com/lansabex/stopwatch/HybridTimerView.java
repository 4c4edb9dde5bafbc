/*
 * Draws the timer screen as one custom View: a scaled base image, the remaining-time digits and
 * captions, minute and second hands, draggable hand handles, +15 and +1 shortcut circles, a
 * progress arc with glow effects, and the start, reset and set buttons. The constructor reads the
 * colour preference and the HybridStopwatch theme flags, loads the matching drawables and prepares
 * the paints. Each onDraw derives a scale from the drawn width of the base image and places
 * everything relative to it. It reads static state written elsewhere (timeDisplay, hand angles,
 * timerValue, timeInMillis, touch flags) and writes handle and shortcut positions back into static
 * fields. The retro flag, the orientation and the canvas width choose between several layouts.
 */
package com.lansabex.stopwatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.Locale;

/**
 * Deprecation warnings are silenced for the whole class, which uses Resources.getDrawable(int) and
 * PreferenceManager throughout.
 */
@SuppressWarnings("deprecation")
public class HybridTimerView extends View {

	/**
	 * Paint for the hours and minutes digits; its colour is set per theme in the constructor, and
	 * onDraw resets its size every frame and switches its alignment in landscape.
	 */
	public Paint mTextPaint = new Paint();

	/**
	 * Second-hand angle in degrees for the current frame, copied from gradosSegundos when the
	 * hands are drawn; 0 points straight up and positive values turn clockwise about the dial
	 * centre.
	 */
	protected static float rotation;
	protected float lapRotation;
	protected float rotationMinutes;
	protected float radius;
	public float angleAmountMinutes;
	/**
	 * gradosSegundos, degreeMinutes and lapRotationGrados are never written in this view; onDraw
	 * only copies them into rotation, rotationMinutes and lapRotation.
	 */
	public static float gradosSegundos;
	public static float degreeMinutes;
	public static float lapRotationGrados;
	public static boolean startBtnTocuhed;
	public static Boolean lapVisibility = false, timerVisibility = false;
	/**
	 * onDraw turns timeInMillis divided by timerValue into the sweep of the progress arc, so both
	 * must use the same unit.
	 */
	public static long timerValue, timeInMillis;
	public static int running, lapCount;
	/**
	 * circleAddSecY is the shared vertical centre of both shortcut circles; it is rewritten on
	 * every frame while the timer is idle.
	 */
	static int circleAddSecY, thebitmapWIDTH, thebitmapHEIGHT;
	static float circleAddSecX, circleAddMinX, handButtonExtra;
	static RectF r;
	protected int ARCSTROKEWIDTH;
	protected BitmapDrawable topBtn;
	/**
	 * With milliseconds shown, timeDisplay needs at least 12 characters, and otherwise at least 8,
	 * because onDraw cuts it with fixed subSequence ranges.
	 */
	public static String timeDisplay, stopWatchModeString, timer_label, lastLapTime;
	/**
	 * Pixel centres of the minute and second drag handles as last drawn; they are updated only on
	 * frames where HybridStopwatchFragmentTimer.running2 is 0.
	 */
	static double newXcircle_sec, newYcircle_sec, newXcircle_min,
			newYcircle_min;
	private double angle_sec;
	private String STARTtxt;

	protected BitmapDrawable topEnableBtn, topEnableBtn2, textCounterImg;
	protected BitmapDrawable stopwatchBaseImg, timerBaseImg, buttonShadowImg;
	protected BitmapDrawable startbaseBtnImg, startBtnImg, stopBtnImg,
			resetBtnImg, resetdownBtnImg;
	protected Drawable mySprite2;
	private Typeface mFace, mFace2;
	private Typeface lapCountFace;
	protected BitmapDrawable minHandImg, secHandImg, lapHandImg;
	public String color_theme;
	/**
	 * Density and screen size are read once from the display metrics when the view is built;
	 * onDraw still uses screenWidth for horizontal centring.
	 */
	public float scale = getResources().getDisplayMetrics().density;
	public float screenHeight = getResources().getDisplayMetrics().heightPixels;
	public float screenWidth = getResources().getDisplayMetrics().widthPixels;
	public float topAdMargin;
	/**
	 * Set once in the constructor as half of what remains of the base image width after two
	 * second-hand lengths are taken out.
	 */
	final float baseImageMargin;
	private String STOPstring, STARTstring;
	public String SETstring, mode_stopwatch, mode_timer, lap_main_screen;
	private String hoursText, minutesText, secondsText, elapsedString, timersetString;
	protected BitmapDrawable lapdownBtnImg;
	public String laplistTop, stopwatchTop, timerTop;
	/**
	 * Height-to-width ratio of the base image, kept so the base keeps its proportions whenever it
	 * is resized to fit.
	 */
	private final float stopwatchBaseImgDiff;
	/**
	 * Drawn width and height of the base image; the constructor sets them, and in landscape onDraw
	 * recomputes them on every frame from the canvas height.
	 */
	private float stopwatchBaseImgXpos, stopwatchBaseImgYpos;
	protected BitmapDrawable setBtnImg, setBtnDownImg;
	public BitmapDrawable circleSecImg;
	private int cx_sec, cy_sec;
	private int startingX_sec, startingY_sec, startingY_min;
	public Rect resetBounds;
	public int startbaseBtnImgleft, startbaseBtnImgtop, startbaseBtnImgbottom,
			startbaseBtnImgright;
	public Rect startbaseBtnImgBounds;
	public boolean startTouched, checkLicense;
	public long startTimer;
	/**
	 * Button states read by onDraw: 2 draws the pressed image, 1 the normal image, and any other
	 * value draws nothing for that button.
	 */
	public int resetTouched = 1, lapTouched = 1;
	public String screenSize;
	protected Paint startBtnTxtPaint = new Paint();
	protected Paint lapTextPaint;
	protected Paint dragCircleTextPaint;
	protected Paint timerLabelPaint = new Paint();
	protected Paint shortCutButtons = new Paint();
	private Paint resetBtnTxtPaint = new Paint();
	protected Paint myArcMinutePaint = new Paint();
	private RectF arcRect = new RectF();
	private Paint paintHands = new Paint();
	public Paint mTextPaint2 = new Paint();
	public Paint mTextPaint3 = new Paint();
	private Paint circleSecPaint = new Paint();
	private Paint circleSecCenterPaint = new Paint();
	private Paint circleMinPaint = new Paint();
	private Paint circleMinCenterPaint = new Paint();

	/**
	 * themeLightDark is 0 for the light palette and 1 for the dark one; colorTheme copies it from
	 * HybridStopwatch.lightOrDark.
	 */
	private int themeLightDark = 0, canvasHeight;
	private Paint _paintBlur = new Paint();
	/**
	 * paintAlpha and paintAlphaMinutes fade the two drag glows in; each falls back to 0 on the
	 * first frame its handle is not touched.
	 */
	private int paintAlpha = 0, paintAlphaMinutes = 0, startBtnTxtColor;
	/**
	 * Inset of the running glow arc in pixels; it starts at 50 and eases toward 22 while the timer
	 * runs, and is reset to 50 when it stops.
	 */
	private float radiusGlow = 50;

	private Paint _paintBlurMinutes = new Paint();
	private Paint strokePaint = new Paint();
	private Rect startTxtPaintbounds = new Rect();
	private Paint lapBtnTxtPaint = new Paint();
	public Paint hoursTxtPaint = new Paint();
	public Paint secondsTxtPaint = new Paint();
	public Rect dstRect = new Rect();

	/**
	 * Intrinsic base width divided by 562, recomputed each frame; multiplied by scaleFactor it
	 * gives drawn base width divided by 562, so every layout constant is in units of a
	 * 562-pixel-wide base.
	 */
	private float scaledByDPI;

	private String lang;

	/**
	 * Loads strings, theme images, fonts and paints once, and fixes the base image size for
	 * portrait. The order matters: lang before setTextSizeByLang, and colorTheme before the light
	 * or dark branch, since colorTheme sets themeLightDark.
	 */
	public HybridTimerView(Context context) {
		super(context);

		// A null label becomes an empty string, because the portrait layout draws "" + timer_label
		// and would otherwise print the word null.
		if (HybridTimerView.timer_label == null) {

			HybridTimerView.timer_label = "";
		}

		prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// The colour name defaults to "darkorange" and is compared by exact string, so an unknown
		// name falls through every colour branch below.
		ColorListPreference = prefs.getString("colorPref", "darkorange");
		lang = Locale.getDefault().getLanguage();

		// Must come after lang is read, since setTextSizeByLang picks sizes from it.
		setTextSizeByLang();

		STARTstring = getResources().getString(R.string.start_btn);
		STOPstring = getResources().getString(R.string.stop_btn);
		SETstring = getResources().getString(R.string.set_btn);
		mode_stopwatch = getResources().getString(R.string.mode_stopwatch);
		mode_timer = getResources().getString(R.string.mode_timer);
		lap_main_screen = getResources().getString(R.string.lap_main_screen);

		// Lowercased with Locale.US so the result does not depend on the casing rules of the
		// device locale.
		hoursText = getResources().getString(R.string.hours_text).toLowerCase(
				Locale.US);
		minutesText = getResources().getString(R.string.minutes_text)
				.toLowerCase(Locale.US);
		secondsText = getResources().getString(R.string.seconds_text)
				.toLowerCase(Locale.US);
		elapsedString = getResources().getString(R.string.elapsed)
				.toLowerCase(Locale.US);
		timersetString = getResources().getString(R.string.timer_set)
				.toLowerCase(Locale.US);

		laplistTop = getResources().getString(R.string.laplistUpCase_menu);
		stopwatchTop = getResources().getString(R.string.stopwatchUpCase_menu);
		timerTop = getResources().getString(R.string.timerUpCase_menu);

		// This first call picks the palette and, for the non-retro themes, the second-hand image
		// by colour; the retro branch loads defaults and then calls it again so the colour
		// variants replace them.
		colorTheme();

		// Theme-specific text colors and images
		if (HybridStopwatch.retro) {

			startBtnTxtColor = 0xFF7A7A7A;

			mTextPaint.setColor(0xFFBEA79C);
			hoursTxtPaint.setColor(0xFFBEA79C);

			// Retro defaults for every image; the second colorTheme call at the end of this branch
			// replaces the second hand and the start, stop and reset images with the chosen retro
			// colour.
			stopwatchBaseImg = (BitmapDrawable) getResources().getDrawable(
					R.drawable.stopwatch_base_retro);

			stopwatchBaseImg.getBitmap();

			startbaseBtnImg = (BitmapDrawable) getResources().getDrawable(
					R.drawable.start_base_btn_retro);

			startbaseBtnImg.getBitmap();

			startBtnImg = (BitmapDrawable) getResources().getDrawable(
					R.drawable.start_normal_orange_btn_retro);

			startBtnImg.getBitmap();

			stopBtnImg = (BitmapDrawable) getResources().getDrawable(
					R.drawable.start_down_orange_btn_retro);

			stopBtnImg.getBitmap();

			resetBtnImg = (BitmapDrawable) getResources().getDrawable(
					R.drawable.reset_normal_btn_retro);
			resetBtnImg.getBitmap();

			resetdownBtnImg = (BitmapDrawable) getResources().getDrawable(
					R.drawable.reset_down_btn_retro);

			resetdownBtnImg.getBitmap();

			timerBaseImg = (BitmapDrawable) getResources().getDrawable(
					R.drawable.timer_area_retro);

			timerBaseImg.getBitmap();

			minHandImg = (BitmapDrawable) getResources().getDrawable(
					R.drawable.min_hand_retro);

			minHandImg.getBitmap();

			lapdownBtnImg = (BitmapDrawable) getResources().getDrawable(
					R.drawable.lap_down_btn_retro);

			lapdownBtnImg.getBitmap();

			secHandImg = (BitmapDrawable) getResources().getDrawable(
					R.drawable.sec_hand_retro);

			secHandImg.getBitmap();

			lapHandImg = (BitmapDrawable) getResources().getDrawable(
					R.drawable.lap_hand_retro);

			lapHandImg.getBitmap();

			shinyImg = (BitmapDrawable) getResources().getDrawable(
					R.drawable.shiny_layer_retro);

			shinyImg.getBitmap();

			setBtnImg = (BitmapDrawable) getResources().getDrawable(
					R.drawable.set_normal_btn_retro);
			setBtnImg.getBitmap();

			setBtnDownImg = (BitmapDrawable) getResources().getDrawable(
					R.drawable.set_down_btn_retro);
			setBtnDownImg.getBitmap();

			// Reapplies the retro colour choices over the default retro images set above.
			colorTheme();

		} else {

			// Light palette; the else branch loads the dark variants. Neither branch touches
			// secHandImg, which keeps the image colorTheme picked.
			if (themeLightDark == 0) {

				startBtnTxtColor = 0xFF7A7A7A;

				mTextPaint.setColor(0xFF505050);
				hoursTxtPaint.setColor(0xFF505050);

				stopwatchBaseImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.stopwatch_base);

				stopwatchBaseImg.getBitmap();

				startbaseBtnImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.start_base_btn);

				startbaseBtnImg.getBitmap();

				startBtnImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.start_normal_orange_btn);

				startBtnImg.getBitmap();

				stopBtnImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.start_down_orange_btn);

				stopBtnImg.getBitmap();

				resetBtnImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.reset_normal_btn);
				resetBtnImg.getBitmap();

				resetdownBtnImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.reset_down_btn);

				resetdownBtnImg.getBitmap();

				timerBaseImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.timer_area);

				timerBaseImg.getBitmap();

				minHandImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.min_hand);

				minHandImg.getBitmap();

			} else {

				startBtnTxtColor = 0xFFBEA79C;

				mTextPaint.setColor(0xFFBEA79C);
				hoursTxtPaint.setColor(0xFFBEA79C);

				stopwatchBaseImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.stopwatch_base_dark);

				stopwatchBaseImg.getBitmap();

				startbaseBtnImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.start_base_btn_dark);

				startbaseBtnImg.getBitmap();

				startBtnImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.start_normal_btn_dark);

				startBtnImg.getBitmap();

				stopBtnImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.start_down_btn_dark);

				stopBtnImg.getBitmap();

				resetBtnImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.reset_normal_btn_dark);
				resetBtnImg.getBitmap();

				resetdownBtnImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.reset_down_btn_dark);

				resetdownBtnImg.getBitmap();

				timerBaseImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.timer_area_dark);

				timerBaseImg.getBitmap();

				minHandImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.min_hand_dark);

				minHandImg.getBitmap();
			}

		}

		// Orange is the default set-button image and stays in place when the colour name matches
		// none of the branches below.
		setBtnImg = (BitmapDrawable) getResources().getDrawable(
				R.drawable.set_normal_btn_orange);

		if (ColorListPreference.equals("orange")
				|| ColorListPreference.equals("darkorange")) {

			setBtnImg = (BitmapDrawable) getResources().getDrawable(
					R.drawable.set_normal_btn_orange);
			setBtnImg.getBitmap();

		} else if (ColorListPreference.equals("blue")
				|| ColorListPreference.equals("darkblue")) {

			setBtnImg = (BitmapDrawable) getResources().getDrawable(
					R.drawable.set_normal_btn_blue);
			setBtnImg.getBitmap();

		} else if (ColorListPreference.equals("green")
				|| ColorListPreference.equals("darkgreen")) {

			setBtnImg = (BitmapDrawable) getResources().getDrawable(
					R.drawable.set_normal_btn_green);
			setBtnImg.getBitmap();

		} else if (ColorListPreference.equals("purple")
				|| ColorListPreference.equals("darkpurple")) {

			setBtnImg = (BitmapDrawable) getResources().getDrawable(
					R.drawable.set_normal_btn_purple);
			setBtnImg.getBitmap();

		}

		// In retro mode the retro set image replaces whatever colour was picked above.
		if (HybridStopwatch.retro) {

			setBtnImg = (BitmapDrawable) getResources().getDrawable(
					R.drawable.set_normal_btn_retro);
			setBtnImg.getBitmap();

		}

		// When no colour name matched in colorTheme, secHandImg is still null here and gets the
		// default second hand.
		if (secHandImg == null) {
			secHandImg = (BitmapDrawable) getResources().getDrawable(
					R.drawable.sec_hand);
		}

		secHandImg.getBitmap();

		circleSecImg = (BitmapDrawable) getResources().getDrawable(
				R.drawable.icon);

		circleSecImg.getBitmap();

		mFace = Typeface.createFromAsset(getContext().getAssets(),
				"fonts/Roboto-Thin.ttf");
		mFace2 = Typeface.createFromAsset(getContext().getAssets(),
				"fonts/Roboto-BoldCondensed.ttf");

		// Uses int arithmetic before the float conversion; for example a 562-wide base and a
		// 200-high hand give (562 - 400) / 2 = 81.
		baseImageMargin = (stopwatchBaseImg.getIntrinsicWidth() - secHandImg
				.getIntrinsicHeight() * 2) / 2;

		// A base at least as wide as the screen is drawn 20 pixels narrower than the screen with
		// its ratio kept; a smaller one keeps its intrinsic size. Example: a 600x700 image on a
		// 540-pixel screen becomes 520 wide and 520 * 700 / 600 ≈ 606 high.
		if (stopwatchBaseImg.getIntrinsicWidth() >= screenWidth) {

			stopwatchBaseImgDiff = (float) stopwatchBaseImg.getIntrinsicHeight()
					/ (float) stopwatchBaseImg.getIntrinsicWidth();

			stopwatchBaseImgXpos = screenWidth - 20;
			stopwatchBaseImgYpos = stopwatchBaseImgXpos * stopwatchBaseImgDiff;

		} else {

			stopwatchBaseImgDiff = (float) stopwatchBaseImg.getIntrinsicHeight()
					/ (float) stopwatchBaseImg.getIntrinsicWidth();

			stopwatchBaseImgXpos = stopwatchBaseImg.getIntrinsicWidth();
			stopwatchBaseImgYpos = stopwatchBaseImg.getIntrinsicHeight();

		}

		paintHands.setAntiAlias(true);
		paintHands.setFilterBitmap(true);

		mySprite2 = getResources().getDrawable(R.drawable.lap_hand);

		mTextPaint.setAntiAlias(true);
		// With right alignment the x passed to drawText is where the digits end, so the minutes
		// grow leftward; landscape frames switch this paint to centre.
		mTextPaint.setTextAlign(Align.RIGHT);

		mTextPaint2.setAntiAlias(true);
		mTextPaint3.setAntiAlias(true);
		mTextPaint3.setTextAlign(Align.RIGHT);
		startBtnTxtPaint.setTypeface(mFace2);
		startBtnTxtPaint.setAntiAlias(true);
		startBtnTxtPaint.setTextAlign(Align.CENTER);

		hoursTxtPaint.setAntiAlias(true);
		hoursTxtPaint.setTypeface(mFace);

		secondsTxtPaint.setAntiAlias(true);
		secondsTxtPaint.setTypeface(mFace);

		// *** Paint for Laps ***//
		lapTextPaint = new Paint();
		lapTextPaint.setAntiAlias(true);
		lapTextPaint.setColor(Color.WHITE);
		lapTextPaint.setTextAlign(Align.CENTER);

		// *** Paint for Timer Circle Buttons ***//
		dragCircleTextPaint = new Paint();
		dragCircleTextPaint.setAntiAlias(true);
		dragCircleTextPaint.setColor(Color.WHITE);
		dragCircleTextPaint.setTextAlign(Align.CENTER);

		// *** Paint for Timer Label ***//
		timerLabelPaint.setAntiAlias(true);
		timerLabelPaint.setColor(Color.WHITE);
		timerLabelPaint.setTextAlign(Align.CENTER);

		// *** Paint for Shortcut Button ***//
		shortCutButtons.setAntiAlias(true);
		shortCutButtons.setColor(Color.WHITE);
		shortCutButtons.setTextAlign(Align.CENTER);

		// *** Paint for Guide Lines and Other Stuff ***//
		circleSecPaint.setAntiAlias(true);
		circleSecCenterPaint.setAntiAlias(true);
		circleMinPaint.setAntiAlias(true);
		circleMinCenterPaint.setAntiAlias(true);

		mTextPaint.setTypeface(mFace);
		dragCircleTextPaint.setTypeface(mFace);
		timerLabelPaint.setTypeface(lapCountFace);
		shortCutButtons.setTypeface(lapCountFace);
		mTextPaint2.setTypeface(lapCountFace);
		mTextPaint3.setTypeface(mFace);

		myArcMinutePaint.setColor(timerArcColor);
		myArcMinutePaint.setAntiAlias(true);
		myArcMinutePaint.setStyle(Style.STROKE);
		// scaleFactor and scaledByDPI are still 0 at this point; onDraw sets the real stroke width
		// on every frame once they are known.
		myArcMinutePaint.setStrokeWidth(24 * scaleFactor * scaledByDPI);

		// Copying the arc paint keeps its stroke style; the glow is then widened to a fixed 35
		// pixels and softened with a 10-pixel normal blur.
		_paintBlur.set(myArcMinutePaint);
		_paintBlur.setColor(timerArcColor);
		_paintBlur.setStrokeWidth(35);
		_paintBlur.setMaskFilter(new BlurMaskFilter(10,
				BlurMaskFilter.Blur.NORMAL));

		_paintBlurMinutes.set(myArcMinutePaint);
		// The minute-hand glow takes the start-button text colour rather than the arc colour.
		_paintBlurMinutes.setColor(startBtnTxtColor);
		_paintBlurMinutes.setStrokeWidth(35);
		_paintBlurMinutes.setMaskFilter(new BlurMaskFilter(10,
				BlurMaskFilter.Blur.NORMAL));

		// retroValue shrinks the landscape base and retroYpos lifts the whole layout. Screen sizes
		// 2, 3 and 4 get their own pairs, any other size keeps 35 and 22, and portrait or
		// non-retro uses 0 for both.
		if (HybridStopwatch.retro && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

			retroValue = 35;
			retroYpos = 22;
			
			if (HybridStopwatch.screenSize == 2) {
				
				retroValue = 35;
				retroYpos = 10;
				
			} else if (HybridStopwatch.screenSize == 3) {
				
				retroValue = 35;
				retroYpos = 22;
				
			} else if (HybridStopwatch.screenSize == 4) {
				
				retroValue = 50;
				retroYpos = 26;
				
			}
			
		} else {

			retroValue = 0;
			retroYpos = 0;

		}

	}

	/**
	 * Sets the palette from the HybridStopwatch flags and swaps the second-hand and button
	 * drawables for the stored colour name. Because it replaces drawable objects, bounds set on
	 * the old ones are lost, but onDraw sets every bound again on each frame.
	 */
	public void colorTheme() {
		if (HybridStopwatch.lightOrDark == 0) {
			themeLightDark = 0;
			circleMinPaint.setColor(0x336C6C6C);
			circleMinCenterPaint.setColor(0xFF6C6C6C);
		} else {
			themeLightDark = 1;
			circleMinPaint.setColor(0x339E8A80);
			circleMinCenterPaint.setColor(0xFF9E8A80);
		}

		// These paints follow the action bar colour; timerArcColor is reset to it on every call,
		// and only the retro blue, green and pink branches replace it afterwards.
		circleSecCenterPaint.setColor(HybridStopwatch.actionBarColor);
		mTextPaint2.setColor(HybridStopwatch.actionBarColor);
		mTextPaint3.setColor(HybridStopwatch.actionBarColor);
		timerArcColor = HybridStopwatch.actionBarColor;
		secondsTxtPaint.setColor(HybridStopwatch.actionBarColor);
		timerLabelPaint.setColor(startBtnTxtColor);

		if (HybridStopwatch.retro) {

			// Only the four retro colour names are handled; any other name leaves the images
			// loaded before the call in place.
			if (ColorListPreference.equals("retroorange")) {

				secHandImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.sec_hand_retro);

				startBtnImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.start_normal_orange_btn_retro);

				stopBtnImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.start_down_orange_btn_retro);

				resetBtnImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.reset_normal_btn_retro);

				resetdownBtnImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.reset_down_btn_retro);

				startBtnTxtColor = 0xFF62200E;
				startBtnTxtStrokeColor = 0xFFF77531;

			} else if (ColorListPreference.equals("retroblue")) {

				secHandImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.sec_hand_blue_retro);

				startBtnImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.start_normal_blue_btn_retro);

				stopBtnImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.start_down_blue_btn_retro);

				resetBtnImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.reset_normal_blue_btn_retro);

				resetdownBtnImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.reset_down_btn_blue_retro);

				startBtnTxtColor = 0xFF00316F;
				startBtnTxtStrokeColor = 0xFF14C2F4;
				timerArcColor = 0xFF0097EA;

			} else if (ColorListPreference.equals("retrogreen")) {
				secHandImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.sec_hand_green_retro);

				startBtnImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.start_normal_green_btn_retro);

				stopBtnImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.start_down_green_btn_retro);

				resetBtnImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.reset_normal_green_btn_retro);

				resetdownBtnImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.reset_down_btn_green_retro);

				startBtnTxtColor = 0xFF2E4C0C;
				startBtnTxtStrokeColor = 0xFF90D329;
				timerArcColor = 0xFF7CBE00;

			} else if (ColorListPreference.equals("retropink")) {
				secHandImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.sec_hand_pink_retro);

				startBtnImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.start_normal_pink_btn_retro);

				stopBtnImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.start_down_pink_btn_retro);

				resetBtnImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.reset_normal_pink_btn_retro);

				resetdownBtnImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.reset_down_btn_pink_retro);

				startBtnTxtColor = 0xFF830229;
				startBtnTxtStrokeColor = 0xFFFD62B4;
				timerArcColor = 0xFFEA155A;
			}

		} else {

			// For the non-retro themes, the plain and dark variant of each colour share one
			// second-hand image and one translucent ring colour for the second handle.
			if (ColorListPreference.equals("orange")
					|| ColorListPreference.equals("darkorange")) {

				circleSecPaint.setColor(0x33FD5900);
				secHandImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.sec_hand);

			} else if (ColorListPreference.equals("blue")
					|| ColorListPreference.equals("darkblue")) {

				circleSecPaint.setColor(0x3300AAFF);
				secHandImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.sec_hand_blue);

			} else if (ColorListPreference.equals("green")
					|| ColorListPreference.equals("darkgreen")) {

				circleSecPaint.setColor(0x3327AE60);
				secHandImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.sec_hand_green);

			} else if (ColorListPreference.equals("purple")
					|| ColorListPreference.equals("darkpurple")) {

				circleSecPaint.setColor(0x33AA43B3);
				secHandImg = (BitmapDrawable) getResources().getDrawable(
						R.drawable.sec_hand_purple);

			}
		}
	}

	/**
	 * The text size comes from the scale of the last drawn frame, so before the first onDraw it
	 * works out to 0.
	 */
	public void resetPaintNormalBtn(String text, int textColor) {

		resetBtnTxtPaint.setAntiAlias(true);
		resetBtnTxtPaint.setTextSize(resetTextSize * scaleFactor * scaledByDPI);
		resetBtnTxtPaint.setColor(textColor);
		resetBtnTxtPaint.setTypeface(lapCountFace);
		resetBtnTxtPaint.setTextAlign(Align.CENTER);

	}

	private int timerArcColor;

	private float scaleFactor, startTextSize, resetTextSize;
	private SharedPreferences prefs;
	private String ColorListPreference;

	private int startBtnTxtStrokeColor, retroValue, retroYpos;

	protected BitmapDrawable shinyImg;

	/**
	 * Paints in a fixed order so later layers cover earlier ones: background, base image, digits
	 * and captions, minute hand, second hand, idle-only handles and shortcuts, glow arcs, timer
	 * disc, progress arc, retro shine, start button and its text, then the reset and set buttons.
	 */
	protected void onDraw(Canvas canvas) {

		if (HybridStopwatch.retro) {

			canvas.drawColor(0xFF21272E);

		} else {

			if (themeLightDark == 0) {
				canvas.drawColor(0xFFEFEFEF);
			} else {
				canvas.drawColor(0xFF261F1C);
			}
		}

		// The clip height, not screenHeight, is used for vertical centring, so the layout centres
		// inside the area the view actually draws.
		canvas.getClipBounds(dstRect);
		canvasHeight = dstRect.height();

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// In landscape the base width follows the canvas height minus retroValue, and its
			// height follows the stored ratio.
			stopwatchBaseImgXpos = canvasHeight - retroValue;
			stopwatchBaseImgYpos = stopwatchBaseImgXpos * stopwatchBaseImgDiff;
		}

		// Timer Area Position
		stopwatchBaseImg.setBounds((int) (screenWidth - stopwatchBaseImgXpos) / 2,
						(int) ((canvasHeight - stopwatchBaseImgYpos) / 2) - retroYpos,
						(int) (stopwatchBaseImgXpos
								+ (screenWidth - stopwatchBaseImgXpos) / 2),
						(int) (stopwatchBaseImgYpos
								+ (canvasHeight - stopwatchBaseImgYpos) / 2) - retroYpos);
		
		// Bounds centre the base horizontally on the screen and vertically on the canvas, then
		// lift it by retroYpos; for example a 520-wide base on a 540-pixel screen spans 10 to 530.
		stopwatchBaseImg.draw(canvas);

		
		// ****** MACHINE BASE BEGINS *****//
		Rect swBaseImgBounds = stopwatchBaseImg.getBounds();
		int swBaseImgbottom = swBaseImgBounds.bottom;
		int swBaseImgright = swBaseImgBounds.right;
		int swBaseImgtop = swBaseImgBounds.top;
		int swBaseImgleft = swBaseImgBounds.left;

		// Drawn width over intrinsic width: 1 when the base is shown at its own size, below 1 when
		// it was shrunk to fit.
		scaleFactor = ((float) (swBaseImgright - swBaseImgleft) / (float) stopwatchBaseImg
				.getIntrinsicWidth());

		scaledByDPI = (float) stopwatchBaseImg.getIntrinsicWidth() / 562;

		// Example: a base drawn 520 wide gives scaleFactor * scaledByDPI = 520 / 562 ≈ 0.925, so
		// this is about 46 pixels and the 65-unit digit size below is about 60 pixels.
		handButtonExtra = 50 * scaleFactor * scaledByDPI;

		mTextPaint.setTextSize(65 * scaleFactor * scaledByDPI);
		mTextPaint2.setTextSize(65 * scaleFactor * scaledByDPI);
		mTextPaint3.setTextSize(40 * scaleFactor * scaledByDPI);

		timerLabelPaint.setTextSize(25 * scaleFactor * scaledByDPI);

		// *** Paint Drag Circles Text ***//
		dragCircleTextPaint.setTextSize(35 * scaleFactor * scaledByDPI);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

			// scaleFactor2 is captured only on the first landscape frame after
			// HybridStopwatch.orientationChanged is raised and is reused afterwards, so landscape
			// text sizes stay fixed until the next orientation change.
			if (HybridStopwatch.orientationChanged) {

				HybridStopwatch.scaleFactor2 = scaleFactor;

				HybridStopwatch.orientationChanged = false;

			}

			mTextPaint.setTextSize(110 * HybridStopwatch.scaleFactor2 * scaledByDPI);
			mTextPaint2.setTextSize(110 * HybridStopwatch.scaleFactor2 * scaledByDPI);
			mTextPaint3.setTextSize(62 * HybridStopwatch.scaleFactor2 * scaledByDPI);

			lapTextPaint.setTextSize(37 * HybridStopwatch.scaleFactor2 * scaledByDPI);
			lapTextPaint.setColor(hoursTxtPaint.getColor());
			lapTextPaint.setTypeface(mFace);

			hoursTxtPaint.setTextSize(25 * HybridStopwatch.scaleFactor2 * scaledByDPI);
			secondsTxtPaint.setTextSize(25 * HybridStopwatch.scaleFactor2 * scaledByDPI);

			mTextPaint.setTextAlign(Align.CENTER);
			mTextPaint2.setTextAlign(Align.RIGHT);
			mTextPaint3.setTextAlign(Align.LEFT);

			hoursTxtPaint.setTextAlign(Align.LEFT);
			secondsTxtPaint.setTextAlign(Align.LEFT);
			lapTextPaint.setTextAlign(Align.LEFT);

			// Landscape puts characters 0 to 4 (hours and minutes) centred in the margin left of
			// the base, and characters 6 and 7 (seconds) right-aligned in the right margin;
			// subtracting (descent + ascent) / 2 centres each run vertically on its y.
			if (HybridStopwatch.CheckboxPrefshowMillis) {

				canvas.drawText(
						"" + HybridTimerView.timeDisplay.subSequence(0, 5),
						(swBaseImgleft / 2 + (12 * HybridStopwatch.scaleFactor2 * scaledByDPI)),
						(swBaseImgbottom / 2 - (mTextPaint.descent() + mTextPaint.ascent()) / 2 - 50
								* HybridStopwatch.scaleFactor2 * scaledByDPI),
						mTextPaint);

				canvas.drawText(
						"" + HybridTimerView.timeDisplay.subSequence(6, 8),
						(canvas.getWidth() + swBaseImgright) / 2
								- (22 * HybridStopwatch.scaleFactor2 * scaledByDPI),
						(swBaseImgbottom / 2)
								- (mTextPaint2.descent() + mTextPaint2.ascent()) / 2 - 50
								* HybridStopwatch.scaleFactor2 * scaledByDPI,
						mTextPaint2);

				// Same anchor as the seconds but with a left-aligned paint, so the milliseconds
				// (characters 8 to 11) start where the right-aligned seconds end.
				canvas.drawText(
						"" + HybridTimerView.timeDisplay.subSequence(8, 12),
						(canvas.getWidth() + swBaseImgright) / 2
								- (22 * HybridStopwatch.scaleFactor2 * scaledByDPI),
						(swBaseImgbottom / 2)
								- (mTextPaint2.descent() + mTextPaint2.ascent()) / 2 - 50
								* HybridStopwatch.scaleFactor2 * scaledByDPI,
						mTextPaint3);

			} else {

				canvas.drawText(
						"" + HybridTimerView.timeDisplay.subSequence(0, 5),
						(swBaseImgleft / 2 + (12 * HybridStopwatch.scaleFactor2 * scaledByDPI)),
						(swBaseImgbottom / 2 - (mTextPaint.descent() + mTextPaint.ascent()) / 2 - 50
								* HybridStopwatch.scaleFactor2 * scaledByDPI),
						mTextPaint);

				canvas.drawText(
						"" + HybridTimerView.timeDisplay.subSequence(6, 8),
						(canvas.getWidth() + swBaseImgright) / 2
								- (22 * HybridStopwatch.scaleFactor2 * scaledByDPI),
						(swBaseImgbottom / 2)
								- (mTextPaint2.descent() + mTextPaint2.ascent()) / 2 - 50
								* HybridStopwatch.scaleFactor2 * scaledByDPI,
						mTextPaint2);
			}

			// Captions sit 110 units above the digits' reference line: hours and minutes on the
			// left, seconds on the right.
			canvas.drawText(
					hoursText + " / " + minutesText,
					(swBaseImgleft / 2 - 110 * HybridStopwatch.scaleFactor2
							* scaledByDPI),
					(swBaseImgbottom / 2 - 110 * HybridStopwatch.scaleFactor2
							* scaledByDPI), hoursTxtPaint);

			canvas.drawText((secondsText), ((canvas.getWidth() + swBaseImgright) / 2 - 130
					* HybridStopwatch.scaleFactor2 * scaledByDPI), (swBaseImgbottom / 2 - 110
					* HybridStopwatch.scaleFactor2 * scaledByDPI),
					secondsTxtPaint);

			// With no label, the left column shows the "timer set" caption in the hours paint;
			// with a label, the label itself in the seconds paint.
			if (HybridTimerView.timer_label == null || HybridTimerView.timer_label.length() == 0) {

				canvas.drawText(
						(timersetString),
						(swBaseImgleft / 2 - 110 * HybridStopwatch.scaleFactor2
								* scaledByDPI),
						(swBaseImgbottom / 2 + 40 * HybridStopwatch.scaleFactor2
								* scaledByDPI), hoursTxtPaint);

			} else {
				canvas.drawText(
						""
								+ HybridTimerView.timer_label,
						(swBaseImgleft / 2 - 110 * HybridStopwatch.scaleFactor2
								* scaledByDPI),
						(swBaseImgbottom / 2 + 40 * HybridStopwatch.scaleFactor2
								* scaledByDPI), secondsTxtPaint);

			}

			canvas.drawText((elapsedString), ((canvas.getWidth() + swBaseImgright) / 2 - 130
					* HybridStopwatch.scaleFactor2 * scaledByDPI), (swBaseImgbottom / 2 + 40
					* HybridStopwatch.scaleFactor2 * scaledByDPI),
					hoursTxtPaint);

			// The right column shows elapsedTimerMillis as a raw number under the elapsed caption,
			// and the left column shows finalTimer passed through millisFormat.
			canvas.drawText(
					"" + HybridStopwatchFragmentTimer.elapsedTimerMillis,
					((canvas.getWidth() + swBaseImgright) / 2 - 130 * HybridStopwatch.scaleFactor2
							* scaledByDPI),
					(swBaseImgbottom / 2 + 80 * HybridStopwatch.scaleFactor2
							* scaledByDPI), lapTextPaint);

			canvas.drawText("" + HybridStopwatchFragmentTimer.millisFormat(HybridStopwatchFragmentTimer.finalTimer),
					(swBaseImgleft / 2 - 110 * HybridStopwatch.scaleFactor2
							* scaledByDPI),
					(swBaseImgbottom / 2 + 80 * HybridStopwatch.scaleFactor2
							* scaledByDPI), lapTextPaint);
		} else {

			if (HybridStopwatch.retro) {

				if (HybridStopwatch.CheckboxPrefshowMillis) {

					float topValue = 10;
					// Canvases 320 pixels wide or narrower get a top offset of 30 units instead of
					// 10, moving the digits lower.
					if (dstRect.width() <= 320) {

						topValue = 30;

					}

					// Portrait splits timeDisplay at character 6. With the constructor's
					// alignments, the right-aligned hours and minutes end at this x and the
					// seconds start at it.
					canvas.drawText(
							"" + HybridTimerView.timeDisplay.subSequence(0, 6),
							(canvas.getWidth() / 2 + (10 * scaleFactor * scaledByDPI)),
							(swBaseImgtop / 2 + (scaleFactor * topValue * scaledByDPI) - (mTextPaint.descent() + mTextPaint.ascent()) / 2),
							mTextPaint);

					canvas.drawText(
							"" + HybridTimerView.timeDisplay.subSequence(6, 8),
							(canvas.getWidth() / 2 + (10 * scaleFactor * scaledByDPI)),
							(swBaseImgtop / 2 + (scaleFactor * topValue * scaledByDPI))
									- (mTextPaint2.descent() + mTextPaint2.ascent()) / 2,
							mTextPaint2);

					// Milliseconds start 153.5 units right of centre, past the seconds, in the
					// smaller mTextPaint3.
					canvas.drawText(
							"" + HybridTimerView.timeDisplay.subSequence(8, 12),
							(canvas.getWidth() / 2 + (153.5f * scaleFactor * scaledByDPI)),
							(swBaseImgtop / 2 + (scaleFactor * topValue * scaledByDPI))
									- (mTextPaint2.descent() + mTextPaint2.ascent()) / 2,
							mTextPaint3);

				} else {

					float topValue = 10;
					if (dstRect.width() <= 320) {

						topValue = 30;

					}

					canvas.drawText(
							"" + HybridTimerView.timeDisplay.subSequence(0, 6),
							(canvas.getWidth() / 2 + (50 * scaleFactor * scaledByDPI)),
							(swBaseImgtop / 2 + (scaleFactor * topValue * scaledByDPI) - (mTextPaint.descent() + mTextPaint.ascent()) / 2),
							mTextPaint);

					canvas.drawText(
							"" + HybridTimerView.timeDisplay.subSequence(6, 8),
							(canvas.getWidth() / 2 + (50 * scaleFactor * scaledByDPI)),
							(swBaseImgtop / 2 + (scaleFactor * topValue * scaledByDPI))
									- (mTextPaint2.descent() + mTextPaint2.ascent()) / 2,
							mTextPaint2);
				}

				// Retro sets its own label colour on every frame, replacing the one set in
				// colorTheme.
				timerLabelPaint.setColor(0xFFBEA79C);
				// On narrow canvases the label goes 300 units below the canvas centre, otherwise
				// 290 units above it.
				if (dstRect.width() <= 320) {

					canvas.drawText(
							"" + HybridTimerView.timer_label,
							canvas.getWidth() / 2,
							(canvasHeight / 2 + (300 * scaleFactor * scaledByDPI)),
							timerLabelPaint);

				} else {

					canvas.drawText(
							"" + HybridTimerView.timer_label,
							canvas.getWidth() / 2,
							(canvasHeight / 2 - (290 * scaleFactor * scaledByDPI)),
							timerLabelPaint);

				}

			} else {

				if (HybridStopwatch.CheckboxPrefshowMillis) {

					canvas.drawText(
							"" + HybridTimerView.timeDisplay.subSequence(0, 6),
							(canvas.getWidth() / 2 + (10 * scaleFactor * scaledByDPI)),
							(float) (swBaseImgtop / 2)
									- (mTextPaint.descent() + mTextPaint.ascent()) / 2,
							mTextPaint);

					canvas.drawText(
							"" + HybridTimerView.timeDisplay.subSequence(6, 8),
							(canvas.getWidth() / 2 + (10 * scaleFactor * scaledByDPI)),
							(float) (swBaseImgtop / 2)
									- (mTextPaint2.descent() + mTextPaint2.ascent()) / 2,
							mTextPaint2);

					canvas.drawText(
							"" + HybridTimerView.timeDisplay.subSequence(8, 12),
							(canvas.getWidth() / 2 + (153.5f * scaleFactor * scaledByDPI)),
							(float) (swBaseImgtop / 2)
									- (mTextPaint2.descent() + mTextPaint2.ascent()) / 2,
							mTextPaint3);

				} else {

					canvas.drawText(
							"" + HybridTimerView.timeDisplay.subSequence(0, 6),
							(canvas.getWidth() / 2 + (50 * scaleFactor * scaledByDPI)),
							(float) (swBaseImgtop / 2)
									- (mTextPaint.descent() + mTextPaint.ascent()) / 2,
							mTextPaint);

					canvas.drawText(
							"" + HybridTimerView.timeDisplay.subSequence(6, 8),
							(canvas.getWidth() / 2 + (50 * scaleFactor * scaledByDPI)),
							(float) (swBaseImgtop / 2)
									- (mTextPaint2.descent() + mTextPaint2.ascent()) / 2,
							mTextPaint2);
				}

				// Non-retro always draws the label 175 units below the canvas centre, even when it
				// is empty.
				canvas.drawText(
						"" + HybridTimerView.timer_label,
						canvas.getWidth() / 2,
						(canvasHeight / 2 + (175 * scaleFactor * scaledByDPI)),
						timerLabelPaint);

			}
		}

		// DRAW TIMER MIN HAND BEGINS "TIMER MODE" ONLY
		rotation = gradosSegundos;
		rotationMinutes = degreeMinutes;
		lapRotation = lapRotationGrados;

		// *** IMAGE CALCULATED POSITION *** //
		int secHandImgXpos = (swBaseImgright + swBaseImgleft) / 2;
		// The hand pivot is the horizontal centre of the base and the vertical centre of the
		// canvas, lifted by retroYpos like the base itself.
		int secHandImgYpos = canvasHeight / 2 - retroYpos;

		// *** Draw Hand ***//
		if (HybridStopwatch.retro) {
			// The retro minute hand is not anchored at the pivot: its bottom edge sits at the top
			// of the base plus the scaled hand height plus 150.5 units.
			int minHandImgYpos = (int) ((float) swBaseImgtop + minHandImg
					.getIntrinsicHeight() * scaleFactor + ((150.5f * scaledByDPI) * scaleFactor));

			canvas.save();
			// Both minute-hand variants rotate about a point 1.2 units above the pivot rather than
			// about the pivot itself.
			canvas.rotate(rotationMinutes, secHandImgXpos, (float) secHandImgYpos - 1.2f* scaledByDPI * scaleFactor);

						minHandImg.setBounds(
					secHandImgXpos
							- (int) (minHandImg.getIntrinsicWidth() * scaleFactor / 2),
					minHandImgYpos
							- (int) (minHandImg.getIntrinsicHeight() * scaleFactor),
					
					(int) (minHandImg.getIntrinsicWidth() * scaleFactor / 2)
							+ secHandImgXpos, minHandImgYpos);
			minHandImg.setAntiAlias(true);
			minHandImg.draw(canvas);
			canvas.restore();

		} else {
			canvas.save();
			canvas.rotate(rotationMinutes, secHandImgXpos, (float) secHandImgYpos - 1.2f* scaledByDPI * scaleFactor);

			// The bottom edge of the hand sits on the pivot and the hand extends upward, so a
			// rotation of 0 points it at 12 o'clock.
			minHandImg.setBounds(
					secHandImgXpos
							- (int) (minHandImg.getIntrinsicWidth() * scaleFactor / 2),
					secHandImgYpos
							- (int) (minHandImg.getIntrinsicHeight() * scaleFactor),
					(int) (minHandImg.getIntrinsicWidth() * scaleFactor / 2)
							+ secHandImgXpos, secHandImgYpos);
			minHandImg.setAntiAlias(true);
			minHandImg.draw(canvas);
			canvas.restore();
		}
		canvas.save();

		// The second hand turns about the exact pivot and is laid out like the non-retro minute
		// hand, bottom edge on the pivot.
		canvas.rotate(rotation, secHandImgXpos, (float) secHandImgYpos);

		secHandImg.setBounds(
				secHandImgXpos
						- (int) (secHandImg.getIntrinsicWidth() * scaleFactor / 2),
				secHandImgYpos
						- (int) (secHandImg.getIntrinsicHeight() * scaleFactor),
				(int) (secHandImg.getIntrinsicWidth() * scaleFactor / 2)
						+ secHandImgXpos, secHandImgYpos);
		secHandImg.setAntiAlias(true);
		secHandImg.draw(canvas);
		canvas.restore();

		// *** DRAW CIRCLE DRAGS ***//
		if (HybridStopwatchFragmentTimer.running2 == 0) {

			// The handles and shortcuts exist only while running2 is 0; each handle starts 180
			// units straight above the pivot before it is rotated.
			startingX_sec = secHandImgXpos;
			startingY_sec = (int) ((float) secHandImgYpos - 180 * scaleFactor * scaledByDPI);

			startingY_min = (int) ((float) secHandImgYpos - 180 * scaleFactor * scaledByDPI);

			cx_sec = secHandImgXpos;
			cy_sec = secHandImgYpos;

			// startingX_sec equals cx_sec, so x1 is always 0 and each handle's offset from the
			// pivot is just (0, y1).
			double x1 = startingX_sec - cx_sec;
			double y1 = startingY_sec - cy_sec;
			double y1Min = startingY_min - cy_sec;

			// *** CIRCLE DRAG MINUTE HAND ***//
			double angle_min = rotationMinutes * Math.PI / 180; // calculate
																// Rad angle_min
																// of current

			// radius rotation
			newXcircle_min = cx_sec + Math.cos(angle_min) * x1 - Math.sin(angle_min)
					* y1Min;
			// Rotating the offset (0, y1Min) by angle_min reduces to x = cx + 180u·sin(a), y = cy
			// − 180u·cos(a); for example 90 degrees puts the handle 180 units right of the pivot,
			// level with it.
			newYcircle_min = cy_sec + Math.cos(angle_min) * y1Min + Math.sin(angle_min)
					* x1;

			// *** HIDE CIRCLE DRAGS FOR RETRO MODE ***//
			if (HybridStopwatch.retro) {

				// Retro still draws the handles and shortcuts but with zero alpha; a later
				// setColor on these paints, as colorTheme does, brings their alpha back.
				circleMinPaint.setAlpha(0);
				circleMinCenterPaint.setAlpha(0);
				circleSecPaint.setAlpha(0);
				circleSecCenterPaint.setAlpha(0);
				shortCutButtons.setAlpha(0);

			}

			canvas.drawCircle((int) newXcircle_min, (int) newYcircle_min, 25 * scaleFactor
					* scaledByDPI, circleMinPaint); // Outer ring
			canvas.drawCircle((int) newXcircle_min, (int) newYcircle_min,
					13 * scaleFactor * scaledByDPI, circleMinCenterPaint); // Central
																			// circle

			circleAddSecX = secHandImgXpos + (250 * scaleFactor * scaledByDPI);
			// The +15 circle sits 250 units right of the pivot and the +1 circle 250 units left,
			// both level with the pivot.
			circleAddSecY = secHandImgYpos;

			circleAddMinX = secHandImgXpos - (250 * scaleFactor * scaledByDPI);

			// SET SHORTCUT BUTTON TEXT SIZES
			shortCutButtons.setTextSize(20 * scaleFactor * scaledByDPI);

			// *** DRAW SHORTCUT BUTTON SMALL CIRCLE +15 SECONDS BEGINS***//
			canvas.drawCircle(circleAddSecX, circleAddSecY, 35 * scaleFactor
					* scaledByDPI, circleSecPaint);
			canvas.drawCircle(circleAddSecX, circleAddSecY, 25 * scaleFactor
					* scaledByDPI, circleSecCenterPaint);
			canvas.drawText("+15", circleAddSecX, circleAddSecY + 7 * scaleFactor
					* scaledByDPI, shortCutButtons);

			// *** DRAW SHORTCUT BUTTON SMALL CIRCLE +1 MINUTE BEGINS***/
			canvas.drawCircle(circleAddMinX, circleAddSecY, 35 * scaleFactor
					* scaledByDPI, circleMinPaint);
			canvas.drawCircle(circleAddMinX, circleAddSecY, 25 * scaleFactor
					* scaledByDPI, circleMinCenterPaint);
			canvas.drawText("+1", circleAddMinX, circleAddSecY + 7 * scaleFactor
					* scaledByDPI, shortCutButtons);

			// *** CIRCLE DRAG SECOND HAND ***//
			angle_sec = rotation * Math.PI / 180;
			// Same rotation as the minute handle, using the second-hand angle and the same
			// starting offset.
			newXcircle_sec = cx_sec + Math.cos(angle_sec) * x1 - Math.sin(angle_sec)
					* y1;
			newYcircle_sec = cy_sec + Math.cos(angle_sec) * y1 + Math.sin(angle_sec)
					* x1;

			canvas.drawCircle((int) newXcircle_sec, (int) newYcircle_sec, 25 * scaleFactor
					* scaledByDPI, circleSecPaint); // Outer ring
			canvas.drawCircle((int) newXcircle_sec, (int) newYcircle_sec,
					13 * scaleFactor * scaledByDPI, circleSecCenterPaint); // Central
																			// circle

			// *** DRAW SECOND HAND ARC GLOW EFFECT ***//
			if (HybridStopwatchFragmentTimer.secHandCircleTouch) {
				if (paintAlpha <= 255) {
					// Eases alpha toward 255 by a fifth of the gap per frame: 0, 51, 91, 123, 149
					// and so on; once it reaches 251 the integer fifth is 0 and it stops growing.
					paintAlpha = paintAlpha + ((255 - paintAlpha) / 5);
					_paintBlur.setAlpha(paintAlpha);
				}
				angleAmountMinutes = 100;

				radius = 22;

				// The glow arc's oval is the scaled timer disc inset by 22 pixels on every side.
				arcRect.set((float) secHandImgXpos - timerBaseImg.getIntrinsicWidth()
						* scaleFactor / 2 + radius, (float) secHandImgYpos - timerBaseImg.getIntrinsicHeight()
						* scaleFactor / 2 + radius, (float) secHandImgXpos + timerBaseImg.getIntrinsicWidth()
						* scaleFactor / 2 - radius, secHandImgYpos + timerBaseImg.getIntrinsicHeight()
						* scaleFactor / 2 - radius);

				if (!HybridStopwatch.retro) {
					canvas.save();
					// drawArc measures from 3 o'clock while a hand at 0 points to 12 o'clock, so
					// the sweep from rotation − 140 to rotation − 40 is centred on the hand; at
					// rotation 0 it runs from −140 to −40 around −90, straight up.
					canvas.drawArc(arcRect, rotation - 140, angleAmountMinutes, false, _paintBlur);
					canvas.restore();
				}

			} else {

				paintAlpha = 0;

			}

			// *** DRAW MIN HAND ARC GLOW EFFECT ***//
			if (HybridStopwatchFragmentTimer.minHandCircleTouch) {

				if (paintAlphaMinutes <= 255) {
					// Same easing as the second-hand glow, on its own counter, so the two glows
					// fade in independently.
					paintAlphaMinutes = paintAlphaMinutes
							+ ((255 - paintAlphaMinutes) / 5);
					_paintBlurMinutes.setAlpha(paintAlphaMinutes);
				}

				angleAmountMinutes = 100;

				radius = 22;

				arcRect.set((float) secHandImgXpos - timerBaseImg.getIntrinsicWidth()
						* scaleFactor / 2 + radius, (float) secHandImgYpos - timerBaseImg.getIntrinsicHeight()
						* scaleFactor / 2 + radius, (float) secHandImgXpos + timerBaseImg.getIntrinsicWidth()
						* scaleFactor / 2 - radius, (float) secHandImgYpos + timerBaseImg.getIntrinsicHeight()
						* scaleFactor / 2 - radius);

				if (!HybridStopwatch.retro) {
					canvas.save();
					// Centred on the minute hand in the same way as the second-hand glow is
					// centred on the second hand.
					canvas.drawArc(arcRect, rotationMinutes - 140,
							angleAmountMinutes, false, _paintBlurMinutes);
					canvas.restore();
				}

			} else {

				paintAlphaMinutes = 0;

			}

		}

		if (!HybridStopwatch.retro) {
			// The running glow only appears in non-retro themes, at full alpha, whenever running2
			// is 1.
			if (HybridStopwatchFragmentTimer.running2 == 1) {
				_paintBlur.setAlpha(255);
				if (radiusGlow >= 21) { // Shrink the glow radius towards 22

					// Eases toward 22 by a fifth of the gap per frame: 50, 44.4, 39.9, 36.3 and so
					// on; it approaches 22 from above, so the check against 21 keeps passing.
					radiusGlow = (float) (radiusGlow + ((22.0 - radiusGlow) / 5.0));

				}

				arcRect.set((float) secHandImgXpos - timerBaseImg.getIntrinsicWidth()
						* scaleFactor / 2 + radiusGlow, (float) secHandImgYpos - timerBaseImg.getIntrinsicHeight()
						* scaleFactor / 2 + radiusGlow, (float) secHandImgXpos + timerBaseImg.getIntrinsicWidth()
						* scaleFactor / 2 - radiusGlow, (float) secHandImgYpos + timerBaseImg.getIntrinsicHeight()
						* scaleFactor / 2 - radiusGlow);
				canvas.save();
				// While running, the touch branches above are skipped, so angleAmountMinutes still
				// holds the progress sweep computed further down on the previous frame; on the
				// very first frame it is 0.
				canvas.drawArc(arcRect, -90, angleAmountMinutes, false,
						_paintBlur);
				canvas.restore();
			} else {
				radiusGlow = 50;
			}
		}

		// DRAW TIMER CIRCULAR FILLER
		timerBaseImg.setBounds(
				(int) (secHandImgXpos - timerBaseImg.getIntrinsicWidth() * scaleFactor / 2),
				(int) (secHandImgYpos - timerBaseImg.getIntrinsicHeight() * scaleFactor / 2),
				(int) (secHandImgXpos + timerBaseImg.getIntrinsicWidth() * scaleFactor / 2),
				(int) (secHandImgYpos + timerBaseImg.getIntrinsicHeight()
						* scaleFactor / 2));
		// The timer disc is drawn after the glow arcs and covers them wherever it is opaque.
		timerBaseImg.draw(canvas);

		myArcMinutePaint.setColor(timerArcColor);
		myArcMinutePaint.setAntiAlias(true);
		myArcMinutePaint.setStyle(Style.STROKE);

		myArcMinutePaint.setStrokeWidth(24 * scaleFactor * scaledByDPI);

		// Sweep in degrees of the progress arc: for example 30000 of 60000 gives 180, half a turn.
		angleAmountMinutes = (float) (360 * ((float) (HybridTimerView.timeInMillis))
				/ ((float) (HybridTimerView.timerValue)));

		// The progress arc is inset 36 units from the disc edge, which scales with the base,
		// unlike the fixed-pixel glow insets.
		radius = 36 * scaleFactor * scaledByDPI;

		arcRect.set((float) secHandImgXpos - (float) timerBaseImg.getIntrinsicWidth()
				* scaleFactor / 2 + radius, (float) secHandImgYpos - (float) timerBaseImg.getIntrinsicHeight()
				* scaleFactor / 2 + radius, (float) secHandImgXpos + (float) timerBaseImg.getIntrinsicWidth()
				* scaleFactor / 2 - radius, (float) secHandImgYpos + (float) timerBaseImg.getIntrinsicHeight()
				* scaleFactor / 2 - 1 * radius);

		canvas.save();

		// Starts at −90, which is 12 o'clock, and sweeps clockwise.
		canvas.drawArc(arcRect, -90, angleAmountMinutes, false, myArcMinutePaint);

		canvas.restore();

		if (HybridStopwatch.retro && shinyImg != null) {

			shinyImg.setBounds(
					(int) (secHandImgXpos - shinyImg.getIntrinsicWidth() * scaleFactor / 2),
					(int) (secHandImgYpos - shinyImg.getIntrinsicHeight() * scaleFactor / 2),
					(int) (secHandImgXpos + shinyImg.getIntrinsicWidth() * scaleFactor / 2),
					(int) (secHandImgYpos + shinyImg.getIntrinsicHeight() * scaleFactor / 2));
			shinyImg.draw(canvas);
		}

		canvas.save();

		// The start base and both start-button states share the same scaled bounds centred on the
		// pivot.
		startbaseBtnImg.setBounds((int) (secHandImgXpos
				- (startbaseBtnImg.getIntrinsicWidth() * scaleFactor / 2)),
				(int) (secHandImgYpos - startbaseBtnImg.getIntrinsicHeight()
						* scaleFactor / 2),
				(int) (secHandImgXpos + (startbaseBtnImg.getIntrinsicWidth()
						* scaleFactor / 2)),
				(int) (secHandImgYpos + startbaseBtnImg.getIntrinsicHeight()
						* scaleFactor / 2));
		startbaseBtnImg.draw(canvas);

		startBtnImg.setBounds((int) (secHandImgXpos
				- (startBtnImg.getIntrinsicWidth() * scaleFactor / 2)),
				(int) (secHandImgYpos - startBtnImg.getIntrinsicHeight()
						* scaleFactor / 2),
				(int) (secHandImgXpos + (startBtnImg.getIntrinsicWidth()
						* scaleFactor / 2)),
				(int) (secHandImgYpos + startBtnImg.getIntrinsicHeight()
						* scaleFactor / 2));

		stopBtnImg.setBounds((int) (secHandImgXpos
				- (stopBtnImg.getIntrinsicWidth() * scaleFactor / 2)),
				(int) (secHandImgYpos - stopBtnImg.getIntrinsicHeight()
						* scaleFactor / 2),
				(int) (secHandImgXpos + (stopBtnImg.getIntrinsicWidth()
						* scaleFactor / 2)),
				(int) (secHandImgYpos + stopBtnImg.getIntrinsicHeight()
						* scaleFactor / 2));

		startBtnTxtPaint.setTextSize(startTextSize * scaleFactor * scaledByDPI);
		startBtnTxtPaint.setColor(startBtnTxtColor);

		// startBtnTocuhed picks both the pressed image and the stop text; otherwise the normal
		// image and the start text.
		if (startBtnTocuhed) {

			STARTtxt = STOPstring;
			stopBtnImg.draw(canvas);

		} else {

			STARTtxt = STARTstring;
			startBtnImg.draw(canvas);

		}

		canvas.restore();

		// Despite the local names, these are the base image bounds, so the start text is centred
		// on the base rather than on the button image.
		Rect startBtnImgBounds = stopwatchBaseImg.getBounds();
		int startBtnImgbottom = startBtnImgBounds.bottom;
		int startBtnImgright = startBtnImgBounds.right;
		int startBtnImgtop = startBtnImgBounds.top;
		int startBtnImgleft = startBtnImgBounds.left;

		startBtnTxtPaint.getTextBounds(STARTtxt, 0, STARTtxt.length(),
				startTxtPaintbounds);

		// Half the measured text height is added to the centre y, so the glyphs sit vertically
		// centred on the base.
		int startTxtheight = startTxtPaintbounds.height();

		if (HybridStopwatch.retro) {

			// In retro the button image is drawn a second time here, the text gets a coloured
			// shadow, and a thin semi-transparent outline is drawn over the fill.
			canvas.save();

			strokePaint.setAntiAlias(true);
			strokePaint.setColor(0x77000000);
			strokePaint.setTextSize(startTextSize * scaleFactor * scaledByDPI);
			strokePaint.setTypeface(mFace2);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(1);
			strokePaint.setTextAlign(Align.CENTER);

			startBtnTxtPaint.setAntiAlias(true);
			startBtnTxtPaint.setTextSize(startTextSize * scaleFactor * scaledByDPI);
			startBtnTxtPaint.setColor(startBtnTxtColor);
			startBtnTxtPaint.setTypeface(mFace2);
			startBtnTxtPaint.setTextAlign(Align.CENTER);

			if (startBtnTocuhed) {

				// The shadow falls upward when pressed and downward otherwise, in the per-colour
				// stroke colour chosen by colorTheme.
				startBtnTxtPaint.setShadowLayer(1, 0, (-1.5f) * scaleFactor * scaledByDPI,
						startBtnTxtStrokeColor);

				STARTtxt = STOPstring;
				stopBtnImg.draw(canvas);

			} else {

				STARTtxt = STARTstring;
				startBtnTxtPaint.setShadowLayer(1, 0, 1.5f * scaleFactor * scaledByDPI,
						startBtnTxtStrokeColor);
				startBtnImg.draw(canvas);

			}

			canvas.restore();

			startBtnTxtPaint.getTextBounds(STARTtxt, 0, STARTtxt.length(),
					startTxtPaintbounds);

			canvas.drawText(STARTtxt, (startBtnImgright + startBtnImgleft) / 2,
					(startBtnImgbottom + startBtnImgtop) / 2 + (startTxtheight) / 2,
					startBtnTxtPaint);
			// The outline is drawn after the fill so it lies on top of it.
			canvas.drawText(STARTtxt, (startBtnImgright + startBtnImgleft) / 2,
					(startBtnImgbottom + startBtnImgtop) / 2 + (startTxtheight) / 2,
					strokePaint);

		} else {

			canvas.drawText(STARTtxt, (startBtnImgright + startBtnImgleft) / 2,
					(startBtnImgbottom + startBtnImgtop) / 2 + (startTxtheight) / 2,
					startBtnTxtPaint);

		}

		// RESET BTN XPOS
		canvas.save();
		
		if (HybridStopwatch.retro) {

			// The retro reset button is centred 213 units right of the pivot, with its bottom edge
			// 13 units above the base's bottom; the pressed image reuses the normal image's size.
			resetBtnImg.setBounds(
					(int) (secHandImgXpos + 213 * scaleFactor* scaledByDPI- (resetBtnImg.getIntrinsicWidth()
							* scaleFactor / 2)),
					(int) (swBaseImgbottom
							- 13
							* scaleFactor* scaledByDPI
							- resetBtnImg.getIntrinsicHeight() * scaleFactor),
					(int) (secHandImgXpos + 213 * scaleFactor* scaledByDPI+ (resetBtnImg.getIntrinsicWidth()
							* scaleFactor / 2)), (int) (swBaseImgbottom
							- 13
							* scaleFactor
							* scaledByDPI));

			resetdownBtnImg.setBounds(
					(int) (secHandImgXpos + 213 * scaleFactor* scaledByDPI
							- (resetBtnImg.getIntrinsicWidth()
									* scaleFactor / 2)),
					(int) (swBaseImgbottom
							- 13
							* scaleFactor
							* scaledByDPI
							- resetBtnImg.getIntrinsicHeight() * scaleFactor),
					(int) (secHandImgXpos + 213 * scaleFactor* scaledByDPI + (resetBtnImg
							.getIntrinsicWidth() * scaleFactor / 2)),
					(int) (swBaseImgbottom
							- 13
							* scaleFactor
							* scaledByDPI));

		} else {

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// Replaces scaleFactor for the rest of this frame only; the top of the next frame
				// computes it again from the base bounds.
				scaleFactor = HybridStopwatch.scaleFactor2;
			}

			// Non-retro anchors the reset button to the bottom-right corner of the clip area.
			resetBtnImg.setBounds((int) (screenWidth - (resetBtnImg.getIntrinsicWidth() * scaleFactor)),
					(int) (dstRect.bottom - resetBtnImg.getIntrinsicHeight() * scaleFactor),
					(int) screenWidth, dstRect.bottom);

			resetdownBtnImg.setBounds((int) (screenWidth - (resetBtnImg.getIntrinsicWidth() * scaleFactor)),
					(int) (dstRect.bottom - resetBtnImg.getIntrinsicHeight() * scaleFactor),
					(int) screenWidth, dstRect.bottom);
			
		}

		
		// The pressed reset image is shown for state 2, the normal one for 1, and nothing for any
		// other state.
		if (resetTouched == 2) {

			resetdownBtnImg.draw(canvas);

		} else if (resetTouched == 1) {

			resetBtnImg.draw(canvas);

		}

		canvas.restore();
		        
		canvas.save();
		
		// setBtnDownImg is loaded only by the constructor's retro branch, so this layout runs only
		// in retro; the set button is centred 212 units left of the pivot.
		if (HybridStopwatch.retro && setBtnDownImg != null) {

			setBtnImg.setBounds(
					(int) (secHandImgXpos - 212 * scaleFactor* scaledByDPI- (setBtnImg.getIntrinsicWidth()
							* scaleFactor / 2)),
					(int) (swBaseImgbottom
							- 13
							* scaleFactor
							* scaledByDPI
							- setBtnImg.getIntrinsicHeight() * scaleFactor),
					(int) (secHandImgXpos - 212 * scaleFactor* scaledByDPI + (setBtnImg.getIntrinsicWidth()
							* scaleFactor / 2)), (int) (swBaseImgbottom
							- 13
							* scaleFactor
							* scaledByDPI));

			setBtnDownImg
					.setBounds(
							(int) (secHandImgXpos
									- 212
									* scaleFactor
									* scaledByDPI
									- (setBtnImg.getIntrinsicWidth()
											* scaleFactor / 2)),
							(int) (swBaseImgbottom
									- 13
									* scaleFactor
									* scaledByDPI

									- setBtnImg.getIntrinsicHeight()
									* scaleFactor),
							(int) (secHandImgXpos
									- 212
									* scaleFactor* scaledByDPI + (setBtnImg
									.getIntrinsicWidth() * scaleFactor / 2)),
							(int) (swBaseImgbottom
									- 13
									* scaleFactor
									* scaledByDPI));

			// Pressed image for 2, normal for 1, nothing otherwise.
			if (lapTouched == 2) {

				setBtnDownImg.draw(canvas);

			} else if (lapTouched == 1) {

				setBtnImg.draw(canvas);

			}
		} else {
			
				// SET BTN XPOS
			
				setBtnImg.setBounds((int) (0),
						(int) (dstRect.bottom - setBtnImg
								.getIntrinsicHeight() * scaleFactor),
						(int) (setBtnImg.getIntrinsicWidth() * scaleFactor),
						dstRect.bottom);

		
			// Non-retro always draws the normal set image, anchored to the bottom-left corner of
			// the clip area.
			setBtnImg.draw(canvas);

		}

		canvas.restore();

		lapBtnTxtPaint.setAntiAlias(true);
		lapBtnTxtPaint.setColor(0xFF9F9061);
		lapBtnTxtPaint.setTypeface(lapCountFace);
		// The shadow offset scales with scaleFactor, which in non-retro landscape has been
		// replaced by scaleFactor2 at this point in the frame.
		lapBtnTxtPaint.setShadowLayer(1, 0, 1.7f * scaleFactor * scaledByDPI, Color.WHITE);
		lapBtnTxtPaint.setTextAlign(Align.CENTER);

	}

	/**
	 * Base sizes of the start and reset text in 562-unit base terms, later multiplied by the frame
	 * scale. Russian gets smaller sizes; Estonian, German and every other language share 45 and
	 * 35.
	 */
	public void setTextSizeByLang() {
		
		if (lang.equals("ru")) {
			
			startTextSize = 43;
			resetTextSize = 27;
			
		} else if (lang.equals("et")) {
			
			startTextSize = 45;
			resetTextSize = 35;
			
		} else if (lang.equals("de")) {
			
			startTextSize = 45;
			resetTextSize = 35;
			
		} else {
			
			startTextSize = 45;
			resetTextSize = 35;
			
		}
	}
}
