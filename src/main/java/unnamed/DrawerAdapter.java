/*
 * Feeds a navigation drawer list in which adapter position 0 is a header and each later position p
 * shows titles[p-1] and icons[p-1], so the list holds one item more than there are titles.
 * onCreateViewHolder builds a DrawerViewHolder that records the inflated padding of its padded
 * view. bindRow then restyles that holder from shared static state: theme colors, stopwatch and
 * timer state, lap and timer counts, the pager's current page and the premium flag. setInsets
 * stores clamped insets and rebinds every row, and applyPadding adds those insets to the recorded
 * padding on each bind. A row click either switches the pager page or starts another screen, and
 * then the drawer closes.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.PremiumActivity;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.StopwatchFragment;
import com.lansabex.stopwatch.settings.SettingsActivity;
import com.lansabex.stopwatch.timer.TimerFragment2;

public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.DrawerViewHolder> {
   /**
    * Assigned only when onCreateViewHolder receives a view type other than 0 or 1.
    */
   public Context context;
   /**
    * Icon resources that run parallel to titles: the row at position p uses index p-1.
    */
   public int[] icons;
   /**
    * Extra left padding stored by setInsets, never negative, added on top of every holder's
    * recorded left padding.
    */
   public int leftInset;
   /**
    * Extra height stored by setInsets, never negative, added only to the header's inflated layout
    * height.
    */
   public int heightOffset;
   /**
    * Extra right padding stored by setInsets, never negative, added on top of every holder's
    * recorded right padding.
    */
   public int rightInset;
   /**
    * Row labels; their length plus one header gives getItemCount, and the row at position 3 takes
    * its label from elsewhere.
    */
   public String[] titles;

   /**
    * Static bridge that the row click listener uses to call launchApp on the enclosing adapter.
    */
   public static void launchAppStatic(DrawerAdapter adapter, Context context) {
      adapter.launchApp(context);
   }

   public DrawerAdapter(String[] titles, int[] icons) {
      this.titles = titles;
      this.icons = icons;
   }

   /**
    * Computes padding from the values recorded when the holder was created plus the current
    * insets, never from the view's present padding, so repeated binds don't stack insets: recorded
    * left 16 with leftInset 24 gives 40 on every call. A null holder, or one without a padded
    * view, is left alone.
    */
   public final void applyPadding(DrawerAdapter.DrawerViewHolder holder) {
      if (holder != null && holder.paddedView != null) {
         if (holder.viewType == 0 && holder.headerLayout != null) {
            ViewGroup.LayoutParams params = holder.headerLayout.getLayoutParams();
            // A non-positive recorded height, such as a WRAP_CONTENT or MATCH_PARENT layout value,
            // has no fixed size to extend, so the header keeps its height.
            if (params != null && holder.headerHeight > 0) {
               int height = holder.headerHeight + this.heightOffset;
               // Writing the params only when the height differs avoids a new layout request on
               // every bind.
               if (params.height != height) {
                  params.height = height;
                  holder.headerLayout.setLayoutParams(params);
               }
            }
         }

         // Only left and right receive insets; top and bottom keep their recorded values.
         holder.paddedView.setPadding(holder.paddingLeft + this.leftInset, holder.paddingTop, holder.paddingRight + this.rightInset, holder.paddingBottom);
      }

   }

   /**
    * Picks the dark logo when the theme background is not dark, so the logo stands out against it.
    */
   public final int getLogoDrawable() {
      return !ThemeColors.isDarkColor(ThemeColors.backgroundColor) ? R.drawable.runerize_logo_vector_dark : R.drawable.runerize_logo_vector;
   }

   // Opens the companion app, falling back to its store page.
   public final void launchApp(Context context) {
      // A null result means the package has no launchable activity on the device, which sends
      // control to the store intents.
      Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.runerize.runningtracker");
      if (intent != null) {
         // NEW_TASK lets the activity start from any context, not only from an activity.
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         context.startActivity(intent);
      } else {
         intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.runerize.runningtracker"));
         // Restricting the intent to the store app's package makes startActivity throw
         // ActivityNotFoundException when that app is missing, which leads to the web fallback.
         intent.setPackage("com.android.vending");
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

         try {
            context.startActivity(intent);
         } catch (ActivityNotFoundException e) {
            intent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.runerize.runningtracker"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
               context.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
               // When neither the store app nor a browser can take the link, the tap has no
               // effect.
               return;
            }
         }

      }
   }

   /**
    * Only position 0 is the header; getItemViewType maps it to type 0 and every other position to
    * type 1.
    */
   public final boolean isHeaderPosition(int position) {
      boolean result;
      if (position == 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * Binds a row by first resetting recycled state (subtitle and separator hidden, badge
    * invisible, icon from icons[]), then applying styling tied to the position, page highlighting
    * and a click listener. Fixed positions: 1 follows the stopwatch, 2 the lap count, 3 the timer
    * and 4 the active timer count. Position 5 is the premium row when isPremium is set and the
    * settings row otherwise, and the companion app row comes right after settings. Header holders
    * (type 0) only get their padding.
    */
   public void bindRow(DrawerAdapter.DrawerViewHolder holder, final int position) {
      if (holder.viewType == 1) {
         this.applyPadding(holder);
         if (position == 3) {
            // The third row's title comes from MainActivity.currentTitle, not from the titles
            // array.
            holder.title.setText(MainActivity.currentTitle);
         } else {
            // Rows sit one past their array index because position 0 is the header, e.g. position
            // 4 reads titles[3].
            holder.title.setText(this.titles[position - 1]);
         }

         // The row layout may lack a subtitle view, hence the check; the subtitle is hidden here
         // and only the companion app row shows it again.
         if (holder.subtitle != null) {
            holder.subtitle.setVisibility(View.GONE);
         }

         holder.icon.setImageResource(this.icons[position - 1]);
         holder.separator.getBackground().setColorFilter(new PorterDuffColorFilter(ThemeColors.neutralColor, PorterDuff.Mode.SRC_IN));
         // Separator and badge are reset on every bind because a holder can be reused for another
         // position; later branches turn them back on where needed.
         holder.separator.setVisibility(View.GONE);
         holder.badge.setVisibility(View.INVISIBLE);
         // A running stopwatch shows its icon in the accent color at full opacity, and any other
         // state dims it to 30%; with a null state the icon keeps whatever filter the holder
         // already had.
         if (position == 1 && StopwatchFragment.state != null) {
            if (StopwatchFragment.state.equals(StopwatchState.RUNNING)) {
               holder.icon.setColorFilter(ThemeColors.accentColor);
               holder.icon.setAlpha(1.0F);
            } else {
               holder.icon.setColorFilter(ThemeColors.neutralColor);
               holder.icon.setAlpha(0.3F);
            }
         }

         if (position == 2) {
            // The lap badge appears only with at least one lap, and its text is white or black to
            // contrast with the accent-tinted badge.
            if (ThemeColors.lapCount >= 1L) {
               holder.badge.setText(String.valueOf(ThemeColors.lapCount));
               if (ThemeColors.isDarkColor(ThemeColors.accentColor)) {
                  holder.badge.setTextColor(Color.WHITE);
               } else {
                  holder.badge.setTextColor(Color.BLACK);
               }

               holder.badge.setVisibility(View.VISIBLE);
               if (StopwatchFragment.state != null) {
                  if (StopwatchFragment.state.equals(StopwatchState.RUNNING)) {
                     holder.icon.setColorFilter(ThemeColors.accentColor);
                     holder.icon.setAlpha(1.0F);
                     holder.secondContainer.getBackground().setAlpha(50);
                  } else {
                     holder.icon.setColorFilter(ThemeColors.neutralColor);
                     holder.icon.setAlpha(0.3F);
                  }
               }

               DrawableCompat.setTintList(DrawableCompat.wrap(holder.badge.getBackground()), ColorStateList.valueOf(ThemeColors.accentColor));
            } else {
               holder.icon.setColorFilter(ThemeColors.neutralColor);
               holder.icon.setAlpha(0.3F);
               holder.badge.setVisibility(View.GONE);
               holder.secondContainer.getBackground().setAlpha(0);
            }
         }

         // The timer row uses the dedicated timer color while running and otherwise dims like the
         // other page rows.
         if (position == 3 && TimerFragment2.timerState != null) {
            if (TimerFragment2.timerState.equals(TimerState.RUNNING)) {
               holder.icon.setColorFilter(ThemeColors.timerColor);
               holder.icon.setAlpha(1.0F);
            } else {
               holder.icon.setColorFilter(ThemeColors.neutralColor);
               holder.icon.setAlpha(0.3F);
            }
         }

         if (position == 4) {
            // The active timer row lights up and shows a count badge once at least one timer is
            // active, e.g. 2 shows "2"; with 0 the badge is removed from layout.
            if (ThemeColors.activeTimerCount >= 1) {
               holder.icon.setColorFilter(ThemeColors.accentColor);
               holder.icon.setAlpha(1.0F);
               holder.badge.setText(String.valueOf(ThemeColors.activeTimerCount));
               holder.badge.setVisibility(View.VISIBLE);
               if (ThemeColors.isDarkColor(ThemeColors.accentColor)) {
                  holder.badge.setTextColor(Color.WHITE);
               } else {
                  holder.badge.setTextColor(Color.BLACK);
               }

               DrawableCompat.setTintList(DrawableCompat.wrap(holder.badge.getBackground()), ColorStateList.valueOf(ThemeColors.accentColor));
            } else {
               holder.icon.setColorFilter(ThemeColors.neutralColor);
               holder.icon.setAlpha(0.3F);
               holder.badge.setVisibility(View.GONE);
            }
         }

         // The premium row shows its separator and a fixed color filter on its icon at full
         // opacity.
         if (ThemeColors.isPremium && position == 5) {
            holder.separator.setVisibility(View.VISIBLE);
            holder.icon.setColorFilter(-23296);
            holder.icon.setAlpha(1.0F);
         }

         // The settings row moves down one place when the extra premium row is shown.
         int settingsPosition = 5;
         if (ThemeColors.isPremium) {
            settingsPosition = 6;
         }

         // The companion app row always directly follows settings: position 6 without premium and
         // 7 with it.
         final int companionAppPosition = settingsPosition + 1;
         if (position == settingsPosition) {
            // Without premium, settings is the first row after the page rows, so it carries the
            // separator; with premium, the premium row above it carries one.
            if (!ThemeColors.isPremium) {
               holder.separator.setVisibility(View.VISIBLE);
            }

            holder.icon.setColorFilter(ThemeColors.accentColor);
            holder.icon.setAlpha(1.0F);
         }

         if (position == companionAppPosition) {
            // Replaces the icon set earlier from icons[] and clears any tint so the logo keeps its
            // own colors.
            holder.icon.setImageResource(this.getLogoDrawable());
            holder.icon.clearColorFilter();
            holder.icon.setAlpha(1.0F);
            if (holder.subtitle != null) {
               holder.subtitle.setText(R.string.drawer_runerize_subtitle);
               holder.subtitle.setTextColor(ThemeColors.neutralColor);
               holder.subtitle.setAlpha(0.72F);
               holder.subtitle.setVisibility(View.VISIBLE);
            }
         }

         // Highlights the row of the page shown in the pager, with page index = position - 1, so
         // page 0 highlights position 1. This block runs last, so it decides the final background
         // alpha. Unselected rows from position 5 on stay fully opaque, while unselected page rows
         // dim to 30%.
         if (MainActivity.viewPager.getCurrentItem() == position - 1) {
            holder.title.setTextColor(ThemeColors.neutralColor);
            holder.title.setAlpha(1.0F);
            holder.secondContainer.getBackground().setAlpha(50);
         } else {
            holder.title.setTextColor(ThemeColors.neutralColor);
            if (position >= 5) {
               holder.title.setAlpha(1.0F);
            } else {
               holder.title.setAlpha(0.3F);
            }

            holder.secondContainer.getBackground().setAlpha(0);
         }

         // Copied into a final local because the listener captures it and settingsPosition is
         // reassigned above.
         final int settingsIndex = settingsPosition;
         // Each bind installs a new listener, replacing the one left from the holder's previous
         // position.
         holder.rowContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Rows that open another screen close the drawer 200 ms later through a Handler on
               // the current thread's looper; page rows switch the pager and close at once.
               if (ThemeColors.isPremium && position == 5) {
                  Intent intent = new Intent(view.getContext(), PremiumActivity.class);
                  view.getContext().startActivity(intent);
                  (new Handler()).postDelayed(new Runnable() {
                     @Override
                     public void run() {
                        MainActivity.drawerLayout.closeDrawer(GravityCompat.START);
                     }
                  }, 200L);
               } else if (position == settingsIndex) {
                  Intent intent = new Intent(view.getContext(), SettingsActivity.class);
                  view.getContext().startActivity(intent);
                  (new Handler()).postDelayed(new Runnable() {
                     @Override
                     public void run() {
                        MainActivity.drawerLayout.closeDrawer(GravityCompat.START);
                     }
                  }, 200L);
               } else if (position == companionAppPosition) {
                  DrawerAdapter.launchAppStatic(DrawerAdapter.this, view.getContext());
                  (new Handler()).postDelayed(new Runnable() {
                     @Override
                     public void run() {
                        MainActivity.drawerLayout.closeDrawer(GravityCompat.START);
                     }
                  }, 200L);
               } else {
                  // Remaining rows are page rows, with position p opening page p-1.
                  MainActivity.viewPager.setCurrentItem(position - 1);
                  MainActivity.drawerLayout.closeDrawer(GravityCompat.START);
               }

            }
         });
      } else {
         this.applyPadding(holder);
      }

   }

   @Override
   public int getItemCount() {
      // One header plus one row per title: seven titles give eight items.
      return this.titles.length + 1;
   }

   @Override
   public int getItemViewType(int position) {
      int type;
      if (this.isHeaderPosition(position)) {
         type = 0;
      } else {
         type = 1;
      }

      return type;
   }

   /**
    * Type 1 inflates a row and type 0 the header; any other type only records the parent's context
    * and returns null.
    */
   @Override
   public DrawerAdapter.DrawerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      DrawerAdapter.DrawerViewHolder holder = null;
      if (viewType == 1) {
         View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_item_row, parent, false);
         holder = new DrawerAdapter.DrawerViewHolder(view, viewType);
      } else if (viewType == 0) {
         View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_header, parent, false);
         holder = new DrawerAdapter.DrawerViewHolder(view, viewType);
      } else {
         this.context = parent.getContext();
      }

      return holder;
   }

   @Override
   public void onBindViewHolder(DrawerAdapter.DrawerViewHolder holder, int position) {
      this.bindRow(holder, position);
   }

   /**
    * Negative values are clamped to 0, e.g. setInsets(-5, 10, 0) stores 0, 10, 0. The whole list
    * is rebound only when a stored value changes, and each bind then applies the new insets
    * through applyPadding.
    */
   public void setInsets(int left, int extraHeight, int right) {
      left = Math.max(0, left);
      extraHeight = Math.max(0, extraHeight);
      right = Math.max(0, right);
      if (this.leftInset != left || this.heightOffset != extraHeight || this.rightInset != right) {
         this.leftInset = left;
         this.heightOffset = extraHeight;
         this.rightInset = right;
         this.notifyDataSetChanged();
      }

   }

   /**
    * Caches the views of one row or of the header, together with the padding and height they had
    * when inflated; applyPadding uses these as the base. viewType decides which fields are filled,
    * and fields of the other kind stay null or 0.
    */
   public static class DrawerViewHolder extends RecyclerView.ViewHolder {
      public RelativeLayout headerLayout;
      /**
       * Header layout height as inflated, 0 when the header has no layout params; applyPadding
       * adds heightOffset to it.
       */
      public int headerHeight;
      /**
       * Recorded paddings of paddedView, taken before any inset was applied.
       */
      public int paddingLeft;
      public int paddingTop;
      public int paddingRight;
      public int paddingBottom;
      public TextView title;
      public TextView subtitle;
      public ImageView icon;
      public View separator;
      public View rowContainer;
      /**
       * The view that receives insets: the row container for rows, and the header content or the
       * header itself for the header.
       */
      public View paddedView;
      public TextView badge;
      public LinearLayout secondContainer;
      public int viewType;
      public View headerContent;

      public DrawerViewHolder(View view, int type) {
         super(view);
         if (type == 1) {
            this.title = view.findViewById(R.id.rowText);
            this.subtitle = view.findViewById(R.id.rowSubtitle);
            this.icon = view.findViewById(R.id.rowIcon);
            this.separator = view.findViewById(R.id.separator);
            this.rowContainer = view.findViewById(R.id.drawer_list_row_container);
            this.badge = view.findViewById(R.id.circleCount);
            this.secondContainer = view.findViewById(R.id.second_container);
            // Padding is recorded here, before any inset is applied, so it holds the layout's own
            // values.
            this.paddedView = this.rowContainer;
            this.capturePadding();
            // The highlight background is tinted once to contrast with the theme background;
            // bindRow afterwards changes only its alpha.
            if (ThemeColors.isDarkColor(ThemeColors.backgroundColor)) {
               this.secondContainer.getBackground().setColorFilter(new PorterDuffColorFilter(-1, PorterDuff.Mode.SRC_IN));
            } else {
               this.secondContainer.getBackground().setColorFilter(new PorterDuffColorFilter(-16777216, PorterDuff.Mode.SRC_IN));
            }

            this.viewType = 1;
         } else {
            this.headerLayout = view.findViewById(R.id.drawer_header);
            this.headerLayout.setBackgroundColor(ThemeColors.accentColor);
            ViewGroup.LayoutParams params = this.headerLayout.getLayoutParams();
            this.headerHeight = 0;
            if (params != null) {
               this.headerHeight = params.height;
            }

            this.headerContent = this.headerLayout.findViewById(R.id.drawer_header_content);
            // Falls back to padding the whole header when it has no inner content view.
            View target = this.headerContent;
            if (target == null) {
               target = this.headerLayout;
            }

            this.paddedView = target;
            this.capturePadding();
            TextView appName = this.headerLayout.findViewById(R.id.app_name_drawer);
            TextView version = this.headerLayout.findViewById(R.id.version_drawer);
            TextView premiumLabel = this.headerLayout.findViewById(R.id.premium_label_drawer);
            ImageView crown = this.headerLayout.findViewById(R.id.premium_crown);
            LinearLayout badgeContainer = this.headerLayout.findViewById(R.id.premium_badge_container);
            // Label and crown colors are chosen from the accent's darkness, like the app name and
            // version text, so they stay readable on the accent-colored header.
            int labelColor = -16777216;
            int crownColor = -1;
            if (ThemeColors.isDarkColor(ThemeColors.accentColor)) {
               labelColor = -1;
               appName.setTextColor(Color.WHITE);
               version.setTextColor(Color.WHITE);
            } else {
               crownColor = -16777216;
               appName.setTextColor(Color.BLACK);
               version.setTextColor(Color.BLACK);
            }

            premiumLabel.setTextColor(labelColor);
            // The premium badge is made visible, and its crown tinted, only for users without
            // premium.
            if (!ThemeColors.isPremium) {
               badgeContainer.setVisibility(View.VISIBLE);
               crown.setColorFilter(crownColor);
            }

            this.viewType = 0;
         }

      }

      // Remembers the view's original padding so insets can be added on top of it.
      public final void capturePadding() {
         // Must run after paddedView is assigned; without a padded view the recorded values stay
         // 0.
         if (this.paddedView != null) {
            this.paddingLeft = this.paddedView.getPaddingLeft();
            this.paddingTop = this.paddedView.getPaddingTop();
            this.paddingRight = this.paddedView.getPaddingRight();
            this.paddingBottom = this.paddedView.getPaddingBottom();
         }
      }
   }
}
