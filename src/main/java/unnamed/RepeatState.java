/*
 * Edits a timer's alarm settings through four on/off switches and two tone buttons. Each change
 * goes to a statically held listener as a four-digit code plus a JSON string holding two tone
 * URIs. onCreateView splits the incoming code into per-switch flags, restores the URIs from the
 * saved JSON, labels the buttons and picks their icons, then tints everything. The views, colors,
 * icons, autoRepeat and the listener are static, so the static methods restyle whichever view
 * currently exists, and onDestroyView nulls the views so those methods then skip view work.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.lansabex.stopwatch.R;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.List;

public class RepeatState extends Fragment {

    /**
     * Four-digit settings code from newInstance; onCreateView reads one digit per switch from it.
     */
    public int timerCode;
    /**
     * Static so static methods such as applyColors can reach the live views; assigned in
     * onCreateView and nulled in onDestroyView.
     */
    public static MaterialSwitch vibrationSwitch;
    public static MaterialSwitch soundSwitch;
    public static MaterialSwitch vibrationRepeatSwitch;
    public static MaterialSwitch soundRepeatSwitch;
    /**
     * Chooses the title text in updateTitle; shared by every instance because it is static.
     */
    public static boolean autoRepeat;
    public static TextView timerAlarmTitle;
    /**
     * Per-switch flag where "1" means checked and "8" means unchecked. The switch listeners join
     * the four flags into code, so vibration on with the rest off gives "1888".
     */
    public String vibrationFlag = "8";
    public String soundFlag = "8";
    public String vibrationRepeatFlag = "8";
    public String soundRepeatFlag = "8";
    /**
     * Latest string form of the four flags; the tone callbacks report it unchanged.
     */
    public String code;
    /**
     * Static tint shared by newInstance, applyColors and the ToneChooser constructor calls.
     */
    public static int tintColor;
    /**
     * Black or white, picked in applyColors from the darkness of tintColor, for button text and
     * icons.
     */
    public static int textColor;
    public static Button timerToneButton;
    public static Button repeatToneButton;
    /**
     * Drawable resource ids chosen by updateIcons and read by applyColors when it builds the
     * button icons.
     */
    public static int timerIcon;
    public static int repeatIcon;
    /**
     * Tone URIs. setToneLabel replaces them with the bundled defaults when they are null or
     * resolve to no Ringtone.
     */
    public Uri timerUri;
    public Uri repeatUri;
    /**
     * One-element JSON array with keys uriTimer and uriRepeat, written by saveUris and sent with
     * every listener call.
     */
    public String savedJson;

    /**
     * Static, so each newInstance call replaces the listener that every instance reports to.
     */
    public static ToneSelectionListener listener;
    public interface ToneSelectionListener {
        /**
         * code arrives as an int, so the string "1818" is reported as 1818.
         */
        void onSettingsChanged(int code, String savedJson);
    }




    /**
     * timerCode and savedJson are stored on the new instance. The color, autoRepeat and listener
     * go into static fields, which overwrites them for any other instance.
     */
    public static RepeatState newInstance(int toneCode,
                                          ToneSelectionListener lis,
                                          int col,
                                          String json,
                                          boolean b) {
        RepeatState f = new RepeatState();
        f.timerCode = toneCode;
        tintColor = col;
        f.savedJson = json;
        autoRepeat = b;
        listener = lis;
        return f;
    }

    /**
     * Refreshes the title at once if a view exists; otherwise onCreateView applies the value
     * later.
     */
    public static void setAutoRepeat(boolean b) {
        autoRepeat = b;
        updateTitle();
    }

    /**
     * Does nothing unless onCreateView has assigned the switches and both tone buttons and
     * onDestroyView has not yet cleared them.
     */
    public static void applyColors(int color, Context context) {

        // Stored before the null check, so a later onCreateView tints with this color even when no
        // view exists now.
        tintColor = color;

        // Text color based on background darkness
        textColor = ThemeColors.isDarkColor(color) ? 0xFFFFFFFF : 0xFF000000;
        // Without views, only tintColor and textColor change.
        if (vibrationSwitch == null) return;

        // Switches
        ThemeColors.tintSwitch(vibrationSwitch, vibrationSwitch.isChecked(), color);
        ThemeColors.tintSwitch(soundSwitch, soundSwitch.isChecked(), color);
        ThemeColors.tintSwitch(vibrationRepeatSwitch, vibrationRepeatSwitch.isChecked(), color);
        ThemeColors.tintSwitch(soundRepeatSwitch, soundRepeatSwitch.isChecked(), color);

        // Unchecked switches are dimmed to 30% opacity.
        vibrationSwitch.setAlpha(vibrationSwitch.isChecked() ? 1f : 0.3f);
        soundSwitch.setAlpha(soundSwitch.isChecked() ? 1f : 0.3f);
        vibrationRepeatSwitch.setAlpha(vibrationRepeatSwitch.isChecked() ? 1f : 0.3f);
        soundRepeatSwitch.setAlpha(soundRepeatSwitch.isChecked() ? 1f : 0.3f);

        // Each tone button follows its sound switch: checked gives the tint at full opacity,
        // unchecked gives white at 50/255. The switch listeners do not call this method, so the
        // buttons change only on the next applyColors call.
        if (soundSwitch.isChecked()) {
            timerToneButton.setBackgroundTintList(ColorStateList.valueOf(color));
            timerToneButton.getBackground().setAlpha(255);
        } else {
            timerToneButton.setBackgroundTintList(ColorStateList.valueOf(0xFFFFFFFF));
            timerToneButton.getBackground().setAlpha(50); // ~20% alpha
        }
        if (soundRepeatSwitch.isChecked()) {
            repeatToneButton.setBackgroundTintList(ColorStateList.valueOf(color));
            repeatToneButton.getBackground().setAlpha(255);
        } else {
            repeatToneButton.setBackgroundTintList(ColorStateList.valueOf(0xFFFFFFFF));
            repeatToneButton.getBackground().setAlpha(50);
        }
        timerToneButton.setTextColor(textColor);
        repeatToneButton.setTextColor(textColor);

        // Icon ids come from updateIcons. A missing drawable stays null and leaves that side of
        // the button empty.
        Drawable timerDrawable = ContextCompat.getDrawable(context, timerIcon);
        if (timerDrawable != null) {
            timerDrawable = DrawableCompat.wrap(timerDrawable);
            DrawableCompat.setTint(timerDrawable, textColor);
        }

        Drawable repeatDrawable = ContextCompat.getDrawable(context, repeatIcon);
        if (repeatDrawable != null) {
            repeatDrawable = DrawableCompat.wrap(repeatDrawable);
            DrawableCompat.setTint(repeatDrawable, textColor);
        }

        Drawable arrow = ContextCompat.getDrawable(context, R.drawable.ic_expand_more_24dp);
        if (arrow != null) {
            arrow = DrawableCompat.wrap(arrow);
            DrawableCompat.setTint(arrow, textColor);
        }
        // The left slot holds the tone icon and the right slot the expand arrow; both buttons
        // share the same arrow drawable.
        timerToneButton.setCompoundDrawablesWithIntrinsicBounds(timerDrawable, null, arrow, null);
        repeatToneButton.setCompoundDrawablesWithIntrinsicBounds(repeatDrawable, null, arrow, null);
    }

    /**
     * Returns quietly when no view exists.
     */
    public static void updateTitle() {
        if (timerAlarmTitle == null) return;

        timerAlarmTitle.setText(
                autoRepeat ? R.string.auto_repeat_finish_alarm : R.string.timer_alarm);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.tone_picker_fragment, container, false);

        timerAlarmTitle = view.findViewById(R.id.timer_alarm_title);
        // Sets the title straight away from the static autoRepeat, which newInstance may already
        // have set.
        updateTitle();


        vibrationSwitch = view.findViewById(R.id.vibration_switch);
        soundSwitch = view.findViewById(R.id.sound_switch);
        vibrationRepeatSwitch = view.findViewById(R.id.vibration_switch_repeat);
        soundRepeatSwitch = view.findViewById(R.id.sound_switch_repeat);

        // Switch icons are set only when the fragment has a context.
        Context ctx = getContext();
        if (ctx != null) {
            vibrationSwitch.setCompoundDrawablesWithIntrinsicBounds(
                    AppCompatResources.getDrawable(ctx, R.drawable.ic_vibration_24dp), null, null, null);
            soundSwitch.setCompoundDrawablesWithIntrinsicBounds(
                    AppCompatResources.getDrawable(ctx, R.drawable.ic_volume_up_24dp), null, null, null);
            vibrationRepeatSwitch.setCompoundDrawablesWithIntrinsicBounds(
                    AppCompatResources.getDrawable(ctx, R.drawable.ic_vibration_24dp), null, null, null);
            soundRepeatSwitch.setCompoundDrawablesWithIntrinsicBounds(
                    AppCompatResources.getDrawable(ctx, R.drawable.ic_volume_up_24dp), null, null, null);
        }

        /* ---------- parse timerCode ---------- */

        code = String.valueOf(timerCode);
        // Digits map in order to vibration, sound, vibration-repeat, sound-repeat. For example,
        // 1881 turns on vibration and sound-repeat only. Fewer than four digits read as 1111, as
        // the alarm reads them, so all switches start checked.
        if (code.length() < 4) {
            code = String.valueOf(1111);
        }
        // Each flag is one character of code, so an incoming 1881 gives flags 1, 8, 8, 1.
        vibrationFlag = code.substring(0, 1);
        soundFlag = code.substring(1, 2);
        vibrationRepeatFlag = code.substring(2, 3);
        soundRepeatFlag = code.substring(3, 4);

        vibrationSwitch.setChecked(vibrationFlag.equals("1"));
        soundSwitch.setChecked(soundFlag.equals("1"));
        vibrationRepeatSwitch.setChecked(vibrationRepeatFlag.equals("1"));
        soundRepeatSwitch.setChecked(soundRepeatFlag.equals("1"));

        // --- Report switch changes to the listener ---

        vibrationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    vibrationFlag = "1";
                } else {
                    vibrationFlag = "8";
                }
                // Joining the four flags always yields four characters. Because a leading "1" or
                // "8" is never zero, the int keeps all four digits.
                code = vibrationFlag + "" + soundFlag + "" + vibrationRepeatFlag + "" + soundRepeatFlag;

                listener.onSettingsChanged(Integer.valueOf(code), savedJson);
            }
        });
        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    soundFlag = "1";
                } else {
                    soundFlag = "8";
                }
                code = vibrationFlag + "" + soundFlag + "" + vibrationRepeatFlag + "" + soundRepeatFlag;
                listener.onSettingsChanged(Integer.parseInt(code), savedJson);
            }
        });
        vibrationRepeatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    vibrationRepeatFlag = "1";
                } else {
                    vibrationRepeatFlag = "8";
                }
                code = vibrationFlag + "" + soundFlag + "" + vibrationRepeatFlag + "" + soundRepeatFlag;
                listener.onSettingsChanged(Integer.parseInt(code), savedJson);
            }
        });
        soundRepeatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    soundRepeatFlag = "1";
                } else {
                    soundRepeatFlag = "8";
                }
                code = vibrationFlag + "" + soundFlag + "" + vibrationRepeatFlag + "" + soundRepeatFlag;
                listener.onSettingsChanged(Integer.parseInt(code), savedJson);
            }
        });

        timerToneButton = view.findViewById(R.id.timer_tone);
        repeatToneButton = view.findViewById(R.id.repeat_tone);

        // URIs are restored before the labels are set. Without saved JSON they stay null, and
        // setToneLabel falls back to the defaults.
        if (savedJson != null) {
            restoreUris(savedJson);
        }
        setToneLabel(timerToneButton, timerUri,"timerAlarm");
        setToneLabel(repeatToneButton, repeatUri,"repeatAlarm");
        // Must run after setToneLabel, which fills any null URI with a default; updateIcons reads
        // the scheme of both URIs.
        updateIcons(getContext(), timerUri,repeatUri);
        timerToneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToneClicked(false); // for TIMER to end
            }
        });
        repeatToneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToneClicked(true); // for AUTO-REPEAT
            }
        });
        // updateIcons has already called applyColors; this call tints once more with the chosen
        // icons.
        applyColors(tintColor,getContext());
        return view;
    }

    @Override
    public void onDestroyView() {
        // Clearing the static view references stops applyColors and updateTitle from touching
        // views of a destroyed layout.
        super.onDestroyView();

        timerAlarmTitle = null;
        vibrationSwitch = null;
        soundSwitch = null;
        vibrationRepeatSwitch = null;
        soundRepeatSwitch = null;
        timerToneButton = null;
        repeatToneButton = null;
    }
    /**
     * Registered in a field initializer, so registration happens while the fragment is being
     * created, before it starts, as the Activity Result API requires. A grant does not open the
     * picker; the user taps the button again.
     */
    public final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (!isGranted) {
                    // Permission denied, show dialog with explanation and option to go to Settings
                    showPermissionDialog();
                }
            });

    /**
     * Nothing is shown without a context. The icon and the OK button use ThemeColors.primaryColor.
     */
    public final void showPermissionDialog(){

        Context ctx = getContext();
        if(ctx != null) {
            int color = ThemeColors.primaryColor;
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ctx);
            builder.setTitle("Permission required");

            Drawable icon =
                    AppCompatResources.getDrawable(ctx,R.drawable.baseline_notifications_24);

            if (icon != null) {
                DrawableCompat.setTint(DrawableCompat.wrap(icon), color);
            }

            builder.setIcon(icon);
            builder.setMessage("This app requires permission to read audio files. Please grant this permission in Settings.");
            builder.setCancelable(true);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (getContext() != null) {
                        // OK opens this app's system details page, where the user can grant the
                        // permission.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                    dialog.dismiss();
                }
            });

            androidx.appcompat.app.AlertDialog dialog = builder.create();
            dialog.show();
            // The positive button is available only once the dialog has been created, so its color
            // is set after show.
            Button okButton = dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE);
            okButton.setTextColor(color);
        }
    }





    /**
     * On API 33 and up the picker needs READ_MEDIA_AUDIO; below that it needs
     * READ_EXTERNAL_STORAGE. Without the permission, the explanatory dialog appears when the
     * system asks for a rationale; otherwise the system prompt is launched. With the permission,
     * pickRepeatTone picks which picker opens.
     */
    public void onToneClicked(boolean pickRepeatTone) {
        String permission;


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permission = android.Manifest.permission.READ_MEDIA_AUDIO;
        } else {
            permission = android.Manifest.permission.READ_EXTERNAL_STORAGE;
        }

        if (ContextCompat.checkSelfPermission(getContext(), permission)
                != PackageManager.PERMISSION_GRANTED) {

            if (shouldShowRequestPermissionRationale(permission)) {
                showPermissionDialog();
            } else {
                permissionLauncher.launch(permission);
            }

        } else {
            if (pickRepeatTone) {
                // Open the tone picker for AUTO-REPEAT
                openRepeatTonePicker();
            } else {
                openTimerTonePicker();
            }

        }
    }
    /**
     * URIs are written with toString, so a null URI becomes the text null. The string goes through
     * JSONArray and back; on a parse error savedJson keeps its old value.
     */
    public void saveUris(){

        try {
            String str = "[{\"uriTimer\":\"" + timerUri + "\",\"uriRepeat\":\"" + repeatUri + "\"}]";
            savedJson = new JSONArray(str).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first array element is read. On a JSONException both URIs keep their previous
     * values, which may be null.
     */
    public void restoreUris(String json) {
        try {
            JSONArray arr = new JSONArray(json);
            timerUri = Uri.parse(arr.getJSONObject(0).getString("uriTimer"));
            repeatUri = Uri.parse(arr.getJSONObject(0).getString("uriRepeat"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The chooser starts from the current repeat URI. On selection the label and URI are updated,
     * the JSON is rebuilt, the unchanged code is reported with it, and the icons are refreshed.
     */
    public final void openRepeatTonePicker(){
        ToneChooser chooser = new ToneChooser(getActivity(), tintColor,repeatUri);
        chooser.setCallback(new ToneChooser.ToneChooserCallback() {
            @Override
            public void onToneSelected(String name, Uri uri) {
                repeatToneButton.setText(name);
                repeatUri = uri;
                saveUris();
                listener.onSettingsChanged(Integer.parseInt(code), savedJson);
                updateIcons(getContext(), timerUri,repeatUri);
            }
        });
        chooser.show();
    }
    /**
     * Same flow as openRepeatTonePicker, applied to the timer button and timerUri.
     */
    public final void openTimerTonePicker(){
        ToneChooser chooser = new ToneChooser(getActivity(), tintColor,timerUri);
        chooser.setCallback(new ToneChooser.ToneChooserCallback() {
            @Override
            public void onToneSelected(String name, Uri uri) {
                timerToneButton.setText(name);
                timerUri = uri;
                saveUris();
                listener.onSettingsChanged(Integer.parseInt(code), savedJson);
                updateIcons(getContext(), timerUri,repeatUri);
            }
        });
        chooser.show();
    }
    public void updateIcons(Context c, Uri uriTimer, Uri uriRepeat){

        // Built from the package name and fixed resource numbers; these are the same two defaults
        // that setToneLabel builds.
        Uri timerUriDefault = Uri.parse(
                ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                        getContext().getPackageName() + "/2131820546"
        );
        Uri repeatUriDefault = Uri.parse(
                ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                        getContext().getPackageName() + "/2131820544");

        boolean isNotification = false;

        if (ContentResolver.SCHEME_CONTENT.equals(uriTimer.getScheme())) {
            String authority = uriTimer.getAuthority();
            List<String> segments = uriTimer.getPathSegments();

            if (MediaStore.AUTHORITY.equals(authority)
                    && "internal".equals(segments.get(0))
                    && "audio".equals(segments.get(1))) {

                // Internal MediaStore audio
                isNotification = true;
            }
        }

        if (uriTimer.equals(timerUriDefault) || uriTimer.equals(repeatUriDefault)) {
            isNotification = true;
        }

        timerIcon = R.drawable.ic_music_note_24dp; // default music icon
        if (isNotification) {
            timerIcon = R.drawable.baseline_notifications_24; // notification icon
        }
        // Reset so the timer result does not carry over to the repeat check.
        isNotification = false;
        if (ContentResolver.SCHEME_CONTENT.equals(uriRepeat.getScheme())) {
            String authority = uriRepeat.getAuthority();
            List<String> segments = uriRepeat.getPathSegments();

            if (MediaStore.AUTHORITY.equals(authority)
                    && "internal".equals(segments.get(0))
                    && "audio".equals(segments.get(1))) {

                // Internal MediaStore audio
                isNotification = true;
            }
        }
        if (uriRepeat.equals(timerUriDefault) || uriRepeat.equals(repeatUriDefault)) {
            isNotification = true;
        }

        repeatIcon = R.drawable.ic_music_note_24dp; // default music icon
        if (isNotification) {
            repeatIcon = R.drawable.baseline_notifications_24; // notification icon
        }
        applyColors(tintColor, getContext());
    }

    /**
     * A null URI, or one that yields no Ringtone, gets the default label for its type and also
     * stores that type's default URI. For example, "repeatAlarm" with a null URI sets repeatUri to
     * the repeat default. A URI equal to either default gets the default label; any other URI gets
     * the ringtone's title.
     */
    public void setToneLabel(Button button, Uri uri, String type) {
        // Default Uri
        Uri timerUriDefault = Uri.parse(
                ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                        getContext().getPackageName() + "/2131820546"
        );
        Uri repeatUriDefault = Uri.parse(
                ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                        getContext().getPackageName() + "/2131820544");
        Ringtone ringtone = RingtoneManager.getRingtone(getContext(), uri);

        if (ringtone == null || uri == null) {
            if (type.equals("timerAlarm")) {
                button.setText("Hybrid Timer beep");
                timerUri = timerUriDefault; // ✅ Save default timer beep
                return;
            }
            if (type.equals("repeatAlarm")) {
                button.setText("Hybrid Repeat beep");
                repeatUri = repeatUriDefault; // ✅ Save default repeat beep
            }
            return;
        }
        // Checked before reading the title, so the bundled tones always show the fixed labels
        // instead of a ringtone title.
        if (timerUriDefault.equals(uri) || repeatUriDefault.equals(uri)) {
            if (type.equals("timerAlarm")) {
                button.setText("Hybrid Timer beep");
            } else if (type.equals("repeatAlarm")) {
                button.setText("Hybrid Repeat beep");
            }
        } else {
            String title = ringtone.getTitle(getContext());
            button.setText(title);
        }
    }

}
