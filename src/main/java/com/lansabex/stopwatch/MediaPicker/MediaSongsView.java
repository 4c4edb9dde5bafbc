/*
 * Lists audio titles sorted by title ascending for a media picker whose rows carry a radio button,
 * or shows instead a fixed cursor of three built-in sounds. The constructor sets the single title
 * column and its matching row view before any query. Both query methods end in the inherited
 * loadMedia with those two arrays; the filtered one also passes search text.
 */
package com.lansabex.stopwatch.MediaPicker;

import android.content.Context;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.widget.AdapterView;

import com.lansabex.stopwatch.R;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.MediaListView;
import unnamed.ThemeColors;

public class MediaSongsView extends MediaListView implements AdapterView.OnItemClickListener {
    /**
     * Title is the only projected column, and viewIds likewise holds one entry; loadMedia always
     * receives the two arrays together.
     */
    public final String[] projection;
    public final int[] viewIds;
    
    public MediaSongsView(Context context,AttributeSet attrs){
        this (context,attrs,0);
    }

    public MediaSongsView(Context context, AttributeSet attrs, int defStyle){
        super(context,attrs,defStyle);
        projection = new String[]{
                MediaStore.Audio.Media.TITLE
        };

        viewIds = new int[]{
                R.id.radio_button_media
        };

        setSortOrder(MediaStore.Audio.Media.TITLE + " ASC");
    }

    public void buildSongCursor (){
        // Capacity is the projection plus one for _ID, which goes last. Each row below adds its
        // values in this column order, title then id, so a column added to projection needs a
        // matching add in every row.
        ArrayList<String> columnNames = new ArrayList<>(projection.length + 1);
        columnNames.addAll(Arrays.asList(projection));
        columnNames.add(BaseColumns._ID);
        //(1) set column names
        MatrixCursor matrixCursor = new MatrixCursor(columnNames.toArray(new String[0]));

        //(2)content values
        MatrixCursor.RowBuilder mrb1 = matrixCursor.newRow();
        mrb1.add("Hybrid Timer beep");
        mrb1.add(MediaListView.TIMER_BEEP_ID);
        MatrixCursor.RowBuilder mrb2 = matrixCursor.newRow();
        mrb2.add("Hybrid Repeat beep");
        mrb2.add(MediaListView.REPEAT_BEEP_ID);
        MatrixCursor.RowBuilder mrb3 = matrixCursor.newRow();
        mrb3.add(ThemeColors.getExtraSoundTitle(this.getContext()));
        mrb3.add(MediaListView.EXTRA_SOUND_ID);

        setCursor(matrixCursor);
    }

    @Override
    public void queryMedia(Uri uri) {
        // A null search text is how the unfiltered query is expressed.
        queryMediaFiltered(uri, null);
    }

    @Override
    public void queryMediaFiltered(Uri uri, String searchText) {
        super.loadMedia(uri, MediaStore.Audio.Media.TITLE,searchText, R.layout.media_picker_row,projection,viewIds);
    }

}
