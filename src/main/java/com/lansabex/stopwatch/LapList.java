/*
 * A list fragment that shows the laps stored in "lapsTABLE" as one of two lists, lap difference or
 * lap time, with a spinner to switch between them. The Android lifecycle runs onCreateView before
 * onActivityCreated: the first opens the database and the static cursors, and the second builds
 * the adapters on those cursors. onCreateOptionsMenu queries the table into the data field, which
 * onOptionsItemSelected reads before it exports a CSV file. The share action gets a plain-text
 * intent built from a fresh query. The cursors and adapters are static, so every instance shares
 * them, and updateList requeries them after the table changes.
 */
package com.lansabex.stopwatch;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LapList extends SherlockListFragment {

	/**
	 * SimpleCursorAdapter binds only as many columns as there are target view ids, so only
	 * lapCount and lapDiff are shown; _id is queried because a cursor adapter needs that column.
	 */
	private static final String[] fields = { "lapCount", "lapDiff", "_id" };

	/**
	 * Same layout as fields, but the second column is the total lap time instead of the
	 * difference.
	 */
	private static final String[] fields2 = { "lapCount", "lapTime", "_id" };

	/**
	 * Created once by the first onCreateView and then reused by every later instance, until the
	 * process ends; updateList needs both to exist.
	 */
	private static Cursor mCursor;
	private static Cursor mCursor2;
	private static SimpleCursorAdapter mListAdapter;
	private static SimpleCursorAdapter mListAdapter2;

	public Typeface tfregular;
	public Typeface tfthin;
	private TextView lapNumber_txt;
	private TextView lapTime_txt;
	private SpannableString timetoSpan;
	public String lap_empty_txt;
	private Context mContext;
	private String lapTime_String;
	private String elapsedTime_String;
	private String laplist_String;
	private String sendLaps_String;
	private String LAPstring;
	private SQLiteDatabase database;
	/**
	 * Set by onCreateOptionsMenu and getDefaultShareIntent; onOptionsItemSelected reads its row
	 * count, so the menu must have been created first.
	 */
	private Cursor data;
	private String lapListData = "";

	private final String[] testStrings = { "LAP TIME", "TOTAL TIME" };

	private ShareActionProvider mShareActionProvider;

	/**
	 * Both colors are chosen in onCreateView from the retro and lightOrDark flags of
	 * HybridStopwatch.
	 */
	private int backGroundColor;
	private int lightOrDarkColor;

	/**
	 * Writes a header line and then one "count;diff;time" line per row to
	 * HybridStopwatch/HS_Laps_<timestamp>.csv on external storage, with the timestamp formatted as
	 * MM-dd-yy_HH.mm.ss.
	 */
	private void exportLaps() throws IOException {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yy_HH.mm.ss");
		String TimeStampDB = sdf.format(cal.getTime());

		try {

			File folder = new File(Environment.getExternalStorageDirectory()
					.toString() + "/HybridStopwatch");
			// The return value is ignored; if the folder already exists this does nothing, and if
			// it cannot be made, opening the stream below throws.
			folder.mkdirs();
			String extStorageDirectory = folder.toString();
			File myFile = new File(extStorageDirectory, "HS_Laps_"
					+ TimeStampDB + ".csv");

			// Try-with-resources closes the writer, and then the stream, on every exit from the
			// block.
			try (FileOutputStream fOut = new FileOutputStream(myFile);
					OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut)) {

			// The header order LAP;lap time;elapsed time matches the row order below: count,
			// lapDiff, lapTime.
			myOutWriter.append(LAPstring + ";" + lapTime_String + ";"
					+ elapsedTime_String);
			myOutWriter.append("\n");

			String[] fields = { "lapCount", "lapTime", "lapDiff", "_id" };
			final Cursor data = database.query("lapsTABLE", fields, null, null,
					null, null, null);
			getActivity().startManagingCursor(data);
			int LAPCOUNT = data.getColumnIndex("lapCount");
			int LAPTIME = data.getColumnIndex("lapTime");
			int LAPDIFF = data.getColumnIndex("lapDiff");
			// On an empty table isAfterLast is true at once, so the file holds only the header
			// line.
			data.moveToFirst();

			while (!data.isAfterLast()) {
				myOutWriter
						.append(data.getInt(LAPCOUNT) + ";"
								+ data.getString(LAPDIFF) + ";"
								+ data.getString(LAPTIME));
				myOutWriter.append("\n");

				data.moveToNext();

			}
			} catch (IOException | RuntimeException e) {
				// A file that was not written whole is not left behind.
				myFile.delete();
				// An IOException goes to onOptionsItemSelected, which shows its message. An
				// SQLiteException is a RuntimeException, so it is also caught here, deletes the
				// file, and then reaches the outer catch.
				throw e;
			}

			// Reached only after the writer has closed without an exception.
			Toast.makeText(getView().getContext(),
					"File successfully created in: " + extStorageDirectory,
					Toast.LENGTH_LONG).show();
		} catch (SQLiteException e) {
			// The failure is only logged; no toast is shown, and the partial file has already been
			// deleted.
			Log.e(getClass().getSimpleName(),
					"Could not create or Open the database");
		}

	}

	/**
	 * Returns a share intent
	 */
	private Intent getDefaultShareIntent() {
		// Builds one "count) diff / time" line per row, for example "3) D / T" for lap 3, under a
		// header line and a blank line.
		String[] fields = { "lapCount", "lapTime", "lapDiff", "_id" };
		data = database.query("lapsTABLE", fields, null, null, null, null, null);
		getActivity().startManagingCursor(data);
		int LAPCOUNT = data.getColumnIndex("lapCount");
		int LAPTIME = data.getColumnIndex("lapTime");
		int LAPDIFF = data.getColumnIndex("lapDiff");
		// Reset on each call so that text from an earlier menu creation does not pile up.
		lapListData = "";
		data.moveToFirst();

		while (!data.isAfterLast()) {
			lapListData = lapListData + data.getInt(LAPCOUNT) + ") "
					+ data.getString(LAPDIFF) + " / " + data.getString(LAPTIME)
					+ "\n";

			data.moveToNext();

		}

		// The header is prepended after the loop, so it appears once, above all the rows.
		lapListData = lapTime_String + " / " + elapsedTime_String + "\n\n"
				+ lapListData;

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "SUBJECT");
		intent.putExtra(Intent.EXTRA_TEXT, "Sample Content !!!");
		// Intent extras are keyed, so these two puts replace the subject and text set just above.
		intent.putExtra(Intent.EXTRA_SUBJECT, "Hybrid Stopwatch and Timer / "
				+ laplist_String);
		intent.putExtra(Intent.EXTRA_TEXT, lapListData);
		return intent;
	}

	public LapList() {
	}

	/**
	 * Rereads both shared cursors so the adapters show newly stored laps; onCreateView must have
	 * run once, or the cursors are still null.
	 */
	public static void updateList() {
		mCursor.requery();
		mCursor2.requery();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

		// onCreateView normally opens the database first; this opens one only if it has not.
		if (database == null) {
			DataBase helper = new DataBase(getActivity());
			database = helper.getWritableDatabase();
		}

		// The difference list is shown first; the time list is built here but only shown when the
		// spinner selects it.
		mListAdapter = new SimpleCursorAdapter(mContext, R.layout.laplayout,
				mCursor, fields, new int[] { R.id.lap_label, R.id.lap_time });
		setListAdapter(mListAdapter);
		mListAdapter.notifyDataSetChanged();

		mListAdapter2 = new SimpleCursorAdapter(mContext, R.layout.laplayout,
				mCursor2, fields2, new int[] { R.id.lap_label, R.id.lap_time });

		mListAdapter2.notifyDataSetChanged();

		// columnIndex is the cursor column: 0 is lapCount and 1 is lapDiff, in the order of
		// fields. Returning true for every column skips the adapter's default binding.
		mListAdapter
				.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
					public boolean setViewValue(View view, Cursor cursor,
							int columnIndex) {

						if (columnIndex == 0) {
							lapNumber_txt = (TextView) view;
							String s = cursor.getString(columnIndex);

							lapNumber_txt.setText(s);
							lapNumber_txt.setTypeface(tfregular);
						}

						if (columnIndex == 1) {
							lapTime_txt = (TextView) view;
							lapTime_txt.setTextColor(lightOrDarkColor);
							String s = cursor.getString(columnIndex);

							timetoSpan = new SpannableString(s);
							// For a 12-character value such as "00:01:23:456", indices 6–11
							// ("23:456") get the action bar color, 6–8 ("23:") become bold, and
							// 8–11 (":456") are drawn at 0.8 size.
							if (HybridStopwatch.CheckboxPrefshowMillis
									&& s.length() >= 12) {
								timetoSpan.setSpan(new ForegroundColorSpan(
										HybridStopwatch.actionBarColor), 6, 12,
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								// Change only seconds to bold:
								timetoSpan.setSpan(new StyleSpan(Typeface.BOLD),
										6, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								timetoSpan.setSpan(new RelativeSizeSpan(0.8f),
										8, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

							} else {
								// Without milliseconds a long value is cut to its first 8
								// characters, "00:01:23" in the example above, and only "23" at
								// indices 6–7 is colored and bold.
								if (s.length() >= 12) {
									s = s.substring(0, 8);
									timetoSpan = new SpannableString(s);
								}
								timetoSpan.setSpan(new ForegroundColorSpan(
										HybridStopwatch.actionBarColor), 6, 8,
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								timetoSpan.setSpan(new StyleSpan(Typeface.BOLD),
										6, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
							lapTime_txt.setTypeface(tfthin);
							lapTime_txt.setText(timetoSpan);
							// Uses the label view stored when column 0 was bound; this depends on
							// the adapter binding the views in the order of the id array, label
							// first.
							lapNumber_txt
									.setTextColor(HybridStopwatch.actionBarColor);

						}
						return true;

					}

				});
		// Same styling as the first binder; here column 1 is lapTime, in the order of fields2.
		mListAdapter2
				.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
					public boolean setViewValue(View view, Cursor cursor,
							int columnIndex) {

						if (columnIndex == 0) {
							lapNumber_txt = (TextView) view;
							String s = cursor.getString(columnIndex);

							lapNumber_txt.setText(s);
							lapNumber_txt.setTypeface(tfregular);
						}

						if (columnIndex == 1) {
							lapTime_txt = (TextView) view;
							lapTime_txt.setTextColor(lightOrDarkColor);
							String s = cursor.getString(columnIndex);

							timetoSpan = new SpannableString(s);
							if (HybridStopwatch.CheckboxPrefshowMillis
									&& s.length() >= 12) {
								timetoSpan.setSpan(new ForegroundColorSpan(
										HybridStopwatch.actionBarColor), 6, 12,
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								// Change only seconds to bold:
								timetoSpan.setSpan(new StyleSpan(Typeface.BOLD),
										6, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								timetoSpan.setSpan(new RelativeSizeSpan(0.8f),
										8, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

							} else {
								if (s.length() >= 12) {
									s = s.substring(0, 8);
									timetoSpan = new SpannableString(s);
								}
								timetoSpan.setSpan(new ForegroundColorSpan(
										HybridStopwatch.actionBarColor), 6, 8,
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								timetoSpan.setSpan(new StyleSpan(Typeface.BOLD),
										6, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
							lapTime_txt.setTypeface(tfthin);
							lapTime_txt.setText(timetoSpan);
							lapNumber_txt
									.setTextColor(HybridStopwatch.actionBarColor);

						}
						return true;

					}

				});

	}

	/**
	 * The menu is only inflated while the table has rows, so with no laps neither share nor save
	 * appear.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		String[] fields = { "lapCount", "lapTime", "lapDiff", "_id" };
		data = database.query("lapsTABLE", fields, null, null, null, null, null);
		getActivity().startManagingCursor(data);
		if (data.getCount() > 0) {
			inflater.inflate(R.menu.laps_menu, menu);

			// Locate MenuItem with ShareActionProvider
			MenuItem item = menu.findItem(R.id.share);

			// Fetch and store ShareActionProvider
			mShareActionProvider = (ShareActionProvider) item
					.getActionProvider();

			// The share text is a snapshot taken when the menu is created; laps added later are
			// not in it until the menu is rebuilt.
			Intent intent = getDefaultShareIntent();
			if (intent != null) {
				mShareActionProvider.setShareIntent(intent);
			}
			super.onCreateOptionsMenu(menu, inflater);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// These strings are loaded here because exportLaps and getDefaultShareIntent use them
		// later as headers.
		lapTime_String = getResources().getString(R.string.laplist_LAP_TIME);
		laplist_String = getResources().getString(R.string.laplist_menu);
		elapsedTime_String = getResources().getString(
				R.string.laplist_ELAPSED_TIME);
		sendLaps_String = getResources().getString(R.string.send_laps_menu);
		LAPstring = getResources().getString(R.string.lap_btn);
		lap_empty_txt = getResources().getString(R.string.laplist_empty);

		mContext = getActivity();
		DataBase helper = new DataBase(getActivity());
		database = helper.getWritableDatabase();
		tfthin = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Roboto-Thin.ttf");
		tfregular = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/ROBOTO-REGULAR.TTF");

		// Because the cursors are static, later instances keep the cursors built on the first
		// database object rather than the one opened just above.
		if (mCursor == null) {
			mCursor = database.query("lapsTABLE", fields, null, null, null,
					null, null);
		}
		if (mCursor2 == null) {
			mCursor2 = database.query("lapsTABLE", fields2, null, null, null,
					null, null);
		}

		Resources res = getResources();
		// The retro theme takes precedence over the light/dark setting.
		if (HybridStopwatch.retro) {
			backGroundColor = 0xFF21272E;
			lightOrDarkColor = 0xFFBEA79C;
		} else {

			if (HybridStopwatch.lightOrDark == 0) {
				lightOrDarkColor = 0xFF505050;
				backGroundColor = res.getColor(R.color.lightbackground);
			} else {
				lightOrDarkColor = 0xFFBEA79C;
				backGroundColor = res.getColor(R.color.darkbackground);
			}
		}
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.lapmain, container, false);
		LinearLayout lapbackgroundcolor = (LinearLayout) view
				.findViewById(R.id.lap_linear_layout);
		lapbackgroundcolor.setBackgroundColor(backGroundColor);

		IcsSpinner spinner = view.findViewById(R.id.test_spinner);
		// Create an ArrayAdapter using the string array and a default spinner
		// layout
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				getActivity(), R.array.lap_dropdown,
				R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(IcsAdapterView<?> parent, View view,
					int position, long id) {

				parent.getItemAtPosition(position).toString();
				// Position 0 shows the difference list and position 1 the lap time list; any other
				// position leaves the current list in place.
				if (position == 0) {
					LapList.this.setListAdapter(mListAdapter);
				} else if (position == 1) {
					LapList.this.setListAdapter(mListAdapter2);
				}

			}

			@Override
			public void onNothingSelected(IcsAdapterView<?> parent) {
			}
		});

		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.save_laps:
			try {
				// The count comes from the query made when the menu was created, not from the
				// table now.
				if (data.getCount() > 0) {
					exportLaps();
				} else
					Toast.makeText(getActivity(), lap_empty_txt,
							Toast.LENGTH_SHORT).show();
			} catch (IOException e) {

				e.printStackTrace();
				Toast.makeText(getActivity(),
						"Could not create file: " + e.getMessage(),
						Toast.LENGTH_LONG).show();
			}
			break;

		}
		return true;
	}
}
