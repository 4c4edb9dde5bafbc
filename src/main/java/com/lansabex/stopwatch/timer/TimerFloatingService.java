/*
 * Keeps one draggable overlay window per timer id on screen and redraws each one from the timer
 * database every 40 ms. onStartCommand adds an overlay for the intent's dataId, or hides one, and
 * then restarts the single refresh loop. The service stops itself once no overlay remains. Each
 * timer's look is stored in the floating_timer_prefs file under keys ending in the id: background
 * colour and alpha, name visibility, count-up mode and size. refreshWidgetStyle applies that look,
 * and showConfigDialog edits it through an overlay-type dialog. Dropping a widget on the bottom
 * close target removes it, and taps on the dial send start, pause or resume broadcasts to
 * AlarmReceiver.
 */
package com.lansabex.stopwatch.timer;

import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.BaseColumns;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.slider.Slider;
import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.timer.TimerTable.TimerData;
import com.lansabex.stopwatch.timer.widget.HSTimerWidget;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import unnamed.ThemeColors;

public class TimerFloatingService extends Service{

    /**
     * Ids of timers that currently have an overlay. The set is static, so it is shared across the
     * process. addFloatingWidget and removeWidget keep it in step with floatingViews, and
     * onDestroy empties it.
     */
    public static final Set<Long> activeTimerIds = new HashSet<>();

    public WindowManager windowManager;
    public LayoutInflater layoutInflater;

    /**
     * Views and state of one overlay. refreshWidgetStyle or applyWidgetColor set backgroundColor,
     * textColor and countUp, and the refresh loop reads them. textColor is the white or black
     * contrast colour for the background, and nameColor is the timer's own colour.
     */
    public static class FloatingWidget {
        public View container;
        public TextView timeView;
        public TextView nameView;
        public TextView loopsView;
        public HSTimerWidget timerWidget;
        public WindowManager.LayoutParams params;

        public int backgroundColor;
        public int nameColor;
        public int textColor;
        public boolean countUp;
    }

    /**
     * Bound to the looper of the thread that constructs the service. It runs both the refresh loop
     * and the drag listener's long-press timer.
     */
    public final android.os.Handler handler = new android.os.Handler();
    /**
     * Overlays keyed by timer id. Every entry is attached to windowManager, so removing one must
     * also detach its view.
     */
    public final LongSparseArray<FloatingWidget> floatingViews = new LongSparseArray<>();

    /**
     * Refresh loop. For each overlay it rereads the timer row and rebuilds the time text, loop
     * label and dial, then reposts itself 40 ms later, about 25 times a second. It runs until its
     * callbacks are removed, so callers remove pending posts before posting it again.
     */
    public final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < floatingViews.size(); i++) {
                long id = floatingViews.keyAt(i);
                FloatingWidget widget = floatingViews.valueAt(i);

                // A timer missing from the database leaves its overlay showing whatever it last
                // drew.
                TimerData data = queryTimer(TimerFloatingService.this.getApplicationContext(), id);
                if (data == null) {
                    continue;
                }

                // diffMs is the time left: computed from the deadline while running, the stored
                // remainder while paused, and the full duration otherwise. It goes negative once a
                // running timer passes its deadline.
                long diffMs;
                if (data.isRunning()) {
                    diffMs = data.deadline - System.currentTimeMillis();
                }
                else if (data.isPausing()) {
                    diffMs = data.remaining;
                }
                else {
                    diffMs = data.duration * 1000L;
                }

                    long displayDiffMs;
                    boolean isFinished = diffMs < 0;
                    // Count-up shows elapsed time, which is duration minus time left. For a 60 s
                    // timer, 15 000 ms left shows 45 000 ms, and 2 000 ms past the deadline shows
                    // 62 000 ms. A stopped timer shows 0, and count-up never marks a finish.
                    if (widget.countUp) {
                        displayDiffMs = data.duration * 1000L - diffMs;
                        if (!data.isRunning() && !data.isPausing()) {
                            displayDiffMs = 0;
                        }
                        if (displayDiffMs < 0) displayDiffMs = 0;
                        isFinished = false;
                    }
                    else {
                        // Countdown shows the magnitude, so 2 000 ms overdue reads 2 000 ms. It is
                        // flagged finished only when no loop remains, and a loopTotal of -1 is
                        // never finished.
                        if (data.loopCount < data.loopTotal || data.loopTotal == -1) isFinished = false;
                        displayDiffMs = Math.abs(diffMs);
                    }

                    // The loop label appears only when ThemeColors.hasLoops accepts loopTotal.
                    // Otherwise GONE takes it out of the layout.
                    if (ThemeColors.hasLoops(data.loopTotal)) {
                        widget.loopsView.setText(ThemeColors.formatLoopInfo(data.loopCount, data.loopTotal, data.isRunning() || data.isPausing()));
                        widget.loopsView.setTextColor(widget.textColor);
                        widget.loopsView.setVisibility(View.VISIBLE);
                    }
                    else {
                        widget.loopsView.setVisibility(View.GONE);
                    }

                    // Digits take the timer's colour while it is running or paused, and the
                    // widget's contrast colour when idle or finished. The shadow is white or grey
                    // at alpha 0x4D, picked from the contrast colour.
                    int textColor = (data.isRunning() || data.isPausing()) ? data.color : widget.textColor;
                    int shadowColor = widget.textColor == Color.WHITE ? 0x4DFFFFFF : 0x4D424242;
                    if (isFinished) { textColor = widget.textColor; }
                    ThemeColors.setTimeText(ThemeColors.formatTime(displayDiffMs), widget.timeView, textColor, isFinished, shadowColor);
                    widget.timeView.setTextColor(widget.textColor);

                    // The dial receives the raw remaining time, which may be negative, and the
                    // full duration, both in milliseconds.
                    widget.timerWidget.update(
                        diffMs,
                        data.duration * 1000L,
                        data.isRunning(),
                        data.isPausing(),
                        data.color
                    );
            }
            handler.postDelayed(this, 40);
        }
    };

    /**
     * Close target shared by all overlays and shown near the bottom of the screen while a widget
     * is held. ensureCloseView creates it once and adds it to the window manager hidden.
     */
    public TextView closeView;
    public WindowManager.LayoutParams closeLayoutParams;

    @androidx.annotation.Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service is driven only through onStartCommand.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loop is stopped first so no queued run touches views that are about to be detached
        // from the window manager.
        handler.removeCallbacks(updateRunnable);
        for (int i = 0; i < floatingViews.size(); i++) {
            FloatingWidget widget = floatingViews.valueAt(i);
            windowManager.removeView(widget.container);
        }
        if (closeView != null) {
            windowManager.removeView(closeView);
            closeView = null;
        }
        floatingViews.clear();
        // activeTimerIds is static and outlives this instance, so it is cleared explicitly.
        activeTimerIds.clear();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With floating overlays disabled the service ends at once, and START_NOT_STICKY keeps the
        // system from recreating it.
        if (ThemeColors.floatingDisabled) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A null intent, as on a sticky restart, or a missing extra gives -1, which adds nothing.
        // A fresh instance then has no overlays and stops at the size check below.
        long dataId = (intent != null) ? intent.getLongExtra("dataId", -1) : -1;
        // The window manager and inflater are fetched once per instance and reused by every later
        // command.
        if (windowManager == null) {
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        }
        if (layoutInflater == null) {
            layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        String action = intent != null ? intent.getAction() : null;

        // ACTION_HIDE removes the overlay for dataId, and removeWidget stops the service if that
        // was the last one. A request for an id that already has an overlay adds nothing.
        if (intent != null && "ACTION_HIDE".equals(action)) {
            removeWidget(dataId);
            return START_NOT_STICKY;
        } else {
            if (dataId != -1 && floatingViews.get(dataId) == null) {
                addFloatingWidget(dataId);
            }
        }

        if (floatingViews.size() == 0) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Removing before posting keeps a single chain of the refresh loop, even when several
        // start commands arrive.
        handler.removeCallbacks(updateRunnable);
        handler.post(updateRunnable);

        // START_STICKY asks the system to recreate the service after it is killed. The recreated
        // instance has no overlays, so it stops at the check above.
        return START_STICKY;
    }

    /**
     * Builds one overlay for dataId, wires its gestures, attaches it to the window, registers it
     * in floatingViews and activeTimerIds, and then styles it from prefs. onStartCommand checks
     * floatingViews first so an id never gets two overlays.
     */
    public final void addFloatingWidget(final long dataId) {
        // The overlay window type is TYPE_APPLICATION_OVERLAY from Android O on and TYPE_PHONE
        // before. The dialogs below make the same choice.
        int layoutFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                WindowManager.LayoutParams.TYPE_PHONE;

        ensureCloseView(layoutFlag);

        FloatingWidget widget = new FloatingWidget();
        // FLAG_NOT_FOCUSABLE leaves key input and focus with whatever is behind the overlay.
        // TRANSLUCENT lets the alpha of the rounded background show through.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutFlag,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        widget.params = params;

        // With TOP|START gravity, x and y are pixel offsets from the top-left corner, which the
        // drag code changes directly. A new overlay starts at the left edge, 100 px down.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = 0;
        params.y = 100;

        // The service context is wrapped in the app theme so theme attributes in the inflated
        // layout resolve.
        android.view.ContextThemeWrapper context = new android.view.ContextThemeWrapper(this, R.style.AppTheme_NoActionBar);
        widget.container = LayoutInflater.from(context).inflate(R.layout.timer_floating_widget, null);
        widget.timeView = widget.container.findViewById(R.id.floating_time);
        widget.nameView = widget.container.findViewById(R.id.floating_name);
        widget.loopsView = widget.container.findViewById(R.id.floating_loops);

        widget.timerWidget = widget.container.findViewById(R.id.floating_timer_widget);

        // Name and name colour are filled here if the timer exists, and refreshWidgetStyle fills
        // them again below.
        TimerData data = queryTimer(getApplicationContext(), dataId);
        if (data != null) {
            widget.nameView.setText(data.name);
            widget.nameColor = data.color;
            widget.nameView.setTextColor(widget.nameColor);
        }

        // Tapping the dial sends AlarmReceiver an action chosen from the timer's state: running
        // pauses, paused resumes, anything else starts. The state is reread on every tap rather
        // than captured here.
        widget.timerWidget.setOnClickListener(v -> {
            TimerData targetData = queryTimer(getApplicationContext(), dataId);
            if (targetData == null) return;

            Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
            if (targetData.isRunning()) {
                intent.setAction("com.lansabex.stopwatch.ACTION_PAUSE_TIMER_FROM_NOTIFICATION");
            } else if (targetData.isPausing()) {
                intent.setAction("com.lansabex.stopwatch.ACTION_RESUME_TIMER_FROM_NOTIFICATION");
            } else {
                intent.setAction("com.lansabex.stopwatch.ACTION_START_TIMER_FROM_NOTIFICATION");
            }
            intent.putExtra("dataId", dataId);
            sendBroadcast(intent);
        });

        // Container clicks open the config dialog. They arrive through performClick from the touch
        // listener below.
        widget.container.setOnClickListener(v -> {
            showConfigDialog(dataId);
        });

        // Drag handler for the whole overlay. ACTION_DOWN stores the window position and the raw
        // touch point and arms a 200 ms timer that shows the close target. Each move places the
        // window at its start position plus the finger's raw delta.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            private int startX, startY;
            private float downRawX, downRawY;
            private final Runnable longPressRunnable = new Runnable() {
                @Override
                public void run() {
                    if (closeView != null) {
                        closeView.setBackgroundResource(R.drawable.timer_close_bg);
                        closeView.setVisibility(View.VISIBLE);
                    }
                }
            };

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = widget.params.x;
                        startY = widget.params.y;
                        downRawX = event.getRawX();
                        downRawY = event.getRawY();

                        handler.postDelayed(longPressRunnable, 200);
                        // Returning true claims the gesture, so the later move and up events come
                        // here.
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // Raw screen coordinates are used because the view itself moves under the
                        // finger. For example, a start of (0, 100) and a drag of (+30, -20) px
                        // puts the window at (30, 80).
                        int dx = (int) (event.getRawX() - downRawX);
                        int dy = (int) (event.getRawY() - downRawY);
                        widget.params.x = startX + dx;
                        widget.params.y = startY + dy;
                        windowManager.updateViewLayout(widget.container, widget.params);

                        // While the close target is showing, its background turns red whenever the
                        // overlay's screen rectangle intersects it.
                        if (closeView != null && closeView.getVisibility() == View.VISIBLE) {
                            if (viewsOverlap(widget.container, closeView)) {
                                closeView.setBackgroundResource(R.drawable.timer_close_bg_red);
                            }
                            else {
                                closeView.setBackgroundResource(R.drawable.timer_close_bg);
                            }
                        }
                        return true;

                    case MotionEvent.ACTION_UP:
                        float upX = event.getRawX();
                        float upY = event.getRawY();
                        // A release within 10 px of the press point on both axes counts as a tap,
                        // however long it was held.
                        boolean isClick2 = Math.abs(upX - downRawX) < 10 && Math.abs(upY - downRawY) < 10;

                        // Cancelling the pending long-press keeps the close target from appearing
                        // after a quick tap.
                        handler.removeCallbacks(longPressRunnable);

                        // Dropping the overlay on the visible close target removes it. Otherwise
                        // the target is hidden, and a short movement is still delivered as a
                        // click.
                        if (closeView != null && closeView.getVisibility() == View.VISIBLE) {
                            boolean overlap = viewsOverlap(widget.container, closeView);
                            closeView.setVisibility(View.GONE);
                            if (overlap) {
                                removeWidget(dataId);
                                return true;
                            }
                        }

                        if (isClick2) v.performClick();
                        return true;

                    // On cancel the gesture ends with no click and no removal, and the close
                    // target is hidden.
                    case MotionEvent.ACTION_CANCEL:
                        handler.removeCallbacks(longPressRunnable);
                        if (closeView != null) {
                            closeView.setVisibility(View.GONE);
                        }
                        return true;
                }
                // Other actions, such as extra pointers, are not consumed.
                return false;
            }
        };
        widget.container.setOnTouchListener(touchListener);

        // The view is attached before styling, so the size work that refreshWidgetStyle posts to
        // the container runs once the container is in a window.
        windowManager.addView(widget.container, widget.params);
        floatingViews.put(dataId, widget);
        activeTimerIds.add(dataId);

        refreshWidgetStyle(dataId, widget);
    }

    /**
     * Applies the stored prefs for dataId to an overlay: background and contrast text colour,
     * name, count-up mode and size. With nothing stored the defaults are 0xAA000000 (black at
     * alpha 170), name hidden, counting down, 48 dp and not maximised. It also runs whenever the
     * config dialog is dismissed, which drops previews that were never saved.
     */
    public final void refreshWidgetStyle(final long dataId, final FloatingWidget widget) {
        SharedPreferences prefs = getSharedPreferences("floating_timer_prefs", Context.MODE_PRIVATE);

        int bgColor = prefs.getInt("bg_color_" + dataId, 0xAA000000);
        boolean showName = prefs.getBoolean("show_name_" + dataId, false);
        boolean countUp = prefs.getBoolean("count_up_" + dataId, false);
        int defaultPx = dpToPx(48);
        int fixedSize = prefs.getInt("size_" + dataId, defaultPx);
        boolean isSizeMax = prefs.getBoolean("size_max_" + dataId, false);

        // The container's background is cast directly, so the layout must give it a
        // GradientDrawable. Its colour is changed in place.
        android.graphics.drawable.GradientDrawable background =
                (android.graphics.drawable.GradientDrawable) widget.container.getBackground();
        background.setColor(bgColor);
        widget.backgroundColor = bgColor;

        // isLightColor true (brightness under 192) gives white text and white dial parts. The
        // default black has brightness 0 and gets white text, while opaque white has brightness
        // 255 and gets black.
        boolean isLight = isLightColor(bgColor);
        widget.textColor = isLight ? Color.WHITE : Color.BLACK;
        widget.timerWidget.setUseWhiteParts(isLight);
        widget.timeView.setTextColor(widget.textColor);
        widget.loopsView.setTextColor(widget.textColor);
        TimerData data = queryTimer(getApplicationContext(),dataId);
        if (data != null) {
            widget.nameView.setText(data.name);
            widget.nameColor = data.color;
            widget.nameView.setTextColor(widget.nameColor);
        }
        widget.nameView.setVisibility(showName ? View.VISIBLE : View.GONE);

        widget.countUp = countUp;

        // Sizing is read later from the container's message queue, after the current layout work.
        // A dial width that is still 0 falls back to 48 dp.
        widget.container.post(() -> {
            if (isSizeMax) {
                fitWidgetToScreen(dataId, widget, null, prefs);
            }
            else {
                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                int currentSize = widget.timerWidget.getWidth();
                if (currentSize == 0) currentSize = dpToPx(48);

                // scale is container width over dial width, so maxAllowedSize is the dial size at
                // which the container would span the screen. For example, a 1080 px screen and a
                // 144 px dial in a 216 px container give scale 1.5 and a 720 px cap. The stored
                // size is cut to the cap and then raised to 48 dp, so the minimum wins when the
                // cap is smaller.
                float scale = (float) widget.container.getWidth() / currentSize;
                int maxAllowedSize = (int) (screenWidth / scale);
                int sizeToApply = Math.min(fixedSize, maxAllowedSize);
                sizeToApply = Math.max(sizeToApply, dpToPx(48));

                ViewGroup.LayoutParams params = widget.timerWidget.getLayoutParams();
                params.width = sizeToApply;
                params.height = sizeToApply;
                widget.timerWidget.setLayoutParams(params);

                // Text scales linearly from 18, 12 and 10 sp at 48 dp. At density 3 (48 dp = 144
                // px), a 288 px dial gets 36, 24 and 20 sp.
                widget.timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f * sizeToApply / dpToPx(48));
                widget.timeView.setTextColor(widget.textColor);
                widget.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f * sizeToApply / dpToPx(48));
                widget.loopsView.setTextColor(widget.textColor);
                widget.loopsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f * sizeToApply / dpToPx(48));
            }
        });
    }

    // Perceived brightness below 192 means the background needs white text.
    public final boolean isLightColor(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // The weights are 299, 587 and 114 per thousand. Pure red gives 255*299/1000 = 76 and pure
        // green gives 149, both under 192.
        int brightness = (red * 299 + green * 587 + blue * 114) / 1000;
        return brightness < 192;
    }

    /**
     * Rounds to the nearest dp. 720 px at density 3 gives 240 dp, and 100 px at 2.75 gives 36.
     */
    public final int pxToDp(int px) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(px / density);
    }

    /**
     * The cast truncates. At density 2.75, 48 dp gives 132 px and 15 dp gives 41 (from 41.25).
     */
    public final int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Creates the close target once per service; later calls return early, so every overlay shares
     * it. It is added hidden and anchored bottom-centre, 100 px above the bottom edge. Afterwards
     * only its visibility and background change.
     */
    public final void ensureCloseView(int layoutFlag) {
        if (closeView != null) return;
        android.view.ContextThemeWrapper context = new android.view.ContextThemeWrapper(this, R.style.AppTheme_NoActionBar);
        closeView = (TextView) LayoutInflater.from(context).inflate(R.layout.timer_floating_close, null);
        closeView.setVisibility(View.GONE);

        closeLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutFlag,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        closeLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        closeLayoutParams.y = 100;
        windowManager.addView(closeView, closeLayoutParams);
    }

    /**
     * Grows the dial to the largest size that keeps the container within the screen width and
     * records it as size_<id> with size_max_<id> true. Resizing can change the container-to-dial
     * ratio, so after applying a size it posts itself again. It stops once the computed size is no
     * larger than the current width, and it never shrinks the dial.
     */
    public final void fitWidgetToScreen(final long dataId, final FloatingWidget widget,Slider slider, final SharedPreferences prefs) {
        widget.container.post(() -> {
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int currentSize = widget.timerWidget.getWidth();
            if (currentSize == 0) currentSize = dpToPx(48);
            float scale = (float) widget.container.getWidth() / currentSize;
            int allowedSize = (int) (screenWidth / scale);
            ViewGroup.LayoutParams params = widget.timerWidget.getLayoutParams();
            if (allowedSize > params.width) {
                params.width = allowedSize;
                params.height = allowedSize;
                widget.timerWidget.setLayoutParams(params);

                widget.timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f * allowedSize / dpToPx(48));
                widget.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f * allowedSize / dpToPx(48));
                widget.loopsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f * allowedSize / dpToPx(48));

                // valueTo is raised before setValue so the new value lies inside the slider's
                // range; both are in dp. A programmatic setValue reports fromUser false, so the
                // size slider's change listener skips it.
                if (slider != null) { slider.setValueTo(pxToDp(allowedSize)); slider.setValue(pxToDp(allowedSize)); }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("size_" + dataId, allowedSize);
                editor.putBoolean("size_max_" + dataId, true);
                editor.apply();

                fitWidgetToScreen(dataId, widget, slider, prefs);
            }
        });
    }

    /**
     * Tests the screen-coordinate rectangles of both views with Rect.intersects, which needs an
     * overlap of positive area. Edges that only touch give false, and so does a null view.
     */
    public final boolean viewsOverlap(View v1, View v2) {
        if (v1 == null || v2 == null) return false;

        int[] loc1 = new int[2];
        int[] loc2 = new int[2];

        v1.getLocationOnScreen(loc1);

        v2.getLocationOnScreen(loc2);

        Rect rect1 = new Rect(
                loc1[0],
                loc1[1], loc1[0] + v1.getWidth(),
                loc1[1] + v1.getHeight());

        Rect rect2 = new Rect(
                loc2[0],
                loc2[1],
                loc2[0] + v2.getWidth(),
                loc2[1] + v2.getHeight());

        boolean isOverlapping = Rect.intersects(rect1, rect2);

        return isOverlapping;
    }

    /**
     * Detaches and forgets the overlay for dataId, then posts a refresh of TimerFragment's list
     * adapter to the main looper if that adapter exists. An unknown id changes nothing, but the
     * service still stops when no overlay is left.
     */
    public final void removeWidget(long dataId) {
        FloatingWidget widget = floatingViews.get(dataId);
        if (widget != null) {
            windowManager.removeView(widget.container);
            floatingViews.remove(dataId);
            activeTimerIds.remove(dataId);

            new Handler(Looper.getMainLooper()).post(() -> {
                RecyclerView.Adapter adapter = TimerFragment.adapter;
                if (adapter != null) adapter.notifyDataSetChanged();
            });
        }
        if (floatingViews.size() == 0) {
            // The loop is stopped before stopSelf so no refresh posts stay queued for a finished
            // service.
            handler.removeCallbacks(updateRunnable);
            stopSelf();
        }
    }

    /**
     * Scans every row for the one whose _ID equals timerId. TimerData is built from the cursor at
     * that position before the cursor is closed; a timer deleted meanwhile gives null.
     */
    public final TimerData queryTimer(Context context, long timerId) {
        TimerTable table = new TimerTable(ThemeColors.getDatabase(context));
        Cursor cursor = table.query(TimerData.COLUMNS, null, null, null);

        // On an empty table the cursor is already after the last row, so the loop is skipped and
        // null is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // The id column is looked up on every row. A missing _ID column (-1) never matches, so
            // the result is null.
            int timerIndex = cursor.getColumnIndex(BaseColumns._ID);
            if (timerIndex != -1 && cursor.getInt(timerIndex) == timerId) {
                break;
            }
            cursor.moveToNext();
        }

        TimerData data = cursor.isAfterLast() ? null : new TimerData(cursor);
        cursor.close();
        return data;
    }

    /**
     * Opens the settings dialog for the overlay of dataId, and does nothing if the overlay or the
     * timer row is gone. Colour, alpha, name and count-up changes preview live on the widget and
     * are saved only by OK, while size changes are saved as the slider moves. Any dismissal reruns
     * refreshWidgetStyle, so unsaved previews fall back to the stored prefs.
     */
    public final void showConfigDialog(final long dataId) {
        FloatingWidget widget = floatingViews.get(dataId);
        if (widget == null) return;

        TimerData timer = queryTimer(getApplicationContext(), dataId);
        if (timer == null) return;

        android.view.ContextThemeWrapper contextDialog = new android.view.ContextThemeWrapper(
                this, R.style.AppTheme_NoActionBar);
        View dialogView = LayoutInflater.from(contextDialog).inflate(R.layout.dialog_floating_timer_config, null);

        LinearLayout container = dialogView.findViewById(R.id.config_container);
        Slider alphaSlider = dialogView.findViewById(R.id.alpha_slider);
        LinearLayout colorList = dialogView.findViewById(R.id.color_list);
        // The colour list's parent is its scroll container. The neutral button later casts it to
        // HorizontalScrollView, so the layout must keep that nesting.
        View colorListScroll = (View) colorList.getParent();
        MaterialSwitch showNameSwitch = dialogView.findViewById(R.id.show_name_switch);
        MaterialSwitch countUpSwitch = dialogView.findViewById(R.id.countup_switch);
        Slider sizeSlider = dialogView.findViewById(R.id.size_slider);

        // Each row is its slider's grandparent and is the one container child left visible while
        // that slider is dragged.
        View firstRow = (View) alphaSlider.getParent().getParent();
        View secondRow = (View) sizeSlider.getParent().getParent();

        TextView labelTransparency = dialogView.findViewById(R.id.label_background_transparency);
        TextView labelBackgroundColor = dialogView.findViewById(R.id.label_background_color);
        TextView labelWidgetSize = dialogView.findViewById(R.id.label_widget_size);

        // Slider thumbs and active tracks take the timer's colour, and inactive tracks are black
        // at alpha 0x33.
        ColorStateList sliderThumbActiveStateList = ColorStateList.valueOf(timer != null ? timer.color : ThemeColors.textColor);
        ColorStateList sliderTrackInactiveStateList = ColorStateList.valueOf(0x33000000);

        alphaSlider.setThumbTintList(sliderThumbActiveStateList);
        alphaSlider.setTrackActiveTintList(sliderThumbActiveStateList);
        alphaSlider.setTrackInactiveTintList(sliderTrackInactiveStateList);

        sizeSlider.setThumbTintList(sliderThumbActiveStateList);
        sizeSlider.setTrackActiveTintList(sliderThumbActiveStateList);
        sizeSlider.setTrackInactiveTintList(sliderTrackInactiveStateList);

        labelTransparency.setTextColor(ThemeColors.textColor);
        labelBackgroundColor.setTextColor(ThemeColors.textColor);
        labelWidgetSize.setTextColor(ThemeColors.textColor);

        showNameSwitch.setTextColor(ThemeColors.textColor);
        ThemeColors.tintSwitch(showNameSwitch, Color.WHITE, timer.color);

        countUpSwitch.setTextColor(ThemeColors.textColor);
        ThemeColors.tintSwitch(countUpSwitch, Color.WHITE, timer.color);

        // Same cap as in refreshWidgetStyle, taken from the overlay's current widths. It becomes
        // the size slider's upper bound.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int currentSize = widget.timerWidget.getWidth();
        if (currentSize == 0) currentSize = dpToPx(48);
        float scale = (float) widget.container.getWidth() / currentSize;
        int maxAllowedSize = (int) (screenWidth / scale);

        View titleView = LayoutInflater.from(contextDialog).inflate(R.layout.dialog_floating_timer_title, null);
        TextView titleTextView = titleView.findViewById(R.id.dialog_title_text);
        ImageButton openAppButton = titleView.findViewById(R.id.open_app_button_icon);
        ImageButton resetButton = titleView.findViewById(R.id.reset_button_icon);

        TextView dialogEndTimeText = titleView.findViewById(R.id.dialog_end_time_text);
        ImageView dialogEndTimeIcon = titleView.findViewById(R.id.dialog_end_time_icon);
        View dialogEndTimeContainer = titleView.findViewById(R.id.dialog_end_time_container);

        // An empty click listener makes the title view clickable, so taps on it land there and do
        // nothing.
        titleView.setOnClickListener(v -> { });

        titleTextView.setText(timer.name);

        // Reset is offered for running or paused timers, and the end time is shown only while
        // running.
        boolean showReset = timer.isRunning() || timer.isPausing();
        boolean showEndTime = timer.isRunning();
        resetButton.setVisibility(showReset ? View.VISIBLE : View.GONE);

        if (showEndTime) {
            // The deadline, in epoch milliseconds, is formatted in the default locale with a
            // 24-hour time. The icon is a repeat symbol when loopTotal is non-zero and a bell
            // otherwise.
            SimpleDateFormat dateFormat = new SimpleDateFormat("E, MMM d yyyy / HH:mm:ss", Locale.getDefault());
            String endTimeText = dateFormat.format(timer.deadline);
            dialogEndTimeText.setText(endTimeText);
            dialogEndTimeText.setTextColor(ThemeColors.textColor);
            int endTimeIcon = (timer.loopTotal != 0) ? R.drawable.ic_repeat_24dp : R.drawable.baseline_notifications_24;
            dialogEndTimeIcon.setImageResource(endTimeIcon);
            dialogEndTimeIcon.setImageTintList(ColorStateList.valueOf(timer.color));
            dialogEndTimeContainer.setVisibility(View.VISIBLE);
        }
        else {
            dialogEndTimeContainer.setVisibility(View.GONE);
        }

        // Stored prefs are read with the same keys and defaults as refreshWidgetStyle to seed the
        // controls.
        SharedPreferences prefs = getSharedPreferences("floating_timer_prefs", Context.MODE_PRIVATE);
        int bgColor = prefs.getInt("bg_color_" + dataId, 0xAA000000);
        boolean showName = prefs.getBoolean("show_name_" + dataId, false);
        boolean countUp = prefs.getBoolean("count_up_" + dataId, false);
        int defaultPx = dpToPx(48);
        int fixedSize = prefs.getInt("size_" + dataId, defaultPx);
        boolean isSizeMax = prefs.getBoolean("size_max_" + dataId, false);

        int minSizePx = dpToPx(48);

        // The background's alpha channel, 0 to 255, seeds the slider; the default colour gives
        // 170.
        alphaSlider.setValue(Color.alpha(bgColor));
        showNameSwitch.setChecked(showName);
        // Both switches change the overlay at once. Their values are saved only when OK is
        // pressed.
        showNameSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (timer != null) widget.nameView.setText(timer.name);
            widget.nameView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        });

        countUpSwitch.setChecked(countUp);
        countUpSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> widget.countUp = isChecked);

        // The slider works in dp, from 48 up to the cap. It starts at the cap when the size was
        // maximised or the stored size exceeds the cap, and otherwise at the stored size but never
        // below 48 dp. For example, at density 3 a stored 400 px under a 720 px cap shows 133 dp.
        sizeSlider.setValueFrom(48f);
        sizeSlider.setValueTo(pxToDp(maxAllowedSize));
        int valueToApply = isSizeMax || fixedSize > maxAllowedSize ?
                maxAllowedSize : Math.max(fixedSize, minSizePx);
        sizeSlider.setValue(pxToDp(valueToApply));

        // One-element arrays let the lambdas below change the selected colour and its check dot.
        // The selection starts as the stored colour forced opaque, and the slider tracks alpha
        // separately.
        final int[] selectedColor = {0xFF000000 | bgColor};
        final View[] selectedCheck = new View[]{null};
        // Check dots keyed by swatch colour. The neutral button uses this map to find the black
        // swatch.
        SparseArray<View> checkViewMap = new SparseArray<>();

        TypedArray colors = getResources().obtainTypedArray(R.array.background_colors);
        // Swatches are added in reverse order of the background_colors array. Each is a 40 dp box
        // with 4 dp side margins holding a circle with 20 dp corners. It also holds a hidden 12 dp
        // centre dot, white or black as isLightColor chooses for contrast.
        for (int i = colors.length() - 1; i >= 0; i--) {
            final int color = Color.parseColor(colors.getString(i));

            FrameLayout circleContainer = new FrameLayout(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    dpToPx(40), dpToPx(40));
            params.setMargins(dpToPx(4), 0, dpToPx(4), 0);

            View colorView = new View(this);
            FrameLayout.LayoutParams colorParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
            shape.setColor(color);
            shape.setCornerRadius(dpToPx(20));
            colorView.setBackground(shape);
            circleContainer.addView(colorView, colorParams);

            final View checkView = new View(this);
            int checkSize = dpToPx(12);
            FrameLayout.LayoutParams checkParams = new FrameLayout.LayoutParams(checkSize, checkSize);
            checkParams.gravity = Gravity.CENTER;
            android.graphics.drawable.GradientDrawable checkShape = new android.graphics.drawable.GradientDrawable();
            checkShape.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            checkShape.setColor(isLightColor(color) ? Color.WHITE : Color.BLACK);
            checkView.setBackground(checkShape);
            checkView.setVisibility(View.GONE);
            circleContainer.addView(checkView, checkParams);

            checkViewMap.put(color, checkView);

            // The stored colour's swatch is pre-checked by comparing RGB only, ignoring alpha.
            if ((selectedColor[0] & 0xFFFFFF) == (color & 0xFFFFFF)) {
                checkView.setVisibility(View.VISIBLE);
                selectedCheck[0] = checkView;
            }

            // Choosing a swatch moves the dot to it and previews the colour on the overlay with
            // the slider's current alpha.
            circleContainer.setOnClickListener(v -> {
                if (selectedCheck[0] != null) selectedCheck[0].setVisibility(View.GONE);
                checkView.setVisibility(View.VISIBLE);
                selectedCheck[0] = checkView;
                selectedColor[0] = color;
                int alpha = (int) alphaSlider.getValue();
                applyWidgetColor(widget, Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)));
            });

            colorList.addView(circleContainer, params);
        }
        // The TypedArray must be recycled once it has been read.
        colors.recycle();

        // Drags re-tint the overlay with the selected RGB. Programmatic changes, such as the
        // neutral reset, are ignored here.
        alphaSlider.addOnChangeListener((Slider.OnChangeListener) (slider, value, fromUser) -> {
            if (fromUser) {
                int color = selectedColor[0];
                int newAlpha = (int) value;
                applyWidgetColor(widget, Color.argb(newAlpha, Color.red(color), Color.green(color), Color.blue(color)));
            }
        });

        // User drags resize the dial and its text live. Reaching the slider's maximum hands off to
        // fitWidgetToScreen, which stores the fitted size with size_max true. Below the maximum,
        // the size in px is stored at once with size_max false, so it survives Cancel.
        sizeSlider.addOnChangeListener((Slider.OnChangeListener) (slider, value, fromUser) -> {
            int newSize = dpToPx((int) value);
            if (fromUser) {
                ViewGroup.LayoutParams layoutParams = widget.timerWidget.getLayoutParams();
                layoutParams.width = layoutParams.height = newSize;
                widget.timerWidget.setLayoutParams(layoutParams);

                widget.timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f * newSize / dpToPx(48));
                widget.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f * newSize / dpToPx(48));
                widget.loopsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f * newSize / dpToPx(48));

                SharedPreferences.Editor editor = prefs.edit();
                if (value >= slider.getValueTo()) {
                    fitWidgetToScreen(dataId, widget, slider, prefs);
                }
                else {
                    editor.putInt("size_" + dataId, newSize);
                    editor.putBoolean("size_max_" + dataId, false);
                    editor.apply();
                }
            }
        });

        androidx.appcompat.app.AlertDialog dialog = new MaterialAlertDialogBuilder(contextDialog)
                .setCustomTitle(titleView)
                .setView(dialogView)
                .setPositiveButton(R.string.ok_btn, (dialogInterface, which) -> {
                    // OK combines the selected RGB with the slider's alpha; for example, alpha 170
                    // on 0xFFFF0000 gives 0xAAFF0000. It then stores every setting, converting the
                    // size from dp to px, and marks the size as maximised when the slider sits at
                    // its upper bound.
                    int color = selectedColor[0];
                    int newAlpha = (int) alphaSlider.getValue();
                    int finalColor = Color.argb(newAlpha,
                            Color.red(color), Color.green(color), Color.blue(color));

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("bg_color_" + dataId, finalColor);
                    editor.putBoolean("show_name_" + dataId, showNameSwitch.isChecked());
                    editor.putBoolean("count_up_" + dataId, countUpSwitch.isChecked());
                    editor.putInt("size_" + dataId, dpToPx((int) sizeSlider.getValue()));
                    boolean sizeMax = sizeSlider.getValue() >= sizeSlider.getValueTo();
                    editor.putBoolean("size_max_" + dataId, sizeMax);
                    editor.apply();

                    refreshWidgetStyle(dataId, widget);
                })
                .setNegativeButton(R.string.cancel_btn, null)
                .setNeutralButton(R.string.default_btn,null)
                .create();

        // Reset closes this dialog and asks for confirmation in a second overlay dialog tinted
        // with the timer's colour. Confirming broadcasts the reset action for dataId to
        // AlarmReceiver.
        resetButton.setOnClickListener(v -> {
            Drawable drawable = AppCompatResources.getDrawable(contextDialog, R.drawable.ic_replay_dialog_24dp);
            if (drawable != null) {
                drawable.setTint(timer.color);
            }
            SpannableString title = new SpannableString(getString(R.string.reset));
            title.setSpan(new ForegroundColorSpan(timer.color), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            androidx.appcompat.app.AlertDialog resetDialog = new MaterialAlertDialogBuilder(contextDialog)
                    .setIcon(drawable)
                    .setTitle(title)
                    .setMessage(R.string.reset_timer_confirm_message)
                    .setPositiveButton(R.string.reset, (dialogInterface, which) -> {
                        Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
                        intent.setAction("com.lansabex.stopwatch.ACTION_RESET_TIMER_FROM_NOTIFICATION");
                        intent.putExtra("dataId", dataId);
                        sendBroadcast(intent);
                    })
                    .setNegativeButton(R.string.cancel_btn, null)
                    .create();

            // A Service has no activity window to attach dialogs to, so the dialog window gets the
            // overlay type before it is shown. Its background is a rounded shape with 20 dp
            // corners in the theme's dialog colour.
            int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;

            if (resetDialog.getWindow() != null) {
                resetDialog.getWindow().setType(flag);
                MaterialShapeDrawable dialogBackground = new MaterialShapeDrawable(
                        ShapeAppearanceModel.builder()
                                .setAllCornerSizes(dpToPx(20))
                                .build());
                dialogBackground.setFillColor(ColorStateList.valueOf(ThemeColors.dialogBackgroundColor));
                resetDialog.getWindow().setBackgroundDrawable(dialogBackground);
            }

            resetDialog.setOnShowListener(d -> {
                // The title, message, icon and buttons exist only once the dialog is shown, so
                // they are tinted in the show listener. The title is found by its framework id
                // name, and any view that is not found is skipped.
                int alertTitleId = getResources().getIdentifier("alertTitle","id", "android");
                TextView alertTitle = resetDialog.findViewById(alertTitleId);
                TextView alertMessage = resetDialog.findViewById(android.R.id.message);
                ImageView alertIcon = resetDialog.findViewById(android.R.id.icon);

                if (alertTitle != null) {
                    alertTitle.setTextColor(timer.color);
                }
                if (alertIcon != null) {
                    alertIcon.setImageTintList(ColorStateList.valueOf(timer.color));
                }
                if (alertMessage != null) {
                    alertMessage.setTextColor(ThemeColors.textColor);
                }

                if (resetDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                    resetDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(timer.color);
                }
                if (resetDialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
                    resetDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ThemeColors.textColor);
                }
            });

            // The config dialog is dismissed first. Its dismiss listener restores the overlay from
            // prefs before the confirmation appears.
            dialog.dismiss();
            resetDialog.show();
        });

        // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK. SINGLE_TOP and
        // REORDER_TO_FRONT reuse a running MainActivity, and the open_timer_list extra goes with
        // the intent.
        openAppButton.setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("open_timer_list", true);
            startActivity(intent);
            dialog.dismiss();
        });

        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                WindowManager.LayoutParams.TYPE_PHONE;

        if (dialog.getWindow() != null) {
            dialog.getWindow().setType(flag);
            MaterialShapeDrawable dialogBackground = new MaterialShapeDrawable(
                    ShapeAppearanceModel.builder()
                            .setAllCornerSizes(dpToPx(20))
                            .build());
            dialogBackground.setFillColor(ColorStateList.valueOf(ThemeColors.dialogBackgroundColor));
            dialog.getWindow().setBackgroundDrawable(dialogBackground);
        }

        // The buttons exist only after show, so their colours, the neutral handler and the slider
        // touch listeners are set up here.
        dialog.setOnShowListener(d -> {
            titleTextView.setTextColor(timer.color);
            openAppButton.setImageTintList(ColorStateList.valueOf(ThemeColors.textColor));
            resetButton.setImageTintList(ColorStateList.valueOf(ThemeColors.textColor));

            if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(timer.color);
            }
            if (dialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ThemeColors.textColor);
            }
            if (dialog.getButton(DialogInterface.BUTTON_NEUTRAL) != null) {
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(ThemeColors.textColor);

                // Setting the neutral button's own click listener here replaces the dialog's
                // handler, so the dialog stays open. It resets the controls and previews them on
                // the overlay without saving: alpha 170, both switches off, black swatch, 48 dp
                // and base text sizes of 18, 12 and 10 sp.
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> {
                    int defaultAlpha = Color.alpha(0xAA000000);
                    alphaSlider.setValue(defaultAlpha);
                    showNameSwitch.setChecked(false);
                    countUpSwitch.setChecked(false);
                    // This setValue is programmatic, so the size listener ignores it and the dial
                    // is resized by hand below.
                    sizeSlider.setValue(48);

                    selectedColor[0] = Color.BLACK;
                    View lastCheck = selectedCheck[0];
                    if (lastCheck != null) lastCheck.setVisibility(View.GONE);
                    // The black dot is found only if the colour array has an entry equal to opaque
                    // 0xFF000000. Otherwise no swatch shows as selected.
                    View blackCheck = checkViewMap.get(selectedColor[0]);
                    if (blackCheck != null) {
                        blackCheck.setVisibility(View.VISIBLE);
                        selectedCheck[0] = blackCheck;
                    }

                    ((HorizontalScrollView) colorListScroll).scrollTo(0, 0);
                    applyWidgetColor(widget, 0xAA000000);
                    int size = dpToPx(48);
                    android.view.ViewGroup.LayoutParams params = widget.timerWidget.getLayoutParams();
                    params.width = params.height = size;
                    widget.timerWidget.setLayoutParams(params);
                    widget.timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
                    widget.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                    widget.loopsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
                    widget.nameView.setVisibility(View.GONE);
                });
            }

            // While a slider is touched, the dialog shrinks to that slider's row. For alpha, the
            // colour label and colour list are hidden as well. In both listeners the title view
            // fills the second-row slot and is hidden.
            Slider.OnSliderTouchListener finalListener =
                    new ConfigAlphaSliderListener(this, container, dialog, firstRow, titleView, labelBackgroundColor, colorListScroll);
            alphaSlider.addOnSliderTouchListener(finalListener);
            sizeSlider.addOnSliderTouchListener(new ConfigSizeSliderListener(this, container, dialog, secondRow, titleView));
        });

        final FloatingWidget finalWidget1 = widget;
        // Every dismissal re-applies the stored prefs, which discards previews that OK did not
        // save.
        dialog.setOnDismissListener(d -> refreshWidgetStyle(dataId, finalWidget1));

        dialog.show();
    }

    /**
     * Static entry point for the slider listeners. It delegates to the given service instance.
     */
    public static void applyDialogVisibility(TimerFloatingService service, LinearLayout container,
                                             androidx.appcompat.app.AlertDialog dialog, View targetView, View sizeRow,
                                             boolean isSizeViewRow, View... variableViews) {
        service.setDialogElementsVisible(container, dialog, targetView, sizeRow, isSizeViewRow, variableViews);
    }

    /**
     * Shows (true) or hides (false) every container child except targetView, plus the given extra
     * views, the three dialog buttons and sizeRow. Hiding also drops the dim and makes the window
     * background transparent, so only targetView stays on screen above the overlay. Showing
     * restores the dim and the rounded 20 dp background.
     */
    public final void setDialogElementsVisible(LinearLayout container, androidx.appcompat.app.AlertDialog dialog,
                                  View targetView, View sizeRow, boolean isSizeViewRow,View... variableViews) {
        int visibility = isSizeViewRow ? View.VISIBLE : View.GONE;

        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child != targetView) {
                child.setVisibility(visibility);
            }
        }

        for (View v : variableViews) {
            if (v != null) v.setVisibility(visibility);
        }

        if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(visibility);
        if (dialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null)
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(visibility);
        if (dialog.getButton(DialogInterface.BUTTON_NEUTRAL) != null)
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(visibility);

        sizeRow.setVisibility(visibility);

        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            if (isSizeViewRow) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                MaterialShapeDrawable dialogBackground = new MaterialShapeDrawable(
                        ShapeAppearanceModel.builder()
                                .setAllCornerSizes(dpToPx(20))
                                .build());
                dialogBackground.setFillColor(ColorStateList.valueOf(ThemeColors.dialogBackgroundColor));
                window.setBackgroundDrawable(dialogBackground);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            window.setAttributes(params);
        }
    }

    /**
     * Preview-only colouring. It updates the background and contrast colours the way
     * refreshWidgetStyle does, but reads and writes no prefs, and the name keeps the timer's
     * colour. Like refreshWidgetStyle, it needs the container background to be a GradientDrawable.
     */
    public final void applyWidgetColor(final FloatingWidget widget, int finalColor) {
        android.graphics.drawable.GradientDrawable background =
                (android.graphics.drawable.GradientDrawable) widget.container.getBackground();
        background.setColor(finalColor);
        widget.backgroundColor = finalColor;

        boolean isLight = isLightColor(finalColor);
        widget.textColor = isLight ? Color.WHITE : Color.BLACK;
        widget.timerWidget.setUseWhiteParts(isLight);
        widget.timeView.setTextColor(widget.textColor);
        widget.nameView.setTextColor(widget.nameColor);
        widget.loopsView.setTextColor(widget.textColor);
    }
}
