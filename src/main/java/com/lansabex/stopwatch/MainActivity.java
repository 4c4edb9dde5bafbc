/*
 * Hosts the app's four pages (a stopwatch, a chart and two timer fragments) in a swipeable pager,
 * with a navigation drawer and a toolbar whose menu is rebuilt for the current page. Around them
 * it handles user settings, ads, billing, a notification channel and a rating prompt. onCreate
 * builds the UI and starts the consent flow; the consent callback and a one-second delayed post
 * both lead into initAds, which creates the inner BillingManager and, when ads are allowed, loads
 * the banner and interstitial. onStart picks the page from an intent extra or the page onStop
 * saved, and onResume copies settings into public static fields that the pages read.
 * BillingManager handles the remove-ads purchase (it clears the "sda" flag and restarts the
 * activity) and the premium checks and purchases that the paywall uses.
 */
package com.lansabex.stopwatch;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lansabex.stopwatch.timer.TimerFragment;
import com.lansabex.stopwatch.timer.TimerFragment2;

import java.util.ArrayList;
import java.util.List;

import unnamed.DelayStartState;
import unnamed.DrawerAdapter;
import unnamed.EdgeToEdgeHelper;
import unnamed.LapsFragment;
import unnamed.ThemeColors;

/**
 * ConsentManager.Listener lets the ConsentManager created in initConsentManager call back
 * onConsentReady on this activity.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, ConsentManager.Listener{

    /** The page to open (0 stopwatch, 2 timer), put by the notifications and widgets. */
    public static final String EXTRA_OPEN_MODE = "com.lansabex.stopwatch.intent.extra.OPEN_MODE";

    /**
     * The "mode_state" file, which holds the index of the last page shown. onStop writes it and
     * onStart reads it.
     */
    private SharedPreferences modePrefs;
    /**
     * applyPreferences fills these from the default shared preferences on every onResume. They are
     * static so pages and other classes can read them without a reference to this activity, and
     * they keep their last values while the process lives.
     */
    public static boolean startBeep, pauseBeep, resumeBeep, resetBeep, lapBeep, vibrateOnTapEnabled, lapOnPause;
    /**
     * Set through setChartVisible. On page 1, onCreateOptionsMenu shows the lock-chart and
     * fix-chart items only while it is true.
     */
    private boolean chartVisible;
    private boolean drawerOpened;

    /**
     * Fetched again on every applyPreferences. It is static because vibrateOnTap is static.
     */
    private static Vibrator vibrator;
    /**
     * Gate for vibrateOnTap: vibrateOnTap clears it when it vibrates, and a main-looper post sets
     * it back 40 ms later.
     */
    private static boolean vibrateAllowed = true;

    private AdView bannerAd;
    /**
     * Holds the loaded interstitial. The load and content callbacks below reset it to null, and so
     * does checkAdsBlocked when it hides ads.
     */
    public static InterstitialAd interstitialAd;
    private LinearLayout adContainer;
    /**
     * Counts ad opens and clicks across all calls of checkAdsBlocked. Being static, the count
     * survives activity recreation within one process.
     */
    private static int openCount;
    /**
     * Time of the previous checkAdsBlocked call, in epoch milliseconds. Each call compares against
     * it and then overwrites it.
     */
    private static long lastOpenTime;

    private FirebaseAnalytics analytics;

    /**
     * Static so the page-change listener can set titles through MainActivity.toolbar.
     */
    public static Toolbar toolbar;
    /**
     * Label of the third drawer entry and title of page 2. It is read each time setupDrawer or the
     * page listener runs and stays empty until something else assigns it.
     */
    public static String currentTitle = "";

    /**
     * Set to the current instance in onCreate, so after a recreation it points to the newest
     * activity.
     */
    public static AppCompatActivity activeInstance;

    private DrawerAdapter menuAdapter;

    /**
     * Static so onKeyDown, onCreateOptionsMenu and other classes can read the current page.
     * pagerId keeps the pager's view id for getFragmentTag.
     */
    public static CustomViewPager viewPager;
    public static int pagerId;
    private RecyclerView drawerList;
    public static DrawerLayout drawerLayout;

    /**
     * Built once by showRatingDialog and reused by onBackPressed on later back presses.
     */
    private Dialog ratingDialog;
    /**
     * The feedback text box in the rating dialog. onSaveInstanceState reads it when the dialog has
     * been built.
     */
    private TextView feedbackView;
    /**
     * ratingType goes into the feedback e-mail subject ("bad" or "average"). ratingFeedback is the
     * text restored after recreation.
     */
    private String ratingType, ratingFeedback;

    /**
     * Null until initAds or onOptionsItemSelected calls createBillingManager. Each call replaces
     * it with a new instance that has its own connection.
     */
    public static BillingManager billingManager;
    /**
     * Editor for this activity's getPreferences file, created in onCreate. loadAds (reached after
     * onCreate) and the rating dialog write "adHeight" and "ask_rating" through it.
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * Registered while the activity is being constructed, because the Activity Result API requires
     * registration before the activity reaches STARTED. That lets requestNotificationPermission
     * launch it later from a posted runnable.
     */
    public ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> acceptPermissionResult(granted));

    private ConsentManager consentManager;

    /**
     * Proximity-sensor settings for the stopwatch page. The two action strings are read only while
     * the switch is on; otherwise they keep their earlier values, which are null before the first
     * read.
     */
    public static boolean proximityStopwatch;
    public static String proximityMoveStopwatch;
    public static String proximityHoldStopwatch;

    /**
     * Proximity settings for the timer page. They are read the same way as the stopwatch ones,
     * with "start_pause" and "restart" as defaults.
     */
    public static boolean proximityTimer;
    public static String proximityMoveTimer;
    public static String proximityHoldTimer;

    /**
     * Volume-key settings for page 0. onKeyDown uses the switch to decide whether a volume key is
     * consumed.
     */
    public static boolean volumeStopwatch;
    public static String volumeUpStopwatch;
    public static String volumeDownStopwatch;

    /**
     * Volume-key settings for page 2. onKeyDown consumes volume keys there only while volumeTimer
     * is true.
     */
    public static boolean volumeTimer;
    public static String volumeUpTimer;
    public static String volumeDownTimer;

    /** Set while a page shows itself full screen (focus mode); read by computeStatusInsets. */
    private boolean fullscreen;

    /**
     * The outcome of a purchase query through BillingManager.checkPurchases. success is false when
     * billing could not answer; hasPurchase then is false too.
     */
    public interface PurchaseCheckCallback {
        void onPurchaseChecked(boolean success, boolean hasPurchase);
    }

    /**
     * The answer to BillingManager.queryProductDetails. When billing could not connect, the
     * connection's result comes with an empty list.
     */
    public interface ProductDetailsCallback {
        void onProductDetails(BillingResult billingResult, List<ProductDetails> productDetailsList);
    }

    /**
     * Tells the paywall that the yearly price is shown, with the yearly button label (the trial
     * text) and the trial length in days.
     */
    public interface StringIntCallback {
        void onPriceReady(String trialText, int trialDays);
    }

    /** Told when BillingManager could not connect, with the setup's result. */
    private interface BillingFailureListener {
        void onConnectionFailed(BillingResult result);
    }

    /**
     * FragmentPagerAdapter adds each page under the tag "android:switcher:<pager id>:<position>",
     * which is the tag getFragmentTag rebuilds to find live pages.
     */
    public static class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * The stopwatch fragment created most recently by getItem(0). It is not updated when the
         * fragment manager restores an existing fragment.
         */
        StopwatchFragment currentFragment;

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The adapter calls this only when no fragment with the page's tag exists yet; a
            // restored fragment is reused without a call. The position order 0-3 must match the
            // branches in onKeyDown, onCreateOptionsMenu and the title array.
            switch (position) {
                case 0:
                    currentFragment = new StopwatchFragment();
                    return currentFragment;
                case 1:
                    return new LapsFragment();
                case 2:
                    return new TimerFragment2();
                case 3:
                    return new TimerFragment();
                default:
                    return new StopwatchFragment();
            }
        }

        @Override
        public int getCount() {
            // Four pages, so positions run 0 to 3 and the default branch in getItem is never
            // reached.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Generic labels. Visible titles come from the page-change listener in onCreate, not
            // from here.
            return "Section " + (position + 1);
        }

    }

    SectionsPagerAdapter pagerAdapter;

    private static void acceptPermissionResult(Boolean isGranted){

        boolean granted = isGranted;
    }

    // Consent manager methods.
    private void initConsentManager() {
        // The activity is both the context and the listener, so ConsentManager reports back
        // through onConsentReady.
        consentManager = new ConsentManager(this, this);
        consentManager.start();
    }

    @Override
    public void onConsentReady() {
        // One of two ways into initAds; the other is the one-second delayed post in onCreate.
        initAds();
    }

    private void initAds() {
        // Billing is created before the ad checks, so purchases are queried even when ads are
        // already off.
        createBillingManager();
        // Ads load only while the remove-ads purchase is absent (showAds) and the consent manager
        // allows requests.
        if (ThemeColors.showAds) {
            if (consentManager.canRequestAds()) {
                loadAds();
            }
        }
    }
    // End of consent manager methods

    private void createBillingManager(){
        // The constructor starts a connection at once and queries existing purchases, so creating
        // a manager also refreshes the "sda" flag and the premium state.
        billingManager = new BillingManager(this);
    }

    /**
     * Sets up the banner in adContainer and loads one interstitial into the static field. It needs
     * adContainer and prefsEditor from onCreate and is reached only through initAds with showAds
     * true.
     */
    public void loadAds() {
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

       // Muted, so video ads start without sound.
       MobileAds.setAppMuted(true);
       bannerAd = new AdView(this);
       // Adaptive anchored size for the full screen width; see getAdSize.
       bannerAd.setAdSize(getAdSize());
       bannerAd.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
       adContainer.addView(bannerAd);
       // The container is set to the banner's pixel height before any ad arrives. The height is
       // also saved as "adHeight" so the next onCreate can reserve the same space straight away;
       // on a first run that saved height is 0.
       adContainer.getLayoutParams().height = bannerAd.getAdSize().getHeightInPixels(this);
       prefsEditor.putInt("adHeight", adContainer.getLayoutParams().height);
       prefsEditor.apply();
       AdRequest adRequest = new AdRequest.Builder().build();
       bannerAd.loadAd(adRequest);
       bannerAd.setAdListener(new AdListener() {
           @Override
           public void onAdFailedToLoad(LoadAdError adError) {
               // A failed banner is hidden, but the container keeps its reserved height.
               bannerAd.setVisibility(View.GONE);
           }
           @Override
           public void onAdOpened() {
               // Every banner open counts in checkAdsBlocked, and the banner is hidden once that
               // reports ads hidden.
               if (checkAdsBlocked("banner")) {
                   bannerAd.setVisibility(View.GONE);
               }
           }
       });

        String intAdUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";

        // Uses the same request object as the banner. The ad is only stored here; it is shown
        // elsewhere through the static field.
        InterstitialAd.load(this, intAdUnitId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // interstitialAd is null whenever no usable ad is held: after a failed
                        // load, after a failed show, and after onAdDismissedFullScreenContent().
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        // The callback set next resets the field to null whenever the ad can no
                        // longer be shown.
                        interstitialAd = ad;
                        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                interstitialAd = null;
                            }

                            @Override
                            public void onAdClicked() {
                                // A click counts like a banner open. When checkAdsBlocked then
                                // reports ads hidden, all activities of the task are finished and
                                // the process exits.
                                if (checkAdsBlocked("interstitial")) {
                                    finishAffinity();
                                    System.exit(0);
                                }
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                interstitialAd = null;
                            }

                            @Override
                            public void onAdImpression() {

                            }

                            @Override
                            public void onAdShowedFullScreenContent() {

                            }
                        });
                    }
                });
    }

    /**
     * Measures the display width in pixels and divides it by the density to get dp. For example,
     * 1080 px at density 2.625 gives 411 dp after truncation.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // The adaptive banner height is chosen by the ads library for that dp width and the
        // current orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }


    /**
     * Maps the screen_orientation_list_key value to a requested orientation. "portrait" and
     * "landscape" still follow the sensor within that axis, "auto" follows the sensor fully, and
     * "device" or any other string gives SCREEN_ORIENTATION_USER.
     */
    public static int screenOrientationFromSetting(String orientation){

        switch (orientation) {
            case "portrait":
                return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;

            case "landscape":
                return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

            case "device":
                return ActivityInfo.SCREEN_ORIENTATION_USER;
            case "auto":
                return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
            default:
                return ActivityInfo.SCREEN_ORIENTATION_USER;
        }
    }


    /**
     * Builds the drawer rows and the toolbar toggle. It needs drawerList and toolbar, so onCreate
     * calls it after finding them, and it rebuilds the adapter on every call.
     */
    public void setupDrawer() {
        // Four entries in page order plus settings. The third label is copied from currentTitle
        // when the drawer is set up.
        String[] menuValues = {getString(R.string.stopwatch), getString(R.string.chart), (String.valueOf(currentTitle)),
                getString(R.string.timer), getString(R.string.settings)};
        // Icons pair with labels by index, so both arrays must keep the same length and order.
        int[] iconValues = {R.drawable.mode, R.drawable.stopwatch_chart, R.drawable.stopwatch_icon, R.drawable.timer, R.drawable.ic_settings_black_24dp};
        // With ThemeColors.isPremium the adapter shows a premium row at 5 and settings at 6, so the
        // premium entry goes in before settings.
        if (ThemeColors.isPremium) {
            // Both arrays grow from 5 to 6 entries, with the premium entry inserted at index 4.
            menuValues = new String[]{menuValues[0], menuValues[1], menuValues[2], menuValues[3], getString(R.string.premium), menuValues[4]};
            iconValues = new int[]{iconValues[0], iconValues[1], iconValues[2], iconValues[3], R.drawable.crown_premium_24px, iconValues[4]};
        }

        menuAdapter = new DrawerAdapter(menuValues, iconValues);//Deklarujemy adapter
        drawerList.setAdapter(menuAdapter);//Ustawiamy utworzony adapter jako źródło dla naszej listy
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);//Tworzymy LayoutManager ustawiający elementy jeden pod drugim. Podany kontekst jako parametr
        drawerList.setLayoutManager(layoutManager);//Ustawiamy utworzony LayoutManager jako manager dla naszej listy

        // Looked up here rather than in onCreate, so drawerLayout is null until setupDrawer has
        // run.
        drawerLayout = findViewById(R.id.drawer_layout);//Deklarujemy DrawerLayout
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, // Tworzymy dla niego ActionBarDrawerToggle – obiekt ustawiający ikonkę do otwierania drawera. Podajemy mu DrawerLayout, który ma kontrolować
                toolbar, R.string.open_drawer, R.string.close_drawer) {
            @Override public void onDrawerStateChanged(int newState) {
                if (newState == DrawerLayout.STATE_SETTLING) {
                        // drawerOpened is set in onDrawerOpened and cleared in onDrawerClosed. The
                        // refresh (a rebind of the rows) runs only when settling starts while the
                        // drawer is closed.
                        if (!drawerOpened)
                            // when openning and dragged by user
                            menuAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                drawerOpened = true;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                drawerOpened = false;
            }
        };

        // The hamburger and arrow icon takes the theme's text color so it matches the toolbar
        // title.
        drawerToggle.getDrawerArrowDrawable().setColor(ThemeColors.textColor);
        drawerLayout.addDrawerListener(drawerToggle); //Ustawiamy go jako Listener dla DrawerLayout (działa to trochę jak w listach)
        drawerToggle.syncState();//Wywołanie poniższej metody powoduje zsynchronizowanie ikony ActionBarDrawerToggle z aktualnym stanem naszego Drawer (zwłaszcza przydatne gdy mamy już jakieś zapisane preferencje użytkownika)
    }

    /**
     * Creates the silent, high-importance "timer_finish_channel" on Android 8.0 and later. Calling
     * it on every launch is harmless, because the platform keeps an existing channel's user
     * settings when a channel with the same id is created again.
     */
    public void createNotificationChannel() {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create the NotificationChannel

            NotificationChannel channel = new NotificationChannel("timer_finish_channel", "Timer finish", NotificationManager.IMPORTANCE_HIGH);
            // The channel itself plays no sound and does not vibrate; high importance still lets
            // its notifications pop up.
            channel.setSound(null, null);
            channel.enableVibration(false);
            // Register the channel with the system
            NotificationManager notificationManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Copies the user's settings into the static fields and applies the window options. onResume
     * calls it, so changes made in the settings screen take effect on return.
     */
    public void applyPreferences() {
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The defaults ("device", true, "device") leave brightness and orientation to the system
        // while keeping the screen on.
        final String screenBrightness = sharedPrefs.getString("screen_brightness_list_key", "device");
        final boolean keepScreenOn = sharedPrefs.getBoolean("keep_screen_on_key", true);
        final String screenOrientation = sharedPrefs.getString("screen_orientation_list_key", "device");

        // The proximity action strings are read only when the switch is on. For example, with the
        // switch off, proximityMoveStopwatch stays at whatever it held before.
        proximityStopwatch = sharedPrefs.getBoolean("proximity_stopwatch_switch_key", false);
        if (proximityStopwatch) {
            proximityMoveStopwatch = sharedPrefs.getString("proximity_move_stopwatch_list_key", "start_pause");
            proximityHoldStopwatch = sharedPrefs.getString("proximity_hold_stopwatch_list_key", "restart");
        }

        proximityTimer = sharedPrefs.getBoolean("proximity_switch_timer_key", false);
        if (proximityTimer) {
            proximityMoveTimer = sharedPrefs.getString("proximity_move_timer_list_key", "start_pause");
            proximityHoldTimer = sharedPrefs.getString("proximity_hold_timer_list_key", "restart");
        }

        volumeStopwatch = sharedPrefs.getBoolean("volume_stopwatch_switch_key", false);
        if (volumeStopwatch) {
            volumeUpStopwatch = sharedPrefs.getString("volume_up_stopwatch_key", "start_pause");
            volumeDownStopwatch = sharedPrefs.getString("volume_down_stopwatch_key", "lap_restart");
        }

        volumeTimer = sharedPrefs.getBoolean("volume_switch_key_timer", false);
        if (volumeTimer) {
            volumeUpTimer = sharedPrefs.getString("volume_up_timer_key", "start_pause");
            volumeDownTimer = sharedPrefs.getString("volume_down_timer_key", "restart");
        }

        // Beep and vibration flags default to off; "Lap_beep_key" is the key exactly as written,
        // with its capital L.
        startBeep = sharedPrefs.getBoolean("start_beep_key", false);
        pauseBeep = sharedPrefs.getBoolean("pause_beep_key", false);
        resumeBeep = sharedPrefs.getBoolean("resume_beep_key", false);
        resetBeep = sharedPrefs.getBoolean("reset_beep_key", false);
        lapBeep = sharedPrefs.getBoolean("Lap_beep_key", false);
        vibrateOnTapEnabled = sharedPrefs.getBoolean("vibrate_on_tap", false);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        lapOnPause = sharedPrefs.getBoolean("lap_on_pause_key", false);

        // Window brightness 1.0 is full brightness, -1 returns control to the system setting, and
        // 0.01 is near the minimum. Any other string leaves the current window brightness
        // untouched.
        switch (screenBrightness) {
            case "bright":
                final WindowManager.LayoutParams brightLp = getWindow().getAttributes();
                brightLp.screenBrightness = 1.0f;
                getWindow().setAttributes(brightLp);
                break;
            case "device":
                final WindowManager.LayoutParams deviceLp = getWindow().getAttributes();
                deviceLp.screenBrightness = -1.0f;
                getWindow().setAttributes(deviceLp);
                break;
            case "dim":
                final WindowManager.LayoutParams dimLp = getWindow().getAttributes();
                dimLp.screenBrightness = 0.01f;
                getWindow().setAttributes(dimLp);
                break;
        }

        final Window window = getWindow();
        // The flag is cleared explicitly, so turning the setting off takes effect on the next
        // resume.
        if (keepScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        //Set the screen orientation
        this.setRequestedOrientation(screenOrientationFromSetting(screenOrientation));

    }

    /**
     * Rebuilds the tag FragmentPagerAdapter gives its pages. For example, a pager id of 42 and
     * position 2 give "android:switcher:42:2", which findFragmentByTag then resolves to the live
     * page, or to null if that page was never created.
     */
    public static String getFragmentTag(int position) {
        return "android:switcher:" + pagerId + ":" + position;
    }

    /**
     * Vibrates for 40 ms when the setting is on, then blocks further vibrations until the main
     * looper resets vibrateAllowed 40 ms later. For example, two taps 10 ms apart give only one
     * vibration.
     */
    public static void vibrateOnTap() {
        if (vibrateOnTapEnabled && vibrator != null) {
            if (vibrateAllowed) {
                vibrator.vibrate(40);
                vibrateAllowed = false;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        vibrateAllowed = true;
                    }
                }, 40L);
            }
        }
    }

    /**
     * Explains why notifications are needed; its OK button opens this app's notification settings
     * page. The icon and the positive button use the theme accent color.
     */
    private void showNotificationSettingsDialog() {
        final int colorAccent = ThemeColors.accentColor;

        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(MainActivity.this);
        builder.setTitle(R.string.notification_permission_explanation_title);
        final Drawable icon = AppCompatResources.getDrawable(getBaseContext(), R.drawable.ic_notification);
        if (icon != null) {
            DrawableCompat.setTint(DrawableCompat.wrap(icon), colorAccent);
        }
        builder.setIcon(icon);
        builder.setMessage(R.string.notification_permission_explanation_message);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // The settings action used here exists only from Android 8.0.
                // requestNotificationPermission calls this dialog only on Android 13 and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    final Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                    startActivity(intent);
                }
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();

        // getButton returns the button only after the dialog has been shown, so the color is set
        // after show().
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(colorAccent);
    }

    /**
     * On Android 13 and later, when notifications are not yet allowed, it either shows the
     * explanation dialog (when the system says a rationale is due) or launches the permission
     * request. On older versions, or when already granted, it does nothing.
     */
    public void requestNotificationPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                    showNotificationSettingsDialog();
                } else {
                    // The request is posted 100 ms later and skipped if the activity is finishing
                    // by then.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                            }
                        }
                    }, 100L);
                }
            }
        }
    }

    /**
     * On page 0 (when volumeStopwatch is on) or page 2 (when volumeTimer is on), volume keys are
     * consumed so the system volume does not change. Only the first event of a press reaches the
     * page, so holding a key triggers one action; all other keys and pages go to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isVolumeDown = keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
        boolean isVolumeUp = keyCode == KeyEvent.KEYCODE_VOLUME_UP;
        boolean isVolumeKey = isVolumeUp || isVolumeDown;

        if (viewPager.getCurrentItem() == 0) {
            if (volumeStopwatch && isVolumeKey) {
                if (event.getRepeatCount() == 0) {
                    // The page is found by its pager tag and may be null if it was never created.
                    // The key is consumed in that case too.
                    StopwatchFragment stopWatchFragment = (StopwatchFragment) getSupportFragmentManager().findFragmentByTag(getFragmentTag(0));
                    if (stopWatchFragment != null) {
                        stopWatchFragment.handleVolumeKey(keyCode);
                    }
                }
                return true;
            }
        } else if (viewPager.getCurrentItem() == 2) {
            if (volumeTimer && isVolumeKey) {
                if (event.getRepeatCount() == 0) {
                    TimerFragment2 timerFragment = (TimerFragment2) getSupportFragmentManager().findFragmentByTag(getFragmentTag(2));
                    if (timerFragment != null) {
                        timerFragment.handleVolumeKey(keyCode);
                    }
                }
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The order matters: the layout must be set before any findViewById, setupDrawer needs the
     * toolbar and drawerList, and the pager must exist before onStart selects a page.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Consent starts before the rest of the setup, so the consent flow can overlap with
        // building the UI.
        initConsentManager();
        ThemeColors.applyTheme(this);

        analytics = FirebaseAnalytics.getInstance(this);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitleTextColor(ThemeColors.textColor);

        modePrefs = getSharedPreferences("mode_state", Context.MODE_PRIVATE);

        activeInstance = this;

        drawerList = findViewById(R.id.left_drawer);
        drawerList.setHasFixedSize(true);//Ta możliwość zwiększa wydajność działania RecyclerView
        drawerList.setBackgroundColor(ThemeColors.backgroundColor);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            createNotificationChannel();
        }

        // This activity's own preferences file, which holds "sda", "adHeight", "ask_rating",
        // "swUiLocked", "tmUiLocked" and "ChartFixed".
        SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);

        // "sda" stays true until the remove-ads purchase is acknowledged or found, at which point
        // BillingManager writes false.
        ThemeColors.showAds = savedState.getBoolean("sda", true);

        prefsEditor = savedState.edit();

        if (ThemeColors.showAds) {
            // The "hide_invalid" flag is written by checkAdsBlocked. When it is set,
            // ThemeColors.restoreAdsHidden is called with the base context.
            ThemeColors.adsHidden = (getSharedPreferences("hide_invalid", MODE_PRIVATE).getBoolean("invalid", false));

            if (ThemeColors.adsHidden) {

                ThemeColors.restoreAdsHidden(getBaseContext());
            }

        }

        AppBarLayout ablA = findViewById(R.id.app_bar);
        ablA.setBackgroundColor(ThemeColors.backgroundColor);

        // prepare for banner ads
        if (ThemeColors.showAds) {
            // Reserves the banner height saved by loadAds on an earlier run, so the layout does
            // not jump when the ad loads. On a first run the height is 0.
            adContainer = findViewById(R.id.linear_container);
            adContainer.getLayoutParams().height = savedState.getInt("adHeight", 0);
        }

        // initAds runs one second after onCreate on the main thread, in addition to the call from
        // onConsentReady.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initAds();
            }
        }, 1000);

        setupDrawer();

        // Set the navigation bar color.
        getWindow().setNavigationBarColor(ThemeColors.navigationBarColor());
        
        // On Android 6.0 and later, light backgrounds get dark status-bar icons. The call replaces
        // all system UI visibility flags with this one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !ThemeColors.isDarkColor(ThemeColors.backgroundColor)) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(decorView.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                // Titles are indexed by page, so this array must follow the adapter's order. Page
                // 2 shows currentTitle as it is at the moment the page is selected.
                String[] tabTitles = {getString(R.string.stopwatch), getString(R.string.chart), currentTitle, getString(R.string.timer)};
                MainActivity.toolbar.setTitle(tabTitles[i]);
            }
        });
        // Saved so getFragmentTag can build page tags later.
        pagerId = viewPager.getId();
        // Only the initial position. onStart runs afterwards and replaces it with the OPEN_MODE page
        // or else the page saved in "mode_state", which defaults to 0.
        viewPager.setCurrentItem(2);
        // Keeps up to two pages on each side alive. From page 0, pages 1 and 2 stay created; from
        // page 1 or 2, all four pages stay created.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The menu is rebuilt on every scroll frame, so the items that depend on
                // getCurrentItem follow the page that is coming into view.
                invalidateOptionsMenu();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {

            }
        });

        // Ask for postNotification permission
        requestNotificationPermission();
    }


    /**
     * Records one banner open or interstitial click and marks ads hidden when two calls come no
     * more than 60 seconds apart. For example, the first call only stamps the time, and a second
     * call 30 s later sets adsHidden; a second call 90 s later does not, but a third call within
     * 60 s of it does. It returns adsHidden, which may already be true from earlier.
     */
    public boolean checkAdsBlocked(String adType) {
        if (openCount == 0)
            lastOpenTime = System.currentTimeMillis();

        openCount++;

        // The millisecond difference is cast to int and then divided, so whole seconds are rounded
        // down; 60,900 ms counts as 60 and still hides ads.
        int timeDiffSeconds = (int) (System.currentTimeMillis() - lastOpenTime) / 1000;

        // Logs "open_banner" or "open_interstitial", depending on the caller.
        analytics.logEvent("open_" + adType, null);

        if (timeDiffSeconds <= 60 && openCount >= 2) {
            // The hidden state is saved with its time under "HA" in "hide_invalid", so the next
            // onCreate reads it back.
            ThemeColors.adsHidden = true;

            analytics.logEvent("ads_hide", null);
            interstitialAd = null;
            SharedPreferences.Editor editor = getSharedPreferences("hide_invalid", MODE_PRIVATE).edit();
            editor.putLong("HA", System.currentTimeMillis());
            editor.putBoolean("invalid", true);
            editor.apply();
        }

        lastOpenTime = System.currentTimeMillis();

        return ThemeColors.adsHidden;
    }

    /**
     * Rebuilt for the current page every time invalidateOptionsMenu runs, for example on each
     * pager scroll frame. Where an icon is tinted only for light backgrounds, it keeps its
     * drawable's own color on dark ones.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        final MenuItem removeAdsItem = menu.findItem(R.id.action_remove_ads);
        // if we're dealing with a dark theme tint the icon
        if (!ThemeColors.isDarkColor(ThemeColors.backgroundColor)) {
            final Drawable removeAdsIcon = removeAdsItem.getIcon();
            if (removeAdsIcon != null) {
                // since we're modifying the drawable for the menu item make sure to mutate(in order not to affect its other usages) the original drawable for it first
                removeAdsIcon.mutate();
                removeAdsIcon.setColorFilter(ThemeColors.textColor, PorterDuff.Mode.SRC_ATOP);
            }
        }
        // The remove-ads item is shown only while ads are on.
        removeAdsItem.setVisible(ThemeColors.showAds);
        // The focus items belong to the stopwatch and timer pages, which handle them.
        final boolean focusPage = viewPager.getCurrentItem() == 0 || viewPager.getCurrentItem() == 2;
        menu.findItem(R.id.menu_focus_mode).setVisible(focusPage);
        menu.findItem(R.id.menu_focus_layout).setVisible(focusPage);

        // Stopwatch page: the lock icon follows "swUiLocked" (the lock_open drawable in the accent
        // color while locked), and the delay-start icon turns accent while a delayed start is
        // pending.
        if(viewPager.getCurrentItem() == 0){
            menu.findItem(R.id.action_save).setVisible(false);
            menu.findItem(R.id.action_lock_chart).setVisible(false);
            menu.findItem(R.id.action_fix_chart).setVisible(false);
            menu.findItem(R.id.action_reset).setVisible(false);
            if (getPreferences(Context.MODE_PRIVATE).getBoolean("swUiLocked", false)) {
                Drawable lockIcon = menu.findItem(R.id.action_lock_timers).setIcon(R.drawable.lock_open).getIcon();
                int color = ThemeColors.accentColor;
                if (lockIcon != null) {
                    lockIcon.mutate();
                    lockIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                }
            } else {
                int color = ThemeColors.textColor;
                MenuItem unlockItem = menu.findItem(R.id.action_lock_timers).setIcon(R.drawable.ic_lock_black_24dp);
                if (!ThemeColors.isDarkColor(ThemeColors.backgroundColor)) {
                    Drawable lockIcon = unlockItem.getIcon();
                    if (lockIcon != null) {
                        lockIcon.mutate();
                        lockIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }

            int color;
            SharedPreferences prefs = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);
            // The state is stored by enum name in a preferences file named after the package. A
            // missing value reads as INACTIVE, which gives the text color.
            DelayStartState state = DelayStartState.valueOf(prefs.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
            if (!state.equals(DelayStartState.INACTIVE)) {
                color = ThemeColors.accentColor;
            } else {
                color = ThemeColors.textColor;
            }
            Drawable sunIcon = menu.findItem(R.id.action_delay_countdown).setIcon(R.drawable.ic_wb_sunny_black_24dp).getIcon();
            if (sunIcon != null) {
                sunIcon.mutate();
                sunIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
        else if (viewPager.getCurrentItem() == 1) {
            menu.findItem(R.id.action_save).setVisible(false);
            menu.findItem(R.id.action_reset).setVisible(false);
            menu.findItem(R.id.action_lock_timers).setVisible(false);
            menu.findItem(R.id.action_delay_countdown).setVisible(false);
            // "ChartFixed" is read only for the pin icon; both chart items stay hidden unless the
            // chart page reported itself visible.
            boolean chartFixed = getPreferences(Context.MODE_PRIVATE).getBoolean("ChartFixed", false);
            if (chartVisible) {
                menu.findItem(R.id.action_lock_chart).setVisible(true);
                if (!ThemeColors.isDarkColor(ThemeColors.backgroundColor)) {
                    Drawable restoreIcon = menu.findItem(R.id.action_lock_chart).getIcon();
                    if (restoreIcon != null) {
                        restoreIcon.mutate();
                        restoreIcon.setColorFilter(ThemeColors.textColor, PorterDuff.Mode.SRC_ATOP);
                    }
                }

                menu.findItem(R.id.action_fix_chart).setVisible(true);
                // With ThemeColors.chartLockEnabled off, the pin item is hidden. With it on, the
                // pin shows as checked in the accent color when "ChartFixed" is true.
                if (ThemeColors.chartLockEnabled) {
                    if (chartFixed) {
                        menu.findItem(R.id.action_fix_chart).setIcon(R.drawable.fix_pin);
                        Drawable pinIcon = menu.findItem(R.id.action_fix_chart).getIcon();
                        if (pinIcon != null) {
                            pinIcon.mutate();
                            pinIcon.setColorFilter(ThemeColors.accentColor, PorterDuff.Mode.SRC_ATOP);
                        }
                    } else {
                        menu.findItem(R.id.action_fix_chart).setIcon(R.drawable.fix_pin_unchecked);
                        if (!ThemeColors.isDarkColor(ThemeColors.backgroundColor)) {
                            Drawable pinIcon = menu.findItem(R.id.action_fix_chart).getIcon();
                            if (pinIcon != null) {
                                pinIcon.mutate();
                                pinIcon.setColorFilter(ThemeColors.textColor, PorterDuff.Mode.SRC_ATOP);
                            }
                        }
                    }
                } else {
                    menu.findItem(R.id.action_fix_chart).setVisible(false);
                }
            } else {
                menu.findItem(R.id.action_lock_chart).setVisible(false);
                menu.findItem(R.id.action_fix_chart).setVisible(false);
            }
        }

        else if(viewPager.getCurrentItem() == 2){
            menu.findItem(R.id.action_save).setVisible(false);
            menu.findItem(R.id.action_lock_chart).setVisible(false);
            menu.findItem(R.id.action_fix_chart).setVisible(false);
            menu.findItem(R.id.action_reset).setVisible(false);
            int color;
            SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences timerPrefs = getSharedPreferences("timerPrefs", Context.MODE_PRIVATE);
            // The color is stored by the timer under "selectedTimerColor" in "timerPrefs"; without
            // a stored value it reads 0.
            color = timerPrefs.getInt("selectedTimerColor", 0);
            if (savedState.getBoolean("tmUiLocked", false)) {
                Drawable lockIcon = menu.findItem(R.id.action_lock_timers).setIcon(R.drawable.lock_open).getIcon();
                if (lockIcon != null) {
                    lockIcon.mutate();
                    lockIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                }
            } else {
                int textColor = ThemeColors.textColor;
                MenuItem unlockItem = menu.findItem(R.id.action_lock_timers).setIcon(R.drawable.ic_lock_black_24dp);
                if (!ThemeColors.isDarkColor(ThemeColors.backgroundColor)) {
                    Drawable lockIcon = unlockItem.getIcon();
                    if (lockIcon != null) {
                        lockIcon.mutate();
                        lockIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }
            SharedPreferences prefs = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);
            DelayStartState state = DelayStartState.valueOf(prefs.getString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
            if (state.equals(DelayStartState.INACTIVE)) {
                color = ThemeColors.textColor;
            }
            Drawable sunIcon = menu.findItem(R.id.action_delay_countdown).setIcon(R.drawable.ic_wb_sunny_black_24dp).getIcon();
            if (sunIcon != null) {
                sunIcon.mutate();
                sunIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }

        else if(viewPager.getCurrentItem() == 3){
            menu.findItem(R.id.action_save).setVisible(true);
            menu.findItem(R.id.action_lock_chart).setVisible(false);
            menu.findItem(R.id.action_fix_chart).setVisible(false);
            menu.findItem(R.id.action_lock_timers).setVisible(false);
            menu.findItem(R.id.action_delay_countdown).setVisible(false);
            if (!ThemeColors.isDarkColor(ThemeColors.backgroundColor)) {
                Drawable saveIcon = menu.findItem(R.id.action_save).getIcon();
                if (saveIcon != null) {
                    saveIcon.mutate();
                    saveIcon.setColorFilter(ThemeColors.textColor, PorterDuff.Mode.SRC_ATOP);
                }

                Drawable restartIcon = menu.findItem(R.id.action_reset).getIcon();
                if (restartIcon != null) {
                    restartIcon.mutate();
                    restartIcon.setColorFilter(ThemeColors.textColor, PorterDuff.Mode.SRC_ATOP);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        // Only the remove-ads item is handled here, and only while ads are on. Every item, this
        // one included, also goes to super.
        if (id == R.id.action_remove_ads && ThemeColors.showAds) {
            if(billingManager != null) {
                billingManager.launchRemoveAdsPurchase();
            } else {
                // Without a manager, one is created now; the user has to tap again once it has
                // connected.
                createBillingManager();
                Toast.makeText(MainActivity.this,"Billing system did not load please try again.", Toast.LENGTH_SHORT).show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The chart page reports whether its chart is shown; the flag takes effect at the next menu
     * rebuild.
     */
    public void setChartVisible(boolean visible) {
        this.chartVisible = visible;
    }

    /**
     * A page calls this when it enters (true) or leaves (false) its full-screen focus mode.
     */
    public void setFullscreenFlag(boolean fullscreen) {
        // Read by computeStatusInsets, so pages ask again for insets after changing it.
        this.fullscreen = fullscreen;
    }

    /**
     * The padding a page needs for the system bars and the display cutout. While a page is full
     * screen the bars only appear transiently over it, so only the cutout counts then.
     */
    public Insets computeStatusInsets(View view, WindowInsetsCompat insets) {
        // In full screen only the display cutout pads the page. Otherwise EdgeToEdgeHelper
        // decides.
        if (fullscreen && insets != null) {
            return insets.getInsets(WindowInsetsCompat.Type.displayCutout());
        }
        return EdgeToEdgeHelper.computeInsets(this, insets);
    }

    /**
     * Selects the page and reapplies the theme each time the activity becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();

        // A notification or widget names its page in OPEN_MODE; it is used once, then the last page
        // used ("mode_state") applies again.
        viewPager.setCurrentItem(getIntent().getIntExtra(EXTRA_OPEN_MODE, modePrefs.getInt("mode_state", 0)));
        // Removing the extra keeps a later return from the background from reopening the
        // notification's page instead of the last page used.
        getIntent().removeExtra(EXTRA_OPEN_MODE);

        ThemeColors.applyTheme(this);
    }

    /** Delivered before onRestart/onStart when a notification or widget reopens the running app. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep returning the first intent, and the new
        // OPEN_MODE extra would never reach onStart.
        setIntent(intent);
    }

    /**
     * Settings and theme are reapplied on every resume, after onStart has already selected the
     * page.
     */
    @Override
    public void onResume() {
        super.onResume();
        applyPreferences();
        ThemeColors.applyTheme(this);
    }

    @Override
    public void onItemClick(final AdapterView adapterView, final View itemImpl, final int position, long rowId) {

    }

    // this method grabs the rating feedback text before the activity goes down
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only when the rating dialog was built in this instance.
        if (feedbackView != null) {
            outState.putString("rating_feedback", feedbackView.getText().toString());
        }
    }

    // and this puts it back for us
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Null when nothing was saved. showRatingDialog puts this text back into the feedback box
        // when it builds the dialog.
        ratingFeedback = savedInstanceState.getString("rating_feedback");
    }

    // createbox dialog
    public void showRatingDialog(final Activity context, String rating) {

        ratingDialog = new Dialog(context);
        ratingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ratingDialog.setCancelable(true);
        ratingDialog.setContentView(R.layout.rate_box);
        final TextView title = ratingDialog.findViewById(R.id.rating_title);
        title.setText(rating);
        final Button noButton = ratingDialog.findViewById(R.id.noButton);
        final Button emailButton = ratingDialog.findViewById(R.id.send_feedback_email);
        final LinearLayout ratingButtons = ratingDialog.findViewById(R.id.ratingLayout);

        // Empty until the bad or average button sets it; it forms part of the e-mail subject.
        ratingType = "";
        feedbackView = ratingDialog.findViewById(R.id.ratingFeedback);//the actual text edit we use to enter the feedback
        feedbackView.setText(ratingFeedback);//restore the text if the user did accidentally close us

        // "No" closes the prompt and finishes the activity without changing "ask_rating", so the
        // prompt shows again on a later back press.
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ratingDialog.dismiss();
                context.finish();
            }
        });

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // An empty feedback box sends nothing; it only shows a hint.
                if (!feedbackView.getText().toString().isEmpty()) {
                    String version;
                    try {
                        // When the package lookup fails, version stays null and the body reads
                        // "App version: null".
                        version = getBaseContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        version = null;
                        e.printStackTrace();
                    }

                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setType("message/rfc822");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Hybrid Stopwatch: " + ratingType + " rating feedback");
                    intent.putExtra(Intent.EXTRA_TEXT, "App version: " + version + "\n" +
                            " Android version: " + Build.VERSION.RELEASE + "\n" +
                            " Model: " + Build.MODEL + "\n\n" + feedbackView.getText().toString());
                    // Intent.setData clears the type set above, so apps are matched by the mailto:
                    // scheme alone.
                    intent.setData(Uri.parse("mailto:"));
                    try {
                        MainActivity.this.startActivity(Intent.createChooser(intent, "Send mail..."));
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(MainActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                    }

                    // no more nagging
                    prefsEditor.putBoolean("ask_rating", false);
                    prefsEditor.apply();

                    ratingDialog.dismiss();
                    context.finish();
                }else{
                    // nice trick to display a contextual hint
                    feedbackView.setHint("Tap here to start writing.");
                }
            }
        });

        final ImageButton badButton = ratingDialog.findViewById(R.id.ratingBad);
        badButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Bad and average both swap the three rating buttons for the feedback box and the
                // send button, and differ only in ratingType and the analytics event name.
                ratingType = "bad";

                feedbackView.setVisibility(View.VISIBLE);// view the edit text
                ratingButtons.setVisibility(View.GONE);// hide other options

                title.setText("Your feedback is important");
                //activate and show feedback edit
                feedbackView.setActivated(true);
                feedbackView.setPressed(true);
                emailButton.setVisibility(View.VISIBLE);
                analytics.logEvent("ratingSelected_bad", null);
            }
        });

        final ImageButton averageButton = ratingDialog.findViewById(R.id.ratingAverage);
        averageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                ratingType = "average";

                feedbackView.setVisibility(View.VISIBLE);// view the edit text
                ratingButtons.setVisibility(View.GONE);// hide other options

                title.setText("Your feedback is important");
                // activate and show feedback edit
                feedbackView.setActivated(true);
                feedbackView.setPressed(true);
                emailButton.setVisibility(View.VISIBLE);
                analytics.logEvent("ratingSelected_average", null);
            }
        });

        final ImageButton goodButton = ratingDialog.findViewById(R.id.ratingGood);
        goodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                analytics.logEvent("ratingSelected_great", null);

                // Opens the app's listing with the package restricted to the store app, then stops
                // further prompts and finishes like the e-mail path.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.lansabex.stopwatch"));
                intent.setPackage("com.android.vending");
                MainActivity.this.startActivity(intent);

                prefsEditor.putBoolean("ask_rating", false);
                prefsEditor.apply();
                ratingDialog.dismiss();
                context.finish();
            }
        });

        // The window background is set after show() and made transparent, so only the layout's own
        // background is drawn.
        ratingDialog.show();
        if (ratingDialog.getWindow() != null)
            ratingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }


    /**
     * While "ask_rating" is true and the separate "apprater" file has no "dontshowagain", back
     * opens the rating prompt instead of leaving. The prompt's buttons finish the activity;
     * dismissing it leaves the activity open, and the next back press shows the same dialog again.
     */
    @Override
    public void onBackPressed() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        SharedPreferences aRater = getSharedPreferences("apprater", MODE_PRIVATE);
        boolean askRating = prefs.getBoolean("ask_rating", true);

        if (askRating && !aRater.getBoolean("dontshowagain", false)) {
            if (ratingDialog == null){
                showRatingDialog(this, "How would you rate Hybrid Stopwatch & Timer?");
            } else {
                ratingDialog.show();
            }

        } else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();

        // The current page is saved each time the activity stops and is read back by onStart.
        modePrefs = getSharedPreferences("mode_state", Context.MODE_PRIVATE);

        SharedPreferences.Editor t = modePrefs.edit();
        t.putInt("mode_state", viewPager.getCurrentItem());
        t.apply();
    }


    /**
     * An inner class, so it can use the outer activity's preferences, runOnUiThread, finish and
     * startActivity. It receives the results of every billing flow launched on its client through
     * onPurchasesUpdated.
     */
    class BillingManager implements PurchasesUpdatedListener {

        private final Activity activity;
        private final BillingClient billingClient;
        /**
         * Initialized from the outer activity's getPreferences file, the same one onCreate reads
         * "sda" from.
         */
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor purchaseEditor = prefs.edit();

        /**
         * The variant with no failure listener, which launchRemoveAdsPurchase uses; a failed
         * connection then only logs.
         */
        private void connectAndRun(Runnable action) {
            connectAndRun(action, null);
        }

        /**
         * Runs the action at once when the first client check passes. Otherwise it starts a new
         * connection and runs the action only after an OK setup and a second passing check. A
         * failed setup is logged and handed to onFailure when one is given; a disconnect is only
         * logged. Either way the action is dropped.
         */
        private void connectAndRun(Runnable action, BillingFailureListener onFailure) {
            if (billingClient != null) {

                if (billingClient.isReady()) {
                    if (action != null) {
                        action.run();
                    }
                } else {
                    billingClient.startConnection(new BillingClientStateListener() {
                        @Override
                        public void onBillingSetupFinished(BillingResult result) {

                            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                Log.i("BillingManager", "onBillingSetupFinished() response: " + result.getResponseCode());
                                // The action runs only when the client reports ready after an OK
                                // setup; otherwise it is dropped without notice.
                                if (billingClient.isReady()) {
                                    if (action != null) {
                                        action.run();
                                    }
                                }

                            } else {
                                Log.w("BillingManager", "onBillingSetupFinished() error code: " + result.getResponseCode());
                                if (onFailure != null) {
                                    onFailure.onConnectionFailed(result);
                                }
                            }
                        }

                        @Override
                        public void onBillingServiceDisconnected() {
                            Log.w("BillingManager", "onBillingServiceDisconnected()");
                        }
                    });
                }
            }
        }

        /**
         * For an OK result with a list, it acknowledges the first purchase's token. A cancel is
         * only logged, and other errors are ignored.
         */
        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {

            Log.d("BillingManager", "onPurchasesUpdated() response: " + result.getDebugMessage());

            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                // Grant entitlement to the user.
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchases.get(0).getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, purchaseListener);
            }
            // Handle an error caused by a user cancelling the purchase flow.
            else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                Log.d("BillingManager", "onPurchasesUpdated() response: User cancelled" + result.getResponseCode());
            }
        }

        AcknowledgePurchaseResponseListener purchaseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                // A null result is logged with code -1; nothing is written, and no restart
                // happens.
                if (billingResult == null || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.w("BillingManager", "onAcknowledgePurchaseResponse() error code: " + (billingResult != null ? billingResult.getResponseCode() : -1));
                    return;
                }
                // "sda" is written to this activity's getPreferences file. onCreate reads the same
                // file into ThemeColors.showAds, so ads stay removed from the next launch onward.
                purchaseEditor.putBoolean("sda", false);
                purchaseEditor.apply();
                // The restart runs on the UI thread: finish, then a fresh MainActivity with
                // FLAG_ACTIVITY_CLEAR_TOP, whose onCreate reads "sda" false and skips the ad
                // container.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getBaseContext(), R.string.remove_ad_done, Toast.LENGTH_LONG).show();
                        Intent i = new Intent(getBaseContext(), MainActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        finish();
                        startActivity(i);
                    }
                });
            }
        };

        /**
         * Queries the remove-ads product through the SKU API and opens the purchase flow for the
         * first detail returned. When no details come back, a toast is shown instead.
         */
        void launchRemoveAdsPurchase() {
            connectAndRun(new Runnable() {
                @Override
                public void run() {
                    // use sku from Play Store.
                    List<String> skuList = new ArrayList<>();
                    skuList.add("hybrid.remove.ads");

                    SkuDetailsParams.Builder params =
                            SkuDetailsParams.newBuilder();

                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

                    billingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult,
                                                                 List<SkuDetails> skuDetailsList) {
                                    if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                                .setSkuDetails((SkuDetails) skuDetailsList.get(0))
                                                .build();

                                        billingClient.launchBillingFlow(activity, flowParams);
                                    } else {
                                        Toast.makeText(getBaseContext(), "Can´t get purchase details", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                }
            });
        }

        /**
         * Connects at once and checks existing in-app purchases, so a purchase made on another
         * install also removes ads; then checks for premium.
         */
        BillingManager(Activity activity) {
            this.activity = activity;
            billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult result) {

                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.i("BillingManager", "onBillingSetupFinished() response: " + result.getResponseCode());

                        billingClient.queryPurchasesAsync("inapp", new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> list) {
                                // "sda" is first reset to true, so a failed query or an absent
                                // purchase turns ads back on from the next launch.
                                purchaseEditor.putBoolean("sda", true);
                                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK
                                        && list != null) {
                                    for (Purchase purchase : list) {
                                        // Only the first product id of each purchase is compared
                                        // with the remove-ads product.
                                        if (purchase.getSkus().get(0).equals("hybrid.remove.ads")) {
                                            purchaseEditor.putBoolean("sda", false);
                                        }
                                    }
                                }
                                purchaseEditor.apply();
                            }
                        });
                        // The premium check runs silently at connect; a restore repeats it.
                        checkPurchases(BillingManager.this, BillingClient.ProductType.INAPP, new PremiumAccessChecker(BillingManager.this, false));
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Log.w("BillingManager", "onBillingServiceDisconnected()");
                }
            });
        }

        // Premium: a yearly subscription (its free trial is an offer on it) and a lifetime product.
        // The paywall (PremiumActivity) reaches them through MainActivity.billingManager.

        static final String PREMIUM_SUBSCRIPTION_ID = "hybrid_stopwatch_timer_premium";
        static final String PREMIUM_LIFETIME_ID = "hybrid_stopwatch_timer_premium_lifetime";

        /**
         * Gives static helpers and outside classes the activity that owns this manager.
         */
        MainActivity getMainActivity() {
            return MainActivity.this;
        }

        static Activity getActivity(BillingManager billingManager) {
            return billingManager.activity;
        }

        /**
         * Shows the lifetime price, or the unavailable text when billing has no answer for it.
         */
        void loadLifetimePrice(final TextView priceView, final ProgressBar progressBar) {
            queryProductDetails(this, PREMIUM_LIFETIME_ID, BillingClient.ProductType.INAPP, new ProductDetailsCallback() {
                @Override
                public void onProductDetails(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                    final ProductDetails.OneTimePurchaseOfferDetails offer =
                            billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !productDetailsList.isEmpty()
                                    ? productDetailsList.get(0).getOneTimePurchaseOfferDetails() : null;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (offer != null) {
                                priceView.setText(offer.getFormattedPrice());
                            } else {
                                priceView.setText(R.string.premium_price_unavailable);
                            }
                            progressBar.setVisibility(View.GONE);
                            priceView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });
        }

        /**
         * Loads the yearly subscription's price into the paywall; the callback hears when it is
         * shown. Without an answer the yearly option shows the unavailable state instead.
         */
        void loadYearlyPrice(TextView priceView, TextView detailView, ProgressBar progressBar, View optionView, StringIntCallback callback) {
            // PremiumPriceLoader does the work, using the price view's context for formatting the
            // strings.
            new PremiumPriceLoader(this, priceView, detailView, progressBar, optionView, priceView.getContext(), callback).run();
        }

        /** Buys the yearly subscription through its free-trial offer (or its base plan). */
        void purchaseYearly() {
            new TrialStartRunnable(this).run();
        }

        /**
         * Buys the lifetime product with no offer token, since one-time products have none. When
         * no details come back, a toast is shown instead.
         */
        void purchaseLifetime() {
            queryProductDetails(this, PREMIUM_LIFETIME_ID, BillingClient.ProductType.INAPP, new ProductDetailsCallback() {
                @Override
                public void onProductDetails(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || productDetailsList.isEmpty()) {
                        showToast(R.string.premium_purchase_details_unavailable);
                        return;
                    }
                    launchPurchase(BillingManager.this, productDetailsList.get(0), null);
                }
            });
        }

        /**
         * Checks the store for an owned premium: the lifetime product first, then the subscription
         * (PremiumAccessChecker, PremiumCheckFollowUp). A negative outcome is shown to the user
         * (trialFlag true).
         */
        void restorePurchases() {
            checkPurchases(this, BillingClient.ProductType.INAPP, new PremiumAccessChecker(this, true));
        }

        /**
         * Posts to the UI thread, so billing callbacks can call it from whatever thread they run
         * on.
         */
        private void showToast(final int textRes) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity.getBaseContext(), textRes, Toast.LENGTH_LONG).show();
                }
            });
        }

        /**
         * Asks for the details of one product. When billing cannot connect, the callback gets the
         * connection's result and an empty list.
         */
        static void queryProductDetails(final BillingManager billingManager, final String productId, final String productType, final ProductDetailsCallback callback) {
            // The product list holds a single product, so the callback gets at most that one
            // product's details.
            billingManager.connectAndRun(new Runnable() {
                @Override
                public void run() {
                    List<QueryProductDetailsParams.Product> products = new ArrayList<>();
                    products.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(productType)
                            .build());
                    billingManager.billingClient.queryProductDetailsAsync(
                            QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                            new ProductDetailsResponseListener() {
                                @Override
                                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                                    callback.onProductDetails(billingResult, productDetailsList);
                                }
                            });
                }
            }, new BillingFailureListener() {
                @Override
                public void onConnectionFailed(BillingResult result) {
                    callback.onProductDetails(result, new ArrayList<ProductDetails>());
                }
            });
        }

        /**
         * Looks through the owned purchases of one product type for a purchased premium product.
         * When billing cannot connect or the query fails, the callback hears success false.
         */
        static void checkPurchases(final BillingManager billingManager, final String productType, final PurchaseCheckCallback callback) {
            billingManager.connectAndRun(new Runnable() {
                @Override
                public void run() {
                    billingManager.billingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder().setProductType(productType).build(),
                            new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(BillingResult result, List<Purchase> list) {
                                    // Any purchase in the PURCHASED state that contains either
                                    // premium id counts, so pending purchases do not. hasPurchase
                                    // is computed even when the response code is not OK; success
                                    // then reports false.
                                    boolean hasPurchase = false;
                                    for (Purchase purchase : list) {
                                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                                                && (purchase.getProducts().contains(PREMIUM_SUBSCRIPTION_ID)
                                                || purchase.getProducts().contains(PREMIUM_LIFETIME_ID))) {
                                            hasPurchase = true;
                                        }
                                    }
                                    callback.onPurchaseChecked(result.getResponseCode() == BillingClient.BillingResponseCode.OK, hasPurchase);
                                }
                            });
                }
            }, new BillingFailureListener() {
                @Override
                public void onConnectionFailed(BillingResult result) {
                    callback.onPurchaseChecked(false, false);
                }
            });
        }

        /**
         * The end of a premium check: ThemeColors.isPremium follows the store's answer. A change
         * restarts MainActivity, so the drawer, the themes and the pages are set up again for it. trialFlag marks a check the user asked for (restore), whose negative
         * outcome is shown; the check at connect passes false.
         */
        static void onPremiumResolved(final BillingManager billingManager, boolean hasPurchase, boolean trialFlag) {
            Log.i("BillingManager", "Premium check: " + (hasPurchase ? "purchase found" : "no purchase"));
            // The activity is recreated only when the answer changes. For example, isPremium false
            // with a lifetime purchase found sets it true and recreates the activity, so
            // setupDrawer adds the premium row; a repeated equal answer does nothing.
            if (ThemeColors.isPremium != hasPurchase) {
                ThemeColors.isPremium = hasPurchase;
                billingManager.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        billingManager.activity.recreate();
                    }
                });
            }
            // Only a check the user asked for shows a toast, and only when nothing was found.
            if (trialFlag && !hasPurchase) {
                billingManager.showToast(R.string.premium_restore_failed);
            }
        }

        /**
         * Leaves ThemeColors.isPremium unchanged; only a user-requested check shows the
         * restore-failed toast.
         */
        static void onPremiumCheckFailed(BillingManager billingManager, boolean trialFlag) {
            Log.w("BillingManager", "Premium check failed");
            if (trialFlag) {
                billingManager.showToast(R.string.premium_restore_failed);
            }
        }

        static void setOptionVisible(BillingManager billingManager, View optionView, boolean visible) {
            optionView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        /**
         * The yearly option without a price: the spinner and the price go, the detail line says
         * the details are unavailable, and the option stays in view to show it.
         */
        static void showYearlyUnavailable(final BillingManager billingManager, final TextView priceView, final TextView detailView,
                                          final ProgressBar progressBar, final View optionView) {
            // Runs on the UI thread, since callers may be on billing callback threads.
            billingManager.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    priceView.setVisibility(View.GONE);
                    detailView.setText(R.string.premium_purchase_details_unavailable);
                    setOptionVisible(billingManager, optionView, true);
                }
            });
        }

        /**
         * Of the subscription's offers billed yearly, the one with a free trial, else the first
         * one (the base plan). Null when none is billed yearly.
         */
        static ProductDetails.SubscriptionOfferDetails findYearlyOffer(BillingManager billingManager, ProductDetails productDetails) {
            // For example, with offer A billed only P1Y and offer B with a free P1W phase followed
            // by P1Y, A is kept as the fallback and B is returned. An offer list with only monthly
            // billing returns null.
            List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
            if (offers == null) {
                return null;
            }
            ProductDetails.SubscriptionOfferDetails yearlyOffer = null;
            for (ProductDetails.SubscriptionOfferDetails offer : offers) {
                boolean yearly = false;
                for (ProductDetails.PricingPhase phase : offer.getPricingPhases().getPricingPhaseList()) {
                    // An offer counts as yearly if any of its phases bills P1Y, including the
                    // phase that follows a trial.
                    if ("P1Y".equals(phase.getBillingPeriod())) {
                        yearly = true;
                    }
                }
                if (!yearly) {
                    continue;
                }
                if (getTrialDays(billingManager, offer) > 0) {
                    return offer;
                }
                if (yearlyOffer == null) {
                    yearlyOffer = offer;
                }
            }
            return yearlyOffer;
        }

        /**
         * The launch result is only logged; the purchase outcome arrives later in
         * onPurchasesUpdated.
         */
        static void launchPurchase(BillingManager billingManager, ProductDetails productDetails, String offerToken) {
            BillingFlowParams.ProductDetailsParams.Builder productParams =
                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);
            // Subscriptions are bought through one of their offers; one-time products have none.
            if (offerToken != null) {
                productParams.setOfferToken(offerToken);
            }
            List<BillingFlowParams.ProductDetailsParams> productParamsList = new ArrayList<>();
            productParamsList.add(productParams.build());
            BillingResult result = billingManager.billingClient.launchBillingFlow(billingManager.activity,
                    BillingFlowParams.newBuilder().setProductDetailsParamsList(productParamsList).build());
            Log.i("BillingManager", "launchBillingFlow() response: " + result.getResponseCode());
        }

        /**
         * The free phase's length in days (its billing period times its cycles): P3D gives 3,
         * P1W 7, P1M 30. 0 when the offer has no free phase.
         */
        static int getTrialDays(BillingManager billingManager, ProductDetails.SubscriptionOfferDetails offer) {
            // Only the first free phase counts. An unmatched period format gives 0, and years,
            // months, weeks and days add up.
            for (ProductDetails.PricingPhase phase : offer.getPricingPhases().getPricingPhaseList()) {
                if (phase.getPriceAmountMicros() == 0) {
                    java.util.regex.Matcher period = java.util.regex.Pattern
                            .compile("P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)W)?(?:(\\d+)D)?")
                            .matcher(phase.getBillingPeriod());
                    if (!period.matches()) {
                        return 0;
                    }
                    int[] daysPerUnit = {365, 30, 7, 1};
                    int days = 0;
                    for (int unit = 0; unit < daysPerUnit.length; unit++) {
                        if (period.group(unit + 1) != null) {
                            days += Integer.parseInt(period.group(unit + 1)) * daysPerUnit[unit];
                        }
                    }
                    // The period is multiplied by the cycle count, with 0 treated as 1. For
                    // example, P1M with 2 cycles gives 60, and P1W1D with 1 cycle gives 8.
                    return days * Math.max(1, phase.getBillingCycleCount());
                }
            }
            return 0;
        }

        /**
         * What the offer costs first: "Free" for a free trial, else its first phase's price.
         */
        static String getBasePrice(BillingManager billingManager, Context context, ProductDetails.SubscriptionOfferDetails offer) {
            List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
            // An offer with no phases gives an empty string.
            if (phases.isEmpty()) {
                return "";
            }
            ProductDetails.PricingPhase first = phases.get(0);
            return first.getPriceAmountMicros() == 0 ? context.getString(R.string.premium_price_free) : first.getFormattedPrice();
        }

        /** The trial length for the button label, e.g. "7-day". */
        static String getTrialText(BillingManager billingManager, Context context, ProductDetails.SubscriptionOfferDetails offer) {
            // The days from getTrialDays go into the premium_trial_length format string; an offer
            // without a free phase gives 0.
            return context.getString(R.string.premium_trial_length, getTrialDays(billingManager, offer));
        }

        /**
         * The yearly price that follows an introductory phase (the trial); empty when the offer is
         * just the yearly price.
         */
        static String getYearlyPrice(BillingManager billingManager, ProductDetails.SubscriptionOfferDetails offer) {
            List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
            // With two or more phases, the last phase's price is returned. For example, a free P1W
            // phase followed by a yearly phase gives the yearly formatted price.
            if (phases.size() < 2) {
                return "";
            }
            return phases.get(phases.size() - 1).getFormattedPrice();
        }
    }
}
