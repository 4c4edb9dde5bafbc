/*
 * Builds a dialog around a list view that queries the device's audio through MediaStore and marks
 * currentUri as selected. A tap on a row passes its title and URI to the callback, if one is set,
 * and then dismisses the dialog. Call setCallback before show, because the listener reads the
 * field only when a tap happens. Any dismissal, whether from a tap or from Cancel, closes the
 * list's cursors.
 */
package unnamed;

import android.app.Activity;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lansabex.stopwatch.MediaPicker.MediaSongsView;
import com.lansabex.stopwatch.R;

/**
 * Dialog listing the app's sounds and the device's audio files; tapping one reports its title
 * and URI to the callback and closes the dialog. The current tone is shown checked.
 */
public class ToneChooser {

    public interface ToneChooserCallback {
        void onToneSelected(String name, Uri uri);
    }

    public final Activity activity;
    public final int color;
    public final Uri currentUri;
    /**
     * May stay null: the tap listener checks it, and the dialog still closes without reporting.
     */
    public ToneChooserCallback callback;
    public AlertDialog dialog;

    public ToneChooser(Activity activity, int color, Uri currentUri) {
        this.activity = activity;
        this.color = color;
        this.currentUri = currentUri;
    }

    public void setCallback(ToneChooserCallback callback) {
        this.callback = callback;
    }

    public void show() {
        View view = LayoutInflater.from(activity).inflate(R.layout.tone_chooser, null);
        MediaSongsView songsView = view.findViewById(R.id.tone_list);
        songsView.queryMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        songsView.buildSongCursor();
        songsView.setSelectedUri(currentUri);
        // The lambda reads the dialog field, which is assigned below before any tap can arrive.
        songsView.setOnMediaSelectedListener((title, uri) -> {
            if (callback != null) callback.onToneSelected(title, uri);
            dialog.dismiss();
        });

        dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.tone_chooser_title)
                .setView(view)
                .setNegativeButton(R.string.cancel_btn, null)
                .create();
        // Runs on every way out (tap, Cancel, outside touch), so the cursors opened by
        // buildSongCursor are closed just once, here.
        dialog.setOnDismissListener(d -> songsView.closeCursors());
        // getButton returns a button only after the dialog is shown, so the colour is applied in
        // the show listener.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color));
        dialog.show();
    }
}
