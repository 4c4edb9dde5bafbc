/*
 * Shows saved stopwatch sessions in one of two modes chosen by the launching intent: a list of
 * sessions with name search, a date-range filter and multi-selection for comparing or deleting, or
 * a detail view of one session with a lap summary, a chart and lap rows merged with start, pause,
 * resume and stop events. Store reads and writes run on a single background executor, and results
 * are posted back to the UI thread, where the shared `items` list is rebuilt and the adapters are
 * refreshed. Mode flags and `selectedIds` are shared between the click handlers and the binding
 * code. After a mode change, the handlers refresh the selection bar, search bar, title and options
 * menu. Sharing builds text, CSV and an off-screen chart bitmap on the UI thread, writes the files
 * on the executor, and hands them to a chooser through FileProvider URIs.
 */
package com.lansabex.stopwatch.log;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.db.chart.model.LineSet;
import com.db.chart.model.Point;
import com.db.chart.view.AxisController;
import com.db.chart.view.LineChartView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lansabex.stopwatch.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.LapStore;
import unnamed.Lap;
import unnamed.ThemeColors;
import unnamed.LapsAdapter;
import unnamed.LapViewHolder;
import unnamed.ActionRecord;
import unnamed.EdgeToEdgeHelper;
import unnamed.ShareDialogs;
import unnamed.ShareMenu;
import unnamed.SessionRecord;

/**
 * Builds its whole screen in code: a toolbar, an optional search bar, a RecyclerView over an
 * empty-state overlay, and an optional selection bar, all in a vertical root layout that is padded
 * for the system bars.
 */
public class SessionLogActivity extends AppCompatActivity {
    /**
     * Intent extra holding the session to show. A value above zero opens the detail view. An
     * absent or negative value opens the list, and only a negative value also builds the search
     * and selection bars.
     */
    private static final String EXTRA_SESSION_ID = "session_id";
    /**
     * When true, the list opens straight into selection so a second session can be picked for
     * comparison, and leaving the screen finishes it instead of just clearing the selection.
     */
    private static final String EXTRA_CHOOSE_COMPARISON = "choose_comparison";
    /**
     * Session id to preselect as the first comparison pick; it is only used when it is greater
     * than zero.
     */
    private static final String EXTRA_COMPARISON_FIRST = "comparison_first";

    /**
     * Date filters checked by `matchesRange` against each session's end time. `ALL_TIME` skips the
     * check entirely. The choice survives recreation by name in the saved state but is not written
     * to preferences, so a fresh launch starts at `ALL_TIME`.
     */
    public enum Range {
        TODAY,
        YESTERDAY,
        LAST_7_DAYS,
        LAST_14_DAYS,
        LAST_30_DAYS,
        THIS_MONTH,
        LAST_MONTH,
        THIS_YEAR,
        ALL_TIME
    }

    /**
     * Runs store reads, store writes and export-file writes one at a time in submission order, so
     * a delete queued before a reload finishes before that reload reads the store.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Mixed rows for `SessionAdapter`: String entries become headers or notices, and SessionRecord
     * entries become list cards or the detail card, told apart with instanceof when binding.
     */
    public final List<Object> items = new ArrayList<>();
    public final SessionAdapter sessionAdapter = new SessionAdapter();
    public LapStore sessionStore;
    public SharedPreferences prefs;
    public LinearLayout rootLayout;
    public Toolbar toolbar;
    public TextView statusText;
    public LinearLayout emptyState;
    public LinearLayout searchBar;
    public TextView rangeLabel;
    public ImageView clearSearchButton;
    public EditText searchInput;
    public RecyclerView list;
    /**
     * Holds the merged lap and action rows shown under the detail card. It is null in list mode
     * and whenever no session was loaded.
     */
    public DetailAdapter actionAdapter;
    /**
     * Supplies lap row binding and the fastest, slowest and selected lap state. It is rebuilt on
     * every load and is null when the loaded session has no laps.
     */
    public LapsAdapter lapAdapter;
    public LinearLayout selectionBar;
    public MaterialButton deleteButton;
    public MaterialButton compareButton;
    public AlertDialog rangeDialog;
    /**
     * The session loaded in detail mode, or null in list mode or before loading finishes. The
     * share, rename and single-delete menu items only exist while it is non-null.
     */
    public SessionRecord selectedSession;
    public Range selectedRange = Range.ALL_TIME;
    public String searchQuery = "";
    /**
     * Above zero means detail mode; zero or below means list mode. `loadSessions` splits the modes
     * at zero, while the bar-building code in `onCreate` splits them at below zero.
     */
    public long sessionId;
    /**
     * First comparison pick carried in from the picker intent; -1 means none.
     */
    public long comparisonFirst = -1;
    public boolean choosingComparison;
    /**
     * `selectionMode` covers both comparing and deleting, and `deleteSelectionMode` is only ever
     * set together with it. Delete mode lifts the two-pick limit and swaps the Compare button for
     * Delete.
     */
    public boolean selectionMode;
    public boolean deleteSelectionMode;
    public boolean showActions;
    public boolean showLapTimestamps;
    /**
     * Blocks a second share from starting until the current one reaches the chooser or fails.
     * `showShareFailed` and the success path both clear it.
     */
    public boolean shareInProgress;
    /**
     * True while a batch delete is running. It disables both selection buttons, ignores card taps
     * and turns off the back callback.
     */
    public boolean operationInProgress;
    public OnBackPressedCallback backCallback;

    /**
     * Insertion order matters: the first id is labelled A and the second B, and the compare button
     * passes them to `SessionCompareActivity` in that order.
     */
    public final LinkedHashSet<Long> selectedIds = new LinkedHashSet<>();

    /**
     * Builds the detail intent. Passing -1 opens the list instead.
     */
    public static Intent createIntent(Context context, long sessionId) {
        return new Intent(context, SessionLogActivity.class).putExtra(EXTRA_SESSION_ID, sessionId);
    }

    /**
     * Opens the list in picker mode with the given session preselected, so it takes label A and
     * the user's tap adds B.
     */
    public static Intent createComparisonPickerIntent(Context context, long firstSessionId) {
        return createIntent(context, -1)
                .putExtra(EXTRA_CHOOSE_COMPARISON, true)
                .putExtra(EXTRA_COMPARISON_FIRST, firstSessionId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the theme before any view is created, because the colors read from ThemeColors
        // below are captured into the views as they are built.
        ThemeColors.applyTheme(this);
        sessionStore = LapStore.getInstance(this);
        prefs = getSharedPreferences("session_log_display", MODE_PRIVATE);
        showActions = prefs.getBoolean("show_actions", true);
        showLapTimestamps = prefs.getBoolean("show_lap_timestamps", true);
        // Only the range comes from saved state. A fresh launch always starts at all time, while
        // the search query below is restored from preferences even on a fresh launch.
        selectedRange = savedInstanceState == null ? Range.ALL_TIME : parseRange(savedInstanceState.getString("selected_range"));
        searchQuery = savedInstanceState == null
                ? prefs.getString("search_query", "")
                : savedInstanceState.getString("search_query", "");
        sessionId = getIntent().getLongExtra(EXTRA_SESSION_ID, -1);
        choosingComparison = getIntent().getBooleanExtra(EXTRA_CHOOSE_COMPARISON, false);
        // Picker mode forces selection on. Otherwise selection only resumes if it was active when
        // the state was saved.
        selectionMode = choosingComparison || (savedInstanceState != null && savedInstanceState.getBoolean("selection_mode", false));
        deleteSelectionMode = savedInstanceState != null
                && savedInstanceState.getBoolean("delete_selection_mode", false);
        comparisonFirst = savedInstanceState == null
                ? getIntent().getLongExtra(EXTRA_COMPARISON_FIRST, -1)
                : savedInstanceState.getLong("comparison_first", -1);
        // Saved selections take priority over the intent's preselection, so a rotated picker keeps
        // the user's current picks rather than resetting to the first session.
        if (savedInstanceState != null) {
            long[] ids = savedInstanceState.getLongArray("selected_sessions");
            if (ids != null) {
                for (long id : ids) selectedIds.add(id);
            }
        } else if (choosingComparison && comparisonFirst > 0) {
            selectedIds.add(comparisonFirst);
        }

        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(ThemeColors.backgroundColor);

        toolbar = new Toolbar(this);
        toolbar.setPopupTheme(R.style.AppTheme_PopupOverlay);
        toolbar.setTitleTextColor(ThemeColors.textColor);
        rootLayout.addView(toolbar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));
        // The content view is set before `setSupportActionBar`, and `updateTitle` runs after it,
        // because `updateTitle` calls `getSupportActionBar()`, which is only set from that point
        // on.
        setContentView(rootLayout);
        setSupportActionBar(toolbar);
        updateTitle();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (toolbar.getNavigationIcon() != null) {
            // `mutate` keeps the tint from spreading to other users of the same shared drawable.
            toolbar.getNavigationIcon().mutate().setTint(ThemeColors.textColor);
        }
        if (toolbar.getOverflowIcon() != null) toolbar.getOverflowIcon().mutate().setTint(ThemeColors.textColor);
        toolbar.setNavigationOnClickListener(view -> {
            // In picker mode the arrow closes the screen directly. Otherwise it goes through the
            // back dispatcher, so an enabled back callback can first leave selection mode instead
            // of closing.
            if (choosingComparison) finish(); else getOnBackPressedDispatcher().onBackPressed();
        });

        // Created disabled; `updateSelectionBar` enables it only while selecting and no delete is
        // running. Handling it in picker mode closes the screen. Otherwise it clears all picks and
        // leaves both selection modes (choosingComparison is false there, so selectionMode becomes
        // false), then refreshes the cards, bars, title and menu.
        backCallback = new OnBackPressedCallback(false) { @Override public void handleOnBackPressed() { if (choosingComparison) { finish(); return; } selectedIds.clear(); selectionMode = choosingComparison; deleteSelectionMode = false; sessionAdapter.notifyDataSetChanged(); updateSelectionBar(); updateSearchBar(); updateTitle(); invalidateOptionsMenu(); } };
        getOnBackPressedDispatcher().addCallback(this, backCallback);

        // The search bar exists only in list mode, and `updateSearchBar` returns early while it is
        // null.
        if (sessionId < 0) {
            searchBar = createSearchBar();
            rootLayout.addView(searchBar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }

        FrameLayout content = new FrameLayout(this);
        // Weight 1 with zero height lets the content area take whatever height the toolbar, search
        // bar and selection bar leave.
        rootLayout.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(sessionAdapter);
        list.setClipToPadding(false);
        // With clipping to padding off, the bottom padding only shows once scrolled to the end, so
        // the last card can sit above the 16 dp gap without the list being cut short.
        list.setPadding(0, 0, 0, dp(16));
        content.addView(list, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Shares the FrameLayout with the list. `loadSessions` shows exactly one of the two,
        // depending on whether `items` is empty.
        emptyState = new LinearLayout(this);
        emptyState.setOrientation(LinearLayout.VERTICAL);
        emptyState.setGravity(Gravity.CENTER);
        emptyState.setPadding(dp(32), dp(32), dp(32), dp(32));
        ImageView emptyIcon = new ImageView(this);
        emptyIcon.setImageResource(R.drawable.ic_history_24dp);
        emptyIcon.setColorFilter(ThemeColors.textColor);
        emptyIcon.setAlpha(0.5f);
        emptyState.addView(emptyIcon, new LinearLayout.LayoutParams(dp(48), dp(48)));
        // Starts with the loading text. After a load it is replaced with the missing-session,
        // no-sessions or load-failed text.
        statusText = createTextView(getString(R.string.log_loading), 14, false);
        statusText.setGravity(Gravity.CENTER);
        statusText.setAlpha(0.5f);
        statusText.setPadding(0, dp(8), 0, 0);
        emptyState.addView(statusText, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        content.addView(emptyState, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Added last so the selection bar sits below the list at the bottom of the screen.
        if (sessionId < 0) addSelectionBar(rootLayout);

        // Draws behind the system bars. The insets listener then pads the root by the bar sizes so
        // the toolbar and selection bar stay clear of them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Dark status and navigation icons are requested only when the matching background color
        // is not dark.
        WindowCompat.getInsetsController(getWindow(), rootLayout).setAppearanceLightStatusBars(!ThemeColors.isDarkColor(ThemeColors.backgroundColor));
        WindowCompat.getInsetsController(getWindow(), rootLayout).setAppearanceLightNavigationBars(!ThemeColors.isDarkColor(ThemeColors.navigationBarColor()));
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (view, insets) -> {
            Insets bars = EdgeToEdgeHelper.computeInsets(this, insets);
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            EdgeToEdgeHelper.applyWindowInsetColors(this, insets, ThemeColors.backgroundColor, ThemeColors.navigationBarColor());
            return insets;
        });
        // Asks for insets right away so the padding is applied on the first layout, not only after
        // the next inset change.
        ViewCompat.requestApplyInsets(rootLayout);
    }

    /**
     * Menu ids used here and in `onOptionsItemSelected`: 1 rename, 2 share, 3 delete this session,
     * 4 compare, 6 enter delete mode. The menu is rebuilt through `invalidateOptionsMenu` after
     * loads and mode changes. In detail mode the session items only appear once loading has set
     * `selectedSession`.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Compare and bulk delete are offered only in list mode and only outside selection, where
        // the selection bar replaces them.
        if (sessionId < 0 && !selectionMode) {
            MenuItem compare = menu.add(0, 4, 0, R.string.log_compare).setIcon(R.drawable.ic_compare_arrows_24dp);
            compare.getIcon().mutate().setTint(ThemeColors.textColor);
            compare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            MenuItem delete = menu.add(0, 6, 1, R.string.log_delete).setIcon(R.drawable.ic_delete_sweep_24px);
            delete.getIcon().mutate().setTint(ThemeColors.textColor);
            delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        if (selectedSession != null) {
            MenuItem item = menu.add(0, 2, 0, R.string.log_share).setIcon(R.drawable.ic_share_24dp);
            item.getIcon().mutate().setTint(ThemeColors.textColor);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, 1, 1, R.string.log_rename).setIcon(R.drawable.ic_edit_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(0, 4, 2, R.string.log_compare).setIcon(R.drawable.ic_compare_arrows_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(0, 3, 3, R.string.log_delete).setIcon(R.drawable.ic_delete_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            // Overflow items only show their icons after this reflective switch; failures leave
            // them without icons.
            enableOptionalIcons(menu);
            tintOverflowIcon();
        }
        return true;
    }

    /**
     * Reloading on every resume picks up renames, deletions or new sessions made while another
     * screen was in front.
     */
    @Override public void onResume() { super.onResume(); loadSessions(); }
    /**
     * Shutdown lets queued tasks finish. Their UI callbacks check `isFinishing`/`isDestroyed`
     * before touching views.
     */
    @Override public void onDestroy() { executor.shutdown(); super.onDestroy(); }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("comparison_first", comparisonFirst);
        outState.putBoolean("selection_mode", selectionMode);
        outState.putBoolean("delete_selection_mode", deleteSelectionMode);
        outState.putString("selected_range", selectedRange.name());
        outState.putString("search_query", searchQuery);
        // Selections are copied in iteration order, so the restored LinkedHashSet keeps the same A
        // and B assignment.
        long[] selected = new long[selectedIds.size()];
        int index = 0;
        for (long id : selectedIds) selected[index++] = id;
        outState.putLongArray("selected_sessions", selected);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // In list mode compare starts selection on the spot. In detail mode it opens a separate
        // picker with this session as the first pick; -1 is passed when the session has not
        // loaded, and the picker ignores it.
        if (item.getItemId() == 4) {
            if (sessionId < 0) {
                selectionMode = true;
                deleteSelectionMode = false;
                sessionAdapter.notifyDataSetChanged();
                updateSelectionBar();
                updateTitle();
                invalidateOptionsMenu();
            } else startActivity(createComparisonPickerIntent(this, selectedSession == null ? -1 : selectedSession.id));
            return true;
        }
        // The id check alone is not enough because the detail menu never adds id 6; the list-mode
        // guard keeps delete mode to the list.
        if (item.getItemId() == 6 && sessionId < 0) {
            enterDeleteMode();
            return true;
        }
        // The remaining actions all act on the loaded detail session, so without one the call goes
        // to the default handling.
        if (selectedSession == null) return super.onOptionsItemSelected(item);
        if (item.getItemId() == 1) showRenameDialog(selectedSession);
        else if (item.getItemId() == 2) shareSelected();
        else if (item.getItemId() == 3) confirmDelete(selectedSession);
        else return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * Builds two equal-width buttons in one row; `updateSelectionBar` shows only one of them at a
     * time. Compare launches only with exactly two picks and no delete running, reading them in
     * selection order as A then B.
     */
    public final void addSelectionBar(LinearLayout parent) { selectionBar = new LinearLayout(this); selectionBar.setOrientation(LinearLayout.VERTICAL); selectionBar.setPadding(dp(16), dp(14), dp(16), dp(12)); LinearLayout row = new LinearLayout(this); selectionBar.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); deleteButton = createActionButton(R.string.log_selection_delete, true); compareButton = createActionButton(R.string.log_selection_compare, true); row.addView(deleteButton, new LinearLayout.LayoutParams(0, dp(56), 1)); row.addView(compareButton, new LinearLayout.LayoutParams(0, dp(56), 1)); deleteButton.setOnClickListener(view -> deleteSelected()); compareButton.setOnClickListener(view -> { if (selectedIds.size() == 2 && !operationInProgress) { Iterator<Long> ids = selectedIds.iterator(); startActivity(SessionCompareActivity.createIntent(this, ids.next(), ids.next())); } }); parent.addView(selectionBar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); updateSelectionBar(); }

    /**
     * A filled button takes the accent color with white or black text, depending on whether the
     * accent is dark. An unfilled one blends 10% text color into the background and uses the text
     * color.
     */
    public final MaterialButton createActionButton(int textResId, boolean filled) { MaterialButton button = new MaterialButton(this); button.setText(textResId); button.setAllCaps(false); button.setCornerRadius(dp(28)); button.setStrokeWidth(0); button.setInsetTop(0); button.setInsetBottom(0); button.setBackgroundTintList(ColorStateList.valueOf(filled ? ThemeColors.accentColor : ColorUtils.blendARGB(ThemeColors.backgroundColor, ThemeColors.textColor, .10f))); button.setTextColor(filled ? (ThemeColors.isDarkColor(ThemeColors.accentColor) ? Color.WHITE : Color.BLACK) : ThemeColors.textColor); return button; }

    /**
     * Deleting the session shown in detail closes the screen once the store call succeeds.
     * Deleting from the list reloads it instead, through `runInBackground`.
     */
    public final void confirmDelete(SessionRecord sessionRecord) {
        if (sessionRecord == null) return;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.log_delete)
                .setMessage(R.string.log_delete_confirm)
                .setNegativeButton(R.string.cancel_btn, null)
                .setPositiveButton(R.string.log_delete, (dialogInterface, which) ->
                        runInBackground(() -> sessionStore.deleteSession(sessionRecord.id), sessionRecord.id == sessionId));
        AlertDialog dialog = builder.create();
        styleDialog(builder, dialog);
        dialog.show();
    }

    /**
     * The dialog is created before the rows so each row action can dismiss it before opening its
     * follow-up screen or dialog.
     */
    public final void showSessionMenu(SessionRecord sessionRecord) {
        if (sessionRecord == null) return;
        LinearLayout menu = new LinearLayout(this);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setPadding(dp(8), dp(8), dp(8), dp(8));
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this).setView(menu);
        AlertDialog dialog = builder.create();
        menu.addView(createMenuRow(R.drawable.ic_edit_24dp, R.string.log_rename,
                () -> { dialog.dismiss(); showRenameDialog(sessionRecord); }), new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));
        menu.addView(createMenuRow(R.drawable.ic_compare_arrows_24dp, R.string.log_compare,
                () -> { dialog.dismiss(); startActivity(createComparisonPickerIntent(this, sessionRecord.id)); }), new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));
        menu.addView(createMenuRow(R.drawable.ic_share_24dp, R.string.log_share_short,
                () -> { dialog.dismiss(); startShare(sessionRecord); }), new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));
        menu.addView(createMenuRow(R.drawable.ic_delete_24dp, R.string.log_delete,
                () -> { dialog.dismiss(); confirmDelete(sessionRecord); }), new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));
        styleDialog(builder, dialog);
        dialog.show();
    }

    public final View createMenuRow(int iconRes, int labelRes, Runnable action) { LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(14), 0, dp(14), 0); row.setClickable(true); row.setFocusable(true); row.setOnClickListener(view -> action.run()); ImageView icon = new ImageView(this); icon.setImageResource(iconRes); icon.setColorFilter(Color.WHITE); LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(24), dp(24)); iconLp.setMarginEnd(dp(16)); row.addView(icon, iconLp); TextView label = createTextView(getString(labelRes), 18, false); label.setTextColor(Color.WHITE); row.addView(label, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); return row; }

    /**
     * Caps names at 100 characters and preselects the current name so typing replaces it. The text
     * is read when Save is pressed and written on the executor, and success triggers a reload. An
     * empty result is displayed as the unnamed label by `sessionTitle`.
     */
    public final void showRenameDialog(SessionRecord sessionRecord) {
        if (sessionRecord == null) return;
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        input.setHint(R.string.log_name_hint);
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(0xB3FFFFFF);
        input.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        input.setText(sessionRecord.name);
        input.setSelectAllOnFocus(true);
        FrameLayout container = new FrameLayout(this);
        container.setPadding(dp(24), dp(8), dp(24), 0);
        container.addView(input);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.log_rename)
                .setView(container)
                .setNegativeButton(R.string.cancel_btn, null)
                .setPositiveButton(R.string.log_save, (dialogInterface, which) -> {
                    String newName = input.getText().toString();
                    runInBackground(() -> sessionStore.renameSession(sessionRecord.id, newName), false);
                });
        AlertDialog dialog = builder.create();
        styleDialog(builder, dialog);
        dialog.show();
    }

    public final void shareSelected() { startShare(selectedSession); }

    /**
     * The chart option appears only with at least two laps, matching the chart condition in
     * `addLapSummary`. The flag is passed on so `shareSession` reads the menu positions correctly.
     */
    public final void startShare(SessionRecord sessionRecord) {
        if (sessionRecord == null) return;
        boolean showChartOption = sessionRecord.laps.size() >= 2;
        ShareDialogs.showShareDialog(this, R.string.log_share, showChartOption,
                menu -> shareSession(sessionRecord, menu, showChartOption));
    }

    /**
     * Menu positions shift with the chart option. With it, 0 is inline text, 1 chart, 2 text file
     * and 3 CSV; without it, the text file is at 1 and CSV at 2. For example, with a one-lap
     * session, checking position 2 requests CSV.
     */
    public final void shareSession(SessionRecord sessionRecord, ShareMenu menu, boolean showChartOption) {
        if (shareInProgress) return;
        // The flag is set before the null check. `showShareFailed` clears it again, so a failed
        // attempt never blocks later shares.
        shareInProgress = true;
        if (sessionRecord == null) {
            showShareFailed();
            return;
        }
        boolean includeText = menu.getItem(0).isChecked();
        boolean includeChart = showChartOption && menu.getItem(1).isChecked();
        boolean includeTextFile = menu.getItem(showChartOption ? 2 : 1).isChecked();
        boolean includeCsv = menu.getItem(showChartOption ? 3 : 2).isChecked();
        String text;
        String csv;
        Bitmap chart;
        // Text is always built because it feeds both the inline extra and the .txt file. All three
        // exports are built on the UI thread, since the bitmap needs real views and the labels
        // come from resources.
        try {
            text = SessionExport.toText(sessionRecord, sessionTitle(sessionRecord), getString(R.string.elapsed),
                    getString(R.string.lap), showActions, this::actionLabel);
            csv = includeCsv ? SessionExport.toCsv(sessionRecord, sessionTitle(sessionRecord), showActions, this::actionLabel) : null;
            chart = includeChart ? renderShareBitmap(sessionRecord) : null;
        } catch (RuntimeException exception) {
            showShareFailed();
            return;
        }
        // Only file writing and intent assembly move to the executor. The chooser itself is
        // started back on the UI thread.
        executor.execute(() -> {
            ArrayList<Uri> uris = new ArrayList<>();
            ArrayList<String> types = new ArrayList<>();
            try {
                File directory = new File(getFilesDir(), "session_exports");
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Export directory unavailable");
                // Drop exports older than a day before writing new ones.
                File[] old = directory.listFiles();
                long expiresBefore = System.currentTimeMillis() - 86_400_000L;
                // Only plain files are pruned, by last-modified time, and failed deletions are
                // skipped without error.
                if (old != null) for (File file : old) if (file.isFile() && file.lastModified() < expiresBefore) file.delete();
                // A random UUID gives each share its own file names, so re-sharing a session never
                // overwrites files an earlier receiver may still be reading.
                String baseName = "HST_Session_" + sessionRecord.id + "_" + UUID.randomUUID();
                if (chart != null) {
                    File chartFile = new File(directory, baseName + ".png");
                    try (FileOutputStream chartOutput = new FileOutputStream(chartFile)) {
                        // PNG is lossless, so the quality argument has no effect; a false return
                        // from `compress` is turned into an IOException.
                        if (!chart.compress(Bitmap.CompressFormat.PNG, 100, chartOutput)) throw new IOException("Chart encoding failed");
                    }
                    uris.add(getShareUri(chartFile)); types.add("image/png");
                }
                if (includeTextFile) { File textFile = new File(directory, baseName + ".txt"); writeFile(textFile, text); uris.add(getShareUri(textFile)); types.add("text/plain"); }
                if (includeCsv) { File csvFile = new File(directory, baseName + ".csv"); writeFile(csvFile, csv); uris.add(getShareUri(csvFile)); types.add("text/csv"); }
                Intent intent = new Intent(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND)
                        .setType(types.isEmpty() ? "text/plain" : (types.size() == 1 ? types.get(0) : "*/*"))
                        .putExtra(Intent.EXTRA_SUBJECT, sessionTitle(sessionRecord));
                if (includeText) intent.putExtra(Intent.EXTRA_TEXT, text);
                if (!uris.isEmpty()) {
                    // A single URI goes in as one parcelable extra and several as a list, matching
                    // what SEND and SEND_MULTIPLE expect.
                    if (uris.size() == 1) intent.putExtra(Intent.EXTRA_STREAM, uris.get(0)); else intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    // The clip data lists every URI, and the read-grant flag extends to it, so the
                    // app picked in the chooser can open the FileProvider files.
                    ClipData clipData = new ClipData(sessionTitle(sessionRecord), types.toArray(new String[0]), new ClipData.Item(uris.get(0)));
                    for (int i = 1; i < uris.size(); i++) clipData.addItem(new ClipData.Item(uris.get(i)));
                    intent.setClipData(clipData);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                // The flag is cleared on the UI thread before the chooser starts. If the screen is
                // already closing, the intent is simply dropped.
                runOnUiThread(() -> {
                    shareInProgress = false;
                    if (!isFinishing() && !isDestroyed()) {
                        try { startActivity(Intent.createChooser(intent, getString(R.string.log_share))); }
                        catch (RuntimeException exception) { showShareFailed(); }
                    }
                });
            } catch (IOException | RuntimeException exception) {
                runOnUiThread(this::showShareFailed);
            } finally {
                // The bitmap is freed in `finally`, so a failed write also releases it; it is not
                // used after this task.
                if (chart != null) chart.recycle();
            }
        });
    }

    /**
     * The authority must match a FileProvider declared in the manifest with that exact name, and
     * the file must lie in a directory that provider exposes.
     */
    public final Uri getShareUri(File file) { return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file); }

    /**
     * Writes the whole string as UTF-8 and closes the stream even when writing throws.
     */
    public static void writeFile(File file, String text) throws IOException { try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) { writer.write(text); } }

    /**
     * Clears the share guard first, so the next share can start even when no toast is shown
     * because the screen is closing.
     */
    public final void showShareFailed() { shareInProgress = false; if (!isFinishing() && !isDestroyed()) Toast.makeText(this, R.string.log_share_failed, Toast.LENGTH_LONG).show(); }

    /**
     * Detail mode reads one session and list mode reads all of them, on the executor. The rest
     * runs on the UI thread after checking that the screen is still alive, then rebuilds `items`
     * and the adapters. A RuntimeException from the store shows the load-failed text instead.
     */
    public final void loadSessions() { executor.execute(() -> { try {
        SessionRecord loadedSession = sessionId > 0 ? sessionStore.getSession(sessionId) : null;
        List<SessionRecord> allLoadedSessions = sessionId <= 0 ? sessionStore.getSessions() : null;
        runOnUiThread(() -> { if (isFinishing() || isDestroyed()) return;
            items.clear(); selectedSession = loadedSession;
            // A missing detail session leaves `items` empty, which brings up the empty state with
            // the missing-session text.
            if (sessionId > 0 && loadedSession != null) { items.add(loadedSession); if (loadedSession.laps.isEmpty()) items.add(getString(R.string.log_no_laps)); }
            else if (allLoadedSessions != null) {
                // Picks that the current search or range hides are dropped, so the compare and
                // delete counts only cover visible cards.
                List<SessionRecord> filteredSessions = filterSessions(allLoadedSessions); HashSet<Long> loadedIds = new HashSet<>();
                for (SessionRecord filteredSession : filteredSessions) loadedIds.add(filteredSession.id); selectedIds.retainAll(loadedIds);
                if (choosingComparison && filteredSessions.size() < 2) items.add(getString(R.string.log_compare_need_two));
                // Tells a filter that hides everything apart from a store with no sessions. An
                // empty store leaves `items` empty, so the empty state shows instead.
                if (filteredSessions.isEmpty() && !allLoadedSessions.isEmpty()) items.add(getString(R.string.log_no_sessions_for_filter));
                // A header is inserted whenever a session's yyyyMMdd day differs from the previous
                // row's. Sessions from the same day therefore share a header only when
                // `getSessions` returns them next to each other.
                SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.ROOT); String currentDay = "";
                for (SessionRecord filteredSession : filteredSessions) { Date date = new Date(filteredSession.endTime); String day = dayFormat.format(date); if (!day.equals(currentDay)) items.add(dateLabel(date)); items.add(filteredSession); currentDay = day; }
            }
            // Fastest and slowest times are only set with more than one lap; with a single lap the
            // adapter keeps its own defaults.
            if (loadedSession != null && !loadedSession.laps.isEmpty()) {
                List<Lap> adaptedLaps = loadedSession.laps;
                lapAdapter = new LapAdapter(this, this, adaptedLaps) { };
                if (loadedSession.laps.size() > 1) {
                    long min = Long.MAX_VALUE;
                    long max = 0;
                    for (Lap adaptedLap : (List<Lap>) loadedSession.laps) {
                        min = Math.min(min, adaptedLap.getLapTime());
                        max = Math.max(max, adaptedLap.getLapTime());
                    }
                    lapAdapter.setFastestTime(min);
                    lapAdapter.setSlowestTime(max);
                }
            } else lapAdapter = null;
            // The ConcatAdapter places the detail card, taken from `sessionAdapter`, above the
            // merged lap and action rows. Positions in the second adapter are therefore offset by
            // the first adapter's count.
            if (loadedSession != null) {
                actionAdapter = new DetailAdapter(loadedSession);
                list.setAdapter(new ConcatAdapter(sessionAdapter, actionAdapter));
            } else {
                actionAdapter = null;
                list.setAdapter(sessionAdapter);
            }
            sessionAdapter.notifyDataSetChanged();
            // The status text is always set, but only shows when `items` is empty and the empty
            // state is visible.
            statusText.setText(sessionId > 0 ? R.string.log_missing : R.string.log_empty);
            emptyState.setVisibility(items.isEmpty() ? VISIBLE : GONE); list.setVisibility(items.isEmpty() ? GONE : VISIBLE); updateSearchBar(); updateSelectionBar(); updateTitle(); invalidateOptionsMenu();
        });
    } catch (RuntimeException e) { runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) { statusText.setText(R.string.log_load_failed); emptyState.setVisibility(VISIBLE); list.setVisibility(GONE); } }); } }); }

    /**
     * Builds a session card inside the recycled row. While selecting, a 48 dp selection badge
     * comes first and selected cards get a 2 dp stroke in their label color. Outside selection a
     * chevron is added, a tap opens the details and a long press opens the session menu. During
     * selection a tap toggles the pick and long press is passed on.
     */
    public final void bindListCard(LinearLayout content, SessionRecord sessionRecord) { content.setPadding(dp(16), dp(6), dp(16), dp(6));
        boolean selected = selectedIds.contains(sessionRecord.id), active = selectionMode || choosingComparison; String label = selected ? getComparisonLabel(sessionRecord.id) : ""; int accent = colorForLabel(label);
        MaterialCardView card = new MaterialCardView(this); card.setRadius(dp(18)); card.setCardElevation(0); card.setStrokeWidth(active && selected ? dp(2) : 0); card.setStrokeColor(accent); card.setCardBackgroundColor(getCardColor()); card.setRippleColor(ColorStateList.valueOf(ColorUtils.setAlphaComponent(Color.WHITE, 24))); card.setSelected(selected); card.setClickable(true); card.setFocusable(true); content.addView(card, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout rowLayout = new LinearLayout(this);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setGravity(Gravity.CENTER_VERTICAL);
        rowLayout.setPadding(dp(16), dp(16), dp(16), dp(14));
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(4), 0, 0, 0); card.addView(row, new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        if (active) row.addView(selected ? createSelectionBadge(sessionRecord, label, accent) : createPlaceholderBadge(sessionRecord), new LinearLayout.LayoutParams(dp(48), dp(48)));
        // Less start padding is used while the badge occupies the left side of the card.
        rowLayout.setPadding(active ? dp(4) : dp(16), dp(16), dp(16), dp(14));
        row.addView(rowLayout, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        LinearLayout.LayoutParams lapBadgeLayoutParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lapBadgeLayoutParams.setMarginEnd(dp(14));
        rowLayout.addView(createLapBadge(sessionRecord.lapCount), lapBadgeLayoutParams);
        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = createTextView(sessionTitle(sessionRecord), 14, false);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setAlpha(.92f);
        text.addView(name, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        text.addView(createDurationText(sessionRecord.duration, 30, ThemeColors.accentColor), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView subtitle = createTextView(subtitleText(sessionRecord), 13, false);
        subtitle.setSingleLine(true);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        subtitle.setAlpha(.55f);
        LinearLayout.LayoutParams subtitleLayoutParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        subtitleLayoutParams.topMargin = dp(3);
        text.addView(subtitle, subtitleLayoutParams);
        rowLayout.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        if (!active) { ImageView arrow = new ImageView(this); arrow.setImageResource(R.drawable.ic_chevron_right_24px); arrow.setColorFilter(ThemeColors.textColor); arrow.setAlpha(.65f); LinearLayout.LayoutParams arrowLp = new LinearLayout.LayoutParams(dp(24), dp(24)); arrowLp.setMarginStart(dp(12)); rowLayout.addView(arrow, arrowLp); }
        card.setOnClickListener(view -> { if (active) toggleSelection(sessionRecord.id); else startActivity(createIntent(this, sessionRecord.id)); });
        card.setOnLongClickListener(view -> { if (active) return false; showSessionMenu(sessionRecord); return true; });
    }

    /**
     * The tag stores the session id for the click handler. The content description joins the
     * title, end date-time and duration with the A/B label, so screen readers announce which pick
     * a session is.
     */
    public final FrameLayout createSessionRow(SessionRecord sessionRecord, String label) { FrameLayout layout = new FrameLayout(this); layout.setId(R.id.log_session_selector); layout.setTag(sessionRecord.id); layout.setOnClickListener(view -> toggleSelection((long) view.getTag())); layout.setContentDescription(getString(R.string.log_select_session, sessionTitle(sessionRecord), DateFormat.getDateTimeInstance().format(new Date(sessionRecord.endTime)), SessionRecord.formatDuration(sessionRecord.duration)) + " " + label); return layout; }

    /**
     * In delete mode a filled check circle is shown instead of a letter, since delete picks have
     * no order. Otherwise the circle shows "A" or "B", with white or black text depending on the
     * color's darkness.
     */
    public final View createSelectionBadge(SessionRecord sessionRecord, String label, int color) { FrameLayout layout = createSessionRow(sessionRecord, label); if (deleteSelectionMode) { FrameLayout circle = new FrameLayout(this); circle.setBackground(createCircleDrawable(color, 0)); ImageView check = new ImageView(this); check.setImageResource(R.drawable.ic_check_small_24px); check.setColorFilter(ThemeColors.isDarkColor(color) ? Color.WHITE : Color.BLACK); circle.addView(check, new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER)); layout.addView(circle, new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER)); return layout; } TextView badge = createTextView(label, 15, true); badge.setGravity(Gravity.CENTER); badge.setTextColor(ThemeColors.isDarkColor(color) ? Color.WHITE : Color.BLACK); badge.setBackground(createCircleDrawable(color, 0)); badge.setClickable(false); layout.addView(badge, new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER)); return layout; }

    /**
     * A stroke color of 0 means no stroke, because 0 is fully transparent.
     */
    public final GradientDrawable createCircleDrawable(int color, int strokeColor) { GradientDrawable drawable = new GradientDrawable(); drawable.setShape(GradientDrawable.OVAL); drawable.setColor(color); if (strokeColor != 0) drawable.setStroke(dp(3), strokeColor); return drawable; }

    /**
     * Unselected sessions get an empty ring drawn in the text color at alpha 140 out of 255.
     */
    public final View createPlaceholderBadge(SessionRecord sessionRecord) { FrameLayout layout = createSessionRow(sessionRecord, ""); View circle = new View(this); circle.setBackground(createCircleDrawable(Color.TRANSPARENT, ColorUtils.setAlphaComponent(ThemeColors.textColor, 140))); layout.addView(circle, new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER)); return layout; }

    /**
     * "A" uses the secondary color; "B" and an empty label use the accent.
     */
    public final int colorForLabel(String label) { return "A".equals(label) ? ThemeColors.secondaryColor : ThemeColors.accentColor; }

    /**
     * Returns the label by position in `selectedIds`. For example, after tapping 12 and then 7, 12
     * is "A" and 7 is "B". Delete mode returns an empty string for all picks.
     */
    public final String getComparisonLabel(long id) { if (deleteSelectionMode) return ""; int index = 0; for (Long selected : selectedIds) { if (selected == id) return index == 0 ? "A" : "B"; index++; } return ""; }

    /**
     * One pass finds the fastest, slowest and total lap times. The strict less-than keeps the
     * first of several equal fastest laps, and the greater-or-equal keeps the last of several
     * equal slowest. For laps 5 s, 3 s, 5 s the fastest is lap 2 and the slowest lap 3. Callers
     * must pass at least one lap, because the average divides by the lap count.
     */
    public final void addLapSummary(LinearLayout parent, SessionRecord sessionRecord, boolean renderChart) {
        View statsView = LayoutInflater.from(this).inflate(R.layout.lap_summary, parent, false);
        parent.addView(statsView);
        long fast = Long.MAX_VALUE;
        long slow = 0;
        long total = 0;
        int fastLap = 0;
        int slowLap = 0;
        for (Lap lap : (List<Lap>) sessionRecord.laps) {
            if (lap.getLapTime() < fast) {
                fast = lap.getLapTime();
                fastLap = lap.getNumber();
            }
            if (lap.getLapTime() >= slow) {
                slow = lap.getLapTime();
                slowLap = lap.getNumber();
            }
            total += lap.getLapTime();
        }
        // Integer division truncates: laps of 1,000, 1,000 and 1,001 ms average 1,000.
        long average = total / sessionRecord.laps.size();
        bindStatRow(statsView, R.id.fastestHeader, R.id.fastest,
                getString(R.string.fastest) + " " + fastLap, fast, ThemeColors.secondaryColor);
        bindStatRow(statsView, R.id.slowestHeader, R.id.slowest,
                getString(R.string.slowest) + " " + slowLap, slow, ThemeColors.accentColor);
        bindStatRow(statsView, R.id.averageHeader, R.id.average,
                getString(R.string.average), average, ThemeColors.textColor);
        LineChartView chart = statsView.findViewById(R.id.chart);
        LineChartView averageChart = statsView.findViewById(R.id.chartAverage);
        chart.getLayoutParams().width = MATCH_PARENT;
        int rawLapCount = sessionRecord.laps.size();
        // Sharing forces the chart whenever there are two or more laps. On screen it also depends
        // on the theme's chart setting.
        if (rawLapCount >= 2 && (renderChart || ThemeColors.showLapChart)) {
            // Extremes (fastest and slowest) are always labelled and marked; other points only while the list is short.
            LineSet laps = new LineSet(); for (int index = 0; index < sessionRecord.laps.size(); index++) { Lap lap = (Lap) sessionRecord.laps.get(index); boolean extreme = lap.getLapTime() == slow || lap.getLapTime() == fast; Point point = new Point(sessionRecord.laps.size() < 20 || extreme ? String.valueOf(lap.getNumber()) : "", lap.getLapTime()); point.setColor(lap.getLapTime() == slow ? ThemeColors.accentColor : ThemeColors.secondaryColor); point.setRadius(dp(extreme ? 8 : sessionRecord.laps.size() < 20 ? 4 : 0)); if (extreme) { point.setDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_radio_button_checked_24dp).mutate()); if (lap.getLapTime() == slow) point.getDrawable().setAlpha(160); } laps.addPoint(point); }
            // Long runs of 20 or more laps are smoothed. The axis is scaled from the slowest lap
            // so the highest point stays below the top.
            laps.setColor(ThemeColors.secondaryColor).setSmooth(sessionRecord.laps.size() >= 20).setGradientFill(new int[]{ThemeColors.accentColor, ColorUtils.setAlphaComponent(ThemeColors.backgroundColor, 0)}, new float[]{0f, 1.0f}).setThickness(dp(3)); styleLapChart(chart, slow);
            styleLapChart(averageChart, slow);
            // The average line is a second chart laid over the first with the same axis range. Its
            // two equal points draw a dashed horizontal line at the average.
            LineSet baseline = new LineSet(); for (int index = 0; index < 2; index++) { Point point = new Point("", average); point.setColor(ThemeColors.textColor); point.setRadius(dp(3)); baseline.addPoint(point); } baseline.setColor(ThemeColors.textColor).setDashed(new float[]{7f, 14f}).setThickness(dp(1));
            averageChart.addData(baseline); averageChart.show();
            chart.addData(laps); chart.setClickablePointRadius(dp(16));
            // Tapping a point marks that lap as selected, then scrolls to its merged row. The
            // target position adds the detail card count, since both adapters share the list.
            chart.setOnEntryClickListener((setIndex, entryIndex, bounds) -> { if (lapAdapter != null) { lapAdapter.setSelectedPosition(entryIndex); actionAdapter.notifyDataSetChanged(); list.smoothScrollToPosition(sessionAdapter.getItemCount() + actionAdapter.findPosition(entryIndex)); } }); chart.show();
        } else { chart.setVisibility(GONE); averageChart.setVisibility(GONE); }
    }

    /**
     * The Y axis runs from 0 to 1.3 times the slowest lap, with a minimum of 1. For example, a
     * slowest lap of 60,000 ms gives a top of 78,000.
     */
    private void styleLapChart(LineChartView chart, long maxValue) { chart.setAxisBorderValues(0, (int) Math.max(1, maxValue * 1.3f)).setYLabels(AxisController.LabelPosition.NONE).setAxisThickness(0).setAxisLabelsSpacing(50).setAxisColor(0).setLabelsColor(ColorUtils.setAlphaComponent(ThemeColors.textColor, 80)); }

    /**
     * Builds the detail card: the large elapsed time, the end date, a chip row with start time,
     * stop time and lap count, then the optional lap summary and two toggle chips. The toggles
     * persist to preferences and refresh the lap and action rows below.
     */
    public final void bindDetailCard(LinearLayout content, SessionRecord sessionRecord) {
        content.setPadding(dp(16), dp(16), dp(16), dp(8));
        MaterialCardView hero = new MaterialCardView(this); hero.setRadius(dp(18)); hero.setCardElevation(0); hero.setStrokeWidth(0); hero.setCardBackgroundColor(getCardColor()); content.addView(hero, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout detailsLayout = new LinearLayout(this);
        detailsLayout.setOrientation(LinearLayout.VERTICAL);
        detailsLayout.setPadding(dp(16), dp(16), dp(16), dp(14));
        hero.addView(detailsLayout, new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView elapsed = createDurationText(sessionRecord.duration, 40, ThemeColors.accentColor);
        elapsed.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams elapsedLayoutParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        elapsedLayoutParams.topMargin = dp(4);
        detailsLayout.addView(elapsed, elapsedLayoutParams);
        TextView date = createTextView(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(sessionRecord.endTime)), 14, false);
        date.setAlpha(.5f);
        date.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams dateLayoutParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        dateLayoutParams.topMargin = dp(4);
        detailsLayout.addView(date, dateLayoutParams);
        LinearLayout chipRow = new LinearLayout(this);
        chipRow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams chipRowLayoutParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        chipRowLayoutParams.topMargin = dp(12);
        detailsLayout.addView(chipRow, chipRowLayoutParams);
        addStartStopChips(chipRow, sessionRecord);
        chipRow.addView(createLapBadge(sessionRecord.lapCount), chipLayoutParams(true));
        // The chips are built in the shared chip style, and this pass strips their backgrounds and
        // recolors their text and icons so they blend into the card.
        for (int index = 0; index < chipRow.getChildCount(); index++) {
            View view = chipRow.getChildAt(index);
            view.setBackground(null);
            if (view instanceof TextView) {
                TextView chip = (TextView) view; chip.setTextColor(ThemeColors.textColor); for (Drawable drawable : chip.getCompoundDrawables()) if (drawable != null) drawable.setTint(ThemeColors.secondaryColor);
            } else if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view; for (int child = 0; child < group.getChildCount(); child++) { View childView = group.getChildAt(child); if (childView instanceof TextView) ((TextView) childView).setTextColor(ThemeColors.textColor); if (childView instanceof ImageView) ((ImageView) childView).setColorFilter(ThemeColors.textColor); }
            }
        }
        // Skipping the summary without laps avoids the division by zero in the average.
        if (!sessionRecord.laps.isEmpty()) addLapSummary(content, sessionRecord, false);
        // A larger top margin makes up for the missing chart when there are fewer than two laps.
        LinearLayout controls = new LinearLayout(this); controls.setOrientation(LinearLayout.HORIZONTAL); controls.setGravity(Gravity.CENTER); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); lp.setMargins(0, dp(sessionRecord.laps.size() < 2 ? 22 : 8), 0, dp(8)); content.addView(controls, lp); TextView timestamps = createToggleChip(getString(R.string.log_time), showLapTimestamps, R.drawable.ic_schedule_24px); controls.addView(timestamps, buttonLayoutParams(false)); TextView actions = createToggleChip(getString(R.string.log_show_actions), showActions, R.drawable.ic_touch_app_24px); actions.setId(R.id.log_show_actions); controls.addView(actions, buttonLayoutParams(true));
        // Tells the user the session recorded no actions, but only while actions are switched on.
        TextView missing = createTextView(getString(R.string.log_actions_unavailable), 14, false); missing.setAlpha(.5f); missing.setPadding(dp(16), 0, dp(16), dp(8)); missing.setVisibility(showActions && sessionRecord.actions.isEmpty() ? VISIBLE : GONE); content.addView(missing, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // The timestamp toggle just rebinds the rows. The actions toggle also re-merges them,
        // since it changes which rows exist.
        timestamps.setOnClickListener(view -> { showLapTimestamps = !showLapTimestamps; prefs.edit().putBoolean("show_lap_timestamps", showLapTimestamps).apply(); styleToggleChip(timestamps, showLapTimestamps, R.drawable.ic_schedule_24px); if (actionAdapter != null) actionAdapter.notifyDataSetChanged(); }); actions.setOnClickListener(view -> { showActions = !showActions; prefs.edit().putBoolean("show_actions", showActions).apply(); styleToggleChip(actions, showActions, R.drawable.ic_touch_app_24px); missing.setVisibility(showActions && sessionRecord.actions.isEmpty() ? VISIBLE : GONE); if (actionAdapter != null) actionAdapter.refresh(); });
    }

    public final TextView createToggleChip(String label, boolean active, int icon) { TextView chip = createTextView(label, 14, false); chip.setGravity(Gravity.CENTER); chip.setSingleLine(true); chip.setPadding(dp(12), 0, dp(12), 0); chip.setClickable(true); chip.setFocusable(true); styleToggleChip(chip, active, icon); return chip; }

    /**
     * Active chips take the accent color with white or black content; inactive ones blend 9% text
     * color into the background. The icon is mutated before tinting so other chips using the same
     * resource keep their own tint.
     */
    public final void styleToggleChip(TextView chip, boolean active, int icon) { int background = active ? ThemeColors.accentColor : ColorUtils.blendARGB(ThemeColors.backgroundColor, ThemeColors.textColor, .09f), foreground = active ? (ThemeColors.isDarkColor(ThemeColors.accentColor) ? Color.WHITE : Color.BLACK) : ThemeColors.textColor; GradientDrawable shape = new GradientDrawable(); shape.setCornerRadius(dp(50)); shape.setColor(background); chip.setBackground(shape); chip.setTextColor(foreground); Drawable drawable = AppCompatResources.getDrawable(this, icon); if (drawable != null) { drawable = drawable.mutate(); drawable.setTint(foreground); drawable.setBounds(0, 0, dp(16), dp(16)); } chip.setCompoundDrawables(drawable, null, null, null); chip.setCompoundDrawablePadding(dp(6)); }

    /**
     * Adds a wall-clock timestamp beside the lap number in a recycled row. The tagged view is
     * reused where found and moved out of the lap-time container if it ended up there. It is
     * removed entirely when timestamps are off or the index is out of range. The lap number's
     * parent must be a RelativeLayout, because the new view is laid out to the right of
     * `R.id.lap_number`. The text comes from `elapsedAt`, using that lap's total time.
     */
    public final void bindLapRow(LapViewHolder lap, SessionRecord sessionRecord, int index) {
        ViewGroup parent = lap.lapNumber.getParent() instanceof ViewGroup ? (ViewGroup) lap.lapNumber.getParent() : null; if (parent == null) return; TextView timestamp = findChildByTag(parent, "session_lap_timestamp"); ViewGroup meta = lap.lapTime.getParent() instanceof ViewGroup ? (ViewGroup) lap.lapTime.getParent() : null; TextView oldMeta = meta == null ? null : findChildByTag(meta, "session_lap_timestamp"); if (oldMeta != null) { meta.removeView(oldMeta); if (timestamp == null) timestamp = oldMeta; } if (!showLapTimestamps || index < 0 || index >= sessionRecord.laps.size()) { if (timestamp != null && timestamp.getParent() instanceof ViewGroup) ((ViewGroup) timestamp.getParent()).removeView(timestamp); return; } if (timestamp == null) { timestamp = createTextView("", 13, false); timestamp.setTag("session_lap_timestamp"); } else if (timestamp.getParent() instanceof ViewGroup && timestamp.getParent() != parent) ((ViewGroup) timestamp.getParent()).removeView(timestamp); timestamp.setAlpha(1); timestamp.setGravity(Gravity.CENTER_VERTICAL); if (timestamp.getParent() == null) { RelativeLayout.LayoutParams timestampLayoutParams = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); timestampLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.lap_number); timestampLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL); timestampLayoutParams.setMarginStart(dp(10)); parent.addView(timestamp, timestampLayoutParams); } timestamp.setText(formatClock(elapsedAt(sessionRecord, ((Lap) sessionRecord.laps.get(index)).getTotalTime()))); timestamp.setTextColor(ColorUtils.setAlphaComponent(ThemeColors.textColor, 148)); bindLapIcons(lap, timestamp, sessionRecord, index);
    }

    /**
     * The slowest lap gets the walking icon in the accent color and the fastest the running icon
     * in the secondary color. Slowest is checked first, so when all laps tie, each shows the
     * walking icon. A single lap gets no icon.
     */
    public final void bindLapIcons(LapViewHolder lap, TextView timestamp, SessionRecord sessionRecord, int index) {
        long lapTime = ((Lap) sessionRecord.laps.get(index)).getLapTime(); int iconColor = ThemeColors.textColor, icon = 0;
        if (sessionRecord.laps.size() > 1 && lapTime == getLongestLapMs(sessionRecord)) { iconColor = ThemeColors.accentColor; icon = R.drawable.ic_directions_walk_24dp; }
        else if (sessionRecord.laps.size() > 1 && lapTime == getShortestLapMs(sessionRecord)) { iconColor = ThemeColors.secondaryColor; icon = R.drawable.ic_run; }
        lap.lapNumber.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        if (icon == 0) { timestamp.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null); return; }
        Drawable drawable = AppCompatResources.getDrawable(this, icon);
        if (drawable != null) {
            drawable = drawable.mutate(); drawable.setTint(iconColor); drawable.setBounds(0, 0, dp(20), dp(20));
        }
        timestamp.setCompoundDrawables(null, null, drawable, null);
        timestamp.setCompoundDrawablePadding(dp(8));
    }

    /**
     * Both scans walk every lap and run once per bound row, so binding cost grows with lap count
     * squared.
     */
    public final long getLongestLapMs(SessionRecord sessionRecord) { long max = 0; for (Lap lap : (List<Lap>) sessionRecord.laps) max = Math.max(max, lap.getLapTime()); return max; }
    public final long getShortestLapMs(SessionRecord sessionRecord) {
        long min = Long.MAX_VALUE;
        for (Lap lap : (List<Lap>) sessionRecord.laps) min = Math.min(min, lap.getLapTime());
        return min;
    }

    /**
     * Draws a pill with a white icon and white text on `chipBackgroundColor`, which is dark in
     * both light and dark themes.
     */
    public final View createLapChip(String label, int icon, int iconTint) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER); row.setPadding(dp(8), dp(5), dp(10), dp(5)); GradientDrawable shape = new GradientDrawable(); shape.setCornerRadius(dp(50)); shape.setColor(chipBackgroundColor()); row.setBackground(shape); ImageView image = new ImageView(this); image.setImageResource(icon); image.setColorFilter(Color.WHITE); LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(dp(15), dp(15)); imageLp.setMarginEnd(dp(4)); row.addView(image, imageLp); TextView text = createTextView(label, 12, false); text.setTextColor(Color.WHITE); text.setSingleLine(true); row.addView(text, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)); return row;
    }

    /**
     * A zero count shows both the number and the flag at half alpha. The badge text is white or
     * black, depending on the background's darkness.
     */
    public final TextView createLapBadge(int number) {
        int text = ThemeColors.isDarkColor(ThemeColors.backgroundColor) ? Color.WHITE : Color.BLACK; TextView badge = createTextView(String.valueOf(number), 12, false); badge.setTextColor(number == 0 ? ColorUtils.setAlphaComponent(text, 128) : text); badge.setGravity(Gravity.CENTER); badge.setPadding(dp(10), dp(5), dp(12), dp(5)); Drawable drawable = AppCompatResources.getDrawable(this, R.drawable.ic_flag_24dp); if (drawable != null) { drawable = drawable.mutate(); drawable.setTint(number == 0 ? ColorUtils.setAlphaComponent(text, 128) : ThemeColors.secondaryColor); drawable.setBounds(0, 0, dp(14), dp(14)); badge.setCompoundDrawables(drawable, null, null, null); badge.setCompoundDrawablePadding(dp(4)); } GradientDrawable shape = new GradientDrawable(); shape.setCornerRadius(dp(50)); shape.setColor(ThemeColors.backgroundColor); badge.setBackground(shape); return badge;
    }

    /**
     * Blends 3.5% of the text color into the background, giving cards a barely raised tone.
     */
    public final int getCardColor() { return ColorUtils.blendARGB(ThemeColors.backgroundColor, ThemeColors.textColor, .035f); }

    /**
     * Builds an off-screen sheet with the title, elapsed time, date and forced lap summary, then
     * attaches it to the decor view so the charts work as in a window. It is measured at the list
     * width clamped to 320–600 dp, so an unmeasured list of width 0 gives 320 dp. Charts switch to
     * no layer so they draw into the bitmap canvas. The sheet is detached in `finally` even if
     * drawing fails. This must run on the UI thread.
     */
    public final Bitmap renderShareBitmap(SessionRecord sessionRecord) { LinearLayout sheet = new LinearLayout(this); sheet.setOrientation(LinearLayout.VERTICAL); sheet.setPadding(0, dp(16), 0, dp(16)); sheet.setBackgroundColor(ThemeColors.backgroundColor); TextView name = createTextView(sessionTitle(sessionRecord), 16, false); name.setGravity(Gravity.CENTER); name.setPadding(dp(16), 0, dp(16), dp(8)); sheet.addView(name, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); TextView elapsed = createDurationText(sessionRecord.duration, 32, ThemeColors.accentColor); elapsed.setGravity(Gravity.CENTER); sheet.addView(elapsed, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); TextView date = createTextView(DateFormat.getDateTimeInstance().format(new Date(sessionRecord.endTime)), 14, false); date.setGravity(Gravity.CENTER); date.setAlpha(.5f); sheet.addView(date, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); addLapSummary(sheet, sessionRecord, true); int preferredChartWidth = list.getWidth(), width = Math.max(dp(320), Math.min(preferredChartWidth, dp(600))); Bitmap bitmap; ViewGroup decor = (ViewGroup) getWindow().getDecorView(); decor.addView(sheet, new ViewGroup.LayoutParams(width, WRAP_CONTENT)); try { sheet.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)); sheet.layout(0, 0, width, sheet.getMeasuredHeight()); sheet.getViewTreeObserver().dispatchOnPreDraw(); for (int id : new int[]{R.id.chartAverage, R.id.chart}) sheet.findViewById(id).setLayerType(View.LAYER_TYPE_NONE, null); bitmap = Bitmap.createBitmap(width, sheet.getMeasuredHeight(), Bitmap.Config.ARGB_8888); sheet.draw(new Canvas(bitmap)); } finally { decor.removeView(sheet); } return bitmap; }

    public final TextView createDurationText(long value, int size, int color) { TextView text = createTextView("", size, false); ThemeColors.setTimeText(ThemeColors.formatTime(value), text, color, false); return text; }

    /**
     * When the theme's lap-stats setting is off, the values are still set but both views are
     * hidden.
     */
    public final void bindStatRow(View row, int labelId, int valueId, String labelText, long value, int color) { TextView label = row.findViewById(labelId); TextView valueText = row.findViewById(valueId); label.setText(labelText); label.setTextColor(color); ThemeColors.setTimeText(ThemeColors.formatTime(value), valueText, color, false); if (!ThemeColors.showLapStats) { label.setVisibility(GONE); valueText.setVisibility(GONE); } }

    /**
     * Any type other than resume, pause or start is shown with the stop label.
     */
    public final String actionLabel(ActionRecord action) { switch (action.type) { case "resume": return getString(R.string.resume); case "pause": return getString(R.string.pause); case "start": return getString(R.string.start); default: return getString(R.string.log_action_stop); } }

    /**
     * Start defaults to end time minus duration, and stop to end time. Later "start" or "stop"
     * actions overwrite them, so the last of each type wins.
     */
    public final void addStartStopChips(LinearLayout parent, SessionRecord sessionRecord) {
        long startMs = sessionRecord.endTime - sessionRecord.duration, stopMs = sessionRecord.endTime;
        for (ActionRecord action : (List<ActionRecord>) sessionRecord.actions) {
            if ("start".equals(action.type)) startMs = action.time; else if ("stop".equals(action.type)) stopMs = action.time;
        }
        // The start margin is only added when the row already has children, so the first chip sits
        // flush.
        parent.addView(createLapChip(formatTime(startMs), R.drawable.baseline_play_arrow_24, ThemeColors.secondaryColor), chipLayoutParams(parent.getChildCount() > 0));
        parent.addView(createLapChip(formatTime(stopMs), R.drawable.ic_stop_24dp, ThemeColors.accentColor), chipLayoutParams(true));
    }

    public final LinearLayout.LayoutParams chipLayoutParams(boolean start) { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); if (start) lp.setMarginStart(dp(8)); return lp; }
    public final LinearLayout.LayoutParams buttonLayoutParams(boolean start) { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(36)); if (start) lp.setMarginStart(dp(10)); return lp; }
    /**
     * On a dark background the chip lightens it by 16% toward white; on a light one it darkens it
     * by 78% toward black, so white chip content stays readable in both.
     */
    public final int chipBackgroundColor() { return ThemeColors.isDarkColor(ThemeColors.backgroundColor) ? ColorUtils.blendARGB(ThemeColors.backgroundColor, Color.WHITE, .16f) : ColorUtils.blendARGB(ThemeColors.backgroundColor, Color.BLACK, .78f); }
    // Maps a lap's total elapsed time to wall-clock time using the recorded start/resume and pause/stop actions.
    public final long elapsedAt(SessionRecord sessionRecord, long total) {
        // Without actions the session is treated as one run without pauses: wall time is the
        // derived start plus the lap's total.
        if (sessionRecord.actions.isEmpty()) return sessionRecord.endTime - sessionRecord.duration + total; ActionRecord active = null;
        for (ActionRecord action : (List<ActionRecord>) sessionRecord.actions) {
            // Each start or resume opens a running stretch, and the next pause or stop closes it.
            // A total inside the stretch's elapsed range maps to the stretch's wall time plus the
            // offset. For example, a resume at elapsed 30,000 ms and wall time T puts a lap total
            // of 45,000 ms at T + 15,000.
            if ("start".equals(action.type) || "resume".equals(action.type)) active = action; else if (("pause".equals(action.type) || "stop".equals(action.type)) && active != null) { if (total >= active.elapsed && total <= action.elapsed) return active.time + total - active.elapsed; }
        }
        // Totals after the last opened stretch are projected from it. Totals before it, or
        // sessions with no start or resume, fall back to the derived start time.
        return active == null || total < active.elapsed ? sessionRecord.endTime - sessionRecord.duration + total : active.time + total - active.elapsed;
    }
    /**
     * Matches by tag among direct children only, and returns the first match that is a TextView.
     */
    public final TextView findChildByTag(ViewGroup parent, String tag) { for (int index = 0; index < parent.getChildCount(); index++) { View child = parent.getChildAt(index); if (tag.equals(child.getTag()) && child instanceof TextView) return (TextView) child; } return null; }
    public final String formatClock(long value) { return DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date(value)); }

    /**
     * Builds the search field, its clear button and the range button. Each text change stores the
     * query in preferences and reloads the list. The clear button works by setting empty text,
     * which fires the same watcher.
     */
    public final LinearLayout createSearchBar() { LinearLayout container = new LinearLayout(this); container.setOrientation(LinearLayout.VERTICAL); container.setPadding(dp(16), dp(8), dp(16), dp(6)); container.setBackgroundColor(ThemeColors.backgroundColor); LinearLayout controls = new LinearLayout(this); controls.setGravity(Gravity.CENTER_VERTICAL); container.addView(controls, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); LinearLayout field = new LinearLayout(this); field.setGravity(Gravity.CENTER_VERTICAL); field.setPadding(dp(12), 0, dp(8), 0); GradientDrawable shape = new GradientDrawable(); shape.setCornerRadius(dp(24)); shape.setColor(getCardColor()); field.setBackground(shape); ImageView search = new ImageView(this); search.setImageResource(R.drawable.ic_log_search_24px); search.setColorFilter(ThemeColors.textColor); search.setAlpha(.80f); LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(18), dp(18)); iconLp.setMarginEnd(dp(8)); field.addView(search, iconLp); searchInput = new EditText(this); searchInput.setSingleLine(true); searchInput.setTextColor(ThemeColors.textColor); searchInput.setHintTextColor(ColorUtils.setAlphaComponent(ThemeColors.textColor, 150)); searchInput.setTextSize(14); searchInput.setTypeface(Typeface.DEFAULT); searchInput.setHint(R.string.log_search_by_name); searchInput.setText(searchQuery); searchInput.setSelectAllOnFocus(false); searchInput.setBackground(null); searchInput.setPadding(0, 0, 0, 0); field.addView(searchInput, new LinearLayout.LayoutParams(0, dp(44), 1)); clearSearchButton = new ImageView(this); clearSearchButton.setImageResource(R.drawable.ic_log_cancel_24); clearSearchButton.setColorFilter(ThemeColors.textColor); clearSearchButton.setPadding(dp(6), dp(6), dp(6), dp(6)); clearSearchButton.setOnClickListener(view -> searchInput.setText("")); field.addView(clearSearchButton, new LinearLayout.LayoutParams(dp(36), dp(36))); searchInput.addTextChangedListener(new TextWatcher() { @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {} @Override public void onTextChanged(CharSequence s, int start, int before, int count) { searchQuery = s == null ? "" : s.toString(); prefs.edit().putString("search_query", searchQuery).apply(); updateSearchBar(); loadSessions(); } @Override public void afterTextChanged(Editable s) {} }); LinearLayout.LayoutParams fieldLp = new LinearLayout.LayoutParams(0, dp(48), 1); fieldLp.setMarginEnd(dp(8)); controls.addView(field, fieldLp); LinearLayout rangeButton = new LinearLayout(this); rangeButton.setGravity(Gravity.CENTER_VERTICAL); rangeButton.setPadding(dp(12), dp(8), dp(10), dp(8)); GradientDrawable rangeShape = new GradientDrawable(); rangeShape.setCornerRadius(dp(50)); rangeShape.setColor(getCardColor()); rangeButton.setBackground(rangeShape); rangeButton.setClickable(true); rangeButton.setFocusable(true); rangeButton.setOnClickListener(view -> showRangePicker()); ImageView calendar = new ImageView(this); calendar.setImageResource(R.drawable.ic_log_calendar_month_24px); calendar.setColorFilter(ThemeColors.textColor); LinearLayout.LayoutParams calLp = new LinearLayout.LayoutParams(dp(18), dp(18)); calLp.setMarginEnd(dp(8)); rangeButton.addView(calendar, calLp); rangeLabel = createTextView("", 14, true); rangeLabel.setTextColor(ThemeColors.textColor); rangeLabel.setSingleLine(true); rangeLabel.setEllipsize(TextUtils.TruncateAt.END); rangeButton.addView(rangeLabel, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)); ImageView arrow = new ImageView(this); arrow.setImageResource(R.drawable.ic_log_keyboard_arrow_down_24); arrow.setColorFilter(ThemeColors.textColor); LinearLayout.LayoutParams arrowLp = new LinearLayout.LayoutParams(dp(20), dp(20)); arrowLp.setMarginStart(dp(6)); rangeButton.addView(arrow, arrowLp); controls.addView(rangeButton, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(48))); updateSearchBar(); return container; }

    /**
     * A session must match both the range and the query. The query is trimmed and lower-cased in
     * the root locale, then matched as a substring of the displayed title, so untitled sessions
     * match on the unnamed label.
     */
    public final List<SessionRecord> filterSessions(List<SessionRecord> allSessions) {
        ArrayList<SessionRecord> filtered = new ArrayList<>(); Calendar today = startOfDay(Calendar.getInstance());
        String query = searchQuery == null ? "" : searchQuery.trim().toLowerCase(Locale.ROOT);
        // `day` ends up holding the session's exact end time, because `setTimeInMillis` overwrites
        // the day start set just before it.
        for (SessionRecord sessionRecord : allSessions) { Calendar day = startOfDay(Calendar.getInstance()); day.setTimeInMillis(sessionRecord.endTime); boolean matchesDate = selectedRange == Range.ALL_TIME || matchesRange(day, today), matchesName = query.isEmpty() || sessionTitle(sessionRecord).toLowerCase(Locale.ROOT).contains(query); if (matchesDate && matchesName) filtered.add(sessionRecord); }
        return filtered;
    }

    /**
     * The dialog is kept in `rangeDialog` so an option row can close it; dismissing the dialog
     * clears the reference.
     */
    public final void showRangePicker() { Range[] ranges = Range.values(); LinearLayout options = new LinearLayout(this); options.setOrientation(LinearLayout.VERTICAL); options.setPadding(dp(8), dp(8), dp(8), dp(8)); for (Range range : ranges) options.addView(createRangeOption(range), new LinearLayout.LayoutParams(MATCH_PARENT, dp(52))); MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this).setView(options).setNegativeButton(R.string.cancel_btn, null); AlertDialog dialog = builder.create(); rangeDialog = dialog; styleDialog(builder, dialog);
        dialog.setOnDismissListener(dialogInterface -> rangeDialog = null); dialog.show(); }

    /**
     * Picking a range sets it, closes the dialog and reloads. The current range is highlighted and
     * drawn in bold.
     */
    public final View createRangeOption(Range range) { boolean selected = range == selectedRange; LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(14), 0, dp(12), 0); GradientDrawable shape = new GradientDrawable(); shape.setCornerRadius(dp(16)); shape.setColor(selected ? getHighlightColor() : Color.TRANSPARENT); row.setBackground(shape); row.setClickable(true); row.setFocusable(true); row.setOnClickListener(view -> { selectedRange = range; if (rangeDialog != null) rangeDialog.dismiss(); loadSessions(); }); TextView label = createTextView(rangeLabel(range), 15, selected); label.setTextColor(Color.WHITE); row.addView(label, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); return row; }

    /**
     * Also keeps the range label and clear button in step with the state. The clear button hides
     * when the query is blank after trimming.
     */
    public final void updateSearchBar() { if (searchBar == null || rangeLabel == null) return; searchBar.setVisibility(VISIBLE); rangeLabel.setText(currentRangeLabel()); if (clearSearchButton != null) clearSearchButton.setVisibility(searchQuery == null || searchQuery.trim().isEmpty() ? GONE : VISIBLE); }
    public final String currentRangeLabel() { return rangeLabel(selectedRange); }
    public final String rangeLabel(Range range) { switch (range) { case TODAY: return getString(R.string.today); case YESTERDAY: return getString(R.string.yesterday); case LAST_7_DAYS: return getString(R.string.log_range_last_7_days); case LAST_14_DAYS: return getString(R.string.log_range_last_14_days); case LAST_30_DAYS: return getString(R.string.log_range_last_30_days); case THIS_MONTH: return getString(R.string.log_range_this_month); case LAST_MONTH: return getString(R.string.log_range_last_month); case THIS_YEAR: return getString(R.string.log_range_this_year); default: return getString(R.string.log_range_all_time); } }
    /**
     * A null or unknown saved name falls back to all time instead of throwing.
     */
    public final Range parseRange(String name) { if (name == null) return Range.ALL_TIME; try { return Range.valueOf(name); } catch (IllegalArgumentException exception) { return Range.ALL_TIME; } }
    /**
     * `today` is midnight of the current day. The "last N days" cases count from midnight N days
     * back, inclusive. For example, on the 10th, LAST_7_DAYS keeps sessions ending from the 3rd at
     * 00:00, which spans eight calendar dates. LAST_MONTH relies on Calendar moving back a month,
     * so January compares against December of the previous year.
     */
    public final boolean matchesRange(Calendar session, Calendar today) { Calendar start = (Calendar) today.clone(); switch (selectedRange) { case TODAY: return isSameDay(session, today); case YESTERDAY: start.add(Calendar.DAY_OF_YEAR, -1); return isSameDay(session, start); case LAST_7_DAYS: start.add(Calendar.DAY_OF_YEAR, -7); return !session.before(start); case LAST_14_DAYS: start.add(Calendar.DAY_OF_YEAR, -14); return !session.before(start); case LAST_30_DAYS: start.add(Calendar.DAY_OF_YEAR, -30); return !session.before(start); case THIS_MONTH: return session.get(Calendar.YEAR) == today.get(Calendar.YEAR) && session.get(Calendar.MONTH) == today.get(Calendar.MONTH); case LAST_MONTH: start.add(Calendar.MONTH, -1); return session.get(Calendar.YEAR) == start.get(Calendar.YEAR) && session.get(Calendar.MONTH) == start.get(Calendar.MONTH); case THIS_YEAR: return session.get(Calendar.YEAR) == today.get(Calendar.YEAR); default: return true; } }

    public static class SessionViewHolder extends RecyclerView.ViewHolder {
        public SessionViewHolder(View itemView) { super(itemView); }
    }

    /**
     * Holds a merged list of lap and action rows from LapMerger, built once per session and
     * rebuilt by `refresh`. Rows without an event are laps (view type 0), addressed by their index
     * into the session's laps; rows with an event are actions (view type 1).
     */
    public class DetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final SessionRecord session;
        public List<LapMerger.MergedRow> entries;

        public DetailAdapter(SessionRecord session) {
            this.session = session;
            entries = LapMerger.mergeLapsWithEvents(session.laps, session.actions, showActions);
        }

        @Override public int getItemViewType(int position) { return entries.get(position).event == null ? 0 : 1; }
        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { View row = LayoutInflater.from(parent.getContext()).inflate(viewType == 0 ? R.layout.lap_row : R.layout.log_action_row, parent, false); return viewType == 0 ? new LapViewHolder(row) : new ActionViewHolder(row); }
        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            LapMerger.MergedRow row = entries.get(position);
            if (row.event == null) {
                // Lap rows bind through `lapAdapter`, then gain the timestamp and icons. Tapping
                // any lap clears the lap selected from the chart.
                lapAdapter.bindLap((LapViewHolder) holder, row.index); bindLapRow((LapViewHolder) holder, session, row.index); holder.itemView.setOnClickListener(view -> { lapAdapter.setSelectedPosition(-1); notifyDataSetChanged(); }); return;
            }
            // Pause and stop get their own icons; start, resume and anything else show play. The
            // clock column follows the timestamp toggle.
            ActionViewHolder action = (ActionViewHolder) holder; action.label.setText(actionLabel(row.event)); action.label.setTextColor(ThemeColors.textColor); action.clockText.setText(DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date(row.event.time))); action.clockText.setTextColor(ThemeColors.textColor); action.clockText.setVisibility(showLapTimestamps ? VISIBLE : GONE); ThemeColors.setTimeText(ThemeColors.formatTime(row.event.elapsed), action.elapsedText, ThemeColors.textColor, false); action.icon.setImageResource("pause".equals(row.event.type) ? R.drawable.baseline_pause_24 : "stop".equals(row.event.type) ? R.drawable.ic_stop_24dp : R.drawable.baseline_play_arrow_24); action.icon.setColorFilter(ThemeColors.textColor);
        }
        @Override public int getItemCount() { return entries.size(); }
        /**
         * Returns the first row showing that lap, or 0 when none does, so the chart scroll falls
         * back to the top.
         */
        public int findPosition(int lapIndex) { for (int index = 0; index < entries.size(); index++) if (entries.get(index).index == lapIndex) return index; return 0; }
        /**
         * Re-merges with the current action setting, so rows appear or disappear without
         * rebuilding the adapter.
         */
        public void refresh() { entries = LapMerger.mergeLapsWithEvents(session.laps, session.actions, showActions); notifyDataSetChanged(); }
    }

    /**
     * Each holder is an empty vertical LinearLayout that is filled in on every bind, with no
     * per-type view reuse.
     */
    public class SessionAdapter extends RecyclerView.Adapter<SessionViewHolder> {
        @Override public SessionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { LinearLayout row = new LinearLayout(SessionLogActivity.this); row.setOrientation(LinearLayout.VERTICAL); row.setLayoutParams(new RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); return new SessionViewHolder(row); }
        @Override public void onBindViewHolder(SessionViewHolder holder, int position) { bindItem(holder, position); }
        @Override public int getItemCount() { return items.size(); }
        /**
         * Recycled rows may have held either a header or a card, so views, listeners, background
         * and selection are reset before binding. Strings become faded headers, centered in detail
         * mode.
         */
        public void bindItem(SessionViewHolder holder, int position) { LinearLayout row = (LinearLayout) holder.itemView; row.removeAllViews(); row.setOnClickListener(null); row.setClickable(false); row.setFocusable(false); row.setBackground(null); row.setSelected(false); Object item = items.get(position); if (item instanceof String) { row.setPadding(dp(16), dp(16), dp(16), dp(8)); TextView header = createTextView((String) item, 14, false); header.setAlpha(.5f); if (sessionId > 0) header.setGravity(Gravity.CENTER); row.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); } else if (sessionId > 0) bindDetailCard(row, (SessionRecord) item); else bindListCard(row, (SessionRecord) item); }
    }

    public static class ActionViewHolder extends RecyclerView.ViewHolder {
        public final TextView label, clockText, elapsedText;
        public final ImageView icon;

        public ActionViewHolder(View row) {
            super(row);
            label = row.findViewById(R.id.log_action_label);
            clockText = row.findViewById(R.id.log_action_clock);
            elapsedText = row.findViewById(R.id.log_action_elapsed);
            icon = row.findViewById(R.id.log_action_icon);
        }
    }

    private void tintOverflowIcon() { if (toolbar != null && toolbar.getOverflowIcon() != null) toolbar.getOverflowIcon().mutate().setTint(ThemeColors.textColor); }

    /**
     * Tinting runs immediately, then again at 32 ms and 96 ms after posting, so popup views that
     * appear a little after the open call are recolored too.
     */
    @Override public boolean onMenuOpened(int featureId, Menu menu) { enableOptionalIcons(menu); tintOverflowIcon(); if (toolbar != null) { toolbar.post(this::tintOverflowMenu); toolbar.postDelayed(this::tintOverflowMenu, 32); toolbar.postDelayed(this::tintOverflowMenu, 96); } return super.onMenuOpened(featureId, menu); }

    // Reaches the toolbar's overflow popup through its internals to restyle background, list and item colors.
    private void tintOverflowMenu() {
        // White content is used on popups with luminance below 0.5, and black otherwise.
        if (toolbar == null) return; int popupColor = getBackgroundColor(), iconColor = ColorUtils.calculateLuminance(popupColor) < 0.5 ? Color.WHITE : Color.BLACK;
        Drawable radialDrawable = AppCompatResources.getDrawable(this, R.drawable.menu_popup_rounded_bg);
        if (radialDrawable == null) return; radialDrawable = radialDrawable.mutate(); DrawableCompat.setTint(radialDrawable, popupColor);
        // Each step of this reflective chain is null-checked, and any missing field or method
        // throws into the empty catch, so the overflow popup keeps its default styling rather than
        // failing. The first field is looked up under the name "mMenuView" on Toolbar itself. When a
        // PopupWindow is found, it gets its own mutated copy of the rounded background, and the
        // list goes transparent so only that shape shows. Otherwise the list itself carries the
        // rounded background.
        boolean radialListView = false; try { Field actionMenuField = Toolbar.class.getDeclaredField("mMenuView"); actionMenuField.setAccessible(true); Object actionMenu = actionMenuField.get(toolbar); if (actionMenu != null) { Field menuPresenterField = actionMenu.getClass().getDeclaredField("mPresenter"); menuPresenterField.setAccessible(true); Object menuPresenter = menuPresenterField.get(actionMenu); if (menuPresenter != null) { Field overflowMenuField = menuPresenter.getClass().getDeclaredField("mOverflowPopup"); overflowMenuField.setAccessible(true); Object overflowMenu = overflowMenuField.get(menuPresenter); if (overflowMenu != null) { Method popupMenuMethod = overflowMenu.getClass().getMethod("getPopup"); popupMenuMethod.setAccessible(true); Object popupMenu = popupMenuMethod.invoke(overflowMenu); if (popupMenu != null) { Method listMethod = popupMenu.getClass().getMethod("getListView"); listMethod.setAccessible(true); Object listObject = listMethod.invoke(popupMenu); ListView listView = listObject instanceof ListView ? (ListView) listObject : null; Object nativePopupWindow = findPopupWindow(popupMenu); if (nativePopupWindow instanceof PopupWindow) { Drawable popupDrawable = radialDrawable; if (radialDrawable.getConstantState() != null) { popupDrawable = radialDrawable.getConstantState().newDrawable().mutate(); DrawableCompat.setTint(popupDrawable, popupColor); } PopupWindow nativeWindow = (PopupWindow) nativePopupWindow; if (nativeWindow.getBackground() != null) DrawableCompat.setTint(nativeWindow.getBackground(), popupColor); nativeWindow.setBackgroundDrawable(popupDrawable); radialListView = true; } if (listView != null) { listView.setDivider(new ColorDrawable(Color.TRANSPARENT)); listView.setDividerHeight(0); if (radialListView) listView.setBackground(new ColorDrawable(Color.TRANSPARENT)); else listView.setBackground(radialDrawable); tintViewTree(listView, iconColor); listView.post(() -> tintViewTree(listView, iconColor)); } } } } } } catch (Exception ignored) {}
    }

    /**
     * Tries a public `getPopupWindow`, then a field named `mPopup` searched up the class chain. A
     * nested non-PopupWindow value is searched again the same way. It returns null when nothing is
     * found or any reflective step throws.
     */
    private Object findPopupWindow(Object popupObject) { if (popupObject == null) return null; if (popupObject instanceof PopupWindow) return popupObject; try { Method popupWindowMethod = popupObject.getClass().getMethod("getPopupWindow"); popupWindowMethod.setAccessible(true); Object popupWindow = popupWindowMethod.invoke(popupObject); if (popupWindow instanceof PopupWindow) return popupWindow; } catch (Exception ignored) {} try { Field popupField = findDeclaredField(popupObject.getClass(), "mPopup"); if (popupField != null) { popupField.setAccessible(true); Object nestedPopup = popupField.get(popupObject); if (nestedPopup instanceof PopupWindow) return nestedPopup; return findPopupWindow(nestedPopup); } } catch (Exception ignored) {} return null; }

    /**
     * Walks from the given class through its superclasses and returns the first field with that
     * name, or null after `Object`.
     */
    private Field findDeclaredField(Class<?> startClass, String fieldName) { Class<?> current = startClass; while (current != null) { try { return current.getDeclaredField(fieldName); } catch (NoSuchFieldException ignored) { current = current.getSuperclass(); } } return null; }

    /**
     * Recursively colors text, compound drawables and image views under the given view. Drawables
     * are mutated first so shared resources are not tinted globally.
     */
    public final void tintViewTree(View view, int color) { if (view instanceof TextView) { TextView label = (TextView) view; label.setTextColor(color); for (Drawable drawable : label.getCompoundDrawablesRelative()) if (drawable != null) drawable.mutate().setTint(color); for (Drawable drawable : label.getCompoundDrawables()) if (drawable != null) drawable.mutate().setTint(color); } else if (view instanceof ImageView) ((ImageView) view).setColorFilter(color); if (view instanceof ViewGroup) { ViewGroup group = (ViewGroup) view; for (int index = 0; index < group.getChildCount(); index++) tintViewTree(group.getChildAt(index), color); } }

    /**
     * Reflectively switches on overflow icons for menu classes that declare the method. Other menu
     * types are left unchanged.
     */
    private void enableOptionalIcons(Menu menu) { if (menu == null) return; try { Method method = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class); method.setAccessible(true); method.invoke(menu, true); } catch (Exception ignored) {} }

    /**
     * Runs a store change on the executor. On success it either closes the screen or reloads the
     * list; a RuntimeException shows a toast instead. Neither callback runs UI work once the
     * screen is closing.
     */
    public final void runInBackground(Runnable work, boolean finishOnSuccess) { executor.execute(() -> { try { work.run(); runOnUiThread(() -> { if (isFinishing() || isDestroyed()) return; if (finishOnSuccess) finish(); else loadSessions(); }); } catch (RuntimeException e) { runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) Toast.makeText(this, R.string.log_update_failed, Toast.LENGTH_LONG).show(); }); } }); }
    /**
     * A tap on a picked session removes it; otherwise it is added. For example, with picks 5 then
     * 9 in compare mode, tapping 12 leaves 9 and 12, so 9 becomes A and 12 B. Delete mode has no
     * limit.
     */
    public final void toggleSelection(long id) {
        if (operationInProgress) return;
        selectionMode = true;
        if (!selectedIds.remove(id)) {
            // Comparison keeps at most two sessions: the oldest pick makes room for the new one.
            if (!deleteSelectionMode && selectedIds.size() >= 2) {
                Iterator<Long> iterator = selectedIds.iterator();
                if (iterator.hasNext()) {
                    iterator.next();
                    iterator.remove();
                }
            }
            selectedIds.add(id);
        }
        sessionAdapter.notifyDataSetChanged();
        updateSelectionBar();
        updateSearchBar();
        updateTitle();
        invalidateOptionsMenu();
    }
    /**
     * Copies the ids so the batch stays fixed even if the selection changes while the dialog is
     * open. The message uses the plural form for the count.
     */
    public final void deleteSelected() {
        if (selectedIds.isEmpty() || operationInProgress) return;
        List<Long> ids = new ArrayList<>(selectedIds);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this).setTitle(R.string.log_selection_delete);
        Resources resources = getResources();
        MaterialAlertDialogBuilder confirmBuilder = builder
                .setMessage(resources.getQuantityString(R.plurals.log_delete_selected_confirm, ids.size(), ids.size()))
                .setNegativeButton(R.string.cancel_btn, null)
                .setPositiveButton(R.string.log_selection_delete, (dialogInterface, which) -> {
                    // The guard is set on the UI thread before the background delete starts, so
                    // the buttons, back handling and card taps stop at once.
                    operationInProgress = true;
                    updateSelectionBar();
                    executor.execute(() -> {
                        try {
                            sessionStore.deleteSessions(ids);
                            runOnUiThread(() -> {
                                if (!isFinishing() && !isDestroyed()) {
                                    // On success, selection and both modes are cleared before
                                    // reloading. On failure the picks are kept so the user can
                                    // retry.
                                    operationInProgress = false;
                                    selectedIds.clear();
                                    selectionMode = false;
                                    deleteSelectionMode = false;
                                    updateSelectionBar();
                                    updateSearchBar();
                                    updateTitle();
                                    invalidateOptionsMenu();
                                    loadSessions();
                                }
                            });
                        } catch (RuntimeException e) {
                            runOnUiThread(() -> {
                                if (!isFinishing() && !isDestroyed()) {
                                    operationInProgress = false;
                                    updateSelectionBar();
                                    Toast.makeText(this, R.string.log_update_failed, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                });
        AlertDialog dialog = confirmBuilder.create();
        styleDialog(confirmBuilder, dialog);
        dialog.show();
    }
    /**
     * Delete mode wins over compare, which wins over the session name in detail mode. Before the
     * detail session loads, a generic details title is shown.
     */
    public final void updateTitle() { if (deleteSelectionMode) getSupportActionBar().setTitle(R.string.log_selection_delete); else if (selectionMode || choosingComparison) getSupportActionBar().setTitle(R.string.log_selection_compare); else if (sessionId > 0 && selectedSession != null) getSupportActionBar().setTitle(sessionTitle(selectedSession)); else if (sessionId > 0) getSupportActionBar().setTitle(R.string.log_session_details); else getSupportActionBar().setTitle(R.string.session_log); updateNavigationIcon(); }
    /**
     * Clears any comparison picks, since delete picks have no A/B order.
     */
    public final void enterDeleteMode() { selectedIds.clear(); selectionMode = true; deleteSelectionMode = true; sessionAdapter.notifyDataSetChanged(); updateSelectionBar(); updateSearchBar(); updateTitle(); invalidateOptionsMenu(); }
    /**
     * Shows the bar only while selecting. Delete needs at least one pick and compare exactly two,
     * and both are off during a running delete. Disabled buttons drop to 35% alpha.
     */
    public final void updateSelectionBar() { if (selectionBar == null) return; int count = selectedIds.size(); selectionBar.setVisibility(selectionMode ? VISIBLE : GONE); deleteButton.setVisibility(deleteSelectionMode ? VISIBLE : GONE); deleteButton.setEnabled(deleteSelectionMode && count > 0 && !operationInProgress); deleteButton.setAlpha(deleteButton.isEnabled() ? 1 : .35f); compareButton.setVisibility(deleteSelectionMode ? GONE : VISIBLE); compareButton.setEnabled(!deleteSelectionMode && count == 2 && !operationInProgress); compareButton.setAlpha(compareButton.isEnabled() ? 1 : .35f); backCallback.setEnabled(selectionMode && !operationInProgress); }
    /**
     * Any selection mode shows a close icon in place of the up arrow. Passing null restores the
     * theme's default arrow, which is then retinted.
     */
    public final void updateNavigationIcon() { if (getSupportActionBar() != null) { if (selectionMode || choosingComparison || deleteSelectionMode) { Drawable close = AppCompatResources.getDrawable(this, R.drawable.ic_close_24dp); if (close != null) { close = close.mutate(); close.setTint(ThemeColors.textColor); } getSupportActionBar().setHomeAsUpIndicator(close); } else { getSupportActionBar().setHomeAsUpIndicator(null); if (toolbar != null && toolbar.getNavigationIcon() != null) toolbar.getNavigationIcon().mutate().setTint(ThemeColors.textColor); } } }
    public final TextView createTextView(String text, int size, boolean bold) { TextView view = new TextView(this); view.setText(text); view.setTextSize(size); view.setTextColor(ThemeColors.textColor); if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return view; }
    /**
     * Also compares the era, so equal day-of-year numbers in different eras do not match.
     */
    public final boolean isSameDay(Calendar first, Calendar second) { return first.get(Calendar.ERA) == second.get(Calendar.ERA) && first.get(Calendar.YEAR) == second.get(Calendar.YEAR) && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR); }
    /**
     * Changes the given Calendar in place and returns the same instance.
     */
    public final Calendar startOfDay(Calendar value) { value.set(Calendar.HOUR_OF_DAY, 0); value.set(Calendar.MINUTE, 0); value.set(Calendar.SECOND, 0); value.set(Calendar.MILLISECOND, 0); return value; }
    /**
     * Compares against the current time, so a date from the previous calendar day reads as
     * yesterday.
     */
    public final String dateLabel(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        Calendar now = Calendar.getInstance();
        if (isSameDay(day, now)) return getString(R.string.today);
        now.add(Calendar.DAY_OF_YEAR, -1);
        return isSameDay(day, now) ? getString(R.string.yesterday) : DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }
    public final String formatTime(long time) { return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(time)); }

    /**
     * Uses the first "start" action, unlike `addStartStopChips`, which keeps the last. Without
     * one, the start is derived as end time minus duration.
     */
    public final String subtitleText(SessionRecord sessionRecord) { long start = sessionRecord.endTime - sessionRecord.duration; for (ActionRecord action : (List<ActionRecord>) sessionRecord.actions) if ("start".equals(action.type)) { start = action.time; break; } Date date = new Date(start); return dateLabel(date) + " \u2022 " + DateFormat.getTimeInstance(DateFormat.SHORT).format(date); }
    /**
     * An empty name falls back to the localized unnamed label; this is the title used for display,
     * search, export and sharing.
     */
    public final String sessionTitle(SessionRecord sessionRecord) { return sessionRecord.name.isEmpty() ? getString(R.string.log_unnamed) : sessionRecord.name; }
    /**
     * Very dark backgrounds keep their own color for dialogs. Other themes use the text color as
     * the dialog surface, where the white dialog content stays readable.
     */
    public final int getContrastColor() { return ThemeColors.isVeryDark(ThemeColors.backgroundColor) ? ThemeColors.backgroundColor : ThemeColors.textColor; }
    public final int getHighlightColor() { return ColorUtils.blendARGB(getContrastColor(), Color.WHITE, 0.12f); }

    /**
     * Prefers the root layout's solid color, then the decor's ColorDrawable or GradientDrawable
     * color, and finally the theme's background color.
     */
    public final int getBackgroundColor() {
        if (rootLayout != null && rootLayout.getBackground() instanceof ColorDrawable) return ((ColorDrawable) rootLayout.getBackground()).getColor();
        if (getWindow() != null && getWindow().getDecorView() != null) {
            Drawable themeBackground = getWindow().getDecorView().getRootView().getBackground();
            if (themeBackground instanceof ColorDrawable) return ((ColorDrawable) themeBackground).getColor();
            if (themeBackground instanceof GradientDrawable) {
                try {
                    ColorStateList colors = ((GradientDrawable) themeBackground).getColor();
                    if (colors != null) return colors.getDefaultColor();
                } catch (RuntimeException ignored) {}
            }
        }
        return ThemeColors.backgroundColor;
    }

    /**
     * Rounds to whole pixels. For example, at density 2.75, 56 dp becomes 154 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * The card background is tinted through the builder's drawable. Button colors are set in the
     * show listener, because `getButton` only returns buttons once the dialog is shown.
     */
    public final void styleDialog(MaterialAlertDialogBuilder builder, AlertDialog dialog) { int background = getContrastColor(); Drawable cardBackground = builder.getBackground(); if (cardBackground != null) cardBackground.setTint(background); dialog.setOnShowListener(dialogInterface -> { if (dialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null) dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.WHITE); if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ThemeColors.accentColor); }); }
}
