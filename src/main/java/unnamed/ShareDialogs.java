package unnamed;

import android.content.Context;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lansabex.stopwatch.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The share-format chooser: a check list over ShareMenu with the rows plain text, chart image
 * (only when withChart), text file and CSV file, in that order. Share hands the menu to the
 * callback, which reads the rows by position.
 */
public final class ShareDialogs {

    public interface Callback {
        void onShare(ShareMenu menu);
    }

    private ShareDialogs() {
    }

    public static void showShareDialog(Context context, int titleRes, boolean withChart, Callback callback) {
        List<ButtonRowItem> items = new ArrayList<>();
        ButtonRowItem text = new ButtonRowItem(context.getString(R.string.share_text), R.drawable.ic_share_text_24dp);
        text.setChecked(true);
        items.add(text);
        if (withChart) {
            items.add(new ButtonRowItem(context.getString(R.string.share_chart_image), R.drawable.ic_share_chart_24dp));
        }
        items.add(new ButtonRowItem(context.getString(R.string.share_text_file), R.drawable.ic_share_file_24dp));
        items.add(new ButtonRowItem(context.getString(R.string.share_csv_file), R.drawable.ic_share_file_24dp));

        ShareMenu menu = new ShareMenu(context, items, ThemeColors.accentColor);
        new MaterialAlertDialogBuilder(context)
                .setTitle(titleRes)
                .setAdapter(menu, null)
                .setNegativeButton(R.string.cancel_btn, null)
                .setPositiveButton(R.string.share, (dialogInterface, which) -> callback.onShare(menu))
                .show();
    }
}
