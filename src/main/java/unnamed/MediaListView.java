package unnamed;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.lansabex.stopwatch.R;

/**
 * A single-choice list of sounds. The rows given to setCursor (the app's own sounds) come first,
 * then the media rows loadMedia reads from a media store table. A tap checks the row and reports
 * its title and URI to the OnMediaSelectedListener.
 */
public abstract class MediaListView extends ListView implements AdapterView.OnItemClickListener {

    /** Row ids of the app's own sounds; media store ids are never negative. */
    public static final long TIMER_BEEP_ID = -1L;
    public static final long REPEAT_BEEP_ID = -2L;
    public static final long EXTRA_SOUND_ID = -3L;

    public interface OnMediaSelectedListener {
        void onMediaSelected(String title, Uri uri);
    }

    public String sortOrder;
    public Cursor fixedRows;
    public Cursor mediaRows;
    public Uri mediaUri;
    public String titleColumn;
    public SimpleCursorAdapter adapter;
    public Uri selectedUri;
    public OnMediaSelectedListener mediaSelectedListener;

    public MediaListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setChoiceMode(CHOICE_MODE_SINGLE);
        setOnItemClickListener(this);
    }

    public abstract void queryMedia(Uri uri);

    public abstract void queryMediaFiltered(Uri uri, String searchText);

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setOnMediaSelectedListener(OnMediaSelectedListener listener) {
        this.mediaSelectedListener = listener;
    }

    /**
     * The row whose URI equals this one is shown checked.
     */
    public void setSelectedUri(Uri uri) {
        this.selectedUri = uri;
        checkSelected();
    }

    /**
     * Sets the rows shown above the media rows; the cursor needs the loadMedia columns.
     */
    public void setCursor(Cursor cursor) {
        Cursor old = fixedRows;
        fixedRows = cursor;
        refresh();
        if (old != null && old != cursor) old.close();
    }

    /**
     * Reads the columns `from` (plus _id) of the table at uri, titles containing searchText only
     * when it is given, in the sort order set before; `from` is shown in the views `to` of the
     * row layout.
     */
    public void loadMedia(Uri uri, String column, String searchText, int layout, String[] from, int[] to) {
        mediaUri = uri;
        titleColumn = from[0];
        String[] projection = new String[from.length + 1];
        System.arraycopy(from, 0, projection, 0, from.length);
        projection[from.length] = BaseColumns._ID;
        String selection = null;
        String[] selectionArgs = null;
        if (searchText != null && !searchText.isEmpty()) {
            selection = column + " LIKE ?";
            selectionArgs = new String[]{"%" + searchText + "%"};
        }
        Cursor old = mediaRows;
        mediaRows = getContext().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        if (adapter == null) {
            adapter = new SimpleCursorAdapter(getContext(), layout, null, from, to, 0);
            setAdapter(adapter);
        }
        refresh();
        if (old != null) old.close();
    }

    /**
     * Shows both row sets; swapCursor leaves the replaced cursors open, setCursor and loadMedia
     * close the ones they replace.
     */
    public void refresh() {
        if (adapter == null) return;
        if (fixedRows != null && mediaRows != null) {
            adapter.swapCursor(new MergeCursor(new Cursor[]{fixedRows, mediaRows}));
        } else {
            adapter.swapCursor(fixedRows != null ? fixedRows : mediaRows);
        }
        checkSelected();
    }

    /**
     * Closes both row sets; the list is empty afterwards.
     */
    public void closeCursors() {
        if (adapter != null) adapter.swapCursor(null);
        if (fixedRows != null) fixedRows.close();
        if (mediaRows != null) mediaRows.close();
        fixedRows = null;
        mediaRows = null;
    }

    public void checkSelected() {
        clearChoices();
        if (adapter == null || selectedUri == null) return;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (selectedUri.equals(uriForId(adapter.getItemId(i)))) {
                setItemChecked(i, true);
                setSelection(i);
                return;
            }
        }
    }

    /**
     * The app's own sounds are raw resources (the timer and the repeat beep) and the device's
     * default alarm; other ids are rows of the media table.
     */
    public Uri uriForId(long id) {
        String resources = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getContext().getPackageName() + "/";
        if (id == TIMER_BEEP_ID) return Uri.parse(resources + R.raw.alarm_old);
        if (id == REPEAT_BEEP_ID) return Uri.parse(resources + R.raw.alarm_cheerful);
        if (id == EXTRA_SOUND_ID) return Settings.System.DEFAULT_ALARM_ALERT_URI;
        return mediaUri != null ? ContentUris.withAppendedId(mediaUri, id) : null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor row = (Cursor) adapter.getItem(position);
        String title = row.getString(row.getColumnIndexOrThrow(titleColumn));
        selectedUri = uriForId(id);
        setItemChecked(position, true);
        if (mediaSelectedListener != null) {
            mediaSelectedListener.onMediaSelected(title, selectedUri);
        }
    }
}
