/*
 * Draws a stopwatch face on a canvas: a base dial image sized to the screen, the time as text,
 * rotating minute, second and lap hands, a sliding lap label, and start, reset and lap button
 * images in their normal or pressed state. The constructor reads the color preference, the device
 * language and static flags on HybridStopwatch to choose a retro, light or dark asset set, and it
 * prepares the paints. onDraw then reads the static time text, lap count, hand angles and flags.
 * Apart from the lap label position and the default lap text, this class never assigns those
 * values, so they must be set before a redraw. Sizes are derived from the drawn width of the base
 * image, so one set of layout numbers serves every screen.
 */
package com.lansabex.stopwatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.Locale;

/**
 * A View whose whole face is painted in onDraw. The touch states it shows (resetTouched,
 * lapTouched, startBtnTocuhed) are only read here, never changed.
 */
public class HybridStopwatchView extends View{

	/**
	 * When true, onDraw draws the lap hand and, in portrait non-retro mode, the sliding lap label
	 * with the lap number and last lap time. It is static, so every instance of this view shares
	 * one value.
	 */
	public static Boolean lapVisibility = false;
	public static Boolean timerVisibility = false;
	/**
	 * While true, each portrait non-retro frame with lapVisibility set pulls the lap label a fifth
	 * of the way toward the point (-132, 240), after the usual easing step.
	 */
	public static boolean reset = false;
	/**
	 * Chooses between the start and stop images, and between STARTstring and STOPstring for the
	 * button text; false shows start.
	 */
	public static boolean startBtnTocuhed;
	/**
	 * Horizontal offset of the lap label from the dial pivot, in unscaled dial units. It is
	 * static, so the slide position outlives any one instance; it eases toward 156 and is held
	 * there.
	 */
	static int lapLabelrightX = 0;
	/**
	 * Printed with the lap text in landscape, in retro portrait and on the portrait lap label. At
	 * 1 or more it also snaps the label into place while the watch is stopped.
	 */
	public static int lapCount;
	private Typeface mFace2;
	private Typeface mFace;
	protected Paint myArcMinutePaint = new Paint();
	/**
	 * Label height above the base image's bottom edge, in unscaled units. 140 is the resting
	 * value, and the reset slide moves it toward 240.
	 */
	private int lapLabelrightY = 140;
	public float topAdMargin = 0;
	/**
	 * Field initializers like this run after View's constructor, so getResources() is already
	 * usable here and in the screen size fields below.
	 */
	public float scale = getResources().getDisplayMetrics().density;
	public Rect resetBounds;
	public Rect dstRect = new Rect();
	/**
	 * Lap time shown under the current-lap heading in landscape. The constructor replaces this
	 * default with a pattern with or without milliseconds, depending on the setting.
	 */
	public static String currentLapTimer = "00:00:00:000";
	private int canvasHeight;
	public float screenHeight = getResources().getDisplayMetrics().heightPixels;
	public float screenWidth = getResources().getDisplayMetrics().widthPixels;
	/**
	 * Intrinsic base width divided by 562, recomputed each frame. Multiplied by scaleFactor, it
	 * turns a value given for a 562-pixel-wide dial into screen pixels.
	 */
	private float scaledByDPI;
	/**
	 * Drawn base width divided by intrinsic base width, set each frame in onDraw. In landscape
	 * non-retro mode it is replaced by HybridStopwatch.scaleFactor2 before the reset and lap
	 * buttons are placed.
	 */
	private float scaleFactor;
	private float scaleFactor2;
	/**
	 * Second-hand angle in degrees, passed to Canvas.rotate about the dial pivot. At 0 the hand
	 * image stands upright above the pivot.
	 */
	public static float gradosSegundos;
	protected float rotation;
	/**
	 * Minute-hand angle in degrees. It is applied like gradosSegundos, but about a pivot slightly
	 * above the center.
	 */
	public static float degreeMinutes;
	protected float rotationMinutes;
	/**
	 * Lap-hand angle in degrees. It is only used while lapVisibility is true.
	 */
	public static float lapRotationGrados;
	protected float lapRotation;
	/**
	 * 1 draws the normal reset image and 2 the pressed one; any other value draws no reset button.
	 * lapTouched uses the same codes for the lap button.
	 */
	public int resetTouched = 1;
	public int lapTouched = 1;
	private BitmapDrawable lapLabelright;
	public float angleAmountMinutes = 0.0f;
	public long startTimer;
	public Rect startbaseBtnImgBounds;
	public int startbaseBtnImgbottom;
	public int startbaseBtnImgright;
	public int startbaseBtnImgtop;
	public int startbaseBtnImgleft;
	public boolean startTouched;
	public static long timerValue;
	public static String stopWatchModeString;
	protected float radius;
	protected BitmapDrawable stopwatchBaseImg;
	protected BitmapDrawable timerBaseImg;
	protected BitmapDrawable startbaseBtnImg;
	protected BitmapDrawable textCounterImg;
	protected BitmapDrawable resetBtnImg;
	protected BitmapDrawable topBtn;
	protected BitmapDrawable buttonShadowImg;
	protected BitmapDrawable lapBtnImg;
	protected BitmapDrawable secHandImg;
	protected BitmapDrawable minHandImg;
	protected BitmapDrawable lapHandImg;
	protected Drawable mySprite2;
	protected BitmapDrawable lapdownBtnImg;
	protected BitmapDrawable resetdownBtnImg;
	public Paint mTextPaint = new Paint();
	public Paint mTextPaint2 = new Paint();
	/**
	 * Split by fixed indices in onDraw. It must be at least 12 characters long when milliseconds
	 * are shown and at least 8 otherwise, or subSequence throws.
	 */
	public static String timeDisplay;
	public static long timeInMillis;
	public static String timer_label;
	/**
	 * Passed straight to drawText in landscape, which throws on null. In the portrait paths it is
	 * concatenated instead, where null prints as the word null.
	 */
	public static String lastLapTime;
	public String SETstring;
	private String LAPstring;
	private String STARTstring;
	private String STOPstring;
	private String currentlapString;
	public String mode_stopwatch;
	public String mode_timer;
	public String lap_main_screen;
	public boolean checkLicense;
	private int startBtnTxtColor;
	private int startBtnTxtStrokeColor;
	protected BitmapDrawable startBtnImg;
	protected BitmapDrawable stopBtnImg;
	private Paint lapTextPaint2;
	public String color_theme;
	private String ColorListPreference;
	/**
	 * Drawn height of the base image. The constructor sets it from the intrinsic size, and in
	 * landscape each frame sets it from the canvas height.
	 */
	private float stopwatchBaseImgYpos;
	/**
	 * Drawn width of the base image; with screenWidth it centers the image horizontally.
	 */
	private float stopwatchBaseImgXpos;
	/**
	 * Height-to-width ratio of the base image, kept so that any new drawn width can be turned into
	 * a matching height.
	 */
	private float stopwatchBaseImgDiff;
	private float startTextSize;
	private String lang;
	private int timerArcColor;
	protected BitmapDrawable shinyImg;
	protected int ARCSTROKEWIDTH;
	/**
	 * Pixels taken off the canvas height when sizing the base image in retro landscape; 0 in every
	 * other case.
	 */
	private int retroValue;
	/**
	 * Pixels by which the base image and the hand pivot are raised in retro landscape; 0 in every
	 * other case.
	 */
	private int retroYpos;
	private SharedPreferences prefs;
	public String screenSize;
	private Paint _paintBlur = new Paint();
	/**
	 * 0 selects the light asset set and background, 1 the dark ones. It is only consulted when
	 * retro mode is off.
	 */
	private byte themeLightDark = 0;
	private Paint strokePaint;
	private Typeface lapCountFace;
	private Rect startTxtPaintbounds = new Rect();
	private String STARTtxt;
	/**
	 * Blank final, so the constructor must assign it exactly once.
	 */
	final float baseImageMargin;
	private String hoursText;
	private String minutesText;
	private String secondsText;
	public String laplistTop;
	public String stopwatchTop;
	public String timerTop;
	private Paint lapIndicatorPaint;
	private Paint paintHands = new Paint();

	/**
	 * Loads the strings, fonts and the image set for the current theme, then sizes the base image
	 * once. In landscape, onDraw sizes it again on every frame.
	 */
	public HybridStopwatchView(Context context) {
		super(context);

		// Checked once per construction, so the default lap text follows the millisecond setting
		// as it was when the view was built.
		if (HybridStopwatch.CheckboxPrefshowMillis == true) {
			currentLapTimer = "00:00:00.000";

		} else {
			currentLapTimer = "00:00:00";

		}

		// The color value read next decides which second-hand, start, stop and reset images
		// colorTheme loads. A value that matches none of its cases leaves those fields unchanged.
		prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		ColorListPreference = prefs.getString("colorPref", "orange"); // get
																		// value
																		// of
																		// color
																		// preference
																		// in
																		// Settings
																		// and
																		// make
																		// needed
																		// changes
																		// in
																		// the
																		// onDraw
																		// method
		lang = Locale.getDefault().getLanguage();

		// Needs lang from the line above, because the language check dereferences it.
		setTextSizeByLang(); // start button text size depending on language

		STARTstring = getResources().getString(R.string.start_btn);
		STOPstring = getResources().getString(R.string.stop_btn);
		SETstring = getResources().getString(R.string.set_btn);
		LAPstring = getResources().getString(R.string.lap_btn);
		currentlapString = getResources().getString(R.string.current_lap);
		mode_stopwatch = getResources().getString(R.string.mode_stopwatch);
		mode_timer = getResources().getString(R.string.mode_timer);
		lap_main_screen = getResources().getString(R.string.lap_main_screen);
		// Lowercased with fixed Locale.US rules so that the result does not depend on the device's
		// default locale. These three labels are only drawn in landscape.
		hoursText = getResources().getString(R.string.hours_text).toLowerCase(Locale.US);
		minutesText = getResources().getString(R.string.minutes_text).toLowerCase(Locale.US);
		secondsText = getResources().getString(R.string.seconds_text).toLowerCase(Locale.US);
		laplistTop = getResources().getString(R.string.laplistUpCase_menu);
		stopwatchTop = getResources().getString(R.string.stopwatchUpCase_menu);
		timerTop =  getResources().getString(R.string.timerUpCase_menu);

		// Must run before the theme branch below, because it sets themeLightDark and
		// timerArcColor, which that branch and the blur paint read. The branch's assignments come
		// later, so where both set the same field, the branch's value is kept, except for the
		// second hand and reset images, which keep colorTheme's choice when it made one.
		colorTheme(); // call the color theme method

		if (HybridStopwatch.retro) { // retro theme
			startBtnTxtColor = 0xff7a7a7a;
			mTextPaint.setColor(0xffbea79c);
			hoursTxtPaint.setColor(0xffbea79c);
			// Each cast below throws ClassCastException if the resource is not a bitmap drawable.
			// The results of the getBitmap() calls are not kept.
			stopwatchBaseImg = (BitmapDrawable) getResources().getDrawable(R.drawable.stopwatch_base_retro);
			stopwatchBaseImg.getBitmap();
			startbaseBtnImg = (BitmapDrawable) getResources().getDrawable(R.drawable.start_base_btn_retro);
			startbaseBtnImg.getBitmap();
			if (resetBtnImg == null) resetBtnImg = (BitmapDrawable) getResources().getDrawable(R.drawable.reset_normal_btn_retro);
			resetBtnImg.getBitmap();
			if (resetdownBtnImg == null) resetdownBtnImg = (BitmapDrawable) getResources().getDrawable(R.drawable.reset_down_btn_retro);
			resetdownBtnImg.getBitmap();
			lapLabelright = (BitmapDrawable) getResources().getDrawable(R.drawable.lap_label);
			lapLabelright.getBitmap();
			timerBaseImg = (BitmapDrawable) getResources().getDrawable(R.drawable.timer_area_retro);
			timerBaseImg.getBitmap();
			minHandImg = (BitmapDrawable) getResources().getDrawable(R.drawable.min_hand_retro);
			minHandImg.getBitmap();
			lapBtnImg = (BitmapDrawable) getResources().getDrawable(R.drawable.lap_normal_btn_retro);
			lapBtnImg.getBitmap();
			lapdownBtnImg = (BitmapDrawable) getResources().getDrawable(R.drawable.lap_down_btn_retro);
			lapdownBtnImg.getBitmap();
			if (secHandImg == null) secHandImg = (BitmapDrawable) getResources().getDrawable(R.drawable.sec_hand_retro);
			secHandImg.getBitmap();
			lapHandImg = (BitmapDrawable) getResources().getDrawable(R.drawable.lap_hand_retro);
			lapHandImg.getBitmap();
			shinyImg = (BitmapDrawable) getResources().getDrawable(R.drawable.shiny_layer_retro);
			shinyImg.getBitmap();
		} else {
			// The light and dark sets differ only in the images and colors inside this block. The
			// lap buttons and hands loaded after it are shared by both.
			if (themeLightDark == 0) {
				startBtnTxtColor = 0xff7a7a7a;
				mTextPaint.setColor(0xff505050);
				hoursTxtPaint.setColor(0xff505050);
				stopwatchBaseImg = (BitmapDrawable) getResources().getDrawable(R.drawable.stopwatch_base);
				stopwatchBaseImg.getBitmap();
				startbaseBtnImg = (BitmapDrawable) getResources().getDrawable(R.drawable.start_base_btn);
				startbaseBtnImg.getBitmap();
				startBtnImg = (BitmapDrawable) getResources().getDrawable(R.drawable.start_normal_orange_btn);
				startBtnImg.getBitmap();
				stopBtnImg = (BitmapDrawable) getResources().getDrawable(R.drawable.start_down_orange_btn);
				stopBtnImg.getBitmap();
				resetBtnImg = (BitmapDrawable) getResources().getDrawable(R.drawable.reset_normal_btn);
				resetBtnImg.getBitmap();
				resetdownBtnImg = (BitmapDrawable) getResources().getDrawable(R.drawable.reset_down_btn);
				resetdownBtnImg.getBitmap();
				lapLabelright = (BitmapDrawable) getResources().getDrawable(R.drawable.lap_label);
				lapLabelright.getBitmap();
				timerBaseImg = (BitmapDrawable) getResources().getDrawable(R.drawable.timer_area);
				timerBaseImg.getBitmap();
				minHandImg = (BitmapDrawable) getResources().getDrawable(R.drawable.min_hand);
				minHandImg.getBitmap();
			} else {
				startBtnTxtColor = 0xffbea79c;
				mTextPaint.setColor(0xffbea79c);
				hoursTxtPaint.setColor(0xffbea79c);
				stopwatchBaseImg = (BitmapDrawable) getResources().getDrawable(R.drawable.stopwatch_base_dark);
				stopwatchBaseImg.getBitmap();
				startbaseBtnImg = (BitmapDrawable) getResources().getDrawable(R.drawable.start_base_btn_dark);
				startbaseBtnImg.getBitmap();
				startBtnImg = (BitmapDrawable) getResources().getDrawable(R.drawable.start_normal_btn_dark);
				startBtnImg.getBitmap();
				stopBtnImg = (BitmapDrawable) getResources().getDrawable(R.drawable.start_down_btn_dark);
				stopBtnImg.getBitmap();
				resetBtnImg = (BitmapDrawable) getResources().getDrawable(R.drawable.reset_normal_btn_dark);
				resetBtnImg.getBitmap();
				resetdownBtnImg = (BitmapDrawable) getResources().getDrawable(R.drawable.reset_down_btn_dark);
				resetdownBtnImg.getBitmap();
				lapLabelright = (BitmapDrawable) getResources().getDrawable(R.drawable.lap_label_dark);
				lapLabelright.getBitmap();
				timerBaseImg = (BitmapDrawable) getResources().getDrawable(R.drawable.timer_area_dark);
				timerBaseImg.getBitmap();
				minHandImg = (BitmapDrawable) getResources().getDrawable(R.drawable.min_hand_dark);
				minHandImg.getBitmap();
			}
			lapBtnImg = (BitmapDrawable) getResources().getDrawable(R.drawable.lap_normal_btn);
			lapBtnImg.getBitmap();
			lapdownBtnImg = (BitmapDrawable) getResources().getDrawable(R.drawable.lap_down_btn);
			lapdownBtnImg.getBitmap();
			// Fallback for a color preference that colorTheme's non-retro branch did not match.
			if (secHandImg == null) secHandImg = (BitmapDrawable) getResources().getDrawable(R.drawable.sec_hand);
			secHandImg.getBitmap();
			lapHandImg = (BitmapDrawable) getResources().getDrawable(R.drawable.lap_hand);
			lapHandImg.getBitmap();

		}
		lapIndicatorPaint = new Paint();
		lapIndicatorPaint.setAntiAlias(true);
		lapIndicatorPaint.setFilterBitmap(true);
		// mFace is the thin face for the time digits and the hour and second labels. mFace2 is the
		// bold condensed face for the start button text and its outline.
		mFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Thin.ttf");
		mFace2 = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-BoldCondensed.ttf");
		// The subtraction and division are done in int before the float assignment. A 562-wide
		// base and a 250-tall second hand give (562 - 500) / 2 = 31.
		baseImageMargin= (stopwatchBaseImg.getIntrinsicWidth() - secHandImg.getIntrinsicHeight() * 2) / 2;
		// A base at least as wide as the screen height is shrunk to screenHeight - 20 wide,
		// keeping its aspect. For example, a 600x620 base on a 580-pixel-high screen becomes 560
		// wide and about 578.7 tall. Otherwise the base keeps its intrinsic size.
		if (stopwatchBaseImg.getIntrinsicWidth() >= screenHeight) {
			stopwatchBaseImgDiff = (float) stopwatchBaseImg.getIntrinsicHeight() / (float) stopwatchBaseImg.getIntrinsicWidth();
			stopwatchBaseImgXpos = screenHeight - 20;
			stopwatchBaseImgYpos = (screenHeight - 20) * stopwatchBaseImgDiff;
		} else {
			stopwatchBaseImgDiff = (float) stopwatchBaseImg.getIntrinsicHeight() / (float) stopwatchBaseImg.getIntrinsicWidth();
			stopwatchBaseImgXpos = stopwatchBaseImg.getIntrinsicWidth();
			stopwatchBaseImgYpos = stopwatchBaseImg.getIntrinsicHeight();
		}
		paintHands.setAntiAlias(true);
		paintHands.setFilterBitmap(true);
		mySprite2 = getResources().getDrawable(R.drawable.lap_hand);
		mTextPaint.setAntiAlias(true);
		// Right alignment makes the hours and minutes end exactly at the x where the seconds start
		// in portrait, because mTextPaint2 keeps the default left alignment.
		mTextPaint.setTextAlign(Align.RIGHT);
		mTextPaint2.setAntiAlias(true);
		mTextPaint3.setAntiAlias(true);
		// Draws the millisecond part. In portrait it is right-aligned at a fixed offset from the
		// center rather than joined to the seconds.
		mTextPaint3.setTextAlign(Align.RIGHT);
		startBtnTxtPaint = new Paint();
		startBtnTxtPaint.setTypeface(mFace2);
		startBtnTxtPaint.setAntiAlias(true);
		startBtnTxtPaint.setTextAlign(Align.CENTER);
		hoursTxtPaint.setAntiAlias(true);
		hoursTxtPaint.setTypeface(mFace);
		secondsTxtPaint.setAntiAlias(true);
		secondsTxtPaint.setTypeface(mFace);
		lapTextPaint = new Paint();
		lapTextPaint.setAntiAlias(true);
		lapTextPaint.setColor(0xFFFFFFFF);
		lapTextPaint.setTextAlign(Align.CENTER);
		lapTextPaint2 = new Paint();
		lapTextPaint2.setAntiAlias(true);
		lapTextPaint2.setColor(0xFF666159);
		modeTextPaint = new Paint();
		modeTextPaint.setAntiAlias(true);
		modeTextPaint.setColor(0xFF666159);
		modeTextPaint.setTextAlign(Align.CENTER);
		mTextPaint.setTypeface(mFace);
		// Configured on every retro frame in onDraw and only drawn in retro mode.
		strokePaint = new Paint(); // start button text stroke
	    lapCountFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Condensed.ttf");
		lapTextPaint.setTypeface(lapCountFace);
		lapTextPaint2.setTypeface(lapCountFace);
		modeTextPaint.setTypeface(lapCountFace);
		mTextPaint2.setTypeface(lapCountFace);
		mTextPaint3.setTypeface(mFace);
		// set() copies myArcMinutePaint's settings as they are now, before onDraw gives that paint
		// a style and stroke width. Color, a 30-pixel stroke and a 15-pixel normal blur are then
		// set on the copy.
		_paintBlur.set(myArcMinutePaint);
		_paintBlur.setColor(timerArcColor);
		_paintBlur.setStrokeWidth(30.0f);
		_paintBlur.setMaskFilter(new BlurMaskFilter(15, Blur.NORMAL));

		// Orientation value 2 is Configuration.ORIENTATION_LANDSCAPE. Any screenSize value other
		// than 2, 3 or 4 keeps the 35 and 22 set first.
		if (HybridStopwatch.retro && getResources().getConfiguration().orientation == 2) {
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
	 * Sets the theme byte and the accent paints and arc color from HybridStopwatch, then loads
	 * color-specific images. In retro mode these are the second hand, start, stop and both reset
	 * images, plus the start text and shadow colors; otherwise only the second hand. A preference
	 * value matching no case changes no image field.
	 */
	public void colorTheme() {

		if (HybridStopwatch.lightOrDark == 0) {
			themeLightDark = 0;
		} else {
			themeLightDark = 1;
		}
		// actionBarColor is the default arc color. The retro blue, green and pink branches replace
		// it, while retro orange keeps it.
		mTextPaint2.setColor(HybridStopwatch.actionBarColor);
		mTextPaint3.setColor(HybridStopwatch.actionBarColor);
		timerArcColor = HybridStopwatch.actionBarColor;
		secondsTxtPaint.setColor(HybridStopwatch.actionBarColor);

		if (HybridStopwatch.retro) {
			if (ColorListPreference.equals("retroorange")) {
				secHandImg = (BitmapDrawable) getResources().getDrawable( R.drawable.sec_hand_retro);
				startBtnImg = (BitmapDrawable) getResources().getDrawable(R.drawable.start_normal_orange_btn_retro);
				stopBtnImg = (BitmapDrawable) getResources().getDrawable(R.drawable.start_down_orange_btn_retro);
				resetBtnImg = (BitmapDrawable) getResources().getDrawable( R.drawable.reset_normal_btn_retro);
				resetdownBtnImg = (BitmapDrawable) getResources().getDrawable( R.drawable.reset_down_btn_retro);
				startBtnTxtColor = 0xff62200e;
				startBtnTxtStrokeColor = 0xfff77531;

			} else if (ColorListPreference.equals("retroblue")) {
				secHandImg = (BitmapDrawable) getResources().getDrawable( R.drawable.sec_hand_blue_retro);
				startBtnImg = (BitmapDrawable) getResources().getDrawable( R.drawable.start_normal_blue_btn_retro);
				stopBtnImg = (BitmapDrawable) getResources().getDrawable( R.drawable.start_down_blue_btn_retro);
				resetBtnImg = (BitmapDrawable) getResources().getDrawable( R.drawable.reset_normal_blue_btn_retro);
				resetdownBtnImg = (BitmapDrawable) getResources().getDrawable(R.drawable.reset_down_btn_blue_retro);
		        startBtnTxtColor = 0xff00316f;
		        startBtnTxtStrokeColor = 0xff14c2f4;
				timerArcColor = 0xff0097ea;

			} else if (ColorListPreference.equals("retrogreen")) {
				secHandImg = (BitmapDrawable) getResources().getDrawable( R.drawable.sec_hand_green_retro);
				startBtnImg = (BitmapDrawable) getResources().getDrawable( R.drawable.start_normal_green_btn_retro);
				stopBtnImg = (BitmapDrawable) getResources().getDrawable( R.drawable.start_down_green_btn_retro);
				resetBtnImg = (BitmapDrawable) getResources().getDrawable(  R.drawable.reset_normal_green_btn_retro);
				resetdownBtnImg = (BitmapDrawable) getResources().getDrawable(R.drawable.reset_down_btn_green_retro);
				startBtnTxtColor = 0xff2e4c0c; 
		        startBtnTxtStrokeColor = 0xff90d329;
				timerArcColor = 0xff7cbe00;
			} else if (ColorListPreference.equals("retropink")) {
				secHandImg = (BitmapDrawable) getResources().getDrawable( R.drawable.sec_hand_pink_retro);
				startBtnImg = (BitmapDrawable) getResources().getDrawable(R.drawable.start_normal_pink_btn_retro);
				stopBtnImg = (BitmapDrawable) getResources().getDrawable( R.drawable.start_down_pink_btn_retro);
				resetBtnImg = (BitmapDrawable) getResources().getDrawable( R.drawable.reset_normal_pink_btn_retro);
				resetdownBtnImg = (BitmapDrawable) getResources().getDrawable( R.drawable.reset_down_btn_pink_retro);
				startBtnTxtColor = 0xff830229;
		        startBtnTxtStrokeColor = 0xfffd62b4;
				timerArcColor = 0xffea155a;

			}
		} else { // non-retro
			// Each light color and its dark counterpart share one second-hand image.
			if ((ColorListPreference.equals("orange") || ColorListPreference
					.equals("darkorange"))) {
				secHandImg = (BitmapDrawable) getResources().getDrawable(R.drawable.sec_hand);

			} else if (ColorListPreference.equals("blue") || ColorListPreference.equals("darkblue")) {
				secHandImg = (BitmapDrawable) getResources().getDrawable( R.drawable.sec_hand_blue);

			} else if (ColorListPreference.equals("green") || ColorListPreference.equals("darkgreen")) {
				secHandImg = (BitmapDrawable) getResources().getDrawable( R.drawable.sec_hand_green);
			} else if (ColorListPreference.equals("purple") || ColorListPreference.equals("darkpurple")) {
				secHandImg = (BitmapDrawable) getResources().getDrawable(R.drawable.sec_hand_purple);

			}

		}
	}
	/**
	 * Only Russian gets the smaller size, 43. Every other language, including the two checked
	 * here, gets 45.
	 */
	public void setTextSizeByLang() {

		if (lang.equals("ru")) {
			startTextSize = 43.0f;

		} else if (lang.equals("et")) {
			startTextSize = 45.0f;
		} else if (lang.equals("de")) {
			startTextSize = 45.0f;
		} else {
			startTextSize = 45.0f;
		}

	}
	/**
	 * Field initializers run in declaration order before the constructor body, so these paints
	 * already exist when the constructor and colorTheme use them, even though they are declared
	 * below both.
	 */
	public Paint mTextPaint3 = new Paint();
	public Paint hoursTxtPaint = new Paint();
	public Paint secondsTxtPaint = new Paint();
	protected Paint lapTextPaint;
	protected Paint modeTextPaint;
	protected Paint startBtnTxtPaint;
	private boolean orientationChanged;
	/**
	 * Paints the whole face on each call, back to front: background, base image, time text, minute
	 * hand, lap hand, second hand, lap label, timer area, retro shine, start button and its text,
	 * then the reset and lap buttons. Later draws cover earlier ones, so changing the order
	 * changes what is visible.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		if (HybridStopwatch.retro) {
			canvas.drawColor(0xff21272e);
		} else {
			if (themeLightDark == 0) {
				canvas.drawColor(0xffefefef);
			} else {
				canvas.drawColor(0xff261f1c);

			}
		}

		// The clip bounds give the drawable area. canvasHeight drives landscape sizing and
		// vertical centering, and the corners of dstRect anchor the non-retro reset and lap
		// buttons.
		canvas.getClipBounds(dstRect);
		canvasHeight = dstRect.height();
/* START this part scales stopwatch base image including its content, in landscape orientation  */
		if (getResources().getConfiguration().orientation == 2) {   
			// In landscape the base width follows the canvas height on every frame, replacing the
			// constructor's sizing by screen height.
			stopwatchBaseImgXpos = (canvasHeight - retroValue);
			stopwatchBaseImgYpos = (canvasHeight - retroValue) * stopwatchBaseImgDiff;
		}
		// Centers the base horizontally in screenWidth and vertically in canvasHeight, then raises
		// it by retroYpos. For example, screenWidth 1280, canvasHeight 700, width 700 and ratio
		// 1.0 give bounds (290, 0, 990, 700). The int cast is applied before the division by 2, so
		// the horizontal half is integer division.
		stopwatchBaseImg.setBounds((int) (screenWidth - stopwatchBaseImgXpos)/ 2,
				(int) ((canvasHeight - stopwatchBaseImgYpos) / 2) - retroYpos,
				(int) (stopwatchBaseImgXpos + (screenWidth - stopwatchBaseImgXpos) / 2),
				(int) (stopwatchBaseImgYpos+ (canvasHeight - stopwatchBaseImgYpos) / 2) - retroYpos);

		stopwatchBaseImg.draw(canvas);
		Rect stopwatchBaseImgbounds = stopwatchBaseImg.getBounds();
		int stopwatchBaseImgbottom = stopwatchBaseImgbounds.bottom;
		int stopwatchBaseImgright = stopwatchBaseImgbounds.right;
		int stopwatchBaseImgtop = stopwatchBaseImgbounds.top;
		int stopwatchBaseImgleft = stopwatchBaseImgbounds.left;
	    // Drawn width over intrinsic width. With the 700-wide example and a 562-wide image, it is
	    // about 1.246.
	    scaleFactor = (float) (stopwatchBaseImgright - stopwatchBaseImgleft)/ (float) stopwatchBaseImg.getIntrinsicWidth();
			scaledByDPI = ((float) stopwatchBaseImg.getIntrinsicWidth() / 562); 
		// scaleFactor * scaledByDPI equals drawn width / 562, so each size here is given for a
		// 562-pixel dial. At 700 pixels wide, 65 becomes about 81.
		mTextPaint.setTextSize(65 * scaleFactor * scaledByDPI);
		mTextPaint2.setTextSize(65 * scaleFactor * scaledByDPI);
		mTextPaint3.setTextSize(40 * scaleFactor * scaledByDPI);
		modeTextPaint.setTextSize(25 * scaleFactor * scaledByDPI);
		lapTextPaint.setTextSize(25 * scaleFactor * scaledByDPI);
		lapTextPaint2.setTextSize(25 * scaleFactor * scaledByDPI);
/* END this part scales stopwatch base image including its content, in landscape orientation  */

		if (getResources().getConfiguration().orientation == 2) {
			// scaleFactor2 is captured on the first landscape frame after the orientationChanged
			// flag is raised, and then reused. Landscape text keeps that size even if the base is
			// resized on later frames.
			if (HybridStopwatch.orientationChanged){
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
			// These alignments stay on the paints for later frames, because the portrait branch
			// does not set alignment again.
			mTextPaint.setTextAlign(Align.CENTER); // hours and minutes
			mTextPaint2.setTextAlign(Align.RIGHT); // seconds
			mTextPaint3.setTextAlign(Align.LEFT); // milliseconds
			hoursTxtPaint.setTextAlign(Align.LEFT);
			secondsTxtPaint.setTextAlign(Align.LEFT);
			lapTextPaint.setTextAlign(Align.LEFT);
			// The fixed indices assume a fixed text layout. For a time shaped like 01:23:45.678,
			// (0,5) gives 01:23, (6,8) gives 45 and (8,12) gives .678. The seconds are
			// right-aligned and the milliseconds left-aligned at the same x, so the two meet
			// there.
			if (HybridStopwatch.CheckboxPrefshowMillis == true) {
				canvas.drawText("" + timeDisplay.subSequence(0, 5), (stopwatchBaseImgleft / 2 + 12 * HybridStopwatch.scaleFactor2 * scaledByDPI),
						(stopwatchBaseImgbottom / 2 - (mTextPaint.descent() + mTextPaint.ascent()) / 2 - 50 * HybridStopwatch.scaleFactor2 * scaledByDPI), mTextPaint);
				canvas.drawText("" + timeDisplay.subSequence(6, 8), ((canvas.getWidth() + stopwatchBaseImgright) / 2 - 22 * HybridStopwatch.scaleFactor2 * scaledByDPI),
						(stopwatchBaseImgbottom / 2 - (mTextPaint2.descent() + mTextPaint2.ascent()) / 2 - 50 * HybridStopwatch.scaleFactor2 * scaledByDPI),
						mTextPaint2);
				canvas.drawText("" + timeDisplay.subSequence(8, 12), ((canvas.getWidth() + stopwatchBaseImgright) / 2 - 22 * HybridStopwatch.scaleFactor2 * scaledByDPI),
						(stopwatchBaseImgbottom / 2 - (mTextPaint2.descent() + mTextPaint2.ascent()) / 2 - 50 * HybridStopwatch.scaleFactor2 * scaledByDPI),
						mTextPaint3);
			} else {
				canvas.drawText("" + timeDisplay.subSequence(0, 5), stopwatchBaseImgleft / 2 + 12 * HybridStopwatch.scaleFactor2 * scaledByDPI,
						(stopwatchBaseImgbottom / 2 - (mTextPaint.descent() + mTextPaint.ascent()) / 2 - 50 * HybridStopwatch.scaleFactor2 * scaledByDPI),
						mTextPaint);
				canvas.drawText("" + timeDisplay.subSequence(6, 8), ((canvas.getWidth() + stopwatchBaseImgright) / 2 - 22 * HybridStopwatch.scaleFactor2 * scaledByDPI),
						(stopwatchBaseImgbottom / 2 - (mTextPaint2.descent() + mTextPaint2.ascent()) / 2 - 50 * HybridStopwatch.scaleFactor2 * scaledByDPI),
						mTextPaint2);
			}
			// Headings sit 110 scaled units above half of the base's bottom coordinate. The lap
			// and current-lap headings sit 40 units below it, and their values 80 units below it.
			canvas.drawText(hoursText + " / " + minutesText, (stopwatchBaseImgleft / 2) - 110 * HybridStopwatch.scaleFactor2 * scaledByDPI, (stopwatchBaseImgbottom / 2) - 110
					* HybridStopwatch.scaleFactor2 * scaledByDPI, hoursTxtPaint);
			canvas.drawText(secondsText, ((canvas.getWidth() + stopwatchBaseImgright) / 2) - 130 * HybridStopwatch.scaleFactor2 * scaledByDPI, (stopwatchBaseImgbottom / 2) - 110
					* HybridStopwatch.scaleFactor2 * scaledByDPI, secondsTxtPaint);
			canvas.drawText(lap_main_screen + " " + lapCount, (stopwatchBaseImgleft / 2) - 110 * HybridStopwatch.scaleFactor2 * scaledByDPI,
					(stopwatchBaseImgbottom / 2) + 40 * HybridStopwatch.scaleFactor2 * scaledByDPI, hoursTxtPaint);
			canvas.drawText(currentlapString, ((canvas.getWidth() + stopwatchBaseImgright) / 2) - 130 * HybridStopwatch.scaleFactor2 * scaledByDPI,
					(stopwatchBaseImgbottom / 2) + 40 * HybridStopwatch.scaleFactor2 * scaledByDPI, hoursTxtPaint);
			canvas.drawText(currentLapTimer, ((canvas.getWidth() + stopwatchBaseImgright) / 2) - 130 * HybridStopwatch.scaleFactor2 * scaledByDPI,
					(stopwatchBaseImgbottom / 2) + 80 * HybridStopwatch.scaleFactor2 * scaledByDPI, lapTextPaint);
			canvas.drawText(lastLapTime, (stopwatchBaseImgleft / 2) - 110 * HybridStopwatch.scaleFactor2 * scaledByDPI, (stopwatchBaseImgbottom / 2) + 80 * HybridStopwatch.scaleFactor2
					* scaledByDPI, lapTextPaint);
		} else {
			if (HybridStopwatch.retro) {  // time from numbers for retro mode, for portrait skins only
				if (HybridStopwatch.CheckboxPrefshowMillis == true) {
					float topValue = 10;
					// On clips 320 pixels wide or less, the retro time uses 30 instead of 10
					// scaled units, which moves it lower.
					if(dstRect.width() <= 320) {topValue = 30;}
					// Here (0,6) includes the separator after the minutes, e.g. 01:23: for the
					// sample above. It ends where the seconds begin because mTextPaint is
					// right-aligned.
					canvas.drawText("" + timeDisplay.subSequence(0, 6), canvas.getWidth()/ 2 + 10 * scaleFactor * scaledByDPI, stopwatchBaseImgtop / 2
							+ (topValue * scaleFactor) * scaledByDPI - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
					canvas.drawText("" + timeDisplay.subSequence(6, 8), canvas.getWidth() / 2 + 10 * scaleFactor * scaledByDPI , stopwatchBaseImgtop / 2
							+ (topValue * scaleFactor) * scaledByDPI - (mTextPaint2.descent() + mTextPaint2.ascent()) / 2, mTextPaint2);
					// The millisecond part is right-aligned 153.5 scaled units right of the
					// center, past the seconds drawn from the +10 point.
					canvas.drawText("" + timeDisplay.subSequence(8, 12), canvas.getWidth() / 2 + 153.5f * scaleFactor * scaledByDPI, stopwatchBaseImgtop / 2
							+ (topValue * scaleFactor) * scaledByDPI - (mTextPaint2.descent() + mTextPaint2.ascent()) / 2, mTextPaint3);
				} else {
					float topValue = 10;
					if(dstRect.width() <= 320) {topValue = 30;}
					// Without milliseconds the pair is anchored at +50 instead of +10 scaled
					// units.
					canvas.drawText("" + timeDisplay.subSequence(0, 6), canvas.getWidth() / 2 + 50 * scaleFactor * scaledByDPI, stopwatchBaseImgtop / 2
							+ (topValue * scaleFactor) * scaledByDPI - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
					canvas.drawText("" + timeDisplay.subSequence(6, 8), canvas.getWidth() / 2 + 50 * scaleFactor * scaledByDPI, stopwatchBaseImgtop / 2
							+ (topValue * scaleFactor) * scaledByDPI - (mTextPaint2.descent() + mTextPaint2.ascent()) / 2, mTextPaint2);
				}
				
			} else {   // time from numbers for non retro mode, for portrait skins only   
				if (HybridStopwatch.CheckboxPrefshowMillis == true) {   // time with millisec
					// Same layout as the retro branch, but the text is centered vertically on half
					// the base's top coordinate, with no extra drop.
					canvas.drawText("" + timeDisplay.subSequence(0, 6), canvas.getWidth() / 2 + 10 * scaleFactor * scaledByDPI, stopwatchBaseImgtop / 2
							- (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
					canvas.drawText("" + timeDisplay.subSequence(6, 8), canvas.getWidth() / 2 + 10 * scaleFactor * scaledByDPI, stopwatchBaseImgtop / 2
							- (mTextPaint2.descent() + mTextPaint2.ascent()) / 2, mTextPaint2);
					canvas.drawText("" + timeDisplay.subSequence(8, 12), canvas.getWidth() / 2 + 153.5f * scaleFactor * scaledByDPI, stopwatchBaseImgtop / 2
							- (mTextPaint2.descent() + mTextPaint2.ascent()) / 2, mTextPaint3);
				} else {   // time without millisec
					canvas.drawText("" + timeDisplay.subSequence(0, 6), canvas.getWidth() / 2 + 50 * scaleFactor * scaledByDPI, stopwatchBaseImgtop / 2
							- (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
					canvas.drawText("" + timeDisplay.subSequence(6, 8), canvas.getWidth() / 2 + 50 * scaleFactor * scaledByDPI, stopwatchBaseImgtop / 2
							- (mTextPaint2.descent() + mTextPaint2.ascent()) / 2, mTextPaint2);
				}
			}
		}
		// The angles are copied once per frame, so all three hands use the values that were
		// present when the frame started.
		rotation = gradosSegundos;
		rotationMinutes = degreeMinutes;
		lapRotation = lapRotationGrados; // lap hand
		// Pivot for every hand and for the centered images: the base's horizontal center, and the
		// canvas half-height minus retroYpos, which is the base's vertical center up to rounding.
		int secHandImgXpos = ((stopwatchBaseImgright + stopwatchBaseImgleft) / 2);
		int secHandImgYpos = canvasHeight / 2 - retroYpos;
/* 		Seconds, minutes and laps hands drawing */ 
/**********************************MINUTE HAND START*************************************************************/
		int minHandImgYpos;
		if (HybridStopwatch.retro) {
			// In retro mode the minute hand's top edge sits 150.5 scaled units below the base top
			// instead of ending at the pivot, and the hand is still rotated about the pivot.
			minHandImgYpos = (int) (stopwatchBaseImgtop + minHandImg.getIntrinsicHeight() * scaleFactor + 150.5f * scaledByDPI * scaleFactor);
			canvas.save();
			// The rotation point is 1.2 scaled units above the second hand's pivot.
			canvas.rotate(rotationMinutes, secHandImgXpos, secHandImgYpos - 1.2f * scaledByDPI * scaleFactor);
			minHandImg.setBounds(
						secHandImgXpos - (int) ((minHandImg.getIntrinsicWidth() * scaleFactor) / 2),
						minHandImgYpos - (int) (minHandImg.getIntrinsicHeight() * scaleFactor),
						(int) ((minHandImg.getIntrinsicWidth() * scaleFactor) / 2) + secHandImgXpos,
						minHandImgYpos);

			minHandImg.setAntiAlias(true);
			minHandImg.draw(canvas);
			canvas.restore();
		} else {
			// Non-retro: the image's bottom edge lies on the pivot, so at angle 0 the hand points
			// straight up from the center.
			minHandImgYpos = secHandImgYpos;
			canvas.save();
			canvas.rotate(rotationMinutes, secHandImgXpos, secHandImgYpos - 1.2f * scaledByDPI * scaleFactor);
			minHandImg.setBounds(
						secHandImgXpos - (int) ((minHandImg.getIntrinsicWidth() * scaleFactor) / 2),
						secHandImgYpos - (int) (minHandImg.getIntrinsicHeight() * scaleFactor),
						(int) ((minHandImg.getIntrinsicWidth() * scaleFactor) / 2) + secHandImgXpos,
						minHandImgYpos);

			minHandImg.setAntiAlias(true);
			minHandImg.draw(canvas);
			canvas.restore();
	}
/**********************************MINUTE HAND END*************************************************************/		
  //****************LAP HAND DRAWING START*******************	
		
		if (lapVisibility == true) {
			// Drawn before the second hand, so the second hand covers it.
			canvas.save();
			canvas.rotate(lapRotation, secHandImgXpos, secHandImgYpos);
			// Sized from secHandImg's dimensions, not lapHandImg's, so the lap hand always takes
			// the second hand's footprint.
			lapHandImg.setBounds(
					secHandImgXpos - (int) ((secHandImg.getIntrinsicWidth() * scaleFactor) / 2),
					secHandImgYpos - (int) (secHandImg.getIntrinsicHeight() * scaleFactor),
					(int) ((secHandImg.getIntrinsicWidth() * scaleFactor) / 2) + secHandImgXpos,
					secHandImgYpos);

			lapHandImg.setAntiAlias(true);
			lapHandImg.draw(canvas);
			canvas.restore();
		}
		//****************LAP HAND DRAWING END*******************	
		//****************SECOND HAND DRAWING START*******************
		canvas.save();
		// Drawn after the minute and lap hands, so it is on top. Its bottom edge lies on the
		// pivot.
		canvas.rotate(rotation, secHandImgXpos, secHandImgYpos);
		secHandImg.setBounds(secHandImgXpos
				- (int) ((secHandImg.getIntrinsicWidth() * scaleFactor) / 2),
				secHandImgYpos
						- (int) (secHandImg.getIntrinsicHeight() * scaleFactor),
				(int) ((secHandImg.getIntrinsicWidth() * scaleFactor) / 2)
						+ secHandImgXpos, secHandImgYpos);

		secHandImg.setAntiAlias(true);
		secHandImg.draw(canvas);
		canvas.restore();
		//****************SECOND HAND DRAWING END*******************
		canvas.save();
		// Both lap displays below are portrait only; landscape prints the lap data beside the
		// dial.
		if (getResources().getConfiguration().orientation != 2) {
			if (HybridStopwatch.retro) {
				// Retro shows the lap as one text line instead of the sliding label. Narrow clips
				// of 320 pixels or less place it 300 scaled units below the canvas middle, and
				// wider ones place it near the time text.
				lapTextPaint.setColor(0xffbea79c);  // lap text color
				if(dstRect.width() <= 320) {
				canvas.drawText(LAPstring + " " + lapCount + " / " + lastLapTime, canvas.getWidth()/ 2,canvasHeight / 2 + (300 * scaleFactor * scaledByDPI), lapTextPaint); }
				else {
				canvas.drawText(LAPstring + " " + lapCount + "  /  " + lastLapTime, canvas.getWidth()/ 2 + 10 * scaleFactor * scaledByDPI,(stopwatchBaseImgtop / 2 + 45 * scaleFactor * scaledByDPI) - (mTextPaint.descent() + mTextPaint.ascent()) / 2, lapTextPaint); }
			} else {
				if (lapVisibility == true) { //number and time of lap when "lap" button touched, non-retro mode
					// Moves the label a fifth of the remaining distance toward 160 on each frame,
					// and holds it once it reaches 156. The target lies past the stop because
					// integer division turns steps under 5 into 0: from 0 the x runs 32, 57, 77,
					// 93 and so on through 155 to 156. Y stays at 140 unless the reset slide has
					// moved it.
					if (lapLabelrightX >= 156) {
						lapLabelrightX = 156;
						lapLabelrightY = 140;
					} else {
						lapLabelrightX = lapLabelrightX + (160 - lapLabelrightX) / 5;
						lapLabelrightY = lapLabelrightY + (140 - lapLabelrightY) / 5;
					}
					if (HybridStopwatchFragment.running2 == 0 && lapCount >= 1) {  // snap the lap label into its final place when stopped
					lapLabelrightX = 156;
					lapLabelrightY = 140;
					}
					if (reset == true) {
						// Applied after the easing and snap steps. Because the snap runs first,
						// while it applies every reset frame starts from 156 and 140. From there x
						// becomes 156 + (-288 / 5) = 99 and y becomes 140 + 100 / 5 = 160; Java's
						// integer division truncates toward zero.
						lapLabelrightX = lapLabelrightX+ (-132 - (lapLabelrightX)) / 5;
						lapLabelrightY = lapLabelrightY + (240 - (lapLabelrightY)) / 5;
					}
					// The label is centered lapLabelrightX scaled units right of the pivot, and
					// its bottom edge sits lapLabelrightY scaled units above the base's bottom
					// edge.
					lapLabelright.setBounds(
							(int) (secHandImgXpos + lapLabelrightX * scaleFactor * scaledByDPI - (lapLabelright.getIntrinsicWidth() * scaleFactor) / 2),
							(int)(stopwatchBaseImgbottom - lapLabelrightY * scaleFactor	* scaledByDPI - lapLabelright.getIntrinsicHeight() * scaleFactor),
							(int)(secHandImgXpos + lapLabelrightX * scaleFactor	* scaledByDPI + (lapLabelright.getIntrinsicWidth() * scaleFactor) / 2),
							(int) (stopwatchBaseImgbottom - lapLabelrightY * scaleFactor* scaledByDPI));
					lapLabelright.draw(canvas);
					// The text positions are offsets from the label's corner. Only the constant is
					// multiplied by scaleFactor before the whole sum is multiplied by scaledByDPI.
					canvas.drawText("" + lapCount,
							(int) (secHandImgXpos + (lapLabelrightX + 98 * scaleFactor) * scaledByDPI - (lapLabelright.getIntrinsicWidth() * scaleFactor) / 2),
							(int) (stopwatchBaseImgbottom - (lapLabelrightY - 95 * scaleFactor) * scaledByDPI - lapLabelright.getIntrinsicHeight() * scaleFactor),
							lapTextPaint);
					canvas.drawText("" + lastLapTime,
							(int) (secHandImgXpos + (lapLabelrightX + 173 * scaleFactor) * scaledByDPI - (lapLabelright.getIntrinsicWidth() * scaleFactor) / 2),
							(int) (stopwatchBaseImgbottom - (lapLabelrightY - 58 * scaleFactor) * scaledByDPI - lapLabelright.getIntrinsicHeight() * scaleFactor),
							lapTextPaint);
				}
				// Restores the save made before the orientation check; only the portrait non-retro
				// path reaches this line.
				canvas.restore();
			}

		}

		// Centered on the pivot at intrinsic size times scaleFactor, like the shine, start base,
		// start and stop images below. It is drawn over the hands.
		timerBaseImg.setBounds(
				(int) (secHandImgXpos - ((timerBaseImg.getIntrinsicWidth() * scaleFactor) / 2)),
				(int) (secHandImgYpos - ((timerBaseImg.getIntrinsicHeight() * scaleFactor) / 2)),
				(int) (secHandImgXpos + ((timerBaseImg.getIntrinsicWidth() * scaleFactor) / 2)),
				(int) (secHandImgYpos + ((timerBaseImg.getIntrinsicHeight() * scaleFactor) / 2)));
		timerBaseImg.draw(canvas);

		// Prepared each frame with the theme's arc color and a 24-unit stroke, scaled like the
		// text.
		myArcMinutePaint.setColor(timerArcColor);  // paint arc
		myArcMinutePaint.setAntiAlias(true);
		myArcMinutePaint.setStyle(Style.STROKE);
		myArcMinutePaint.setStrokeWidth(24f * scaleFactor * scaledByDPI);
		if (HybridStopwatch.retro) {
			if (shinyImg != null) {
		        shinyImg.setBounds(
	        		(int) (secHandImgXpos - ((shinyImg.getIntrinsicWidth() * scaleFactor) /2)),
	                (int) (secHandImgYpos - ((shinyImg.getIntrinsicHeight() * scaleFactor) /2)),
	                (int) (secHandImgXpos + ((shinyImg.getIntrinsicWidth() * scaleFactor) /2)),
					(int) (secHandImgYpos + ((shinyImg.getIntrinsicHeight() * scaleFactor) /2)));
		        shinyImg.draw(canvas);
		    }
		 }

		canvas.save();
		startbaseBtnImg.setBounds(
				(int) (secHandImgXpos - ((startbaseBtnImg.getIntrinsicWidth() * scaleFactor) /2)),
				(int) (secHandImgYpos - ((startbaseBtnImg.getIntrinsicHeight() * scaleFactor) /2)),
				(int) (secHandImgXpos + ((startbaseBtnImg.getIntrinsicWidth() * scaleFactor) /2)),
				(int) (secHandImgYpos + ((startbaseBtnImg.getIntrinsicHeight() * scaleFactor) /2)));
		startbaseBtnImg.draw(canvas);

		// The start and stop images get identical centered bounds, so toggling startBtnTocuhed
		// swaps the picture without moving it.
		startBtnImg.setBounds(
				(int) (secHandImgXpos - ((startBtnImg.getIntrinsicWidth() * scaleFactor) /2)),
				(int) (secHandImgYpos - ((startBtnImg.getIntrinsicHeight() * scaleFactor) /2)),
				(int) (secHandImgXpos + ((startBtnImg.getIntrinsicWidth() * scaleFactor) /2)),
				(int) (secHandImgYpos + ((startBtnImg.getIntrinsicHeight() * scaleFactor) /2)));

		stopBtnImg.setBounds(
				(int) (secHandImgXpos - ((stopBtnImg.getIntrinsicWidth() * scaleFactor) /2)),
				(int) (secHandImgYpos - ((stopBtnImg.getIntrinsicHeight() * scaleFactor) /2)),
				(int) (secHandImgXpos + ((stopBtnImg.getIntrinsicWidth() * scaleFactor) /2)),
				(int) (secHandImgYpos + ((stopBtnImg.getIntrinsicHeight() * scaleFactor) /2)));

		// Text size is the language-dependent startTextSize with the usual dial scaling.
		startBtnTxtPaint.setTextSize((startTextSize * scaleFactor) * scaledByDPI);
		startBtnTxtPaint.setColor(startBtnTxtColor);

		if (startBtnTocuhed == false) { // switch between start and stop (txt and image)
			STARTtxt = STARTstring;
			startBtnImg.draw(canvas);
		} else {
			STARTtxt = STOPstring;
			stopBtnImg.draw(canvas);
		}
		canvas.restore();

		// Same rectangle as the base bounds read earlier, because nothing changes the base bounds
		// in between.
		Rect stopwatchBaseImgBounds = stopwatchBaseImg.getBounds();
		int stopwatchBaseImgBottom = stopwatchBaseImgBounds.bottom;
		int stopwatchBaseImgRight = stopwatchBaseImgBounds.right;
		int stopwatchBaseImgTop = stopwatchBaseImgBounds.top;
		int stopwatchBaseImgLeft = stopwatchBaseImgBounds.left;
		// The height comes from the actual glyph bounds of the current text. It is used to drop
		// the baseline by half so that the text looks vertically centered.
		startBtnTxtPaint.getTextBounds(STARTtxt, 0, STARTtxt.length(), startTxtPaintbounds); // calculates
																				// text
																				// height
		int startTxtheight = startTxtPaintbounds.height();

		// Retro draws the start or stop image a second time, then the filled text with a shadow,
		// and a thin dark outline on top of it.
		if (HybridStopwatch.retro) {
			strokePaint.setAntiAlias(true);
			strokePaint.setColor(0x77000000); // stroke color
			strokePaint.setTextSize((startTextSize * scaleFactor) * scaledByDPI);
			strokePaint.setTypeface(mFace2);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(1);
			strokePaint.setTextAlign(Align.CENTER);
			startBtnTxtPaint.setAntiAlias(true);
			startBtnTxtPaint.setTextSize((startTextSize * scaleFactor) * scaledByDPI);
			startBtnTxtPaint.setColor(startBtnTxtColor);
			startBtnTxtPaint.setTypeface(mFace2);
			startBtnTxtPaint.setTextAlign(Align.CENTER);
			if (startBtnTocuhed == false) { // drawing shadow for text of
				// start button depending on whether
				// button pressed
				startBtnTxtPaint.setShadowLayer(1.0f, 0.0f, 1.5f * scaleFactor	* scaledByDPI, startBtnTxtStrokeColor);
				STARTtxt = STARTstring;
				startBtnImg.draw(canvas);
			} else {
				startBtnTxtPaint.setShadowLayer(1.0f, 0.0f, -1.5f * scaleFactor	* scaledByDPI, startBtnTxtStrokeColor);
				STARTtxt = STOPstring;
				stopBtnImg.draw(canvas);
			}

			// Balances the save made before the lap-label block, which the retro path does not
			// restore there.
			canvas.restore();
			startBtnTxtPaint.getTextBounds(STARTtxt, 0, STARTtxt.length(), startTxtPaintbounds);
			// The baseline is the base's vertical center plus half the text height. For example, a
			// center of 350 and a 40-pixel-tall glyph box give 370.
			canvas.drawText(STARTtxt, (stopwatchBaseImgRight + stopwatchBaseImgLeft) / 2, (stopwatchBaseImgBottom + stopwatchBaseImgTop) / 2
					+ startTxtheight / 2, startBtnTxtPaint);
			// Same text, position and alignment as the fill, so the outline lies exactly over it.
			canvas.drawText(STARTtxt, (stopwatchBaseImgRight + stopwatchBaseImgLeft) / 2, (stopwatchBaseImgBottom + stopwatchBaseImgTop) / 2
					+ startTxtheight / 2, strokePaint);

		} else {
			canvas.drawText(STARTtxt, (stopwatchBaseImgRight + stopwatchBaseImgLeft) / 2, (stopwatchBaseImgBottom + stopwatchBaseImgTop) / 2
					+ startTxtheight / 2, startBtnTxtPaint);

		}
		canvas.save();
/*********RESET BUTTON COORDINATES**********************/
		if (HybridStopwatch.retro) {
			// The retro reset button sits 213 scaled units right of the pivot, with its bottom 13
			// units above the base's bottom edge. The pressed image takes the normal image's
			// dimensions, so both states line up.
			resetBtnImg.setBounds(
					(int) (secHandImgXpos + 213 * scaleFactor * scaledByDPI- ((resetBtnImg.getIntrinsicWidth() * scaleFactor) /2)),
					(int) (stopwatchBaseImgbottom - 13 * scaleFactor	* scaledByDPI - (resetBtnImg.getIntrinsicHeight() * scaleFactor)),
					(int) (secHandImgXpos + 213 * scaleFactor * scaledByDPI + ((resetBtnImg.getIntrinsicWidth() * scaleFactor) /2)),
					(int) (stopwatchBaseImgbottom - 13 * scaleFactor* scaledByDPI));

			resetdownBtnImg.setBounds(
					(int) (secHandImgXpos + 213 * scaleFactor * scaledByDPI- ((resetBtnImg.getIntrinsicWidth() * scaleFactor) /2)),
					(int) (stopwatchBaseImgbottom - 13 * scaleFactor	* scaledByDPI - (resetBtnImg.getIntrinsicHeight() * scaleFactor)),
					(int) (secHandImgXpos + 213 * scaleFactor * scaledByDPI + ((resetBtnImg.getIntrinsicWidth() * scaleFactor) /2)),
					(int) (stopwatchBaseImgbottom - 13 * scaleFactor* scaledByDPI));
		} else {
			// In landscape non-retro, the button size uses the stored scaleFactor2. The new value
			// also carries into the lap button below, and the next frame recomputes scaleFactor.
			if (getResources().getConfiguration().orientation == 2) {
				scaleFactor = HybridStopwatch.scaleFactor2;
			}
			// Non-retro: anchored to the bottom-right corner of the clip rectangle.
			resetBtnImg.setBounds(
					(int) (dstRect.right - resetBtnImg.getIntrinsicWidth() * scaleFactor),
					(int) (dstRect.bottom- resetBtnImg.getIntrinsicHeight() * scaleFactor),
					dstRect.right, dstRect.bottom);

			resetdownBtnImg.setBounds(
					(int) (dstRect.right - resetBtnImg.getIntrinsicWidth()	* scaleFactor),
					(int) (dstRect.bottom- resetBtnImg.getIntrinsicHeight() * scaleFactor),
					dstRect.right, dstRect.bottom);
		}

		if (resetTouched == 2) {
			resetdownBtnImg.draw(canvas);
		} else if (resetTouched == 1) {
			resetBtnImg.draw(canvas);
		}

		canvas.restore();

		canvas.save();
/*********LAP BUTTON COORDINATES**********************/
		if (HybridStopwatch.retro) {
			// Mirrors the retro reset button, 212 scaled units left of the pivot.
			lapBtnImg.setBounds(
					(int) (secHandImgXpos - 212 * scaleFactor * scaledByDPI - ((lapBtnImg.getIntrinsicWidth() * scaleFactor) /2)),
					(int) (stopwatchBaseImgbottom - 13 * scaleFactor * scaledByDPI - (lapBtnImg.getIntrinsicHeight() * scaleFactor)),
					(int) (secHandImgXpos - 212 * scaleFactor * scaledByDPI + ((lapBtnImg.getIntrinsicWidth() * scaleFactor) /2)),
					(int) (stopwatchBaseImgbottom - 13 * scaleFactor * scaledByDPI));

			lapdownBtnImg.setBounds(
					(int) (secHandImgXpos - 212 * scaleFactor * scaledByDPI- ((lapBtnImg.getIntrinsicWidth() * scaleFactor) /2)),
					(int) (stopwatchBaseImgbottom - 13 * scaleFactor * scaledByDPI - (lapBtnImg.getIntrinsicHeight() * scaleFactor)),
					(int) (secHandImgXpos - 212 * scaleFactor * scaledByDPI+ ((lapBtnImg.getIntrinsicWidth() * scaleFactor) /2)),
					(int) (stopwatchBaseImgbottom- 13 * scaleFactor * scaledByDPI));

		} else {
			// Non-retro: anchored to the bottom-left corner, starting at x 0.
			lapBtnImg.setBounds(0,
					(int) (dstRect.bottom - lapBtnImg.getIntrinsicHeight() * scaleFactor),
					(int) (lapBtnImg.getIntrinsicWidth() * scaleFactor), dstRect.bottom);

			lapdownBtnImg.setBounds(0,
					(int) (dstRect.bottom - lapBtnImg.getIntrinsicHeight() * scaleFactor),
					(int) (lapBtnImg.getIntrinsicWidth() * scaleFactor), dstRect.bottom);
		}

		// Same codes as resetTouched: 2 draws the pressed image, 1 the normal one, and any other
		// value hides the button.
		if (lapTouched == 2) {
			lapdownBtnImg.draw(canvas);
		} else if (lapTouched == 1) {
			lapBtnImg.draw(canvas);
		}

		canvas.restore();
	}

}
