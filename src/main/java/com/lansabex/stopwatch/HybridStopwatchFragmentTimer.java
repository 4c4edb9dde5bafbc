/*
 * Runs a countdown timer drawn on a custom dial view. The user sets the duration by dragging the
 * second and minute hands, by tapping the +15000 ms and +60000 ms spots, or through a
 * number-picker dialog. Start, pause and reset come from touches, the volume keys or the proximity
 * sensor. State is kept in static fields here and in HybridTimerView's static fields. While
 * updateStatus is "running", one main-thread Handler reposts mUpdateTimeTask every 60 ms to work
 * out the remaining time from the wall clock. onPause writes state to the "htmprefs" preferences
 * and onResume reads it back through getSavedTime, so a timer that ran in the background comes
 * back with the right remaining time.
 */
package com.lansabex.stopwatch;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.simonvt.numberpicker.NumberPicker;

import unnamed.ThemeColors;

/**
 * Receives touches on the layout that wraps the dial, and proximity readings, which can toggle and
 * reset the timer without touching the screen.
 */
public class HybridStopwatchFragmentTimer extends SherlockFragment implements View.OnTouchListener,
	SensorEventListener {
	
	/**
	 * Vibration length in milliseconds, passed to Vibrator.vibrate for haptic feedback.
	 */
	public static final int hapticVibration = 40;
	/**
	 * Delay in milliseconds between dial refreshes while the timer runs; it is also the delay
	 * before the single refresh that follows setting a new duration.
	 */
	static final int updatePrecision = 60;
	/**
	 * Replaced by a new view on each onCreateView; it is static so the static runnables and
	 * StartActions can redraw it.
	 */
	public static HybridTimerView hybridTimerView = null;
    public static Vibrator theVibrator;
    /**
     * Used only for the one-second long-press reset; the update and animation runnables go through
     * mHandler, so callbacks must be removed from the handler they were posted to.
     */
    final Handler handler = new Handler();
    private static Handler mHandler = new Handler();
    private FrameLayout layout;
	/**
	 * Scratch fields overwritten by every millisFormat call.
	 */
	private static int seconds = 0;
	private static int minutes = 0;
	private static int hours = 0;
	private static int timerHrs = 0;
	private static int timerMin = 0;
	private static int timerSec = 0;
	/**
	 * Wall-clock milliseconds at the last StartActions call; mUpdateTimeTask measures how long the
	 * timer has run from this point, and it is saved to preferences.
	 */
	private static long systemClocktStart;
	/**
	 * Remaining milliseconds as last shown; pausing copies it into elapsedTime, and a zero or
	 * negative value makes StartActions open the set dialog.
	 */
	private static long actualMillis;
	/**
	 * Wall-clock time at which the current run reaches zero (remaining + now). It goes to the
	 * notification service and is used to derive the elapsed-time text.
	 */
	private static long finalTimerValue;
	/**
	 * Remaining milliseconds when the current run began; each tick subtracts the wall time passed
	 * since systemClocktStart.
	 */
	private static long finalTimerValue2;
	/**
	 * Holds remaining milliseconds captured on pause or read back from preferences, not time
	 * elapsed.
	 */
	private static long elapsedTime;
	public static String elapsedTimerMillis = "00:00:00.000";
	/**
	 * One of "running", "stopped", "seted" or "reseted"; the update task reposts itself only while
	 * it is "running", and StartActions picks start or resume from it.
	 */
	private static String updateStatus;
	/**
	 * Number of whole timer periods that passed between the last save and the resume, computed in
	 * getSavedTime.
	 */
	private static long timerLoopsCount;
	private static long timerLoopsCountSaved;
	/**
	 * Sum of saved and newly passed loop counts; at 1 or more, the elapsed text counts the earlier
	 * loops too.
	 */
	private static long finalTimerLoopCount;
	/**
	 * SystemClock.elapsedRealtime at the last save, read back so that ResumeActions can subtract
	 * the time spent away.
	 */
	private long SystemClockMillis;
	private static boolean timerLoopStarted = false;
	/**
	 * Set on ACTION_DOWN over a hand's grab circle and cleared on ACTION_UP; while set,
	 * ACTION_MOVE drags that hand instead of letting the pager swipe.
	 */
	public static boolean secHandCircleTouch = false;
	public static boolean minHandCircleTouch = false;
	private long circleMin;
	private static long circleSec;
	/**
	 * "seconds", "minutes" or empty. When the seconds hand is dragged after the minutes hand, this
	 * tells the drag to rebase its unwrapped angle on the minutes just chosen.
	 */
	private static String lasttouchedhand;
	private static int theminutes;
	private static int thehours;
	private static int degrees2_min;
	/**
	 * Unwrapped angles from the previous move event, in degrees. Each new raw angle is shifted by
	 * multiples of 360 until it lies within 180 of these, so turning a hand past twelve keeps
	 * counting up or down.
	 */
	private static int lastDegrees_min;
	private static int lasttheminutes;
	private static int lastDegrees;
	private static float degrees2;
	/**
	 * When true, the "set" branch of the next tick does not auto-start a looping timer; that
	 * branch clears it again. Touches, the dialog and restores set it.
	 */
	private static boolean fromButton = false;
	/**
	 * Auto-repeat flag. Set true in onActivityCreated, then overwritten from the "timerLoop"
	 * preference on every getSavedTime.
	 */
	public static boolean timerLoop = false;
	/**
	 * Remaining time at the last resume; saveValues writes a partly run timer only when
	 * actualMillis has changed since then.
	 */
	private static long lastTheTime;
    /**
     * While 0, the first +15000/+60000 tap starts from the current remaining time rather than from
     * finalTimer; the tap then sets it to 1. Reset and drags also set it to 1.
     */
    private static int shortCutSecs = 0;
	public static boolean longPressReseted = false;
	private static boolean displayAds;
	public SharedPreferences prefs;
	public String ColorListPreference;
	public String editTextPreference;
	public static View view2;
	private Sensor mSensor;
	private SensorManager mSensorManager;
	private Handler proximityhandler = new Handler ();
	public static SharedPreferences htmprefs;
	private static Intent intent;
	static String set_timer_String;
	private String aboutText_String;
	private String ok_String;
	static String cancel_String;
	static String setdialog_String;
	public String lap_empty_txt;
	
	private static NumberPicker npHrs;
	private static NumberPicker npMin;
	private static NumberPicker npSec;
	/**
	 * Duration the timer counts down from, in milliseconds; zero means no duration has been set.
	 */
	static long finalTimer;
	/**
	 * 1 while counting down and 0 otherwise; a restored value of 3 makes ResumeActions reset. It
	 * is copied into HybridTimerView.running after start/stop and reset.
	 */
	static int running2;
	/**
	 * "readyToGo" after a value is applied, "dragReady" while a hand is being dragged, and "set"
	 * when the next tick must snap the dial to finalTimer.
	 */
	private static String timerSet = "readyToGo";
    private MenuItem autoRepeatIcon;
    private Runnable mLongPressed;
    /**
     * Proximity readings are acted on only while this is true.
     */
    static boolean timerfragmentActive = true;
	
	
    /**
     * Reset with animated hands. It clears run state, points the dial's target at finalTimer and
     * then starts animationResetHybridView. The update loop is stopped first so its ticks do not
     * overwrite the hands during the animation.
     */
    private static Runnable resetHybridView = new Runnable() {  
        public void run() {
            hybridTimerView.invalidate();
            
        	updateStatus = "reseted";
        	elapsedTime = 0;
            if (HybridStopwatch.CheckboxPrefshowMillis == true) {
     		   elapsedTimerMillis = "00:00:00.000";
     	   }
     	   else {
     		   elapsedTimerMillis = "00:00:00";
     	   }
        	mHandler.removeCallbacks(mUpdateTimeTask);
    		HybridTimerView.timerVisibility = true;
    		HybridTimerView.timerValue = finalTimer;
			// Deadline as if the full duration started now, so the elapsed text derived from it
			// reads zero.
			finalTimerValue = HybridTimerView.timerValue + System.currentTimeMillis();
			timerSet = "set";
			HybridTimerView.startBtnTocuhed = false;
			mHandler.postDelayed(animationResetHybridView, 10);
			
			HybridTimerView.timeDisplay = millisFormat(finalTimer);	
			updateStatus = "seted";
			timerSet = "readyToGo";
        }
    };	
    
	/**
	 * Moves the hands toward the angles for finalTimer, covering one fifth of the remaining gap
	 * each 10 ms frame, until within 0.2 degrees, then snaps them exactly. Example: finalTimer
	 * 90000 gives 90 s × 6 = 540 % 360 = 180 degrees for the seconds hand and 540 / 60 = 9 degrees
	 * for the minutes hand.
	 */
	private static Runnable animationResetHybridView = new Runnable() { 
        public void run() {
        	hybridTimerView.invalidate();
        	
            // Chooses the direction: the first branch climbs toward a larger target angle and the
            // second descends toward a smaller one; only the climbing branch's final frame counts
            // resets toward an interstitial.
            if (((HybridTimerView.gradosSegundos - ((float) (finalTimer*0.001)*6)%360) < 0) ? true : false){
                if (HybridTimerView.gradosSegundos <= ((((float) (finalTimer*0.001)*6)%360) - .2f)) {
                	
                	HybridTimerView.gradosSegundos += ((((float) (finalTimer*0.001)*6)%360) - HybridTimerView.gradosSegundos)/5;
                	HybridTimerView.degreeMinutes += ((((float) (((finalTimer*0.001)*6.))/60)%360) - HybridTimerView.degreeMinutes)/5;
            		HybridTimerView.timeInMillis += ((finalTimer - HybridTimerView.timeInMillis)/5);
                	mHandler.postDelayed(animationResetHybridView, 10);      		
                }
                else {
                	HybridTimerView.gradosSegundos = (((float) (finalTimer*0.001)*6)%360);
                	HybridTimerView.degreeMinutes = ((float) (((finalTimer*0.001)*6.))/60)%360;
                	HybridTimerView.timeInMillis = finalTimer;
                	HybridStopwatch.resetCount += 1; 
                	  
                	// Shows the interstitial once resetCount is 0 or more and ads are allowed,
                	// then sets the counter to -1000, so many more completed animations are needed
                	// before it can show again.
                	if (HybridStopwatch.interstitial != null && displayAds == true && HybridStopwatch.resetCount >= 0) {    
                		HybridStopwatch.interstitial.show(HybridStopwatch.myActivity);
                		HybridStopwatch.resetCount = -1000;
                	}
                	// ResumeActions clears this before its own reset, so that reset cannot show an
                	// ad but later ones can.
                	displayAds =  true;
                }  
            }
            else{
                if (((((float) (finalTimer*0.001)*6)%360) + .2f) <= HybridTimerView.gradosSegundos) {
                	HybridTimerView.gradosSegundos += ((((float) (finalTimer*0.001)*6)%360) - HybridTimerView.gradosSegundos)/5;
                	HybridTimerView.degreeMinutes += ((((float) (((finalTimer*0.001)*6.))/60)%360) - HybridTimerView.degreeMinutes)/5;
            		HybridTimerView.timeInMillis += ((finalTimer - HybridTimerView.timeInMillis)/5);
            		mHandler.postDelayed(animationResetHybridView, 10);
                } 
                else {
                	HybridTimerView.gradosSegundos = (((float) (finalTimer*0.001)*6)%360);
                	HybridTimerView.degreeMinutes = ((float) (((finalTimer*0.001)*6.))/60)%360;
                	HybridTimerView.timeInMillis = finalTimer;
                } 
            }
		}
    };	   
	

    /**
     * Main tick. While running it computes the remaining time and the elapsed text, moves the
     * hands unless a new value is waiting to be shown, and reposts itself only while updateStatus
     * is "running". It ends in the "set" branch when a duration has just been applied.
     */
    private static Runnable mUpdateTimeTask = new Runnable() {
        public void run() { 
           	hybridTimerView.postInvalidate();

            if (running2 == 1) {
            	if (timerLoop == false) {
            		// Without auto-repeat the remaining time keeps falling and can go below zero
            		// after the deadline.
            		actualMillis = (finalTimerValue2 - (System.currentTimeMillis() - systemClocktStart));
            	}
                else {
                	// With auto-repeat the remaining time wraps modulo finalTimer. Java's % keeps
                	// the sign of the dividend, so a negative result gets finalTimer added.
                	// Example: finalTimer 60000, start value 10000, 25000 ms passed → -15000 %
                	// 60000 = -15000 → 45000.
                	actualMillis = (finalTimerValue2 - (System.currentTimeMillis() - systemClocktStart))%finalTimer;
            		if (actualMillis < 0) {
            			actualMillis = finalTimer + (finalTimerValue2 - (System.currentTimeMillis() - systemClocktStart))%finalTimer;
            		}
            	}
        		// finalTimer + now - finalTimerValue is the time since this run began. Example: a
        		// 60000 run started at T has deadline T+60000, so at T+20000 this gives 20000.
        		// Earlier loops add whole durations.
        		if (finalTimerLoopCount >= 1) {
        			elapsedTimerMillis = millisFormat (finalTimer*(finalTimerLoopCount +1) + System.currentTimeMillis() - finalTimerValue);
        		}
        		else elapsedTimerMillis = millisFormat (finalTimer + System.currentTimeMillis() - finalTimerValue);
       			// Whole periods completed in this run; saveValues persists it for the loop count
       			// after a restore. The division needs a nonzero finalTimer.
       			timerLoopsCountSaved = ((finalTimer + System.currentTimeMillis() - finalTimerValue)/finalTimer);
            }
            
           	// While a freshly applied value is waiting, the hands are not moved to actualMillis;
           	// the branch below shows finalTimer instead.
           	if (timerSet != "set") {
        		HybridTimerView.gradosSegundos = (((float) (actualMillis*0.001)*6)%360);
        		HybridTimerView.degreeMinutes = ((float) (((actualMillis*0.001)*6.))/60)%360;
            	HybridTimerView.timeDisplay = millisFormat(actualMillis);
            	HybridTimerView.timeInMillis = actualMillis;
        	}
            if (updateStatus == "running") {
            	mHandler.postDelayed(mUpdateTimeTask,updatePrecision);
            }
            else{
        		mHandler.removeCallbacks(mUpdateTimeTask);
            }  
            // Snaps the dial to the full duration and leaves the timer stopped as "seted". With
            // auto-repeat on, a set that did not come from the user (fromButton false) restarts
            // the countdown right away; this is how a reset loops.
            if (timerSet == "set") {
            	HybridTimerView.gradosSegundos = (((float) (finalTimer*0.001)*6)%360);
            	HybridTimerView.degreeMinutes = ((float) (((finalTimer*0.001)*6.))/60)%360;
            	HybridTimerView.timeDisplay = millisFormat(finalTimer);
            	HybridTimerView.timeInMillis = finalTimer;
            	running2 = 0;
            	updateStatus = "seted";
            	mHandler.removeCallbacks(mUpdateTimeTask);
            	timerSet = "readyToGo";
            	if (timerLoop == true && fromButton == false) {
            		StartActions();
            	}
            	fromButton = false;
            }
        }
    };
    
  
    /**
     * Applies a +15000 or +60000 tap. It shows the new duration, schedules a tick that takes the
     * "set" branch, and realigns the drag bookkeeping so a later hand drag continues from the new
     * value. Example: finalTimer 75000 gives circleSec 15000, theminutes 1, lastDegrees 450 and
     * lastDegrees_min 7.
     */
    public void circleAdditionsSet() {
	   		HybridTimerView.timer_label = "";
	    	HybridTimerView.timeDisplay = millisFormat(finalTimer);
	    	HybridTimerView.startBtnTocuhed = false;
			mHandler.postDelayed(mUpdateTimeTask,updatePrecision);
	    	HybridTimerView.timerValue = finalTimer;
	    	HybridTimerView.timeInMillis = finalTimer;
			finalTimerValue = HybridTimerView.timerValue + System.currentTimeMillis();
			HybridTimerView.stopWatchModeString = "Timer";
			running2 = 0;
			updateStatus = "running";
			timerSet = "set";
    		degrees2_min = 0;
    		thehours = 0;
    		circleSec = ((int) ((finalTimer/1000)%60)*1000);
    		lastDegrees_min = (int) (((finalTimer*6)/60000));
    		lasttheminutes = 0;
    		theminutes = (int) ((finalTimer/60000));
    		lastDegrees = (int) ((finalTimer*6)/1000);
    		degrees2 = 0;	
    		lasttouchedhand = "";
	    	HybridTimerView.gradosSegundos = (((float) (finalTimer*0.001)*6)%360);
        	HybridTimerView.degreeMinutes = ((float) (((finalTimer*0.001)*6.))/60)%360;
    }
      
	/**
	 * Start/pause toggle. A stopped timer with a positive duration starts from the full value when
	 * "seted", or resumes when "stopped" with time left. Any other stopped state does nothing. A
	 * running timer pauses, and one with nothing left opens the set dialog.
	 */
	public static void StartActions() { 
		
		// Taken on every call, including pauses; a start or resume measures its remaining time
		// from this moment.
		systemClocktStart = System.currentTimeMillis();
		fromButton = false;
		if (HybridStopwatch.CheckboxPrefHaptics == true) {
			// Feedback only when a duration exists, so pressing start on an empty timer stays
			// silent.
			if (finalTimer <= 0) { }
			else theVibrator.vibrate(hapticVibration);
		}
	   	
   		if (HybridStopwatch.StartStopSoundCheckbox == true) {
			if (finalTimer <= 0) { }
			else ThemeColors.handleTimerAction(HybridStopwatch.ctx);
		}    		
		
		// Stops a reset animation still in progress so it cannot move the hands while the
		// countdown runs.
		mHandler.removeCallbacks(animationResetHybridView);

		if (running2 == 0 && finalTimer > 0) {				// starts timer
        	if (updateStatus == "seted") {
				HybridTimerView.timerValue = finalTimer;
				finalTimerValue = HybridTimerView.timerValue + System.currentTimeMillis();
			    finalTimerValue2 = HybridTimerView.timerValue;
				running2 = 1;
				updateStatus = "running";
				HybridTimerView.startBtnTocuhed = true;   	
				mHandler.postDelayed(mUpdateTimeTask,updatePrecision);
				notifyBar();
				// Only one-shot timers get a wake-up alarm; looping timers rely on the tick and
				// the notification service.
				if (timerLoop == false){ 
					startAlarmManagerTimer(finalTimer);
					}
        	}
        	else if (updateStatus == "stopped" && actualMillis >= 1) {
        		running2 = 1; 
    			finalTimerValue = elapsedTime + System.currentTimeMillis();
    			finalTimerValue2 = elapsedTime;
    			updateStatus = "running";
    			notifyBar();
    			mHandler.postDelayed(mUpdateTimeTask,updatePrecision);
					if (timerLoop == false){ 
						startAlarmManagerTimer(elapsedTime);
						}
    			HybridTimerView.startBtnTocuhed = true;  			
        	}	
		}
		else { 
			// Reached when running, or when no positive duration is set; zero remaining means
			// there is nothing to pause.
			if (actualMillis <= 0) {
				alertDialogTimer();
			} else { 	
				HybridTimerView.startBtnTocuhed = false;
		    	// Pausing stops the notification service and the pending alarm, then saves the
		    	// remaining time so the next start resumes from it.
		    	if (intent != null) HybridStopwatch.ctx.stopService(intent);
		    	cancelAlarmManagerTimer();
		    	shortCutSecs = 0;	
				running2 = 0;
				updateStatus = "stopped"; 
					elapsedTime = actualMillis;
				mHandler.removeCallbacks(mUpdateTimeTask);
			}
		}
		HybridTimerView.running = running2;
		hybridTimerView.postInvalidate();
	}
	
	
	/**
	 * Stops the timer and clears the loop counters, the notification service and the alarm. It
	 * then either animates the hands back or posts ticks with timerSet "set", so the next tick
	 * snaps to finalTimer and, in loop mode with fromButton false, restarts it.
	 */
	public static void ResetActions() { 
    	// Later +15000/+60000 taps add to finalTimer rather than to the remaining time.
    	shortCutSecs = 1;
 		running2 = 0;
		HybridTimerView.running = running2;
        timerLoopsCountSaved = 0;
		finalTimerLoopCount = 0;
		HybridStopwatch.ctx.stopService(new Intent(HybridStopwatch.ctx, NotifyServiceTimer.class));
		timerLoopStarted =  false;
		HybridTimerView.startBtnTocuhed = false;	
		cancelAlarmManagerTimer();

		if (HybridStopwatch.CheckboxPrefanimationHand == true) {
			mHandler.postDelayed(resetHybridView, 1);
			fromButton = false;
		}
		else {			
			mHandler.postDelayed(mUpdateTimeTask,updatePrecision);
			
            updateStatus = "reseted";
            elapsedTime = 0;
            if (HybridStopwatch.CheckboxPrefshowMillis == true) {
            	elapsedTimerMillis = "00:00:00.000";
            }
            else {
            	elapsedTimerMillis = "00:00:00";
            }
    	    HybridTimerView.lapVisibility = false;   
      		HybridTimerView.lapRotationGrados = 0;
      		HybridTimerView.startBtnTocuhed = false;	
    		HybridTimerView.timerVisibility = true;
    		HybridTimerView.timerValue = finalTimer; 
    		finalTimerValue = HybridTimerView.timerValue + System.currentTimeMillis();
            updateStatus = "running";
    		timerSet = "set";
			HybridTimerView.startBtnTocuhed = false;
			mHandler.postDelayed(mUpdateTimeTask,updatePrecision);
		}
	}
	
	
	/**
	 * Opens hour/minute/second pickers prefilled from finalTimer. Example: 3723000 ms shows 1, 2,
	 * 3. Confirming sets the new duration the way a drag does: it schedules a "set" tick, stops
	 * the notification, saves, clears the preset label and realigns the drag state.
	 */
	public static void alertDialogTimer() {
		   	
           LayoutInflater inflater = LayoutInflater.from(HybridStopwatch.myActivity);
			View addView = inflater.inflate(R.layout.numberpicker_holo_dark, null);
			// Stops the tick that follows confirmation from auto-starting a looping timer.
			fromButton = true;
		   	
			npHrs = addView.findViewById(R.id.numberPickerHrs);
			npHrs.setMaxValue(99);
			npHrs.setMinValue(0);
			npHrs.setFocusable(true);
			npHrs.setFocusableInTouchMode(true);
			npHrs.setValue((int) (finalTimer / 3600000));
			
			npMin = addView.findViewById(R.id.numberPickerMin);
			npMin.setMaxValue(59);
			npMin.setMinValue(0);
			npMin.setFocusable(true);
			npMin.setFocusableInTouchMode(true);
			npMin.setValue((int)(finalTimer / 60000) % 60);
			
			npSec = addView.findViewById(R.id.numberPickerSec);
			npSec.setMaxValue(59);
			npSec.setMinValue(0);
			npSec.setFocusable(true);
			npSec.setFocusableInTouchMode(true);
			npSec.setValue((int) (finalTimer / 1000) % 60);
			
	    	 AlertDialog.Builder alt_bld = new AlertDialog.Builder(HybridStopwatch.myActivity);
	    	 alt_bld.setCancelable(true)
	    	 .setView(addView)
	    	 .setPositiveButton(setdialog_String, new DialogInterface.OnClickListener() {
	    	 public void onClick(DialogInterface dialog, int id) { 
	    		
	        		HybridTimerView.lapCount = 0;
	    			if (HybridStopwatch.CheckboxPrefshowMillis == true) {
	    				HybridTimerView.lastLapTime = "00:00:00:000";
	    			}
	    			else {
	    				HybridTimerView.lastLapTime = "00:00:00";
	    			}
	    		
		    		HybridTimerView.timerVisibility = true;
		    		HybridTimerView.lapVisibility = false;   
		    		HybridTimerView.lapRotationGrados = 0;	 
		    		timerHrs = npHrs.getValue(); 
		    		timerMin = npMin.getValue();
		    		timerSec = npSec.getValue();
		    		// Int arithmetic; the largest value, 99 h 59 m 59 s = 359999000, fits in an
		    		// int.
		    		finalTimer = timerHrs*3600000 + timerMin*60000 + timerSec*1000;
					HybridTimerView.timerValue = finalTimer;
					HybridTimerView.timeInMillis = finalTimer;
					finalTimerValue = HybridTimerView.timerValue + System.currentTimeMillis();
					HybridTimerView.stopWatchModeString = "Timer";
					running2 = 0;
					updateStatus = "running";
					timerSet = "set";
					HybridTimerView.startBtnTocuhed = false;			
					mHandler.postDelayed(mUpdateTimeTask,updatePrecision);			
       
			    	intent = new Intent(HybridStopwatch.ctx, NotifyServiceTimer.class);
			    	HybridStopwatch.ctx.stopService(intent);
			    	// Because timeInMillis now equals finalTimer, this takes saveValues'
			    	// full-duration branch.
			    	saveValues();
			    	HybridTimerView.timer_label = "";

			    	SharedPreferences.Editor hswprefseditor = htmprefs.edit();
	 				hswprefseditor.putString("presetLabel", "");		
					hswprefseditor.apply();
					
		    		degrees2_min = 0;
		    		thehours = 0;
		    		circleSec = ((int) ((finalTimer/1000)%60)*1000);
		    		lastDegrees_min = (int) (((finalTimer*6)/60000));
		    		lasttheminutes = (int) (0);
		    		theminutes = (int) ((finalTimer/60000));
		    		lastDegrees = (int) ((finalTimer*6)/1000);
		    		degrees2 = 0;	
		    		lasttouchedhand = "";
	    	 }});
	    	 // On cancel, the start button's pressed look is cleared unless the timer is running.
	    	 alt_bld.setNegativeButton(cancel_String, new DialogInterface.OnClickListener() {
	    	 public void onClick(DialogInterface dialog, int id) { 
	    		 dialog.cancel();
		    	 if (updateStatus != "running") HybridTimerView.startBtnTocuhed = false;
		    	 	} 
	    	 });
	    	 
	    	 AlertDialog alert = alt_bld.create();
	    	 // Title for AlertDialog
	    	 alert.setTitle(set_timer_String);
	    	 alert.show();
	    
	}
	
	public void alertDialogAbout() {
	    	LayoutInflater inflater = LayoutInflater.from(getActivity());
			View addView = inflater.inflate(R.layout.about, null);
			
	    	 AlertDialog.Builder alt_bld = new AlertDialog.Builder(getActivity());
	    	 alt_bld.setMessage(aboutText_String)
	    	 .setCancelable(false)
	    	 .setView(addView)
	    	 .setPositiveButton(ok_String, new DialogInterface.OnClickListener() {
	    	 public void onClick(DialogInterface dialog, int id) { 
	    		 dialog.cancel();
	    	 }});
	    	 
	    	 AlertDialog alert = alt_bld.create();
	    	 // Title for AlertDialog
	    	 alert.setTitle("Hybrid Stopwatch and Timer 1.1.3");
	    	 // Icon for AlertDialog
	    	 alert.setIcon(R.drawable.icon);
	    	 alert.show();
	    	
	}
		 
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
		
	
	
	/**
	 * Splits milliseconds into h:m:s, with .mmm added when the millisecond preference is on.
	 * Example: 3723456 → "01:02:03.456". Hours come from s*1000 in int arithmetic, so the value is
	 * right only while that product fits in an int.
	 */
	public static String millisFormat(long theMillis){
    	   int s = (int)(theMillis/1000);
    	   long ms = theMillis%1000;
    	   seconds = (int) (s%60);
    	   minutes = (int) ((s%3600)/60);
    	   hours = (int) ((s*1000)/3600000);
    	   if (HybridStopwatch.CheckboxPrefshowMillis == false) {
    		   return String.format("%02d:%02d:%02d",hours, minutes, seconds);
    	   }
    	   else {
    		   return String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, ms);
    	   }
       }
	
	 @Override
	 public void onActivityCreated(Bundle savedInstanceState) {
		 super.onActivityCreated(savedInstanceState);
		 setHasOptionsMenu(true);
		 // Caches services, strings and the preferences handle in static fields for the static
		 // methods that run with no fragment reference.
		 theVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		 set_timer_String = getResources().getString(R.string.set_timer_menu);
		 aboutText_String = getResources().getString(R.string.about_text);
		 ok_String = getResources().getString(R.string.ok_btn);
		 cancel_String = getResources().getString(R.string.cancel_btn);
		 setdialog_String = getResources().getString(R.string.set_dialog);
		 lap_empty_txt = getResources().getString(R.string.laplist_empty);
		 htmprefs = getActivity().getSharedPreferences("htmprefs", Context.MODE_PRIVATE);
		 
		 // Replaced by the saved "timerLoop" preference in getSavedTime during onResume.
		 timerLoop = true;

	 
    	  // Runs when the reset button is held for 1000 ms. It clears the duration and all drag
    	  // state to zero and resets. longPressReseted makes the following ACTION_UP skip its own
    	  // short-press reset.
    	  mLongPressed = new Runnable() {  
          public void run() {
        	  if (HybridStopwatch.CheckboxPrefHaptics == true) {
        		  theVibrator.vibrate(hapticVibration);
        	  }
        	  if (HybridTimerView.timer_label != null) HybridTimerView.timer_label = ""; 
        	  longPressReseted = true; 
        	  degrees2_min = 0;
      		thehours = 0;
      		circleSec = 0;
      		lastDegrees_min = 0;
      		lasttheminutes = 0;
      		theminutes = 0;
      		lastDegrees = 0;
      		degrees2 = 0;
      		actualMillis = 0;
      		shortCutSecs = 0;
      		finalTimer = 0;
    		  ResetActions();
          }
      };
      
      
	  mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
	  mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

	}
	 
	 @Override
	 public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// add icon to display in the ActionBar
		inflater.inflate(R.menu.timer_menu, menu);
        // updateLoopStatus needs autoRepeatIcon to be set, so it is only called once the menu
        // exists.
        autoRepeatIcon = menu.findItem(R.id.autorepeat);
        updateLoopStatus();
		super.onCreateOptionsMenu(menu, inflater);
	 }
	 
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		 super.onOptionsItemSelected(item);

	        switch (item.getItemId()) {
	        case R.id.autorepeat:
	        	// Flips auto-repeat, saves it and resets either way, so the new mode begins from
	        	// the full duration.
	        	timerLoop = (timerLoop == true) ? false : true;
	        	
		    	SharedPreferences.Editor hswprefseditor = htmprefs.edit();

	        	if (timerLoop == true) {
	        		Toast.makeText(HybridStopwatch.ctx, getResources().getString(R.string.timer_autorepeat_on), Toast.LENGTH_LONG).show();	
	        		hswprefseditor.putBoolean("timerLoop", timerLoop); 

		            ResetActions();       	
	        	}	        	
	        	else {
	        		Toast.makeText(HybridStopwatch.ctx, getResources().getString(R.string.timer_autorepeat_off), Toast.LENGTH_LONG).show();	
	        		hswprefseditor.putBoolean("timerLoop", timerLoop); 
	        	    ResetActions();
	        		}
	        	
					hswprefseditor.apply();
					updateLoopStatus();
	            break;        
	        
	        }
		return true;
	}
     
	 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)	 {
	    
	    	if (HybridStopwatch.CheckboxPrefshowMillis == true) {
	    		 elapsedTimerMillis = "00:00:00.000";
	    	}
	    	else {
	    		elapsedTimerMillis = "00:00:00";
	    	}
	    	
	    	// A new view each time; the static field points to the latest one, and touches arrive
	    	// through the wrapping layout.
	    	hybridTimerView = new HybridTimerView(getActivity());

	        layout = new FrameLayout(getActivity());
	        layout.addView(hybridTimerView);
	        layout.setOnTouchListener(this);
	        
	        return layout;
	 }
	 
	 
	 /**
	  * Volume up toggles start/pause; volume down resets only while the timer is stopped.
	  */
	 public void myOnKeyDown(int key_code, Context ctx, View view) {
		 
	        if(key_code==KeyEvent.KEYCODE_VOLUME_UP) { 
	        	view2 = view;
	        	StartActions();
	        }
	        
	        if(key_code == KeyEvent.KEYCODE_VOLUME_DOWN) { 
	        	if (running2 == 0) {
	        	ResetActions();
	        	}
	        } 
    }
	
	
	/**
	 * Persists timer state for getSavedTime. At full duration it stores finalTimer as both the
	 * remaining and the set value. Otherwise it writes only if the remaining time changed since
	 * the last resume, which keeps a stale restore from being rewritten.
	 */
	private static void saveValues() {    	
	    	SharedPreferences.Editor hswprefseditor = htmprefs.edit();
	 		 
	 		if (HybridTimerView.timeInMillis == finalTimer) {
				hswprefseditor.putLong("timeInMillis", finalTimer); 
				hswprefseditor.putLong("timerValueSaved", finalTimer); 				 
				hswprefseditor.putInt("running", (int) running2);
				hswprefseditor.putFloat("systemMillis", (float) SystemClock.elapsedRealtime());
				hswprefseditor.putLong("timerSet", (long) finalTimer);
				// Adds the loop count of this run to the counts restored earlier, so loops survive
				// several pause/resume cycles.
				hswprefseditor.putLong("timerLoopsCountSaved", (long) timerLoopsCountSaved + finalTimerLoopCount);
				hswprefseditor.putLong("systemClocktStart", (long) systemClocktStart);	
				hswprefseditor.apply();
			}
			else if (lastTheTime != actualMillis){
				hswprefseditor.putLong("timeInMillis", actualMillis); 
				hswprefseditor.putLong("timerValueSaved", HybridTimerView.timerValue); 				 
				hswprefseditor.putInt("running", (int) running2);
				hswprefseditor.putFloat("systemMillis", (float) SystemClock.elapsedRealtime());
				hswprefseditor.putLong("timerSet", (long) finalTimer);
				hswprefseditor.putLong("timerLoopsCountSaved", (long) timerLoopsCountSaved + finalTimerLoopCount);
				hswprefseditor.putLong("systemClocktStart", (long) systemClocktStart);	
				hswprefseditor.apply();
			}
	 }	
	  
	/**
	 * Schedules an RTC_WAKEUP alarm that opens AlertDialogTimer at now + setMillis, then shows the
	 * fire time in a toast. setMillis is cast to int, which limits it to about 24.8 days.
	 */
	public static void startAlarmManagerTimer(long setMillis) {
    	Intent timerIntent = new Intent(HybridStopwatch.ctx, AlertDialogTimer.class);
    	timerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent alertTimerActivity = PendingIntent.getActivity(HybridStopwatch.ctx, 0, timerIntent, PendingIntent.FLAG_IMMUTABLE);
    	
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTimeInMillis(System.currentTimeMillis());
    	calendar.add(Calendar.MILLISECOND, (int) setMillis);
    	AlarmManager amTimer = (AlarmManager) HybridStopwatch.ctx.getSystemService(Context.ALARM_SERVICE);
    	amTimer.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alertTimerActivity);
    	
	    SimpleDateFormat sdf = new SimpleDateFormat("E, MMM d yyyy / HH:mm:ss");
	 	String dateTimerFormat = sdf.format(calendar.getTime());
    	Toast.makeText(HybridStopwatch.ctx, dateTimerFormat, Toast.LENGTH_LONG).show();
    }
	
	/**
	 * Builds a PendingIntent with the same component and request code 0 that
	 * startAlarmManagerTimer uses; that match is what lets cancel find the alarm, and the flag
	 * added afterwards does not affect it.
	 */
	public static void cancelAlarmManagerTimer() {
		Intent timerIntent = new Intent(HybridStopwatch.ctx, AlertDialogTimer.class);
        PendingIntent alertTimerActivity = PendingIntent.getActivity(HybridStopwatch.ctx, 0, timerIntent, PendingIntent.FLAG_IMMUTABLE);
        timerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	AlarmManager amTimer = (AlarmManager) HybridStopwatch.ctx.getSystemService(Context.ALARM_SERVICE);
    	amTimer.cancel(alertTimerActivity);
    }
	 
	@Override
	 public void onPause() { 
        // Saved before the tick is stopped, while actualMillis still holds the last computed
        // remaining time.
        saveValues(); 
    	mHandler.removeCallbacks(mUpdateTimeTask);
        super.onPause(); 
		if (HybridStopwatch.CheckboxPrefProximity == true) {
		mSensorManager.unregisterListener(this);
		proximityhandler.removeCallbacks(proximityRunnable);
		}
	  }

	 @Override
	 public void onResume() { 
		 ResumeActions();
	        super.onResume();
			if (HybridStopwatch.CheckboxPrefProximity == true) {
			   mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
	    }
	 
	  
	/**
	 * Restores state and, if the timer was running, rebuilds the deadline and restarts ticking.
	 * Without auto-repeat, finalTimerValue = now + saved remaining - time away. Example: 30000
	 * saved and 10000 ms away → now + 20000.
	 */
	public void ResumeActions() { 
		hybridTimerView.colorTheme();
		hybridTimerView.postInvalidate();
		getSavedTime();
		// Baseline that lets saveValues tell whether the remaining time has moved since this
		// resume.
		lastTheTime = actualMillis;
					
		if (running2 == 1) {
			HybridTimerView.startBtnTocuhed = true;
    		if (timerLoop == true && timerLoopsCount >= 1) {
    			finalTimerValue = System.currentTimeMillis() + actualMillis;
    		}
    		else finalTimerValue = SystemClockMillis - SystemClock.elapsedRealtime() + (System.currentTimeMillis() + actualMillis);
			updateStatus = "running";
    		mHandler.postDelayed(mUpdateTimeTask,updatePrecision);
		}
		else if (running2 == 3) {
			displayAds =  false;
			ResetActions();
		} 
	
	}
	 
	
	/**
	 * Reads all persisted state back into the static fields. It works out how many whole periods
	 * passed while away, then sets the hands, drag bookkeeping and view flags to the restored
	 * remaining time.
	 */
	protected void getSavedTime () { 
		fromButton = true;
		updateStatus = "stopped";

        timerLoop = htmprefs.getBoolean("timerLoop", false);   
        timerLoopsCountSaved = htmprefs.getLong("timerLoopsCountSaved", 0);	  
		elapsedTime = htmprefs.getLong("timeInMillis", 0);	
		HybridTimerView.timerValue = htmprefs.getLong("timerValueSaved", 0);
		finalTimer = htmprefs.getLong("timerSet", 0);
		running2 = htmprefs.getInt("running", 0);
		systemClocktStart = htmprefs.getLong("systemClocktStart", 0);
		fromButton = false;
		
		SystemClockMillis = ((long)htmprefs.getFloat("systemMillis", 0));
		finalTimerValue2 = finalTimer;
		if (running2 == 1) {
			// Whole periods since the save. Example: finalTimer 60000 and 150000 ms away → 2. It
			// needs a nonzero finalTimer when running.
			timerLoopsCount = (SystemClock.elapsedRealtime() - SystemClockMillis)/finalTimer;
	}
		else timerLoopsCount = 0;

	if (timerLoop == true && timerLoopsCount >= 1) {
		// With auto-repeat and at least one period passed, the remaining time is wrapped into
		// 0..finalTimer using the deadline still held from before; negative remainders get
		// finalTimer added.
		elapsedTime = (finalTimerValue-System.currentTimeMillis())%finalTimer;
		if (elapsedTime < 0) elapsedTime += finalTimer;
		
	}
		
		finalTimerLoopCount = timerLoopsCountSaved + timerLoopsCount;

		HybridTimerView.timeDisplay = millisFormat(elapsedTime);	
		actualMillis = elapsedTime;
		HybridTimerView.gradosSegundos = (((float) (actualMillis*0.001)*6)%360);
		HybridTimerView.degreeMinutes = ((float) (((actualMillis*0.001)*6))/60)%360;

 		// Realigns the unwrapped angles to the restored remaining time so a drag after a restore
 		// continues from it.
 		degrees2_min = 0;
 		thehours = 0;
 		circleSec = ((int) ((actualMillis/1000)%60)*1000);
 		lastDegrees_min = (int) (((actualMillis*6)/60000));
 		lasttheminutes = (int) ((actualMillis/60000));
 		theminutes = (int) ((actualMillis/60000));
 		lastDegrees = (int) ((actualMillis*6)/1000);
 		degrees2 = 0;	
		if (running2 == 0) HybridTimerView.startBtnTocuhed = false;
		else if (running2 == 1)HybridTimerView.startBtnTocuhed = true;
		
		HybridTimerView.timerVisibility = true;
		HybridTimerView.timeInMillis = actualMillis;
		HybridTimerView.stopWatchModeString = "Timer";
		HybridTimerView.lapVisibility = false;
		
	}
	

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString(
	      "WORKAROUND_FOR_BUG_19917_KEY",
	      "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * When the timer page comes into view it reloads the preset label. If a preset was chosen
	 * elsewhere (presetTouched 1), it reloads the saved values and calls StartActions, then clears
	 * the flag.
	 */
	@Override public void setUserVisibleHint(boolean isVisibleToUser) {
	    super.setUserVisibleHint(isVisibleToUser);
	    if (isVisibleToUser) {
	    	// will be displayed to the user
	    	  if (HybridTimerView.timer_label != null) HybridTimerView.timer_label = htmprefs.getString("presetLabel", "");	    	  
	    	    if (HybridStopwatch.presetTouched == 1) {
	    	    	
	    	    	running2 = 1;
	    	    		getSavedTime();
	    	    		StartActions();
	    	    		HybridStopwatch.presetTouched = 0;	    	    		
	    	    	
	    	    }
	    }
	}

	/**
	 * Hit-tests the dial's buttons and hand grab circles in view coordinates. Hands can be dragged
	 * only while stopped. Start, reset and set act on release; a reset held for one second clears
	 * the duration. Always returns true so the layout keeps receiving the gesture.
	 */
	public boolean onTouch(View v, MotionEvent event) { 
		Rect startBounds = hybridTimerView.startbaseBtnImg.getBounds();
		Rect resetBounds = hybridTimerView.resetBtnImg.getBounds();
		Rect lapBounds = hybridTimerView.setBtnImg.getBounds();
		hybridTimerView.stopwatchBaseImg.getBounds();
		Rect secRotBoundsNeedle = hybridTimerView.secHandImg.getBounds();		
		final int action = event.getAction(); 
		final int x = (int) event.getX(); 
		final int y = (int) event.getY(); 

		if (action == MotionEvent.ACTION_MOVE) { 
	        if (running2 == 0 && secHandCircleTouch == true) {
	        	if (HybridStopwatch.CheckboxPrefshowMillis == true) {
	    			   elapsedTimerMillis = "00:00:00.000";
	    		   }
	    		   else {
	    			   elapsedTimerMillis = "00:00:00";
	    		   }
	        	HybridTimerView.timer_label = "";
		    	SharedPreferences.Editor hswprefseditor = htmprefs.edit();
				hswprefseditor.putString("presetLabel", "");			
				hswprefseditor.apply();
				minHandCircleTouch = false;
				// Stops the pager from swiping pages while a hand is dragged; ACTION_UP turns it
				// back on.
				CustomViewPager.swipeEnabled = false;
				double radians;
				int degrees_sec;
				if (finalTimer < 0) {
		    		finalTimer = 0;
		    		HybridTimerView.gradosSegundos = 0;
		        	HybridTimerView.degreeMinutes = 0;
				}
		    	else {
					hybridTimerView.postInvalidate();
					// atan2(dx, upward dy) gives the angle clockwise from twelve o'clock, from
					// -180 to 180 degrees, around the seconds hand's pivot corner.
					radians = Math.atan2(x - secRotBoundsNeedle.left,secRotBoundsNeedle.bottom - y);
			    	degrees_sec = (int) Math.toDegrees(radians); 
	           		
		    		degrees2 = degrees_sec; 
		    		degrees_sec = degrees_sec % 360;
		    		if (degrees_sec < 0) degrees_sec += 360;	  
		    		
		    		if (lasttouchedhand == "minutes") { 
		    			degrees2 = 0;
		    			lastDegrees = degrees_sec + lasttheminutes*360;
		    			}
			    	    
			    	// Unwraps the raw angle toward the previous total. Example: previous 350, raw
			    	// 10 → 370, so theminutes becomes 1 and the seconds are 10 / 6 = 1, giving
			    	// 61000 ms.
			    	while (Math.abs(degrees2 - lastDegrees) > 180)
			    	        degrees2 += (degrees2 > lastDegrees ? -360 : 360);
			    	
		    	// Keeps the drag from going below zero when no minutes or hours are set.
		    	if (degrees2 <= 0 && theminutes <= 0 && thehours <= 0) {
		    		degrees2 = 0;
		    		degrees_sec = 0;
		    	}	    

		    		lastDegrees = (int) degrees2; 
			    	theminutes = (int) (degrees2/360);
			    	// Every 6 degrees is one whole second; integer division drops partial seconds.
			    	finalTimer = thehours*3600000 + theminutes*60000 + (((Math.round(degrees_sec)/6)*1000));
					HybridTimerView.gradosSegundos = (((float) (((Math.round(degrees_sec)/6)*1000)*0.001)*6)%360);
		        	HybridTimerView.degreeMinutes = ((float) (((finalTimer*0.001)*6))/60)%360; 
					HybridTimerView.timerValue = 0;
					HybridTimerView.timeDisplay = millisFormat(finalTimer);
					// The value is applied only on release, when ACTION_UP turns "dragReady" into
					// "set" and posts a tick.
					timerSet = "dragReady";
					// Keeps only the 0..359 part, so the next move is unwrapped against
					// lastDegrees and not against an accumulated total.
					degrees2 = degrees_sec;
		    		lasttouchedhand = "seconds";
		    		shortCutSecs = 1;
				}
			}
	        if (running2 == 0 && minHandCircleTouch == true) {
	        	HybridTimerView.timer_label = "";
	        	if (HybridStopwatch.CheckboxPrefshowMillis == true) {
	    			   elapsedTimerMillis = "00:00:00.000";
	    		   }
	    		   else {
	    			   elapsedTimerMillis = "00:00:00";
	    		   }
		    	SharedPreferences.Editor hswprefseditor = htmprefs.edit();
				hswprefseditor.putString("presetLabel", "");			
				hswprefseditor.apply();
				CustomViewPager.swipeEnabled = false;
				double radians;
				int degrees_min;
				secHandCircleTouch = false;
				if (finalTimer < 0) {
		    		finalTimer = 0;
		    		HybridTimerView.gradosSegundos = 0;
		        	HybridTimerView.degreeMinutes = 0;
				}
		    	else {
					hybridTimerView.postInvalidate(); 
					radians = Math.atan2(x - secRotBoundsNeedle.left,secRotBoundsNeedle.bottom - y);
			    	degrees_min = (int) Math.toDegrees(radians);
				    
		    		degrees2_min = degrees_min;
		    		degrees_min = degrees_min % 360;
		    		if (degrees_min < 0) degrees_min += 360;	    		

			    	while (Math.abs(degrees2_min - lastDegrees_min) > 180)
			    		degrees2_min += (degrees2_min > lastDegrees_min  ? -360 : 360);
			    	
			    	if (degrees2_min <= 0) {
			    		degrees2_min = 0;
			    		degrees_min = 0;
			    	}
			    			
		    		lastDegrees_min = degrees2_min;
			    	// Every 6 degrees of the minutes hand is one minute, and each full turn counts
			    	// as an hour. Example: 390 degrees → 65 min = 3900000 ms, plus the seconds
			    	// shown by the seconds hand.
			    	circleMin = ((Math.round(degrees2_min)/6)*60000L);  
			    	thehours = (Math.abs(degrees2_min)/360); 
			    	circleSec = ((Math.round(HybridTimerView.gradosSegundos)/6)*1000);
			    	finalTimer = circleMin+circleSec; 
			    	HybridTimerView.degreeMinutes = (((float) (((Math.round(degrees2_min)/6)*1000)*0.001)*6)%360);
			    	lasttouchedhand = "minutes";
			    	HybridTimerView.timerValue = 0;
	    	    	HybridTimerView.timeDisplay = millisFormat(finalTimer);
	    	    	timerSet = "dragReady";
		    		degrees2_min = degrees_min;
	    			shortCutSecs = 1;
				}
			}
		}

		if (action == MotionEvent.ACTION_DOWN) { 
			if (running2 == 0) {
				// The +15000 and +60000 spots work only while stopped; both use the seconds spot's
				// y coordinate as their row.
				if (x >= HybridTimerView.circleAddSecX-HybridTimerView.handButtonExtra && x < HybridTimerView.circleAddSecX+HybridTimerView.handButtonExtra
						&& y >= HybridTimerView.circleAddSecY-HybridTimerView.handButtonExtra && y < HybridTimerView.circleAddSecY+HybridTimerView.handButtonExtra) {
					if (shortCutSecs == 0) { finalTimer = actualMillis; shortCutSecs = 1;}	    	        	
					finalTimer += 15000;
					circleAdditionsSet();
					fromButton = true;
    	    	}
				if (x >= HybridTimerView.circleAddMinX-HybridTimerView.handButtonExtra && x < HybridTimerView.circleAddMinX+HybridTimerView.handButtonExtra
						&& y >= HybridTimerView.circleAddSecY-HybridTimerView.handButtonExtra && y < HybridTimerView.circleAddSecY+HybridTimerView.handButtonExtra) {
					if (shortCutSecs == 0) { finalTimer = actualMillis; shortCutSecs = 1;}
					finalTimer += 60000;
					circleAdditionsSet();
					fromButton = true;
    	        
    	    	}
			}
			if (x >= HybridTimerView.newXcircle_sec-HybridTimerView.handButtonExtra && x < HybridTimerView.newXcircle_sec+HybridTimerView.handButtonExtra
	    		&& y >= HybridTimerView.newYcircle_sec-HybridTimerView.handButtonExtra && y < HybridTimerView.newYcircle_sec+HybridTimerView.handButtonExtra) {
	    	    secHandCircleTouch = true; fromButton = true;}
	    	
	    	if (x >= HybridTimerView.newXcircle_min-HybridTimerView.handButtonExtra && x < HybridTimerView.newXcircle_min+HybridTimerView.handButtonExtra
	    		&& y >= HybridTimerView.newYcircle_min-HybridTimerView.handButtonExtra && y < HybridTimerView.newYcircle_min+HybridTimerView.handButtonExtra) {
	    	    	minHandCircleTouch = true; fromButton = true;}
					 	
			if (x >= resetBounds.left && x < resetBounds.left + resetBounds.width()
					&& y >= resetBounds.top && y < resetBounds.top + resetBounds.height()) {
				hybridTimerView.resetTouched = 2;
    			hybridTimerView.postInvalidate();
    			// Starts the long-press countdown only if there is a duration to clear.
    			if (finalTimer > 0) handler.postDelayed(mLongPressed, 1000);
				}
			if (x >= lapBounds.left && x < lapBounds.left + lapBounds.width()
					&& y >= lapBounds.top && y < lapBounds.top + lapBounds.height()) {
				hybridTimerView.lapTouched = 2;
    			hybridTimerView.postInvalidate();
			}
		}
		
		else if (action == MotionEvent.ACTION_UP) { 
			// Releasing before 1000 ms cancels the long-press reset.
			handler.removeCallbacks(mLongPressed);
			if (timerSet == "dragReady") {
				timerSet = "set";
				mHandler.postDelayed(mUpdateTimeTask,updatePrecision);
			}
			// Minutes chosen by the minutes hand, used to rebase the next seconds-hand drag.
			if (lasttouchedhand == "minutes") lasttheminutes = Math.abs(degrees2_min)/6; 
			// Releasing a hand drag over the start button does not toggle the timer.
			if (!secHandCircleTouch && !minHandCircleTouch) {
			if (x >= startBounds.left && x < startBounds.left + startBounds.width()
					&& y >= startBounds.top && y < startBounds.top + startBounds.height()) {
				hybridTimerView.postInvalidate();
				StartActions();
				}}
			CustomViewPager.swipeEnabled = true;	    	
		    secHandCircleTouch = false;
		    minHandCircleTouch = false;
		    if (x >= resetBounds.left && x < resetBounds.left + resetBounds.width()
			&& y >= resetBounds.top && y < resetBounds.top + resetBounds.height()) {
		    	// Skipped when the long press already reset, or when there is nothing to reset;
		    	// the alarm is cancelled in any case.
		    	if (longPressReseted == false && finalTimer > 0) {
		    		if (HybridStopwatch.CheckboxPrefHaptics == true) theVibrator.vibrate(hapticVibration);		    		
		    		fromButton = true;
		    		ResetActions();}
		    	cancelAlarmManagerTimer();
		    }
		    if (x >= lapBounds.left && x < lapBounds.left + lapBounds.width()
					&& y >= lapBounds.top && y < lapBounds.top + lapBounds.height()) {
		    	alertDialogTimer();
		    }

			hybridTimerView.postInvalidate();
	  		hybridTimerView.resetTouched = 1;
	  		hybridTimerView.lapTouched = 1;
		}
		// Cleared after every event; ACTION_UP has already read it by this point.
		longPressReseted = false; 
		return true;
	}
	
	/**
	 * Recomputes the deadline for a fresh or resumed start and starts the notification service
	 * with that deadline, the set value, the launch time and the loop flag. It keeps the intent in
	 * a static field so a pause can stop the same service.
	 */
	private static void notifyBar() { 
		if (updateStatus == "seted") {
			HybridTimerView.timerValue = finalTimer;
			finalTimerValue = HybridTimerView.timerValue + System.currentTimeMillis();
			}
		else if (updateStatus == "stopped" && actualMillis >= 1) {
			finalTimerValue = elapsedTime + System.currentTimeMillis();
		}

		Bundle bundle=new Bundle();
		bundle.putLong("finalTimerData", finalTimerValue);
		bundle.putLong("timerSetTime",HybridTimerView.timerValue );
		bundle.putLong("launchMillis", System.currentTimeMillis());
		bundle.putBoolean("timerLoop", timerLoop);
		intent = new Intent(HybridStopwatch.ctx, NotifyServiceTimer.class);
		intent.putExtras(bundle);
		HybridStopwatch.ctx.startService(intent);
		if (timerLoop == true) timerLoopStarted =  true;
	}	
	
	
	
	 /**
	  * Runs when the sensor has stayed covered for 2000 ms: it resets the timer and cancels its
	  * alarm.
	  */
	 private Runnable proximityRunnable = new Runnable () {

	        public void run() {
	          ResetActions();
	          cancelAlarmManagerTimer();
	        }
	  };

  	@Override
	  public void onSensorChanged(SensorEvent event) {
		  if(event.sensor.getType() == Sensor.TYPE_PROXIMITY && timerfragmentActive == true) {
		            // A reading equal to the maximum range counts as uncovered and cancels the
		            // pending reset. Any other reading toggles start/pause and arms the 2000 ms
		            // reset, so a short wave toggles and a longer cover resets.
		            if(event.values[0] == event.sensor.getMaximumRange()) {
		            	proximityhandler.removeCallbacks(proximityRunnable);
		            } 
		            
		            else {
		            	StartActions();
		        		proximityhandler.postDelayed(proximityRunnable, 2000);	
		            }
		  }	
	  }
  	
  	/**
  	 * Shows the auto-repeat state on the menu icon; callers run it only once onCreateOptionsMenu
  	 * has set autoRepeatIcon.
  	 */
  	public void updateLoopStatus(){
    	if (timerLoop == true) {
    		autoRepeatIcon.setIcon(R.drawable.timer_loop);
    	}
    	else {
    		autoRepeatIcon.setIcon(R.drawable.timer_loop_off);
    	}
    }

	
}
