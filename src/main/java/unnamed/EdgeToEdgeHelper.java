package unnamed;

import android.app.Activity;
import android.view.Window;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

/**
 * Edge-to-edge support for screens that draw behind the system bars (the premium screen, the
 * session log; the callers' InsetsHelper is this class): the padding the content needs, and the
 * colours painted behind the bars.
 */
public final class EdgeToEdgeHelper {

    private EdgeToEdgeHelper() {
    }

    /**
     * The system bars and the display cutout together. No insets (before the window is attached)
     * give Insets.NONE.
     */
    public static Insets computeInsets(Activity activity, WindowInsetsCompat insets) {
        if (insets == null) {
            return Insets.NONE;
        }
        return insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
    }

    /**
     * Paints the status bar area with statusColor and the navigation bar area with navColor.
     */
    public static void applyWindowInsetColors(Activity activity, WindowInsetsCompat insets, int statusColor, int navColor) {
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        window.setStatusBarColor(statusColor);
        window.setNavigationBarColor(navColor);
    }
}
