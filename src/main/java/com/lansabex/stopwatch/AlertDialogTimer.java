/*
 * Shows a full-screen alert when a countdown ends: it appears over the lock screen, posts a
 * notification, and vibrates and loops a sound as the saved preferences choose. onCreate reads the
 * preferences, starts a one-second Timer that closes the alert after the chosen duration, disables
 * the keyguard, tints a line, posts the notification and then calls timerFinished to start
 * vibration and sound. The close button, the back key, the timeout via cancelAlarm, and onDestroy
 * each stop sound and vibration, clear the notification and re-enable the keyguard. Those paths
 * use theVibrator, notificationManager and mLock, which are set in onCreate, so onCreate must have
 * run first.
 */
package com.lansabex.stopwatch;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import java.util.Timer;
import java.util.TimerTask;

public class AlertDialogTimer extends Activity {
	
	  /**
	   * Created only in timerFinished when the silent-timer preference is on, and null otherwise,
	   * hence the null checks before each stop.
	   */
	  private MediaPlayer alarmSound;
	  public boolean AlarmTypecheckboxPrefPref;
	  public boolean CheckboxPrefVibrateTimer;
	  public boolean CheckboxPrefSilentTimer;
	  public String ringtonePreference;
	  public SharedPreferences htmprefs;
	  private Intent intent;
	  public SharedPreferences prefs;
	  private Uri alert;    
	  private String timeisoverString;

	  
	  private android.app.KeyguardManager mKeyGuardManager;
	  private android.app.KeyguardManager.KeyguardLock mLock;

	  private String alarmDurationPreference;
	  

	  private String timerString;
	  private  NotificationManager notificationManager;
	  private Vibrator theVibrator;
	  private int audioOutPut;
	  
	  /**
	   * Auto-close delay in milliseconds taken from the alarmDuration preference; it stays 0 when
	   * the stored value matches none of the listed options.
	   */
	  private long TIMEOUT;
	  
	  private String ColorListPreference;
	  private int actionBarColor;
	  private View close;
	  public String PrefAudiolist;
	  /**
	   * The same ID is used to post and to cancel the alert's notification.
	   */
	  private final int NotificationID = 2;
	  private int icon;
	  
	  

	  
	  /**
	   * Posts the time-over notification; tapping it opens this activity again, and
	   * FLAG_AUTO_CANCEL removes it.
	   */
	  private void notifyBar(String tickertext, String time, String mode) {
		  
		  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				icon = R.drawable.swt_notify;
			} else {
				icon = R.drawable.status_bar_icon;
				
			}
		  
		  CharSequence ticker = tickertext;
	        long when = System.currentTimeMillis();
	        CharSequence title = time;
	        CharSequence details = mode;
	        Intent resultIntent = new Intent(this.getBaseContext(), AlertDialogTimer.class);
	        PendingIntent result = PendingIntent.getActivity(this.getBaseContext(), 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);
	        Notification notification = new NotificationCompat.Builder(this.getBaseContext(), StopwatchApplication.TIMER_CHANNEL_ID)
	        		.setSmallIcon(icon).setTicker(ticker).setWhen(when)
	        		.setContentTitle(title).setContentText(details).setContentIntent(result).build();
	        notification.flags |= Notification.FLAG_AUTO_CANCEL; //Clear the notification when it is clicked
	        notificationManager.notify(NotificationID, notification);
	     }
	  
	  
	  /**
	   * Ends the alert from the back key or the timeout task: it stops the service, sound and
	   * vibration, clears all of this app's notifications, re-enables the keyguard and finishes.
	   */
	  public void cancelAlarm() {
		  	
			stopService(intent);
		  if (alarmSound != null) {
			  alarmSound.stop();
		  }
			theVibrator.cancel();
			notificationManager.cancelAll();
			
	    	mLock.reenableKeyguard(); // release the keyguard lock
	    	
			finish();

		}
	
	
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        //The super method is called
        super.onCreate( savedInstanceState );
        
  	  	prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
  	    
  		ColorListPreference = prefs.getString("colorPref", "orange");
  		
  		
  		// The default "15sec" gives 15000 ms; a value outside the chain leaves TIMEOUT at 0, so
  		// the first tick after one second closes the alert.
  		alarmDurationPreference = prefs.getString("alarmDuration", "15sec");
  		
  		if( alarmDurationPreference.equals("2sec")) {
  			TIMEOUT = 2000; //2 sec
  		} else if( alarmDurationPreference.equals("5sec")) {
  			TIMEOUT = 5000; //5 sec
  		} else if( alarmDurationPreference.equals("10sec")) {
  			TIMEOUT = 10000; //10 sec
  		} else if( alarmDurationPreference.equals("15sec")) {
  			TIMEOUT = 15000; //15 sec
  		} else if( alarmDurationPreference.equals("30sec")) {
  			TIMEOUT = 30000;//30 sec
  		} else if( alarmDurationPreference.equals("1min")) {
  			TIMEOUT = 60000; //1 min
  		} else  if( alarmDurationPreference.equals("5min")) {
  			TIMEOUT = 300000; //5 min
  		} else if( alarmDurationPreference.equals("10min")) {
  			TIMEOUT = 600000; //10 min
  		} else if( alarmDurationPreference.equals("30min")) {
  			TIMEOUT = 1800000; //30 min
  		}
  		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
      
        // Runs on the Timer's own thread every INTERVAL; with TIMEOUT 15000, elapsed reaches 15000
        // on the fifteenth run, which cancels this task and closes the alert.
        TimerTask timertask = new TimerTask() { 
            public void run() { 
                // this coding is executed every second 
                elapsed += INTERVAL; 
                if( elapsed >= TIMEOUT) { 
                    // the alarm duration has elapsed 
                    cancel(); 
                   cancelAlarm();
                   
                } 
            } 
        }; 
        timer = new Timer(); 
        // The first run comes after one INTERVAL, not at once.
        timer.scheduleAtFixedRate(timertask, INTERVAL, INTERVAL); 
          
        
        timeisoverString= getResources().getString(R.string.time_over);
        timerString= getResources().getString(R.string.mode_timer);
  		
     
    	
    	final Window wind = this.getWindow();
		// These flags let the alert show over the lock screen, wake the screen and keep it on
		// while the alarm runs.
		wind.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		wind.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		wind.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		wind.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// disable keyguard
		mKeyGuardManager =  (KeyguardManager) getSystemService(KEYGUARD_SERVICE) ;
		mLock = mKeyGuardManager .newKeyguardLock("AlertDialogTimer");
    	// The keyguard stays disabled until reenableKeyguard, which every exit path calls.
    	mLock.disableKeyguard(); //disable the keyguard, it is re-enabled when the alert is closed
		
    	
    	htmprefs = this.getSharedPreferences("htmprefs", Context.MODE_PRIVATE);
   		final SharedPreferences.Editor hswprefseditor = htmprefs.edit();
   		// Stores 3 under "running" in the htmprefs file; commit writes it synchronously before the
   		// layout loads.
   		hswprefseditor.putInt("running", 3);
   		hswprefseditor.commit();
   		
        setContentView ( R.layout.timer_dialog_alert);
        Resources res = this.getResources();
        
      	  // The plain/dark chain and the retro chain are checked one after the other; a name in
      	  // neither leaves actionBarColor at 0, a fully transparent color.
      	  if ( ColorListPreference.equals("orange") || ColorListPreference.equals("darkorange") ) {
	     		    		 
	     		actionBarColor =  res.getColor(R.color.actionbar_orange);
	     		
	     	} else if (ColorListPreference.equals("blue") || ColorListPreference.equals("darkblue")) {
	     		
	     		actionBarColor =  res.getColor(R.color.actionbar_blue);
	     		
	     	} else if (ColorListPreference.equals("green") || ColorListPreference.equals("darkgreen")) {
	     		
	     		actionBarColor =  res.getColor(R.color.actionbar_green);
	     		
	     	} else if (ColorListPreference.equals("purple") || ColorListPreference.equals("darkpurple")) {
	     		
	     		actionBarColor =  res.getColor(R.color.actionbar_purple);
	     	} 
	     
			      	  
					if (ColorListPreference.equals("retroorange")) {
				
				actionBarColor =  res.getColor(R.color.actionbar_retroorange);
				
			} else if (ColorListPreference.equals("retroblue")) {
			
				actionBarColor =  res.getColor(R.color.actionbar_retroblue);
				
			} else if (ColorListPreference.equals("retrogreen")) {
				
				actionBarColor =  res.getColor(R.color.actionbar_retrogreen);
				
			} else if (ColorListPreference.equals("retropink")) {
				
				actionBarColor =  res.getColor(R.color.actionbar_retropink);

			}
			
			View viewline = this.findViewById(R.id.firstline);
			// The firstline view must exist in timer_dialog_alert, set just above, or this call
			// throws.
			viewline.setBackgroundColor(actionBarColor);	
	  
        
        
    	theVibrator = ( Vibrator ) getSystemService( Context.VIBRATOR_SERVICE );	
  		
  		AlarmTypecheckboxPrefPref = prefs.getBoolean("alarmTypecheckboxPref", false);
  	    ringtonePreference = prefs.getString("ringtonePref", "DEFAULT_RINGTONE_URI");
      	CheckboxPrefVibrateTimer = prefs.getBoolean("VibrateTimercheckboxPref", true);
      	CheckboxPrefSilentTimer = prefs.getBoolean("SilentTimercheckboxPref", true);
  		PrefAudiolist = prefs.getString("AudiolistPref", "ringtone");
      	
      	
  		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
  		
  		notifyBar(timeisoverString, timeisoverString, timerString); //tickertext, title, details
 
  		 // alarmSound is still null here, so this only clears vibration and the notification
  		 // posted just above before timerFinished starts new feedback.
  		 if (alarmSound != null) {
	    	  alarmSound.stop();
		  }
		  theVibrator.cancel();
		  notificationManager.cancel(NotificationID); // cancel the last issued notification
	  	
  		 
	    timerFinished();
		
		
	    // Kept in a field so cancelAlarm can stop the same service later.
	    intent = new Intent(this, NotifyServiceTimer.class);
        
       close = findViewById(R.id.button1); 
       // The close button repeats the cleanup without stopping the service or the timer;
       // onDestroy, reached after finish, does both.
       close.setOnClickListener(new View.OnClickListener() {

           @Override
           public void onClick(View v) {
        	   if (alarmSound != null) {
       	    	  alarmSound.stop();
       		  }
       		  theVibrator.cancel();
       		  notificationManager.cancel(NotificationID); // cancel the last issued notification
	       
       		AlertDialogTimer.this.mLock.reenableKeyguard(); // release the keyguard lock
	       		
       		finish();
           }
         });
        
    }
    
    /**
     * Stops the auto-close timer and repeats the cleanup, so sound, vibration, the notification
     * and the keyguard lock are released however the activity ends.
     */
    @Override
	protected void onDestroy()
	{
    	// Cancelling first keeps the timer task from calling cancelAlarm while the activity is
    	// being torn down.
    	timer.cancel();
    	stopService(new Intent(this, NotifyServiceTimer.class));
    	 if (alarmSound != null) {
 	    	  alarmSound.stop();
 		  }
 		  theVibrator.cancel();
 		  notificationManager.cancel(NotificationID);
 		  
    	mLock.reenableKeyguard(); // release the keyguard lock
    
    	super.onDestroy();
	}
    
    /**
     * Back runs the full cleanup and finish, and the key event is then still passed to the
     * superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	cancelAlarm();
	    }

	    return super.onKeyDown(keyCode, event);
	}

    
	/**
	 * Starts vibration and the looping sound as the preferences select; it relies on theVibrator,
	 * prefs and the preference fields set earlier in onCreate.
	 */
	public void timerFinished() {
		
		
		
		if (CheckboxPrefVibrateTimer) {
		    // Off 0 ms, on 300 ms, off 1000 ms; repeat index 0 loops the pattern until
		    // theVibrator.cancel is called.
		    long[] pattern      = {0, 300, 1000};
			theVibrator.vibrate(pattern, 0);
		}
		    
		    if (CheckboxPrefSilentTimer) {
		    	
		    	 try
				 {
		    		 
		    		 if (AlarmTypecheckboxPrefPref) {
		    			 // With the alarm-type box ticked, the chosen ringtone URI is used,
		    			 // falling back to the system notification sound; otherwise the bundled
		    			 // beep plays.
		    			 alert = Uri.parse(prefs.getString("ringtonePref", "content://settings/system/notification_sound"));
		    		 } else {
						alert = Uri.parse("android.resource://com.lansabex.stopwatch/raw/beep_alarm"); 
		    		 }
					alarmSound = new MediaPlayer();
					alarmSound.setDataSource(this, alert);
					
					AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					
					 // An AudiolistPref value outside these three leaves audioOutPut at its
					 // earlier value.
					 if ( PrefAudiolist.equals("ringtone")) {
						 audioOutPut = AudioManager.STREAM_RING;
					 } else if ( PrefAudiolist.equals("media")) {
						 audioOutPut = AudioManager.STREAM_MUSIC;
					 } else if ( PrefAudiolist.equals("alarm")) {
						 audioOutPut = AudioManager.STREAM_ALARM;
					 } 
					
					
					// On a muted stream playback is skipped, leaving alarmSound created but never
					// started; any failure above jumps to the catch, and vibration keeps running.
					if (audioManager.getStreamVolume(audioOutPut) != 0) {
					
						alarmSound.setAudioStreamType(audioOutPut);
						alarmSound.setLooping(true);
						alarmSound.prepare();
						alarmSound.start();
					}
				 }
		    	 
		    	 catch (Exception e)
		         {
		           //silently fail...
		         }
		    	
		    }
		    
	 }

    
	 /**
	  * Tick length in milliseconds, used both for scheduling and for counting elapsed time.
	  */
	 static final long INTERVAL = 1000;
	 /**
	  * Milliseconds counted by the timer task since the alert opened; only that task changes it.
	  */
	 long elapsed;
	 private Timer timer;

	 
}
