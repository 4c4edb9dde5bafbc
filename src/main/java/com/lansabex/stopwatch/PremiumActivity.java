/*
 * Shows the purchase screen with a lifetime plan and a yearly plan. Prices come through the static
 * MainActivity.billingManager, and its yearly-price callback is the only place productsLoaded is
 * set. Until that callback runs, the yearly card is disabled and the lifetime plan stays selected.
 * updatePlanSelection is the single place that keeps yearlySelected, the card highlights, the text
 * colours and the purchase button label consistent. The purchase button calls the billing
 * manager's purchase method for whichever plan is selected. The window is drawn edge to edge, with
 * the theme background colour and padding for the system bar insets.
 */
package com.lansabex.stopwatch;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import unnamed.ThemeColors;
import unnamed.EdgeToEdgeHelper;

public class PremiumActivity extends AppCompatActivity {

    public View lifetimePlanCard;
    public View yearlyPlanCard;
    public View lifetimePlanIndicator;
    public View yearlyPlanIndicator;
    public ImageView lifetimePlanCheck;
    public ImageView yearlyPlanCheck;
    public TextView lifetimePlanTitle;
    public TextView lifetimePlanSubtitle;
    public TextView yearlyPlanTitle;
    public TextView yearlyDetails;
    public TextView price;
    public TextView yearlyPrice;
    public TextView trialBadge;
    public TextView legalText;
    public Button purchaseButton;
    /**
     * Can be true only once productsLoaded is true, because updatePlanSelection combines the two.
     */
    public boolean yearlySelected;
    /**
     * Set only by the yearly price callback; gates clicks on the yearly card.
     */
    public boolean productsLoaded;
    /**
     * Yearly button label from the price callback; while null, the free-trial string is used.
     */
    public String trialPrice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView, because a theme only affects views inflated
        // after it is set.
        ThemeColors.applyTheme(this);
        setContentView(R.layout.activity_premium);
        // Needs the inflated layout, since it colours the first child of the content view.
        applyContentInsets();
        applyWindowColors();

        ImageButton closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        lifetimePlanCard = findViewById(R.id.lifetime_plan_card);
        yearlyPlanCard = findViewById(R.id.yearly_plan_card);
        lifetimePlanIndicator = findViewById(R.id.lifetime_plan_indicator);
        yearlyPlanIndicator = findViewById(R.id.yearly_plan_indicator);
        lifetimePlanCheck = findViewById(R.id.lifetime_plan_check);
        yearlyPlanCheck = findViewById(R.id.yearly_plan_check);
        lifetimePlanTitle = findViewById(R.id.lifetime_plan_title);
        lifetimePlanSubtitle = findViewById(R.id.lifetime_plan_subtitle);
        yearlyPlanTitle = findViewById(R.id.yearly_plan_title);
        yearlyDetails = findViewById(R.id.premium_yearly_details);
        price = findViewById(R.id.premium_price);
        yearlyPrice = findViewById(R.id.premium_yearly_price);
        trialBadge = findViewById(R.id.yearly_trial_badge);
        legalText = findViewById(R.id.days_free_trial_legal_text);
        purchaseButton = findViewById(R.id.purchase_button);
        // Runs after the lookups because it tints purchaseButton and trialBadge.
        applyAccentColor();

        // Hidden until the callback reports a positive trial length.
        trialBadge.setVisibility(View.GONE);
        legalText.setVisibility(View.GONE);
        yearlyPlanTitle.setText(formatTitleLines(getString(R.string.premium_yearly_subscription)));
        trialBadge.setText(formatTitleLines(getString(R.string.premium_trial_badge)));

        final TextView priceView = price;
        final ProgressBar priceLoader = findViewById(R.id.price_loader);
        // Spinners are visible and prices hidden while the billing manager loads the prices into
        // these views.
        priceLoader.setVisibility(View.VISIBLE);
        priceView.setVisibility(View.GONE);

        final TextView yearlyPriceView = yearlyPrice;
        final ProgressBar yearlyLoader = findViewById(R.id.yearly_price_loader);
        yearlyLoader.setVisibility(View.VISIBLE);
        yearlyPriceView.setVisibility(View.GONE);
        // Starts with the yearly card disabled and the lifetime plan selected, so the purchase
        // button has a valid plan before any price arrives.
        setYearlyCardEnabled(false);
        updatePlanSelection(false);

        // With no billing manager, both prices are marked unavailable and the purchase button is
        // disabled.
        if (MainActivity.billingManager != null) {
            MainActivity.billingManager.loadLifetimePrice(priceView, priceLoader);
            MainActivity.billingManager.loadYearlyPrice(yearlyPriceView, yearlyDetails, yearlyLoader, yearlyPlanCard, new MainActivity.StringIntCallback() {
                @Override
                public void onPriceReady(String value, int trialDays) {
                    // trialPrice must be set before updatePlanSelection(true), which reads it for
                    // the button label.
                    trialPrice = value;
                    productsLoaded = true;
                    updateTrialDaysView(trialDays);
                    setYearlyCardEnabled(true);
                    updatePlanSelection(true);
                }
            });
        } else {
            showPriceUnavailable(priceLoader, yearlyLoader);
        }

        lifetimePlanCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePlanSelection(false);
            }
        });

        yearlyPlanCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps until the yearly product has loaded, even if the card were enabled.
                if (productsLoaded) {
                    updatePlanSelection(true);
                }
            }
        });

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when no billing manager exists; the button is already disabled in
                // that case.
                if (MainActivity.billingManager != null) {
                    if (yearlySelected) {
                        MainActivity.billingManager.purchaseYearly();
                    } else {
                        MainActivity.billingManager.purchaseLifetime();
                    }
                }
            }
        });

        TextView restore = findViewById(R.id.restore_purchase_button);
        restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.billingManager != null) {
                    MainActivity.billingManager.restorePurchases();
                } else {
                    // Without a billing manager, the user sees a failure toast instead.
                    Toast.makeText(PremiumActivity.this, R.string.premium_restore_failed, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public final void updatePlanSelection(boolean selectYearly) {
        // e.g. selectYearly true before the products load leaves yearlySelected false, so the
        // lifetime card stays highlighted.
        yearlySelected = selectYearly && productsLoaded;
        boolean lifetimeSelected = !yearlySelected;

        lifetimePlanCard.setSelected(lifetimeSelected);
        lifetimePlanIndicator.setSelected(lifetimeSelected);
        lifetimePlanCheck.setVisibility(lifetimeSelected ? View.VISIBLE : View.GONE);

        yearlyPlanCard.setSelected(yearlySelected);
        yearlyPlanIndicator.setSelected(yearlySelected);
        yearlyPlanCheck.setVisibility(yearlySelected ? View.VISIBLE : View.GONE);

        int accentColor = ContextCompat.getColor(this, R.color.colorAccent);
        // Keeps the accent's RGB and sets alpha to 0xD9 (217 of 255, about 85%); accent 0xFFFF8800
        // becomes 0xD9FF8800.
        int accentSubduedColor = (accentColor & 0x00FFFFFF) | 0xD9000000;
        // Fixed light colours for the plan that is not selected.
        int primaryText = Color.rgb(247, 236, 229);
        int mutedText = Color.rgb(216, 206, 200);

        lifetimePlanTitle.setTextColor(lifetimeSelected ? accentColor : primaryText);
        lifetimePlanSubtitle.setTextColor(lifetimeSelected ? accentSubduedColor : mutedText);
        price.setTextColor(lifetimeSelected ? accentColor : primaryText);
        yearlyPlanTitle.setTextColor(yearlySelected ? accentColor : primaryText);
        yearlyDetails.setTextColor(yearlySelected ? accentSubduedColor : mutedText);
        yearlyPrice.setTextColor(yearlySelected ? accentColor : primaryText);

        purchaseButton.setText(yearlySelected ? buildTrialButtonText() : buildLifetimeButtonText());
    }

    public final CharSequence buildTrialButtonText() {
        // Uses the price text from the callback when it is present.
        String buttonLabel = trialPrice == null ? getString(R.string.premium_start_free_trial_button) : trialPrice;
        return formatSubtitleText(buttonLabel, 0.65f);
    }

    public final CharSequence buildLifetimeButtonText() {
        String buttonLabel = getString(R.string.premium_purchase_premium_button) + "\n" + getString(R.string.premium_lifetime_subtitle);
        return formatSubtitleText(buttonLabel, 0.65f);
    }

    public final CharSequence formatSubtitleText(String text, float sizeScale) {
        // Only text after the first newline is scaled: "Buy\nOnce" draws "Once" at 0.65 size; text
        // with no newline, or a newline as its last character, is returned unstyled.
        int splitIndex = text.indexOf('\n');
        if (splitIndex < 0 || splitIndex + 1 >= text.length()) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        int subtitleStart = splitIndex + 1;
        spannable.setSpan(new RelativeSizeSpan(sizeScale), subtitleStart, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    public final void setYearlyCardEnabled(boolean enabled) {
        yearlyPlanCard.setEnabled(enabled);
        // Alpha 0.6 dims the card while it is disabled.
        yearlyPlanCard.setAlpha(enabled ? 1f : 0.6f);
    }

    public final void showPriceUnavailable(ProgressBar priceLoader, ProgressBar yearlyLoader) {
        // Loaders may be null; the price views and purchase button are changed regardless.
        if (priceLoader != null) {
            priceLoader.setVisibility(View.GONE);
        }
        if (yearlyLoader != null) {
            yearlyLoader.setVisibility(View.GONE);
        }
        price.setVisibility(View.GONE);
        yearlyPrice.setVisibility(View.GONE);
        yearlyDetails.setText(R.string.premium_purchase_details_unavailable);
        setYearlyCardEnabled(false);
        purchaseButton.setEnabled(false);
        purchaseButton.setAlpha(0.6f);
    }

    public final void updateTrialDaysView(int trialDays) {
        if (trialBadge != null) {
            // Badge and legal text appear only for a positive trial length; the legal string is
            // formatted with the day count.
            trialBadge.setVisibility(trialDays > 0 ? View.VISIBLE : View.GONE);
        }

        if (legalText != null) {
            if (trialDays > 0) {
                legalText.setText(getString(R.string.days_free_trial_legal, trialDays));
                legalText.setVisibility(View.VISIBLE);
            } else {
                legalText.setVisibility(View.GONE);
            }
        }
    }

    public final String formatTitleLines(String title) {
        // null gives an empty string, so setText never receives null.
        if (title == null) {
            return "";
        }
        String trimmed = title.trim();
        int gapIndex = trimmed.indexOf(' ');
        // A title with no space is returned trimmed; otherwise it splits at the first space, e.g.
        // "Yearly plan subscription" becomes "Yearly" and "plan subscription" on two lines.
        if (gapIndex <= 0 || gapIndex >= trimmed.length() - 1) {
            return trimmed;
        }
        return trimmed.substring(0, gapIndex) + "\n" + trimmed.substring(gapIndex + 1).trim();
    }

    public final void applyAccentColor() {
        // The purchase colour comes from hybridOrange, not the colorAccent used for plan
        // highlighting.
        int accentColor = ContextCompat.getColor(this, R.color.hybridOrange);
        ColorStateList accentTint = ColorStateList.valueOf(accentColor);
        Drawable buttonBackground = purchaseButton.getBackground();
        if (buttonBackground != null) {
            // mutate gives this view its own drawable state, so tinting it does not change other
            // views that share the same drawable resource.
            Drawable tinted = DrawableCompat.wrap(buttonBackground.mutate());
            DrawableCompat.setTint(tinted, accentColor);
            purchaseButton.setBackground(tinted);
        } else {
            purchaseButton.setBackgroundColor(accentColor);
        }
        // The tint list is set both through ViewCompat and directly on the button, along with the
        // tinted background.
        ViewCompat.setBackgroundTintList(purchaseButton, accentTint);
        purchaseButton.setBackgroundTintList(accentTint);

        Drawable badgeBackground = trialBadge.getBackground();
        if (badgeBackground != null) {
            Drawable tinted = DrawableCompat.wrap(badgeBackground.mutate());
            DrawableCompat.setTint(tinted, accentColor);
            // The badge is tinted only when it has a background drawable; otherwise it is left
            // unchanged.
            trialBadge.setBackground(tinted);
        }
    }

    /**
     * The status bar takes the background colour, and the navigation bar and its divider take the
     * navigation bar colour.
     */
    public final void applyWindowColors() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        int bgColor = ThemeColors.backgroundColor;
        int fgColor = ThemeColors.navigationBarColor();
        window.getDecorView().setBackgroundColor(bgColor);
        window.setStatusBarColor(bgColor);
        window.setNavigationBarColor(fgColor);
        // The navigation bar divider exists from API 28 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.setNavigationBarDividerColor(fgColor);
        }
        EdgeToEdgeHelper.applyWindowInsetColors(this, ViewCompat.getRootWindowInsets(window.getDecorView()), bgColor, fgColor);

        // A light background asks for dark status-bar icons, and a dark background for light ones.
        boolean lightStatusBar = !ThemeColors.isDarkColor(bgColor);
        boolean lightNavBar = !ThemeColors.isDarkColor(fgColor);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        if (controller != null) {
            controller.setAppearanceLightStatusBars(lightStatusBar);
            // The light navigation-bar appearance is applied only on API 26 and up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                controller.setAppearanceLightNavigationBars(lightNavBar);
            }
        }
    }

    public final void applyContentInsets() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        // With decor fitting turned off, the content view pads itself for the system bars in the
        // listener below.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        final View content = findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        int fgColor = ThemeColors.navigationBarColor();
        content.setBackgroundColor(ThemeColors.backgroundColor);
        window.getDecorView().setBackgroundColor(ThemeColors.backgroundColor);
        View rootChild = getFirstChild(content);
        if (rootChild != null) {
            rootChild.setBackgroundColor(ThemeColors.backgroundColor);
        }
        EdgeToEdgeHelper.applyWindowInsetColors(this, ViewCompat.getRootWindowInsets(content), ThemeColors.backgroundColor, fgColor);
        // Padding is captured once, so each inset pass adds the insets to the layout padding
        // instead of piling up; a top padding of 16 and a 24-pixel status bar give 40 on every
        // pass.
        final int initialLeft = content.getPaddingLeft();
        final int initialTop = content.getPaddingTop();
        final int initialRight = content.getPaddingRight();
        final int initialBottom = content.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
            EdgeToEdgeHelper.applyWindowInsetColors(PremiumActivity.this, insets, ThemeColors.backgroundColor, ThemeColors.navigationBarColor());
            Insets insetsCompat = EdgeToEdgeHelper.computeInsets(PremiumActivity.this, insets);
            v.setPadding(
                    initialLeft + insetsCompat.left,
                    initialTop + insetsCompat.top,
                    initialRight + insetsCompat.right,
                    initialBottom + insetsCompat.bottom
            );
            return insets;
        });
        // Requests an inset pass so the listener runs without waiting for the next layout change.
        ViewCompat.requestApplyInsets(content);
    }

    public final View getFirstChild(View view) {
        // Returns null for a view that is not a group or has no children, and callers skip the
        // colouring in that case.
        if (!(view instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) view;
        if (group.getChildCount() > 0) {
            return group.getChildAt(0);
        }
        return null;
    }
}
