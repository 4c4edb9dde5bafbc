/*
 * Runs a stopwatch whose state lives in static fields shared with HybridStopwatchView, which draws
 * the time text, hand angles and lap labels written here whenever it is invalidated. Start/stop,
 * lap and reset come from touches on the drawn buttons, the volume keys or the proximity sensor.
 * StartActions sets init so that elapsed time is the current time minus init, and mUpdateTimeTask
 * recomputes it every 60 ms while updateStatus is "running". Laps are rows of lapsTABLE: they are
 * read on the UI thread, and AsyncTasks insert or delete them while insertingData is set. The
 * elapsed time and the running flag are saved to the "hswprefs2" preferences on pause and restored
 * by getSavedTime.
 */
package com.lansabex.stopwatch;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

import unnamed.ThemeColors;

/**
 * Implements the sensor and touch listeners itself, so onResume and onCreateView register this
 * fragment as the listener.
 */
public class HybridStopwatchFragment extends SherlockFragment implements SensorEventListener, View.OnTouchListener  {

	private static long finalTimerValue;
	public static long SystemClockMillis;
	/**
	 * Created in getSavedTime and closed in saveValues.
	 */
	private DataBase helper=null;

	public static Vibrator theVibrator;
	/**
	 * Holds "running", "stopped" or "reseted". mUpdateTimeTask reposts itself only while this is
	 * "running".
	 */
	static private String updateStatus;
	public static long lapDiffoperation;
	/**
	 * hours, minutes and seconds are scratch values written by millisFormat. getCountLap is the
	 * number given to the next lap row.
	 */
	private static int hours,minutes,seconds,getCountLap;
	/**
	 * Elapsed time at the last lap. The current-lap display is theTime minus this value.
	 */
	private static long lapTotalTime;
	/**
	 * Wall-clock millis that the run is measured from. While running, theTime = currentTimeMillis
	 * - init.
	 */
	private static long init=0; 
	public static long theTime = 0;
	/**
	 * Redrawn instead of hybridView when hybridView is null. myOnKeyDown sets it.
	 */
	public static View view2;
	/**
	 * 1 while running, 0 while stopped. It is saved under the "running" preference key.
	 */
	static int running2;
	/**
	 * Vibration length in milliseconds, used by every haptic call here.
	 */
	public static final int hapticVibration = 40;

	static Sensor mSensor;
	static SensorManager mSensorManager;

	private Handler proximityhandler = new Handler();
	/**
	 * Posted 2 s after the sensor is covered, so keeping it covered that long resets the
	 * stopwatch.
	 */
	private Runnable proximityRunnable = new Runnable() {
		@Override
		public void run() {
			HybridStopwatchFragment.ResetActions();
		}
	};

	/**
	 * Static so that the static runnables and action methods can redraw it.
	 */
	public static HybridStopwatchView hybridView = null;

	/**
	 * Copy of init handed to NotifyService as "startTimeData".
	 */
	private static long mStartTimeforNotify=0;
	/**
	 * mUpdateTimeTask moves the hands and updates the time text only while this is not "set".
	 */
	private static String timerSet="readyToGo";

	public SharedPreferences hswprefs2;


	public SharedPreferences prefs;

	public String lap_empty_txt;

	/**
	 * True while a lap insert or delete task is pending. LapActions records no lap during that
	 * time.
	 */
	private static boolean insertingData = false;

	/**
	 * lapInMillis of the newest stored lap, used to work out the split.
	 */
	public static long prevMillisLap = 0;
	public static long timeForLap = 0;

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================
	@Override
	public void onPause() {
		super.onPause();
		// Saves the time and the running flag before the ticks are stopped, so getSavedTime can
		// continue from them.
		saveValues();
		mHandler.removeCallbacks(mUpdateTimeTask);
		// The listener is only registered in onResume when this preference is on, so it is only
		// removed under the same condition.
		if(HybridStopwatch.CheckboxPrefProximity){
			mSensorManager.unregisterListener(this);
			proximityhandler.removeCallbacks(proximityRunnable);
		} 
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Adds a fixed marker entry to the bundle before the superclass saves its own state.
		outState.putString(WORKAROUND_FOR_BUG_19917_KEY, WORKAROUND_FOR_BUG_19917_VALUE);
		super.onSaveInstanceState(outState);
	}


	// ===========================================================
	// Creation-info
	// ===========================================================

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		final int sdk = Build.VERSION.SDK_INT;
		// Used for the haptic pulse in StartActions, LapActions and reset touches.
		theVibrator = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);//haptic feedback
		getResources().getString(R.string.set_timer_menu);
		lap_empty_txt  = getResources().getString(R.string.laplist_empty);

		hswprefs2 = getActivity().getSharedPreferences("hswprefs2", Context.MODE_PRIVATE); 
		// Must follow the hswprefs2 assignment, because getSavedTime reads from it.
		getSavedTime();

		mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		hybridView= new HybridStopwatchView(getActivity());
		// onTouch hit-tests the touch coordinates against the bounds of the button drawables.
		hybridView.setOnTouchListener(this);
		return hybridView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if(HybridStopwatch.CheckboxPrefProximity){
			// Registration matches the conditional unregister in onPause.
			mSensorManager.registerListener(this, mSensor,SensorManager.SENSOR_DELAY_NORMAL);
		}
		ResumeActions();
	}
	

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY && stopwatchfragmentActive) {
			// sensor uncovered cancels the pending reset; covered toggles start/stop and resets after 2 s
			if (event.values[0] == event.sensor.getMaximumRange()) {
				// The sensor reads its maximum range when uncovered, so lifting the hand within 2
				// s cancels the pending reset.
				proximityhandler.removeCallbacks(proximityRunnable);
			} else {
				// Any covered reading toggles start/stop. Staying covered for 2 s then also
				// triggers ResetActions.
				StartActions();
				proximityhandler.postDelayed(proximityRunnable,2000);
			}
		}
	}

	@Override
    public boolean onTouch(View v, MotionEvent event) {
        // Drawable bounds are used as hit boxes, in the view's own coordinates.
        Rect bounds = hybridView.startbaseBtnImg.getBounds();
        Rect resetBounds = hybridView.resetBtnImg.getBounds(); 
        Rect lapBounds = hybridView.lapBtnImg.getBounds();
        Rect baseImgBounds = hybridView.stopwatchBaseImg.getBounds();
        Rect secHandImgBounds = hybridView.secHandImg.getBounds();

        int eventaction = event.getAction();
        int X = (int)event.getX();
        int Y = (int)event.getY();

        switch (eventaction) {
        // On press, only the reset and lap highlight states are set (value 2). The actions
        // themselves run on release.
        case MotionEvent.ACTION_DOWN: 
        	// Hit boxes are half-open. For example, X == left is inside, but X == left + width is
        	// outside.
        	if(X>= resetBounds.left&&X<resetBounds.left+resetBounds.width()&&Y>=resetBounds.top&&Y<resetBounds.top+resetBounds.height()){
        		hybridView.resetTouched = 2; 
        		hybridView.postInvalidate();
        	}
        	if(X>= lapBounds.left&&X<lapBounds.left+lapBounds.width()&&Y>=lapBounds.top&&Y<lapBounds.top+lapBounds.height()){
        		hybridView.lapTouched = 2;
        		hybridView.postInvalidate();
        	}
        	
        	break; 
        case MotionEvent.ACTION_UP: 
        	
        	// Start/stop only fires when the finger is lifted inside the start button's bounds.
        	if(X>= bounds.left&&X<bounds.left+bounds.width()&&Y>=bounds.top&&Y<bounds.top+bounds.height()) {
        		hybridView.postInvalidate();
        		StartActions();
        	}
        	if(X>= resetBounds.left&&X<resetBounds.left+resetBounds.width()&&Y>=resetBounds.top&&Y<resetBounds.top+resetBounds.height()){

        		if(HybridStopwatch.CheckboxPrefHaptics == true){
        			theVibrator.vibrate(hapticVibration);
        		}
        		ResetActions();
        	}
        	if(X>= lapBounds.left&&X<lapBounds.left+lapBounds.width()&&Y>=lapBounds.top&&Y<lapBounds.top+lapBounds.height()){
        		LapActions();
        	}
        	hybridView.postInvalidate();
        	// Clears both highlights after any release, wherever it happened.
        	hybridView.resetTouched = 1;
    		hybridView.lapTouched = 1;
        	break; 
        } 

        // Consumes the event so that the ACTION_UP of the same gesture is also delivered here.
        return true;
    }

	/**
	 * With the hand animation on, resetHybridView zeroes the state and animationResetHybridView
	 * eases the hands back. Otherwise everything is zeroed at once.
	 */
	public static void ResetActions(){
		running2 =0;
		// intent stays null until notifyBar has run once.
		if(intent != null){
			HybridStopwatch.ctx.stopService(intent); 
		}
		HybridStopwatchView.startBtnTocuhed = false;
		if(HybridStopwatch.CheckboxPrefanimationHand){
			mHandler.postDelayed(resetHybridView,1);
		} else{
			// The queued tick runs after running2 and theTime are cleared, so it draws zero and
			// then stops because updateStatus is no longer "running".
			mHandler.postDelayed(mUpdateTimeTask,60);	
			init=System .currentTimeMillis();
			theTime=0; 
			lapTotalTime=0;
			updateStatus = "reseted";
			HybridStopwatchView.lapCount = 0;
			mHandler.removeCallbacks(continueLapAnimDisplay);
			if (HybridStopwatch.CheckboxPrefshowMillis == false){
				HybridStopwatchView.lastLapTime = "00:00:00";
				HybridStopwatchView.currentLapTimer = "00:00:00";
			} else {
				HybridStopwatchView.lastLapTime = "00:00:00.000"; 
				HybridStopwatchView.currentLapTimer = "00:00:00.000";
			}
			HybridStopwatchView.lapVisibility = false;
			HybridStopwatchView.lapRotationGrados =(  0); 
			// DeleteLapList is an inner class and needs an enclosing instance, so a new fragment
			// is created. The task only uses static fields.
			new HybridStopwatchFragment().new DeleteLapList().execute();
			HybridStopwatchView.startBtnTocuhed = false;
		}

	}

	public static void StartActions(){
		// Cleared so that the next completed reset animation can count toward resetCount again.
		adsReseted = false;
		if(HybridStopwatch.CheckboxPrefHaptics == true){
			theVibrator.vibrate(hapticVibration);
		}

		if(HybridStopwatch.StartStopSoundCheckbox){	
			ThemeColors.handleTimerAction(HybridStopwatch.ctx);
		}
		// Stops a reset animation that is still running, so the hands don't keep easing after a
		// restart.
		mHandler.removeCallbacks(animationResetHybridView);

			if(running2==0)
			{
				running2=1;
				// Resumes from the paused value. For example, theTime = 5000 at now = 100000 gives
				// init = 95000, so one second later theTime = 6000.
				init = System.currentTimeMillis() - theTime;
				notifyBar();
				updateStatus = "running";
				mHandler.postDelayed(mUpdateTimeTask,60); 

				HybridStopwatchView.startBtnTocuhed = true;
			}
			else {
				
				HybridStopwatchView.startBtnTocuhed = false;
				HybridStopwatch.ctx.stopService(intent);
					// LapActions runs while running2 is still 1, so the lap at stop is recorded
					// before running2 is cleared below.
					if(HybridStopwatch.CheckboxPreflapStop){
					LapActions();
					mHandler.postDelayed(lapInsertOnStop,60);
				}

				running2=0;

				updateStatus="stopped";

				mHandler.removeCallbacks(mUpdateTimeTask);
			}

			// After a volume-key press the fragment view may be null, so view2 is redrawn instead.
			if(hybridView != null){
				hybridView.postInvalidate();
			} else {
				view2.postInvalidate();
			} 
	} 

	/**
	 * Example: 3725042 ms gives intSeconds 3725 and ms 42, so seconds = 5, minutes = 125/60 = 2
	 * and hours = 1. The result is "01:02:05", or "01:02:05.042" with millis shown. Hours are not
	 * wrapped, so "%02d" widens past 99.
	 */
	public static String millisFormat(long theMillis){
		int intSeconds = (int) (theMillis / 1000); 
		long msDiff = theMillis%1000;
		seconds =  intSeconds % 60;
		minutes = (intSeconds%3600)/60 ;
		hours = (intSeconds*1000) / 3600000;
		String hoursFormat,minutesFormat,secondsFormat,millisFormat,viewString;
		hoursFormat = String.format("%02d", hours);
		minutesFormat = String.format("%02d", minutes);
		secondsFormat = String.format("%02d", seconds);
		millisFormat = String.format("%03d", msDiff); 
		if(HybridStopwatch.CheckboxPrefshowMillis == false){
			viewString = ""+hoursFormat+":"+minutesFormat+":"+secondsFormat;
		}else{
			viewString = ""+hoursFormat+":"+minutesFormat+":"+secondsFormat+"."+millisFormat;
		}
		return viewString;
	} 

	public static void notifyBar(){

		// Sends init rather than theTime, so the service can work out elapsed time from its own
		// clock.
		mStartTimeforNotify = init;

		Bundle mBundle = new Bundle();
		mBundle.putLong("startTimeData", mStartTimeforNotify);
		// Kept in the static field so that StartActions and ResetActions can stop the same
		// service.
		intent = new Intent(HybridStopwatch.ctx,NotifyService.class);
		intent.putExtras(mBundle);
        HybridStopwatch.ctx.startService(intent);

	}

	public static void LapActions() {
		if(HybridStopwatch.CheckboxPrefHaptics == true){
			theVibrator.vibrate(hapticVibration);
		}
		// Laps are only recorded while running.
		if(running2==1){

			ContentValues newValues = new ContentValues();

			String query;
			// Fetches the newest lap row, meaning the row with the highest _id.
			query = "select * from lapsTABLE where _id = (select max(_id) from lapsTABLE);";
			lapCursor = database.rawQuery(query, null);
			((HybridStopwatch) HybridStopwatch.myActivity).startManagingCursor(lapCursor);
			lapCursor.moveToFirst();
			if(insertingData == false){
				if (lapCursor != null && lapCursor.getCount() > 0){
					// Columns are read by position: column 4 is the previous lap's total millis
					// and column 5 is its lap number.
					prevMillisLap = lapCursor.getLong(4);
					getCountLap = lapCursor.getInt(5);
					getCountLap++;
					timeForLap = System.currentTimeMillis();
					HybridStopwatchView.lapVisibility = true;
					HybridStopwatchView.lapCount++;
					// Split = total now minus total at the previous lap. For example, 65000 -
					// 40000 = 25000 gives "00:00:25".
					lapDiffoperation = theTime - prevMillisLap;
					lapTotalTime = theTime;
					HybridStopwatchView.lastLapTime=millisFormat(lapDiffoperation);
					HybridStopwatchView.lapRotationGrados = (float) HybridStopwatchView.gradosSegundos; 
					newValues.put("lapName", "Lap"+getCountLap);
					newValues.put("lapTime", millisFormat(theTime));
					newValues.put("lapDiff", millisFormat(lapDiffoperation));
					newValues.put("lapInMillis", theTime);
					newValues.put("lapCount", getCountLap);
				} else {
					newValues.put("lapName", "Lap1");
					newValues.put("lapTime", millisFormat(theTime));
					newValues.put("lapDiff", millisFormat(theTime));
					newValues.put("lapInMillis", theTime);
					newValues.put("lapCount", 1);
					HybridStopwatchView.lapVisibility = true;
					HybridStopwatchView.lapCount ++; 
					HybridStopwatchView.lastLapTime= ""+millisFormat(theTime);
					HybridStopwatchView.lapRotationGrados = (float) HybridStopwatchView.gradosSegundos; 
					lapTotalTime = theTime;
				}
				InsertDataTask atask = new HybridStopwatchFragment().new InsertDataTask();
				atask.execute(newValues);
				// Starts the lap label animation loop.
				mHandler.postDelayed(continueLapAnimDisplay,1);
			}
			((HybridStopwatch) HybridStopwatch.myActivity).stopManagingCursor(lapCursor);
			lapCursor.close();
		}
	}

	private void saveValues(){
		SharedPreferences.Editor editor=hswprefs2.edit();
		// Writes only if theTime changed since ResumeActions. "paused" records the wall time, so a
		// running clock can account for the time spent away.
		if(lastTheTime != theTime) {
			editor.putInt("running", running2);
			editor.putLong("theTime", theTime);
			editor.putLong("paused", System.currentTimeMillis());
			editor.commit();
		}
		if (helper != null) helper.close();
	}

	public void ResumeActions(){
		hybridView.colorTheme();	
		hybridView.postInvalidate();
		getSavedTime();
		// Baseline that saveValues compares against to decide whether to write.
		lastTheTime = theTime;
	}

	protected void getSavedTime(){
		updateStatus = "stopped";
		// Defaults to stopped at zero when nothing has been saved yet.
		running2=hswprefs2.getInt("running", 0);
		paused=hswprefs2.getLong("paused", 0);
		theTime=hswprefs2.getLong("theTime", 0);
		HybridStopwatchView.timeDisplay=millisFormat(theTime);
		// Angles are 6 degrees per second. For example, theTime = 75000 gives 450 % 360 = 90 for
		// the second hand and 450/60 = 7.5 for the minute hand.
		HybridStopwatchView.gradosSegundos = (float) (theTime * 0.001) * 6 % 360;
		HybridStopwatchView.degreeMinutes =  (float) (theTime * 0.001 * 6) / 60 % 360; 
		
		if(running2==1){
			updateStatus = "running";
			// Equals paused - theTime, so time spent paused counts as elapsed. For example, paused
			// = 200000 and theTime = 30000 give init = 170000.
			init =-(theTime-paused);
				mHandler.postDelayed(mUpdateTimeTask,60);
				HybridStopwatchView.startBtnTocuhed = true;
				notifyBar();
			} else{
					HybridStopwatchView.startBtnTocuhed = false;
				}		
				
		HybridStopwatchView.stopWatchModeString = "Stopwatch";

		helper=new DataBase(getActivity());
			// The database is opened once and kept in the static field for the lap tasks and
			// LapActions.
			if(database == null) database=helper.getWritableDatabase();

		String query = "select * from lapsTABLE where _id = (select max(_id) from lapsTABLE);";
		lapCursor2 = database.rawQuery(query,null);
		getActivity().startManagingCursor(lapCursor2);
		lapCursor2.moveToFirst();

		// Restores the lap count, last split text and lap hand angle from the newest row.
		if(lapCursor2.getCount()>0){	
			HybridStopwatchView.lapCount = lapCursor2.getInt(5);
			lapMillis = lapCursor2.getInt(4);
			lapTotalTime = lapMillis;
			HybridStopwatchView.lastLapTime=""+lapCursor2.getString(3);
			HybridStopwatchView.lapVisibility = true;
			HybridStopwatchView.lapRotationGrados = (float) (lapMillis * 0.001) * 6 % 360;
		} else {
			HybridStopwatchView.lapCount = 0;
			if (HybridStopwatch.CheckboxPrefshowMillis == false){
				HybridStopwatchView.lastLapTime = "00:00:00"; 
			} else{ 
				HybridStopwatchView.lastLapTime = "00:00:00.000"; 			}
		}
	}

	private Cursor lapCursor2;
	private long lapMillis;

	/**
	 * Handles the volume keys: up starts or stops the stopwatch, down records a lap while running or resets otherwise.
	 * @param key_code - key code received by the main activity
	 * @param ctx - application context 
	 * @param view - current view to be worked with
	 */
	public void myOnKeyDown(int key_code, Context ctx, View view) {
		if(key_code == KeyEvent.KEYCODE_VOLUME_UP){
			// Stored before StartActions, which falls back to view2 when hybridView is null.
			view2 = view;
			StartActions();
		}
		if(key_code == KeyEvent.KEYCODE_VOLUME_DOWN){
			if(running2 == 1){
				LapActions();
			} else {
				ResetActions();
			}
		}
	}

	/**
	 * onSensorChanged ignores proximity readings while this is false.
	 */
	static boolean stopwatchfragmentActive = true;

	private static final String WORKAROUND_FOR_BUG_19917_KEY = "WORKAROUND_FOR_BUG_19917_KEY";
	private static final String WORKAROUND_FOR_BUG_19917_VALUE = "WORKAROUND_FOR_BUG_19917_VALUE";

	/**
	 * Every runnable in this class is posted to and removed from this one handler.
	 */
	private static Handler mHandler = new Handler();

	private static Intent intent;

	/**
	 * Tick interval in ms for mUpdateTimeTask and lapInsertOnStop.
	 */
	static final int updatePrecision = 60;

	/**
	 * Set after a completed reset animation, so resetCount only advances once per start.
	 */
	private static boolean adsReseted;

	private static Cursor lapCursor;

	/**
	 * Value of theTime at resume, compared in saveValues.
	 */
	private long lastTheTime;

	private static SQLiteDatabase database;

	private boolean visible;

	/**
	 * Wall-clock time saved on pause and read back from preferences.
	 */
	private long paused;

	private static Runnable lapInsertOnStop = new Runnable(){	

	    public void run() {
	    	hybridView.invalidate();
	    	// The repost is removed right away, so each run produces just one redraw.
	    	mHandler.postDelayed(lapInsertOnStop,updatePrecision);
	    	mHandler.removeCallbacks(lapInsertOnStop);
	    }
	};

	private static Runnable resetHybridView = new Runnable(){

	    public void run() {
	    	
	    	hybridView.invalidate();
	    	updateStatus = "reseted";
	    	init = System.currentTimeMillis();
	    	// Stops the ticks before zeroing, so no tick can overwrite the zeroed values.
	    	mHandler.removeCallbacks(mUpdateTimeTask);
	    	hours = 0;
	    	minutes = 0;
	    	theTime=0;
	    	lapTotalTime = 0;
	    	// Starts the hand easing 10 ms later.
	    	mHandler.postDelayed(animationResetHybridView,10);
	    	
	    	HybridStopwatchView.lapCount = 0;
	 		if (HybridStopwatch.CheckboxPrefshowMillis == false){
	 			HybridStopwatchView.timeDisplay = "00:00:00";
	 			HybridStopwatchView.lastLapTime = "00:00:00";
				HybridStopwatchView.currentLapTimer = "00:00:00";
	 		} else{
	 			HybridStopwatchView.timeDisplay = "00:00:00.000";
	 			HybridStopwatchView.lastLapTime = "00:00:00.000"; 
	 			HybridStopwatchView.currentLapTimer = "00:00:00.000";
	 		}
	   	
	    	
	    	new HybridStopwatchFragment().new DeleteLapList().execute();
	    }
	    
	};


	private static Runnable animationResetHybridView = new Runnable(){

	    public void run() {
	    	hybridView.postInvalidate();
	    	// ease the hands back towards zero until the second hand is nearly there
	    	if(HybridStopwatchView.gradosSegundos >= 0.5F){
		    	// Each 10 ms step moves the angle a fifth of the way toward -0.01. For example, 90
		    	// becomes 90 - 90.01/5, about 72.
		    	HybridStopwatchView.gradosSegundos += ((-0.01- HybridStopwatchView.gradosSegundos)/5);
	    		HybridStopwatchView.degreeMinutes += ((-0.01- HybridStopwatchView.degreeMinutes)/5);
	    		HybridStopwatchView.lapRotationGrados += ((-0.01- HybridStopwatchView.lapRotationGrados)/5);
	    		HybridStopwatchView.reset = true;
	    		mHandler.postDelayed(animationResetHybridView,10);

	    	}
	    	else{
	    		HybridStopwatchView.gradosSegundos = 0;
	    		HybridStopwatchView.degreeMinutes = 0; 
	    		HybridStopwatchView.lapRotationGrados = 0;
	    		HybridStopwatchView.lapVisibility = false;
	    		HybridStopwatchView.reset = false;
	    		// resetCount must reach 0 before the interstitial is shown. Afterwards it is set
	    		// to -1000, so 1000 more completed resets are needed before it shows again.
	    		if(adsReseted == false){
	    			HybridStopwatch.resetCount++;
	    			if(HybridStopwatch.interstitial != null&&HybridStopwatch.resetCount>=0){
	    				HybridStopwatch.interstitial.show(HybridStopwatch.myActivity);
	    				adsReseted = true;
		    			HybridStopwatch.resetCount = -1000;
	    			}
	    		} 
	    		
	    	}
	    	    	
	    	}
	};

	private static Runnable continueLapAnimDisplay = new Runnable() {
		@Override
		public void run() {
			hybridView.postInvalidate();
			// Redraws every 1 ms while lapLabelrightX is below 155.
			if(HybridStopwatchView.lapLabelrightX < 155){
				mHandler.postDelayed(continueLapAnimDisplay,1);
			}	else {
				mHandler.removeCallbacks(continueLapAnimDisplay);
			}

		}

	};

	/**
	 * Deletes every lap row on a background thread. insertingData is held true until it finishes.
	 */
	private class DeleteLapList extends AsyncTask<ContentValues, Void, Void> {

		@Override
		protected void onPreExecute(){
			insertingData = true;
		}

		@Override
		protected Void doInBackground(ContentValues... args) {
			
			try{
				database.delete("lapsTABLE",null,null);
				
			}	catch(SQLException e) {
				Log.v("SQLException", "SQL error");
			}
			return null;
		}		

		@Override
		protected void onPostExecute(Void result) {
			insertingData = false;
			// Runs on the UI thread, after the delete, to refresh the lap list.
			LapList.updateList();
		}
	}

	
	/**
	 * Inserts the single ContentValues passed to execute, in args[0].
	 */
	private class InsertDataTask extends AsyncTask<ContentValues, Void, Void> {

		@Override
		protected void onPreExecute(){
			insertingData = true;
		}

		@Override
		protected Void doInBackground(ContentValues... args) {
			try{
				database.insert("lapsTABLE",null,args[0]);
			} catch(SQLException e) {
				Log.v("SQLException", "SQL error");
			}

			return null;
		}		

		@Override
		protected void onPostExecute(Void result) {
			insertingData = false;
			// Refreshes the lap list once the new row exists.
			LapList.updateList();
		}
	}
	
    /**
     * Update stopwatch time and view redraw 
     */
	private static Runnable mUpdateTimeTask= new Runnable() {

		// Redraws first, then advances the time.
		public void run() {
		if(hybridView != null){
			hybridView.postInvalidate();
			}else{
			view2.postInvalidate();
			}
			
			// While stopped, theTime is left frozen and only the display is refreshed.
			if(running2==1){
				
				long time=System.currentTimeMillis();
											
				theTime=time-init;
				
				// Current lap time is the elapsed time minus the total at the last lap.
				HybridStopwatchView.currentLapTimer = millisFormat(time-init - lapTotalTime);
				
			}
			
			if(timerSet != "set"){
				
				// hand angles from the elapsed time
				HybridStopwatchView.gradosSegundos = (float) (theTime * 0.001) * 6 % 360;
				HybridStopwatchView.degreeMinutes =  (float) (theTime * 0.001 * 6) / 60 % 360;
				
				HybridStopwatchView.timeDisplay = millisFormat(theTime);
				HybridStopwatchView.timeInMillis = theTime;					
			}

			// Reposts itself every 60 ms while running. Any other status ends the loop.
			if(updateStatus == "running"){
				mHandler.postDelayed(this, updatePrecision);
			} else {
				mHandler.removeCallbacks(this);
			}
			}
	};
}
