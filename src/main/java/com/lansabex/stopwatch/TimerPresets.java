/*
 * Shows saved countdown presets from the SQLite table presetsTABLE as a list and lets the user
 * add, retime, relabel, delete or activate them. onStart opens a writable database and onStop
 * closes it. Every change writes to the table and then calls getDataAndPopulate, which reloads all
 * rows into four parallel string lists and installs a fresh adapter. The adapter's rows read those
 * lists by position, so the lists must stay equal in length and in the order the query returned.
 * Activating a preset copies its values into the "htmprefs" preferences and static fields of
 * HybridStopwatch, then switches the pager to page 2.
 */
package com.lansabex.stopwatch;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.ArrayList;

import net.simonvt.numberpicker.NumberPicker;

public class TimerPresets extends SherlockListFragment {
	
	/**
	 * Parallel lists filled from columns 0 to 3 of each row, all kept as strings; index i in every
	 * list describes the same row.
	 */
	private ArrayList<String> id = new ArrayList<String>();
	private ArrayList<String> label = new ArrayList<String>();
	private ArrayList<String> time_string = new ArrayList<String>();
	private ArrayList<String> time = new ArrayList<String>();
	/**
	 * Opened in onStart and closed in onStop; the dialog and button handlers all use it, so they
	 * rely on it being open.
	 */
	private SQLiteDatabase database;
	private String dayNumberDB;
	private Typeface tfthin;
	private Typeface tfregular;
	
	private ImageButton newpreset_btn;

	/**
	 * Picker values read when the time dialog is confirmed; finalTimer is their total in
	 * milliseconds.
	 */
	private long finalTimer;
	private int timerHrs;
	private int timerMin;
	private int timerSec;
	private int mHour;
	private int mMinute;
	/**
	 * Row _id of the preset being retimed, saved by alertDialogTimer so its confirm handler can
	 * read it later.
	 */
	private int id2;
	private HybridStopwatchFragmentTimer hybrid = null;
	private Editable label_input;
	private SharedPreferences htmprefs;
	private SharedPreferences modePrefs;
	private NumberPicker npHrs;
    private NumberPicker npMin;
    private NumberPicker npSec;
    private int lightOrDarkColor, backGroundColor;
	
    /**
     * Both constants are zero; getView declares its own parameter named POSITION, which hides this
     * field inside that method.
     */
    protected static final int getCount = 0;
	protected static final int POSITION = 0;
	
	private void getDataAndPopulate() {
		
		// New lists are assigned rather than cleared; row listeners reach the lists through these
		// fields, so they see the newest lists.
		id = new ArrayList<String>();
		label = new ArrayList<String>();
		time = new ArrayList<String>();
		time_string = new ArrayList<String>();
				
		// Columns are read by index, so the table's column order must be _id, name, time in
		// milliseconds, then the formatted time string.
		Cursor cursor = getEvents("presetsTABLE");
		startManagingCursor(cursor);
		
		while (cursor.moveToNext()) {
			
			String temp_id = cursor.getString(0);
			String temp_label = cursor.getString(1);
			String temp_time = cursor.getString(2);
			String temp_time_string = cursor.getString(3);
			
			id.add(temp_id);
			label.add(temp_label);
			time.add(temp_time);
			time_string.add(temp_time_string);
			
		}
		cursor.close();
		
		// This array only sets the adapter's row count; getView reads the text from the field
		// lists.
		final String[] captionArray = label.toArray(new String[label.size()]);

	    ItemsAdapter itemsAdapter =
	        new ItemsAdapter(getActivity(), R.layout.timer_preset_row, captionArray);

	    setListAdapter(itemsAdapter);

		
	}

	/**
	 * Returns every column and row with no filter or ordering, so list order is whatever SQLite
	 * returns.
	 */
	private Cursor getEvents(String table) {
        SQLiteDatabase db = database;

        Cursor cursor = db.query(table, null, null, null, null, null, null);
        startManagingCursor(cursor);

        return cursor;
    }

	private Cursor getRawEvents(String sql) {
        Cursor cursor = database.rawQuery(sql, null);
        startManagingCursor(cursor);

        return cursor;
    }
	
	/**
	 * Pads to two digits, for example 7 gives "07" and 12 gives "12".
	 */
	private static String pad(int c) {
	if (c >= 10)
	    return String.valueOf(c);
	else
	    return "0" + String.valueOf(c);
	}
	
	/**
	 * Splits theTime into the three pickers; for 3,723,000 ms, hours are 3723000 / 3600000 = 1,
	 * minutes 62 % 60 = 2, seconds 3723 % 60 = 3.
	 */
	public void alertDialogTimer(int id_list, final long theTime) {
		
		this.id2 = id_list;
	  	
		View addView = LayoutInflater.from(HybridStopwatch.myActivity).inflate(R.layout.numberpicker_holo_dark, null);
		npHrs = addView.findViewById(R.id.numberPickerHrs);
		npHrs.setMaxValue(99);         
		npHrs.setMinValue(0);
		npHrs.setFocusable(true);
		npHrs.setFocusableInTouchMode(true);
		npHrs.setValue((int) (theTime / 3600000));
		npMin = addView.findViewById(R.id.numberPickerMin);
		npMin.setMaxValue(59); 
		npMin.setMinValue(0); 
	    npMin.setFocusable(true);
	    npMin.setFocusableInTouchMode(true);
	    npMin.setValue((int) (theTime / 60000)%60);
	    npSec = addView.findViewById(R.id.numberPickerSec);
	    npSec.setMaxValue(59); 
	    npSec.setMinValue(0); 
	    npSec.setFocusable(true);
	    npSec.setFocusableInTouchMode(true);
	    npSec.setValue((int) (theTime / 1000)%60);
			
    	AlertDialog.Builder alt_bld = new AlertDialog.Builder(HybridStopwatch.myActivity);
    	alt_bld.setCancelable(true)
    		
    	.setView(addView)
    	.setPositiveButton(HybridStopwatchFragmentTimer.setdialog_String, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			
    			timerHrs = (int) npHrs.getValue();
    			timerMin = (int) npMin.getValue();
    			timerSec = (int) npSec.getValue();
    			
    			// The sum uses int arithmetic; the largest picker choice, 99 h 59 min 59 s, gives
    			// 359,999,000, which fits in an int before widening to long.
    			finalTimer = (timerHrs * 3600000) + (timerMin * 60000) + (timerSec * 1000);
					
					ContentValues values = new ContentValues();
					
                    values.put("presetTime", finalTimer);
                    // The formatted string is stored alongside the raw value so rows can show it
                    // directly; getView uses only its first eight characters.
                    values.put("presetString", HybridStopwatchFragmentTimer.millisFormat(finalTimer));
                    
                    // Updates only the row whose _id was saved in id2 when the dialog opened.
                    database.update("presetsTABLE", values, "_id=" + id2, null);

                    getDataAndPopulate();   			
					
    					
    		}
    	})
    	.setNegativeButton(HybridStopwatchFragmentTimer.cancel_String, new DialogInterface.OnClickListener() {
    		
    		public void onClick(DialogInterface dialog, int id) {
    			dialog.cancel();
    		}
    	});
    	 	
    	AlertDialog alert = alt_bld.create();
    	// Title for AlertDialog
    	alert.setTitle(HybridStopwatchFragmentTimer.set_timer_String);
	  
	    //show the alert box
	    alert.show();

	}
	
	/**
	 * Removes the row by _id and reloads, so row positions shift and the lists are rebuilt to
	 * match.
	 */
	public void deletePreset(int id_list) {

		database.delete("presetsTABLE", "_id=" + id_list, null);

        getDataAndPopulate();
	}
	
    /**
     * Long-press menu; the chosen index maps 0 to the time dialog, 1 to the label dialog and 2 to
     * deletion.
     */
    public void itemAlertDialog(final int id_list, final String label_alert,final long theTime) {
    	   
		final CharSequence[] items = { "Edit Time" , "Edit Label", "Delete" };
		
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(label_alert);
				builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
				    if (item == 0 ) {
				    	
				    	alertDialogTimer(id_list, theTime);
				    	
				    } else if ( item == 1 ) {
				    	
				    	labelDialogAlert(id_list, label_alert);
				    	
				    } else if ( item == 2 ) {
				    	
				    	deletePreset(id_list);
				    }
				
				}
			});
			
			AlertDialog alert = builder.create();
			alert.show();
			
    }
    
    public void labelDialogAlert(final int id_list, String label_list) {
  	  
      	AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

      	alert.setTitle(getResources().getString(R.string.timer_label));
      	
      	// Set an EditText view to get user input 
      	final EditText input = new EditText(getActivity());
      	input.setText(label_list);
      	// Labels are limited to 13 characters as typed.
      	input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(13)});
      	alert.setView(input);

      	alert.setPositiveButton(getResources().getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
      	public void onClick(DialogInterface dialog, int whichButton) {
      	  // The new label goes both to the table row and to the "presetLabel" preference.
      	  label_input = input.getText();
      	  
      	  ContentValues values = new ContentValues();
      	  values.put("presetName", label_input.toString() );
      	  SharedPreferences.Editor hswprefseditor = htmprefs.edit();
      	  hswprefseditor.putString("presetLabel", label_input.toString());
      	  hswprefseditor.commit();
      	  database.update("presetsTABLE", values, "_id=" + id_list, null);

      	  getDataAndPopulate();
      	          
      	  }
      	});

      	alert.setNegativeButton(getResources().getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
      	  public void onClick(DialogInterface dialog, int whichButton) {
      	    // Canceled.
      	  }
      	});

      	alert.show();
	  	
  	}
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		
		
		hybrid = new HybridStopwatchFragmentTimer();
		
		Resources res = getResources();
		
		// The retro setting overrides the light/dark choice; lightOrDarkColor colours the time
		// text and backGroundColor the list background.
		if (HybridStopwatch.retro) {
			backGroundColor = 0xff21272e;
			lightOrDarkColor = 0xffbea79c;
		} else {
			if ( HybridStopwatch.lightOrDark == 0) {
				lightOrDarkColor = 0xff505050;
				backGroundColor = res.getColor(R.color.lightbackground);
			} else {
				lightOrDarkColor = 0xffbea79c;
				backGroundColor = res.getColor(R.color.darkbackground);
			}
		}
		
		View v = inflater.inflate(R.layout.timer_preset_list, container, false);
		
		RelativeLayout lapbackgroundcolor = v.findViewById(R.id.timer_main);
		
		lapbackgroundcolor.setBackgroundColor(backGroundColor);
		
		// Row listeners write activation data to this store, so it must be set before any row is
		// clicked.
		htmprefs = getActivity().getSharedPreferences("htmprefs", Context.MODE_PRIVATE);
		
		newpreset_btn = v.findViewById(R.id.newpreset);
        newpreset_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            	// A new row is named "Timer n" with n one more than the current row count, and
            	// lasts 60000 ms (one minute). With 2 presets it is "Timer 3"; after deleting one
            	// of three, the next new preset is again "Timer 3".
            	database.execSQL("INSERT INTO presetsTABLE (presetName, presetTime, presetString ) VALUES ('Timer " + (id.size() + 1)  + "', 60000, '00:01:00')");
            	getDataAndPopulate();
            	
            }
        });
		
        // getView sets tfthin on each row, so these fonts must load before rows are drawn.
        tfthin = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Roboto-Thin.ttf");
		
		tfregular = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/ROBOTO-REGULAR.TTF");
		
		return v;
	}
	
	@Override
	public void onStart() {

		// A new helper and writable database are created on each start to replace the one closed
		// in onStop.
		DataBase helper = new DataBase(getActivity());
		database = helper.getWritableDatabase();

		// If the table is empty no adapter is installed here; the first insert installs one
		// through getDataAndPopulate.
		Cursor cursors = getRawEvents("select * from presetsTABLE");
		boolean hasRows = cursors.moveToNext();
		cursors.close();
		
		if ( hasRows )
			getDataAndPopulate();

		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (database != null)
			database.close();
	}
	
	/**
	 * Hands the cursor to the activity only below API 11; otherwise it does nothing and the caller
	 * must close the cursor.
	 */
	public void startManagingCursor(Cursor c) {
	    if (Build.VERSION.SDK_INT < 11) {
	        super.getActivity().startManagingCursor(c);
	    }
	}
	
	/**
	 * Serves rows by position; getItem and getItemId both return the position itself.
	 */
	private class ItemsAdapter extends BaseAdapter {
		
		private SpannableString timetoSpan;
		String[] items;

		public ItemsAdapter(Context context, int textViewResourceId, String[] items) {
			this.items = items;
		}
		
		@Override
		public int getCount() {
			return items.length;
		}
		
		@Override
		public Object getItem(int position) {
			return position;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int POSITION, View convertView, ViewGroup parent) {

			View view = convertView;
			
			// Only a fresh view gets its line colour; recycled views keep theirs, while listeners
			// and text are reset below on every call.
			if (view == null) {

				LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = layoutInflater.inflate(R.layout.timer_preset_row, null);
				
				View viewline = view.findViewById(R.id.firstline);
				
				viewline.setBackgroundColor(HybridStopwatch.actionBarColor);
				
			}
			
			ImageButton enable_btn = view.findViewById(R.id.enabled);
			ImageButton deletepreset_btn = view.findViewById(R.id.delete_preset);
			ImageButton editlabel_btn = view.findViewById(R.id.edit_label);
			
	        // Activation resets "running" to 0, marks a preset as enabled, and stores the same
	        // millisecond value under three keys before switching to pager page 2.
	        enable_btn.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	
	            	SharedPreferences.Editor hswprefseditor = htmprefs.edit();
	            	hswprefseditor.putInt("running", 0);
	            	hswprefseditor.putInt("presetEnabled", 1);
	            	hswprefseditor.putString("presetLabel", label.get(POSITION));
	            	hswprefseditor.putLong("timeInMillis", Long.parseLong(time.get(POSITION)));
	            	hswprefseditor.putLong("timerValueSaved", Long.parseLong(time.get(POSITION)));
	            	hswprefseditor.putLong("timerSet", Long.parseLong(time.get(POSITION)));
	            	hswprefseditor.commit();
	            	HybridStopwatch.timerPresetLabel = label.get(POSITION);
	            	HybridStopwatch.presetTouched = 1;
	            	HybridStopwatch.mViewPager.setCurrentItem(2);

	            }
	        });
	        
	        deletepreset_btn.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// Deletion uses the row's database _id, not its list position.
	            	int id_list = Integer.parseInt(id.get(POSITION));
	            	deletePreset(id_list);
	            }
	        });
	        
	        editlabel_btn.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	int id_list = Integer.parseInt(id.get(POSITION));
	            	String label_list = label.get(POSITION);
	            	labelDialogAlert(id_list, label_list);
	            }
	        });
	        
	        LinearLayout linearLayout_Btn = view.findViewById(R.id.linearLayoutButton);
	        linearLayout_Btn.setOnClickListener(new View.OnClickListener() {
	          @Override
	          public void onClick(View v) {
	        	  	int id_list = Integer.parseInt(id.get(POSITION));
	            	long theTime = Long.parseLong(time.get(POSITION));
	            	alertDialogTimer(id_list, theTime);
	          }
	       });
	       // Returning true consumes the long press, so the short-click time dialog does not also
	       // open.
	       linearLayout_Btn.setOnLongClickListener(new View.OnLongClickListener() {
	          @Override
	          public boolean onLongClick(View v) {
	        	  	int id_list = Integer.parseInt(id.get(POSITION));
	        	  	String label_alert = label.get(POSITION);
	            	long theTime = Long.parseLong(time.get(POSITION));
	        	  	itemAlertDialog(id_list, label_alert, theTime);
	                return true;
	          }
	       });
			
			TextView time_txt = view.findViewById(R.id.timer_time);
			time_txt.setTypeface(tfthin);
			TextView label_txt = view.findViewById(R.id.timer_label);
			label_txt.setTypeface(tfthin);
			label_txt.setText(label.get(POSITION));
			label_txt.setTextColor(HybridStopwatch.actionBarColor);
			time_txt.setTextColor(lightOrDarkColor);
			
			// Requires at least eight characters, such as "00:01:00"; characters 6 and 7, here
			// "00", get the accent colour and bold style.
			String s2 = time_string.get(POSITION).substring(0, 8);
			
			timetoSpan = new SpannableString(s2);
			
			timetoSpan.setSpan(new ForegroundColorSpan(HybridStopwatch.actionBarColor), 6, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			timetoSpan.setSpan(new StyleSpan(Typeface.BOLD), 6, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			time_txt.setText(timetoSpan);
			
			return view;
		}
		
	}
  
}
