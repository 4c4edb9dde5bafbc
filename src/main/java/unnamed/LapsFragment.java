/*
 * Shows recorded stopwatch laps as a list and a line chart with fastest, slowest and average
 * summaries, and shares them as message text, a chart image, a text file or a CSV file. Laps live
 * in the laps list and are saved as JSON in the activity's private preferences. They are mirrored
 * into the parallel labels, times and totals lists that drive the statistics and the chart. addLap
 * appends to all of these, updateStats derives the extremes, and updateChart redraws both charts
 * and records fastestIndex and slowestIndex, which sharing and chart taps then read.
 * onActivityCreated binds the views and builds the adapter over the loaded list before the other
 * methods run, and onResume calls syncLaps to rebuild everything when the stored list differs.
 */
package unnamed;

import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.db.chart.Tools;
import com.db.chart.listener.OnEntryClickListener;
import com.db.chart.model.LineSet;
import com.db.chart.model.Point;
import com.db.chart.view.AxisController;
import com.db.chart.view.LineChartView;
import com.db.chart.view.Tooltip;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * View references are public fields set in onActivityCreated; until then chart, adapter and the
 * text views are null, which is why addLap and syncLaps check some of them first.
 */
public class LapsFragment extends Fragment {

    /**
     * True when the collapsing toolbar is pinned open so the chart stays in view; saved under the
     * ChartFixed preference key and restored in onActivityCreated.
     */
    public boolean chartFixed;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public TextView fastestText, slowestText, averageText;
    public TextView fastestHeader, slowestHeader;
    /**
     * Positions into labels, times and totals of the fastest and slowest lap, written by
     * updateChart and reset to 0 by syncLaps; the share text and the chart tap listener read them,
     * so they reflect the last chart redraw.
     */
    public int fastestIndex, slowestIndex;
    public LineChartView chart, chartAverage;
    /**
     * Posts the delayed chart redraw from addLap; its pending callbacks are removed before each
     * new lap and before syncLaps rebuilds, so at most one redraw from addLap is queued.
     */
    public Handler handler;
    public Tooltip tooltip;
    public TextView tooltipValue;
    public RelativeLayout tooltipContainer;
    /**
     * Starts empty and is only replaced by loadLaps; afterwards it is changed in place, so it
     * stays the same object the adapter was given in onActivityCreated.
     */
    public List<Lap> laps;
    public LapsAdapter adapter;
    public LinearLayout chartContainer;

    public AppBarLayout.LayoutParams appBarParams;

    public AppBarLayout appBar;

    /**
     * Parallel series with one entry per lap, in the same order as laps: lap number as text, lap
     * time and total time. updateStats rebuilds them from laps when times is empty, and addLap
     * appends to them directly.
     */
    public ArrayList<String> labels = new ArrayList<>();
    public ArrayList<Long> times = new ArrayList<>();
    public ArrayList<Long> totals = new ArrayList<>();

    /**
     * Temporary share files from the latest buildShare call; each is reset to null before its
     * section is built and deleted in onActivityResult once the chooser returns.
     */
    public File imageFile, csvFile, textFile;

    /**
     * Lap count at which the chart switches to a smoothed line and hides the dots and labels of
     * all but the first and last ordinary laps.
     */
    public int sparseThreshold = 20;
    /**
     * Container padding captured once before any insets are applied, so each inset pass adds to
     * this baseline instead of to padding already grown by an earlier pass.
     */
    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;
    public boolean paddingsSaved;

    /**
     * laps is created here so getLaps never returns null, even before loadLaps runs.
     */
    public LapsFragment() {
        // Required empty public constructor
        laps = new ArrayList<>();
    }

    /**
     * Static accessors that take the fragment explicitly; the chart tap listener reads the chart,
     * tooltip views, adapter and layout manager through them. setChartFixed returns the value it
     * just stored.
     */
    public static boolean isChartFixed(LapsFragment mainFragment) {
        return mainFragment.chartFixed;
    }

    public static boolean setChartFixed(LapsFragment mainFragment, boolean chartFixed) {
        mainFragment.chartFixed = chartFixed;
        return mainFragment.chartFixed;
    }

    public static LineChartView getChart(LapsFragment mainFragment) {
        return mainFragment.chart;
    }

    public static TextView getTooltipValue(LapsFragment mainFragment) {
        return mainFragment.tooltipValue;
    }

    public static RelativeLayout getTooltipContainer(LapsFragment mainFragment) {
        return mainFragment.tooltipContainer;
    }

    public static LapsAdapter getAdapter(LapsFragment mainFragment) {
        return mainFragment.adapter;
    }

    public static LinearLayoutManager getLayoutManager(LapsFragment mainFragment) {
        return mainFragment.layoutManager;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching to the container; all view lookups happen later in
        // onActivityCreated.
        return inflater.inflate(R.layout.laps_layout,container,false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action_lock_chart item opens the share dialog, but only when at least one lap
        // exists; the action_fix_chart item toggles the pinned state, applies it to the app bar,
        // saves it and invalidates the options menu so it is prepared again.
        switch (item.getItemId()) {
            case R.id.action_lock_chart:
                if (laps.size() >0) {
                    shareLaps();
                }
                return true;
            case R.id.action_fix_chart:
                Activity activity = getActivity();
                SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                chartFixed =!chartFixed;
                setChartFixedMode(chartFixed);
                editor.putBoolean("ChartFixed", chartFixed);
                editor.apply();
                getActivity().invalidateOptionsMenu();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reconciles the in-memory laps with the stored list each time the fragment resumes;
        // syncLaps does nothing until the adapter exists.
        syncLaps();
    }

    /**
     * Appends one lap, saves the whole list, mirrors it into the chart series and schedules a
     * redraw. Needs an attached fragment, since getActivity is used for preferences, and an
     * existing adapter. Example: with times [4000] and a new lap of 3500, times becomes [4000,
     * 3500], so the adapter gets slowest 4000 and fastest 3500.
     */
    public void addLap(long time, long total, int num){

        // Open tooltips point at entries of the data set that is about to be replaced, so they are
        // dismissed first.
        if(chart != null){
            chart.dismissAllTooltips();

        }

        // A redraw still queued from the previous lap is cancelled so only the newest one runs.
        if(handler!=null) {
            handler.removeCallbacksAndMessages(null);
        }
        laps.add(new Lap(time, total, num));

        Activity activity = getActivity();
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = prefs.edit();
        // The full list is written as JSON under lapList on every lap, so the stored copy matches
        // laps after this point.
        ed.putString("lapList", new Gson().toJson(laps));
        ed.apply();

        getLaps();

        // Appended directly rather than rebuilt, so these series stay aligned with laps only if
        // they were already in step before this call.
        times.add(time);
        labels.add(String.valueOf(num));
        totals.add(total);

        // With a single time the fastest and slowest would be the same lap, so the adapter's
        // markers are not updated until a second lap arrives.
        if (times.size() > 1) {
            if (adapter!= null) {

                adapter.setSlowestTime(Collections.max(times));
                adapter.setFastestTime(Collections.min(times));

            }

        }

        adapter.notifyDataSetChanged();

        // Runs after times has the new entry, so Collections.min and max in updateStats see it.
        updateStats();

        // Redraw the chart shortly after the lap was added
        if (laps.size() > 0) {
            // A fresh Handler bound to the calling thread's looper is created each time; the
            // previous one already had its callbacks removed above.
            handler = new Handler();

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if(laps.size()>=1) {
                        updateChart();
                    }
                }
            };

            // Because each new lap cancels the pending redraw, laps added within 200 ms of each
            // other lead to a single redraw.
            handler.postDelayed(runnable, 200);
        }
    }

    /**
     * Adds system bar and display cutout insets to the saved left, right and bottom padding; top
     * padding keeps its saved value. Returns at once on a null view. Example: a saved bottom
     * padding of 16 with a bottom inset of 48 gives 64, and the next pass starts again from 16.
     */
    public final void setupInsets(View container) {
        if (container == null) {
            return;
        }

        if (!paddingsSaved) {
            paddingLeft = container.getPaddingLeft();
            paddingTop = container.getPaddingTop();
            paddingRight = container.getPaddingRight();
            paddingBottom = container.getPaddingBottom();
            paddingsSaved = true;
        }

        ViewCompat.setOnApplyWindowInsetsListener(container, (view, insets) -> {
            // When hosted by MainActivity its own inset calculation is used; otherwise the
            // combined system bar and display cutout insets are taken.
            Insets statusInsets = (getActivity() instanceof MainActivity)
                    ? ((MainActivity) getActivity()).computeStatusInsets(view, insets)
                    : insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            view.setPadding(paddingLeft + statusInsets.left, paddingTop, paddingRight + statusInsets.right, paddingBottom + statusInsets.bottom);
            // The insets are returned as received.
            return insets;
        });

        // Asks for a fresh inset pass so the padding is applied now rather than on the next inset
        // change.
        ViewCompat.requestApplyInsets(container);
    }

    /**
     * Pinned mode clears the scroll flags so the collapsing toolbar no longer scrolls away with
     * the list; unpinned mode lets it scroll and collapse. Both expand the app bar with animation;
     * appBar and appBarParams must already be set by onActivityCreated.
     */
    public void setChartFixedMode(boolean isChartFixed){
        if(isChartFixed){
            appBar.setExpanded(true,true);
            appBarParams.setScrollFlags(0);

        }
        else{
            appBarParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL|AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
            appBar.setExpanded(true,true);
        }
    }

    /**
     * Clears the summaries, the lap list and the list selection, then shows the empty view. The
     * chart series labels, times and totals are not touched here; clearChartData empties those.
     */
    public void resetLaps(){


        fastestHeader.setText(getResources().getString(R.string.fastest));
        slowestHeader.setText(getResources().getString(R.string.slowest));
        fastestText.setText("- - -");
        slowestText.setText("- - -");
        averageText.setText("- - -");

        laps.clear();
        adapter.setSelectedPosition(-1);
        adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    /**
     * Empties the three chart series and resets the lap chart; once times is empty, the next
     * updateStats rebuilds the series from laps. The chart check allows a call before views are
     * bound.
     */
    public void clearChartData(){
        labels.clear();
        times.clear();
        totals.clear();
        if(chart != null) {
            chart.dismissAllTooltips();
            chart.reset();
            chart.invalidate();
        }
    }

    public final List<Lap> getLaps(){
        return laps;
    }

    /**
     * Replaces laps with the list stored under lapList and, when it holds laps, refreshes stats
     * and charts. onActivityCreated calls it after the chart and list views are found and before
     * the adapter is built, so the adapter receives the loaded list.
     */
    public final void loadLaps() {
        Gson json = new Gson();
        Activity activity = getActivity();
        SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
        List<Lap> lapsList = json.<List<Lap>>fromJson(pref.getString("lapList", ""), new TypeToken<List<Lap>>() {
        }.getType());
        if (lapsList != null) {
            // Replace the laps only when a stored list could be read
            laps = lapsList;
        }
        // updateStats needs at least one lap because Collections.min and max throw on an empty
        // collection.
        if (laps.size() > 0) {
            updateStats();
            updateChart();
        }
        // Publishes the current lap count into the shared ThemeColors state.
        ThemeColors.lapCount = laps.size();
    }

    /**
     * Passes whether the lap chart is shown, which decides the set of choices; buildShare is the
     * callback that receives the menu of choices.
     */
    public void shareLaps() {
        ShareDialogs.showShareDialog(
                this.requireActivity(),
                R.string.share_laps,
                ThemeColors.showLapChart,
                menu -> buildShare(menu)
        );
    }

    /**
     * Builds one share intent from the checked menu items: item 0 adds the laps as message text;
     * with the chart shown, items 1, 2 and 3 add a chart image, a text file and a CSV file, and
     * without it items 1 and 2 are the text and CSV files. Files go to the cache directory under
     * one timestamp, are exposed as FileProvider URIs and are removed in onActivityResult.
     */
    public final void buildShare(ShareMenu menu) {
        String content = "";
        Intent intent;

        List<Uri> attachments = new ArrayList<>();
        String mimeTypes = "";
        // One timestamp, formatted with Locale.US so its digits are ASCII, names every file of
        // this share.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
        Date date = new Date();

        if (menu.getItem(0).isChecked()) {
            String message = "";
            // Each lap becomes a line of the form number) lap time / total time, in list order.
            for (int i = 0; i < laps.size(); i++) {
                message = message + laps.get(i).getNumber() + ") " + ThemeColors.formatTime(laps.get(i).getLapTime()) + " / " + ThemeColors.formatTime(laps.get(i).getTotalTime()) + "\n";
            }
            // With stats enabled, the fastest, slowest and average blocks go before the lap lines,
            // using the indices and average text last set by updateChart.
            if (ThemeColors.showLapStats){
                message = getResources().getString(R.string.fastest) + ": \n" +
                        labels.get(fastestIndex) + ") " +
                        ThemeColors.formatTime((long) times.get(fastestIndex)) + " / " +
                        ThemeColors.formatTime((long) totals.get(fastestIndex)) + "\n\n" +
                        getResources().getString(R.string.slowest) + ": \n" +
                        labels.get(slowestIndex) + ") " +
                        ThemeColors.formatTime((long) times.get(slowestIndex)) + " / " +
                        ThemeColors.formatTime((long) totals.get(slowestIndex)) + "\n\n" +
                        getResources().getString(R.string.average) + ": \n" +
                        averageText.getText() + "\n\n" +
                        message;
            }
            message = message + "\n\nHybrid Stopwatch & Timer \n" + " share.example/laps";

            content = message;
        }

        this.imageFile = null;
        // Captures the chart container from its drawing cache and writes it as a JPEG at quality
        // 80; the cache is switched off again afterwards.
        if (menu.getItem(1).isChecked() && ThemeColors.showLapChart) {

            Bitmap bitmap = null;

            chartContainer.setDrawingCacheEnabled(true);
            bitmap = chartContainer.getDrawingCache();

            try {
                this.imageFile = new File(getContext().getCacheDir() + File.separator + "HST_chart_" + dateFormat.format(date) +".jpg");
                FileOutputStream out = new FileOutputStream(this.imageFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            chartContainer.setDrawingCacheEnabled(false);

            // The cache file is handed out as a content URI from FileProvider rather than as a
            // file path.
            Uri fileUri = FileProvider.getUriForFile(getContext(), "com.lansabex.stopwatch.fileprovider", this.imageFile);

            attachments.add(fileUri);
            // Each part appends a MIME type followed by |; the trailing | is cut off when the type
            // is set below.
            mimeTypes = "image/*|";

        }

        this.textFile = null;
        // The text file item sits at index 2 when the chart option is present and at 1 otherwise.
        if (menu.getItem(ThemeColors.showLapChart ? 2 : 1).isChecked()) {

            try {
                this.textFile = new File(getContext().getCacheDir() + File.separator + "HST_Laps_" + dateFormat.format(date) +".txt");
                // try-with-resources closes the writer and the stream even when a write fails.
                try (FileOutputStream fOut = new FileOutputStream(this.textFile);
                     OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut)) {
                if (ThemeColors.showLapStats){
                    myOutWriter.append("=========================\n" +
                            "Hybrid Stopwatch & Timer\n" +
                            DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime()) +
                            "\n=========================\n\n" +

                            getResources().getString(R.string.fastest) + ": \n" +
                            labels.get(fastestIndex) + ") " +
                            ThemeColors.formatTime((long) times.get(fastestIndex)) + " / " +
                            ThemeColors.formatTime((long) totals.get(fastestIndex)) + "\n\n" +
                            getResources().getString(R.string.slowest) + ": \n" +
                            labels.get(slowestIndex) + ") " +
                            ThemeColors.formatTime((long) times.get(slowestIndex)) + " / " +
                            ThemeColors.formatTime((long) totals.get(slowestIndex)) + "\n\n" +
                            getResources().getString(R.string.average) + ": \n" +
                            averageText.getText() +
                            "\n\n");
                } else {
                    myOutWriter.append("=========================\n" +
                            "Hybrid Stopwatch & Timer\n" +
                            DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime()) +
                            "\n=========================\n\n");
                }
                // Lap lines follow the header, one per lap, in the same form as the message text.
                for (int i = 0; i < laps.size(); i++) {
                    myOutWriter.append(laps.get(i).getNumber() + ") " + ThemeColors.formatTime(laps.get(i).getLapTime()) + " / " + ThemeColors.formatTime(laps.get(i).getTotalTime())+ "\n");
                }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A failed write deletes the partial file and clears the field, so it is neither
                // attached nor deleted again later.
                if (this.textFile != null) {
                    this.textFile.delete();
                    this.textFile = null;
                }
            }

            if (this.textFile != null) {
                Uri fileUri = FileProvider.getUriForFile(getContext(), "com.lansabex.stopwatch.fileprovider", this.textFile);

                attachments.add(fileUri);
            }


        }

        this.csvFile = null;
        // The CSV item is at index 3 with the chart option and 2 without; the file uses ; as its
        // separator, with a header row followed by one row per lap.
        if (menu.getItem(ThemeColors.showLapChart ? 3 : 2).isChecked()) {

            try {

                this.csvFile = new File(getContext().getCacheDir() + File.separator + "HST_Laps_" + dateFormat.format(date) +".csv");
                try (FileOutputStream fOut = new FileOutputStream(this.csvFile);
                     OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut)) {
                myOutWriter.append("Lap;Lap time;Total time");
                myOutWriter.append("\n");
                for (int i = 0; i < laps.size(); i++) {
                    myOutWriter.append(laps.get(i).getNumber() + ";" + ThemeColors.formatTime(laps.get(i).getLapTime()) + ";" + ThemeColors.formatTime(laps.get(i).getTotalTime())+ "\n");
                }
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (this.csvFile != null) {
                    this.csvFile.delete();
                    this.csvFile = null;
                }
            }

            if (this.csvFile != null) {
                Uri fileUri = FileProvider.getUriForFile(getContext(), "com.lansabex.stopwatch.fileprovider", this.csvFile);
                attachments.add(fileUri);
            }

        }

        if (this.textFile != null || this.csvFile != null) {
            mimeTypes = mimeTypes.isEmpty() ? "application/*|" : "*/*|";
        }

        intent = new Intent();
        // More than one attachment needs ACTION_SEND_MULTIPLE with a URI list in EXTRA_STREAM; a
        // single attachment goes in as one URI.
        if (attachments.size() > 1) {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        } else {
            intent.setAction(Intent.ACTION_SEND);
        }

        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + " / " + getResources().getString(R.string.laps));

        // The message text is added only when the message item was checked, since content
        // otherwise stays empty.
        if (!content.isEmpty()) {
            intent.putExtra(Intent.EXTRA_TEXT, content);
        }
        if (attachments.size() > 1) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<? extends Parcelable>) attachments);
        } else if (attachments.size() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, attachments.get(0));
        }

        if (mimeTypes.isEmpty()) {
            intent.setType("text/*");
        } else {
            intent.setType(mimeTypes.substring(0, mimeTypes.length() - 1));
        }

        Intent shareIntent = Intent.createChooser(intent, getResources().getString(R.string.share_laps));

        // Let every app that can receive the share read and write the attached files
        List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            for (Uri uri : attachments) {
                getActivity().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }

        // Started for result so that onActivityResult(1212) deletes the temporary files.
        startActivityForResult(shareIntent, 1212);

    }

    /**
     * Reloads the stored laps through LapStore and, only when they differ from the in-memory list,
     * rebuilds laps, the series, the adapter markers, the charts and the empty view. Does nothing
     * while the fragment is not added or before onActivityCreated has built the adapter.
     */
    public void syncLaps() {
        if (!isAdded() || adapter == null) {
            return;
        }

        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        List<Lap> persisted = LapStore.load(prefs);

        // The lists match only with equal sizes and equal number, lap time and total time at every
        // position. Example: stored laps 1, 2, 3 against in-memory laps 1, 2 differ in size, so
        // the list is rebuilt.
        boolean isSame = persisted.size() == laps.size();
        for (int i = 0; isSame && i < persisted.size(); i++) {
            Lap lapA = persisted.get(i);
            Lap lapB = laps.get(i);
            if (lapA.getNumber() != lapB.getNumber()
                    || lapA.getLapTime() != lapB.getLapTime()
                    || lapA.getTotalTime() != lapB.getTotalTime()) {
                isSame = false;
            }
        }

        if (isSame) {
            return;
        }

        // A redraw queued by addLap is cancelled before the series it would read are cleared and
        // refilled.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        clearChartData();
        totals.clear();
        chartAverage.reset();
        // Cleared and refilled in place, which keeps laps the same object the adapter was given.
        laps.clear();
        laps.addAll(persisted);

        // Indices and adapter markers are reset before the rebuild; updateChart sets the indices
        // again when there are laps.
        slowestIndex = 0;
        fastestIndex = 0;
        adapter.setSelectedPosition(-1);
        adapter.setFastestTime(0);
        adapter.setSlowestTime(0);

        // An empty stored list ends in resetLaps, which clears the summaries and shows the empty
        // view.
        if (laps.isEmpty()) {
            resetLaps();
            return;
        }

        // times was emptied by clearChartData, so updateStats rebuilds labels, times and totals
        // from laps before the adapter markers read times.
        updateStats();
        if (laps.size() > 1) {
            adapter.setFastestTime(Collections.min(times));
            adapter.setSlowestTime(Collections.max(times));
        }
        adapter.notifyDataSetChanged();
        updateChart();
        updateEmptyState();
    }

    /**
     * Fills the series from laps when times is empty but laps is not, then stores the minimum and
     * maximum lap time and the 1-based positions of their first occurrences in ThemeColors. times
     * must be non-empty by then, since Collections.min and max throw on an empty list. Example:
     * times [5000, 3000, 3000] gives minTime 3000, maxTime 5000, fastestNumber 2 and slowestNumber
     * 1.
     */
    public final void updateStats(){
        int fastest, slowest;

        if(!laps.isEmpty() && times.isEmpty()){

            // labels and totals are cleared too, so all three series are refilled together and
            // stay aligned.
            labels.clear();
            times.clear();
            totals.clear();

            for(int i = 0; i < laps.size(); i++){
                labels.add(String.valueOf(laps.get(i).getNumber()));
                times.add(laps.get(i).getLapTime());
                totals.add(laps.get(i).getTotalTime());
            }

        }

        ThemeColors.minTime = Collections.min(times);
        ThemeColors.maxTime = Collections.max(times);

        // indexOf returns the first matching position, so on ties the earliest lap is taken.
        fastest = times.indexOf(Collections.min(times));
        slowest = times.indexOf(Collections.max(times));

        ThemeColors.fastestNumber = fastest+1;
        ThemeColors.slowestNumber = slowest+1;



    }

    /**
     * Redraws both charts from times and labels and updates the slowest, fastest and average
     * texts. Points are styled by case: a single lap is a plain point, a lap equal to maxTime gets
     * the large accent marker and sets slowestIndex, one equal to minTime gets the large secondary
     * marker and sets fastestIndex, and the rest get small dots. Relies on updateStats having set
     * ThemeColors.minTime and maxTime for the current times.
     */
    public void updateChart(){

        // Leaves the empty state once laps exist, showing the list and the chart container and
        // telling MainActivity the chart is visible.
        if (recyclerView.getVisibility() == View.GONE && laps.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            LinearLayout mEmptyView = getView().findViewById(R.id.empty_view);
            mEmptyView.setVisibility(View.GONE);
            chartContainer.setVisibility(View.VISIBLE);
            ((MainActivity)getActivity()).setChartVisible(true);
        }

        // The line charts themselves need at least two laps and the lap chart option.
        if (chart.getVisibility() == View.GONE && laps.size() > 1 && ThemeColors.showLapChart) {
            chart.setVisibility(View.VISIBLE);
            chartAverage.setVisibility(View.VISIBLE);
        }

        // Both charts are reset before the new data sets are added.
        chart.reset();
        chart.postInvalidate();
        chartAverage.reset();
        chartAverage.postInvalidate();

        LineSet dataset = new LineSet();
        LineSet datasetAverage = new LineSet();

        // With two or more laps, sums every lap time and divides on the last pass, truncating.
        // Example: 3000, 5000 and 4000 sum to 12000 and give an average of 4000.
        long avg = 0;
        for(int i = 0; i < times.size(); i++) {

            if(times.size()>=2) {
                avg = avg + times.get(i);
                if (i == (times.size() -1)) {
                    avg = avg / times.size();
                    ThemeColors.setTimeText(ThemeColors.formatTime(avg), averageText, ThemeColors.textColor, false);

                }
            }

            if (times.size() <= 1) {
                dataset.addPoint(new Point((String) labels.get(i), (Long) times.get(i)));
            }else if(ThemeColors.maxTime.equals(times.get(i))) {
                Point slowestEntry = new Point((String) labels.get(i), (Long) times.get(i));
                slowestEntry.setColor(ThemeColors.accentColor);
                slowestEntry.setRadius(Tools.fromDpToPx(8));
                slowestEntry.setDrawable(getResources().getDrawable(R.drawable.ic_radio_button_checked_24dp));
                // Alpha 160 of 255 makes the slowest marker's drawable partly transparent.
                slowestEntry.getDrawable().setAlpha(160);
                dataset.addPoint(slowestEntry);
                slowestHeader.setText(getResources().getString(R.string.slowest) + " " + labels.get(i));
                ThemeColors.setTimeText(ThemeColors.formatTime((long) times.get(i)), slowestText, ThemeColors.accentColor, false);
                slowestIndex = i;

            }else if(ThemeColors.minTime.equals(times.get(i))){
                Point fastestEntry = new Point((String) labels.get(i), (Long) times.get(i));
                fastestEntry.setColor(ThemeColors.secondaryColor);
                fastestEntry.setRadius(Tools.fromDpToPx(8));
                fastestEntry.setDrawable(getResources().getDrawable(R.drawable.ic_radio_button_checked_24dp));
                dataset.addPoint(fastestEntry);
                fastestHeader.setText(getResources().getString(R.string.fastest) + " " + labels.get(i));
                ThemeColors.setTimeText(ThemeColors.formatTime((long) times.get(i)), fastestText, ThemeColors.secondaryColor, false);
                fastestIndex = i;

            }else{
                // With many laps only the first and last points keep a label and a dot
                if (times.size() >= sparseThreshold) {
                    // Example: with 25 laps, ordinary laps at the first and last positions keep
                    // their dot and label, while ordinary laps in between are drawn with an empty
                    // label and radius 0.
                    if (i == 0 || i == times.size() - 1) {
                        Point entry = new Point((String) labels.get(i), (Long) times.get(i));
                        entry.setColor(ThemeColors.secondaryColor);
                        entry.setRadius(Tools.fromDpToPx(4));
                        dataset.addPoint(entry);
                    } else {
                        dataset.addPoint(new Point("", (Long) times.get(i)).setRadius(0));
                    }
                } else {
                    Point entry = new Point((String) labels.get(i), (Long) times.get(i));
                    entry.setColor(ThemeColors.secondaryColor);
                    entry.setRadius(Tools.fromDpToPx(4));
                    dataset.addPoint(entry);
                }
            }

        }

        // Masks off the alpha byte of the background color, so the gradient fades from the accent
        // color to a fully transparent copy of the background. Example: 0xFF202020 becomes
        // #00202020.
        String clrString = String.format("#%08X", (0xFFFFFF & ThemeColors.backgroundColor));
        int clr = Color.parseColor(clrString);
        dataset.setColor(ThemeColors.secondaryColor).setSmooth(times.size() >= sparseThreshold)
                .setGradientFill(new int[] {ThemeColors.accentColor,clr}, new float[] {0f, 1f})
                .setThickness(Tools.fromDpToPx(3));
        // Init chart
        chart.addData(dataset);

        // Sets how close a tap must land to a point to count as a click on it.
        chart.setClickablePointRadius(40f);

        // A tap pins the chart and saves that state, shows the tapped position plus one in the
        // tooltip, tints the tooltip by whether that lap ties the fastest or slowest time, selects
        // the lap in the list and scrolls to it, with optional haptic feedback.
        chart.setOnEntryClickListener(new OnEntryClickListener() {
            @Override
            public void onClick(int setIndex, int entryIndex, Rect rect) {
                chartFixed =true;
                setChartFixedMode(chartFixed);

                Activity activity = getActivity();
                SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();

                editor.putBoolean("ChartFixed", chartFixed);
                editor.apply();

                getActivity().invalidateOptionsMenu();

                LineChartView chartView = getChart(LapsFragment.this);
                chartView.dismissAllTooltips();
                getTooltipValue(LapsFragment.this).setText(""+(entryIndex+1));

                // Compares by time value, so any lap equal to the fastest or slowest time gets
                // that tint, not only the lap at fastestIndex or slowestIndex.
                if(times.get(entryIndex).equals(times.get(fastestIndex))){
                    getTooltipContainer(LapsFragment.this).getBackground().setColorFilter(ThemeColors.secondaryColor, PorterDuff.Mode.MULTIPLY);

                }else if(times.get(entryIndex).equals(times.get(slowestIndex))){
                    getTooltipContainer(LapsFragment.this).getBackground().setColorFilter(ThemeColors.accentColor, PorterDuff.Mode.MULTIPLY);

                }else{
                    if (ThemeColors.isDarkColor(ThemeColors.backgroundColor)){
                        getTooltipContainer(LapsFragment.this).getBackground().setColorFilter(ThemeColors.tooltipColorDark, PorterDuff.Mode.MULTIPLY);
                    }
                    else{
                        getTooltipContainer(LapsFragment.this).getBackground().setColorFilter(ThemeColors.tooltipColorLight, PorterDuff.Mode.MULTIPLY);
                    }

                }

                getAdapter(LapsFragment.this).setSelectedPosition(entryIndex);
                getAdapter(LapsFragment.this).notifyDataSetChanged();
                // Scroll the lap list so that the tapped lap sits at the top
                LinearSmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
                    @Override public int getVerticalSnapPreference() { return SNAP_TO_START; }
                };
                smoothScroller.setTargetPosition(entryIndex);
                getLayoutManager(LapsFragment.this).startSmoothScroll(smoothScroller);

                if (MainActivity.vibrateOnTapEnabled) {
                    getChart(LapsFragment.this).performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }
            }
        });

        // The y axis runs from 0 to 1.3 times the slowest lap, leaving room above the highest
        // point; for example maxTime 10000 gives a bound of 13000. Both charts get the same
        // bounds.
        if(ThemeColors.maxTime > 0) {
                    chart.setAxisBorderValues(0, (int) (ThemeColors.maxTime * 1.3f))
                            .setYLabels(AxisController.LabelPosition.NONE)
                            .setAxisThickness(0)
                            .setAxisLabelsSpacing(50)
                            .setAxisColor(0)
                            .setLabelsColor(0x50FFFFFF);
                    chartAverage.setAxisBorderValues(0, (int) (ThemeColors.maxTime * 1.3f))
                            .setYLabels(AxisController.LabelPosition.NONE)
                            .setAxisThickness(0)
                            .setAxisLabelsSpacing(50)
                            .setAxisColor(0)
                            .setLabelsColor(ThemeColors.secondaryColor);
        }

        chart.show();

        // The average is a separate dashed line through two equal points at avg, drawn only with
        // two or more laps.
        if(times.size()>=2) {
            for(int i =0; i < 2; i++) {

                Point entry = new Point("", avg);
                entry.setColor(ThemeColors.textColor);
                entry.setRadius(Tools.fromDpToPx(3));
                datasetAverage.addPoint(entry);
            }

            datasetAverage.setColor(ThemeColors.textColor).setDashed(new float[]{7.f, 14.f}).setThickness(Tools.fromDpToPx(1));
            chartAverage.addData(datasetAverage);
            chartAverage.show();
        }

    }


    /**
     * Binds views, applies theme colors and visibility options, loads laps, builds the adapter,
     * restores the pinned state and sets up the tooltip. The order matters: chart and recyclerView
     * are found before loadLaps, which may redraw the chart, and the adapter is built after it so
     * it gets the loaded list.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        CollapsingToolbarLayout collapsingToolbar = getView().findViewById(R.id.collapsing_toolbar);

        // With neither the lap chart nor the stats enabled, the collapsing toolbar is hidden.
        if (!ThemeColors.showLapChart && !ThemeColors.showLapStats){
            collapsingToolbar.setVisibility(View.GONE);
        }

        appBarParams = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
        appBar = getView().findViewById(R.id.appBarLayout);

        fastestText = getView().findViewById(R.id.fastest);
        slowestText = getView().findViewById(R.id.slowest);
        averageText = getView().findViewById(R.id.average);

        fastestText.setTextColor(ThemeColors.textColor);
        slowestText.setTextColor(ThemeColors.textColor);
        averageText.setTextColor(ThemeColors.textColor);

        fastestHeader = getView().findViewById(R.id.fastestHeader);
        slowestHeader = getView().findViewById(R.id.slowestHeader);
        TextView averageHeader = getView().findViewById(R.id.averageHeader);

        // Hides all three summary values and headers when stats are turned off.
        if (!ThemeColors.showLapStats){
            fastestText.setVisibility(View.GONE);
            slowestText.setVisibility(View.GONE);
            averageText.setVisibility(View.GONE);
            fastestHeader.setVisibility(View.GONE);
            slowestHeader.setVisibility(View.GONE);
            averageHeader.setVisibility(View.GONE);
        }

        averageHeader.setTextColor(ThemeColors.textColor);


        fastestHeader.setTextColor(ThemeColors.secondaryColor);
        slowestHeader.setTextColor(ThemeColors.accentColor);


        chart = getView().findViewById(R.id.chart);
        chartAverage = getView().findViewById(R.id.chartAverage);

        // Lap history
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView = getView().findViewById(R.id.lapsRecycleView);
        recyclerView.setLayoutManager(layoutManager);

        loadLaps();


        CoordinatorLayout mainLayout = getView().findViewById(R.id.laps_container);
        mainLayout.setBackgroundColor(ThemeColors.backgroundColor);

        setupInsets(mainLayout);

        adapter = new LapsAdapter(getActivity(), getLaps());
        recyclerView.setAdapter(adapter);

        Activity activity = getActivity();
        SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
        // The pinned state defaults to false when it was never saved.
        chartFixed = pref.getBoolean("ChartFixed", false);

        setChartFixedMode(chartFixed);


        // All the Chart setup
        tooltip = new Tooltip(getContext(), R.layout.linechart_three_tooltip, R.id.value);
        // The tooltip layout holds a value view and a container whose background is tinted on each
        // tap; the starting tint is the secondary color.
        tooltipValue = tooltip.findViewById(R.id.value2);
        tooltipContainer = tooltip.findViewById(R.id.tooltipContainer);
        tooltipContainer.getBackground().setColorFilter(ThemeColors.secondaryColor, PorterDuff.Mode.MULTIPLY);

        tooltip.setVerticalAlignment(Tooltip.Alignment.BOTTOM_TOP);
        tooltip.setDimensions((int) Tools.fromDpToPx(58), (int) Tools.fromDpToPx(25));
        // Enter and exit animate alpha and both scales together, each over 200 ms.
        tooltip.setEnterAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 1), PropertyValuesHolder.ofFloat(View.SCALE_Y, 1), PropertyValuesHolder.ofFloat(View.SCALE_X, 1))
                .setDuration(200);

        tooltip.setExitAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 0), PropertyValuesHolder.ofFloat(View.SCALE_Y, 0), PropertyValuesHolder.ofFloat(View.SCALE_X, 0))
                .setDuration(200);

        // The pivot sits on the bottom edge, at half of 65 dp horizontally.
        tooltip.setPivotX(Tools.fromDpToPx(65) / 2);
        tooltip.setPivotY(Tools.fromDpToPx(25));


        chart.setTooltips(tooltip);

        // times was filled by loadLaps through updateStats, so with two or more laps the adapter
        // markers can be set now.
        if(times.size() > 1) {
            adapter.setSlowestTime(Collections.max(times));
            adapter.setFastestTime(Collections.min(times));
        }

        chartContainer = getView().findViewById(R.id.chartContainer);
        chartContainer.setBackgroundColor(ThemeColors.backgroundColor);

        // Hides the chart container when neither stats nor the lap chart are enabled.
        if (!ThemeColors.showLapStats && !ThemeColors.showLapChart) {
            chartContainer.setVisibility(View.GONE);
        }

        // Registers the fragment's menu items so onOptionsItemSelected receives them.
        setHasOptionsMenu(true);

        updateEmptyState();
    }

    /**
     * Styles the empty view, then shows either it or the list and chart container depending on
     * whether laps is empty; the line charts are shown only with at least two laps and the lap
     * chart option. Also reports chart visibility to MainActivity and needs the views bound in
     * onActivityCreated.
     */
    public final void updateEmptyState() {
        LinearLayout mEmptyView = getView().findViewById(R.id.empty_view);
        ImageView viewImage = getView().findViewById(R.id.flag_laps);
        viewImage.setColorFilter(ThemeColors.textColor);
        TextView viewTitle = getView().findViewById(R.id.no_laps_text);
        viewTitle.setTextColor(ThemeColors.textColor);
        viewTitle.setAlpha(0.5f);
        if (laps.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            chartContainer.setVisibility(View.GONE);
            chart.setVisibility(View.GONE);
            chartAverage.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
            ((MainActivity)getActivity()).setChartVisible(false);

        } else {
            recyclerView.setVisibility(View.VISIBLE);
            chartContainer.setVisibility(View.VISIBLE);
            if (laps.size() > 1 && ThemeColors.showLapChart) {
                chart.setVisibility(View.VISIBLE);
                chartAverage.setVisibility(View.VISIBLE);
            } else {
                chart.setVisibility(View.GONE);
                chartAverage.setVisibility(View.GONE);
            }
            mEmptyView.setVisibility(View.GONE);
            ((MainActivity)getActivity()).setChartVisible(true);
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1212 marks the return from the share chooser; each temporary share file
        // that still exists is deleted, whatever the result code, and any exception is only
        // logged.
        if (requestCode == 1212) {
            // Remove the temporary files created for sharing
            try {
                if (this.imageFile != null && this.imageFile.exists()) {
                    this.imageFile.delete();
                }
                if (this.csvFile != null && this.csvFile.exists()) {
                    this.csvFile.delete();
                }
                if (this.textFile != null && this.textFile.exists()) {
                    this.textFile.delete();
                }
            } catch (Exception e) {
                Log.d("Error", "" + e);
            }

        }
    }
}
