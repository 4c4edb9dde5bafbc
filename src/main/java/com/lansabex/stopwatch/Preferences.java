/*
 * Shows the settings screen from the preferences XML, with an action bar tinted to the main
 * activity's color. Ringtone and list entries get summaries that show the chosen value, set in
 * onCreate and refreshed in onResume. Options that do not apply are removed: screen rotation on
 * small screens, and the proximity option when HybridStopwatch reports no proximity sensor. Two
 * entries open a share chooser and the store page, and the home button finishes with a result.
 */
package com.lansabex.stopwatch;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

public class Preferences extends SherlockPreferenceActivity {
	private Preference ringtonePrefLoop,ringtonePref;
	public SharedPreferences modePrefs;
	/**
	 * Static, so other classes can read the bar and the screen size class. Both are set in
	 * onCreate.
	 */
	public static ActionBar bar;
	public static int screenSize;

	/**
	 * For a ListPreference, the summary is the label of the chosen entry. For a
	 * RingtonePreference, it looks up the URI stored under the preference's key and shows the
	 * ringtone title, or Null when RingtoneManager returns none. Other preference types are left
	 * unchanged.
	 */
	private void updateRingtoneSummary(Preference p, SharedPreferences sharedPrefs) {
		if (p instanceof ListPreference) {
			ListPreference listPref = (ListPreference) p;
			p.setSummary(listPref.getEntry());
		}else if (p instanceof RingtonePreference){
			RingtonePreference ringPref = (RingtonePreference) p;
			String ringtoneKey = ringPref.getKey();
			
			String ringtonePath = sharedPrefs.getString(ringtoneKey, "");
			
			// A placeholder summary that one of the two branches below always replaces.
			ringPref.setSummary(ringtoneKey);
			Ringtone ringtone = RingtoneManager.getRingtone(this, Uri
					.parse(ringtonePath));
			if (ringtone != null) {
				ringPref.setSummary(ringtone.getTitle(this));
			} else {
				ringPref.setSummary("Null");
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//STATUS BAR&ACTION BAR
				bar = getSupportActionBar();
				// The action bar is set up before super.onCreate. Up navigation is handled in
				// onOptionsItemSelected.
				bar.setDisplayShowTitleEnabled(true);
				bar.setDisplayShowHomeEnabled(true);
				bar.setDisplayUseLogoEnabled(true);
				bar.setIcon(R.drawable.actionbarsw_icon);
				bar.setDisplayHomeAsUpEnabled(true);
				bar.setTitle(getResources().getString(R.string.preferences_menu));
				bar.setBackgroundDrawable(new ColorDrawable(
						HybridStopwatch.actionBarColor));
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		Preference myPref =  findPreference("share");
		
		modePrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Load ringtone preferences and show their summaries
		ringtonePrefLoop = findPreference("ringtonePrefLoop");
		ringtonePref = findPreference("ringtonePref");
		updateRingtoneSummary(ringtonePrefLoop, modePrefs);
		updateRingtoneSummary(ringtonePref, modePrefs);
		//CHECK SCREEN SIZE TO REMOVE UNNECESARY OPTION FOR SMALL SCREENS
		screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// Masking screenLayout yields the size class, and only SMALL drops the rotation option
		// from its category.
		if (screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			Preference myPref2 =  findPreference("ScreenRotatePref");
			PreferenceCategory mCategory = (PreferenceCategory) findPreference("screenCategory");
		     mCategory.removePreference(myPref2);
		}
		//CHECK PROXIMITY SENSOR TO REMOVE UNNECESARY OPTION
	if (!HybridStopwatch.hasProximity) {
		// The proximity option is taken out of its category when HybridStopwatch.hasProximity is
		// false.
		Preference myPref3 =  findPreference("proximityCheckboxPref");
		 PreferenceCategory mCategory = (PreferenceCategory) findPreference("shortCutsCategory");
	     mCategory.removePreference(myPref3);
	}
		
		// Sends a plain-text message with a localized lead-in and the store address through a
		// chooser. Any exception is caught and ignored.
		myPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	        @Override
	        public boolean onPreferenceClick(Preference preference) {
	            // share the app
	        	try
	            {
	                Intent i = new Intent(Intent.ACTION_SEND);
	                i.setType("text/plain");
	                i.putExtra(Intent.EXTRA_SUBJECT, "Hybrid Stopwatch and Timer");
	                String sAux = "\n"+getResources().getString(R.string.check_out)+"\n\n";
	                sAux = sAux + "https://play.google.com/store/apps/details?id=com.lansabex.stopwatch \n\n";
	                i.putExtra(Intent.EXTRA_TEXT, sAux);
	                startActivity(Intent.createChooser(i, getResources().getString(R.string.share_this_app_chooser)));
	            }
	            catch(Exception e)
	            {
	            	
	            }
	            return true;
	        }
	    });
		Preference ratePref =  findPreference("rate");

		ratePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {           

		@Override
		public boolean onPreferenceClick(Preference preference) {            

		// open the market page
			try
		 {
		     // Opens the store page through a market URI. When no app handles it, startActivity
		     // throws, the exception is swallowed and the click does nothing.
		     Intent intent = new Intent(Intent.ACTION_VIEW);
		     intent.setData(Uri.parse("market://details?id=com.lansabex.stopwatch"));
		     startActivity(intent);
		 }
		 catch(Exception e)
		 {
		 } 
		return true;            
		}
		});
	}

	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 boolean ret = false;
	        switch (item.getItemId()) {

	            case android.R.id.home:
	            	// Up returns result code 1 with an empty intent and then closes. Other items
	            	// return false.
	            	final int SUCCESS_RESULT = 1;
	            	setResult(SUCCESS_RESULT, new Intent());
	                finish();
	                ret = true;
	                break;
	        }
	        return ret;
	}

	@Override
	protected void onResume() {
		// Summaries are refreshed here because picking a ringtone leaves and returns to this
		// activity, and the stored value may have changed.
		super.onResume();
		updateRingtoneSummary(ringtonePrefLoop, modePrefs);
		updateRingtoneSummary(ringtonePref, modePrefs);
	
	}

}
