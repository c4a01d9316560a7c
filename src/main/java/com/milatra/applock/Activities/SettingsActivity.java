/*
 * Builds the app-lock settings screen. SettingsActivity hosts SettingsPreferenceFragment, which
 * binds its preferences to the Constants.APPLOCK_PREFERENCE file, hides the lock-type categories
 * that do not match the stored password_type, and attaches listeners that open dialogs and write
 * their results back. Back and toolbar home start MainActivity. In the fragment, isActivityPaused
 * and isInsideAppTransition decide in onResume whether a return sends the user to LockActivity.
 * Below Lollipop, a battery-saver switch mirrors the app's accessibility service, and the settings
 * package's lock row is removed while the user visits the system accessibility settings. An
 * AsyncTask moves files from another vault folder into this app's vaults.
 */
package com.milatra.applock.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v14.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.gun0912.tedpicker.Config;
import com.gun0912.tedpicker.ImagePickerActivity;
import com.milatra.applock.ApplicationClass.AppLockApplication;
import com.milatra.applock.R;
import com.milatra.applock.Services.LockService;
import com.milatra.applock.Services.WindowChangeDetectingService;
import com.milatra.applock.cupboard.models.ApplicationDetails;
import com.milatra.applock.utils.Constants;
import com.milatra.applock.utils.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import nl.qbusict.cupboard.CupboardFactory;

import org.apache.commons.io.FileUtils;

/**
 * Activity shell that sets up the toolbar, places the preference fragment and sends the back and
 * home exits to MainActivity instead of the previous stack entry.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Screen name reported by Util.sendScreenNameToAnalytics in onCreate; the fragment keeps its
     * own TAG for logging.
     */
    private String TAG = "Settings";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.settings_toolbar);
        toolbar.setTitle(getString(R.string.settings_activity_title));
        setSupportActionBar(toolbar);
        // getSupportActionBar() is non-null here only because setSupportActionBar ran on the line
        // before; the up arrow it enables arrives as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // replace() puts a new fragment into the container on every onCreate, including after a
        // configuration change, so any restored instance is swapped out. commitAllowingStateLoss
        // lets the transaction go through even when the activity state has already been saved,
        // instead of throwing.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, new SettingsPreferenceFragment())
                .commitAllowingStateLoss();

        Util.sendScreenNameToAnalytics(TAG);

    }

    @Override
    public void onBackPressed() {
        // Back starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP, so if a MainActivity is already
        // in the task the activities above it are cleared. It passes IsInsideAppTransition=false
        // and then finishes this activity.
        Intent intent = new Intent(this,MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("IsInsideAppTransition",false);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar up arrow takes the same route as back but without
                // FLAG_ACTIVITY_CLEAR_TOP; every other menu item falls through to the superclass.
                Intent intent = new Intent(this,MainActivity.class);
                intent.putExtra("IsInsideAppTransition",false);
                startActivity(intent);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Holds all settings logic. State lives in three places: the shared preferences file, which
     * holds the lock type, modifiers, offsets, background and security question; the cached
     * strings and Preference references that the listeners use; and the dialog fields that onPause
     * closes. onCreatePreferences wires everything once, and later changes come through the
     * listeners and lifecycle callbacks below.
     */
    public static class SettingsPreferenceFragment extends PreferenceFragment {

        /**
         * Battery-saver confirmation dialog and the help dialog shown over the accessibility
         * settings. Each is rebuilt on every use, and the field keeps the latest one so that
         * onPause and the button callbacks can dismiss it.
         */
        private MaterialDialog accessibilityDialog, accessibilityHelpDialog;
        /**
         * Cached copies of stored preference values. lockType is read once in
         * showRequiredLockSettingsOnly. The modifier fields are refreshed by the change listeners,
         * which use them to decide which sub-preferences to show.
         */
        private String lockType, timePinModifierType, timePinModifierOffsetType, datePinModifierType, datePinModifierOffsetType;
        /**
         * Points at the same file the PreferenceManager is given in onCreatePreferences, so values
         * written here and values written by the preference widgets land in one store.
         */
        private SharedPreferences preferences;
        PreferenceScreen preferenceScreen;
        /**
         * Categories looked up by key. Lock-type categories that do not match the stored type are
         * removed from preferenceScreen, and the time-PIN and date-PIN categories are where the
         * offset rows are added and removed. securityPrefCategory is assigned only when the device
         * has no front camera.
         */
        PreferenceCategory pinPrefCategory, patternPrefCategory, generalPrefCategory, timePinPrefCategory, datePinPrefCategory, securityPrefCategory;
        /**
         * Latest change-PIN dialog; each retry replaces it, and onPause dismisses whichever is
         * current.
         */
        private AlertDialog requestChangePinDialog;
        private String TAG = SettingsPreferenceFragment.class.getSimpleName();
        /**
         * Request code that onActivityResult matches to read the image returned by the background
         * picker.
         */
        private int INTENT_REQUEST_GET_LOCKSCREEN_BG_IMAGES = 1001;
        /**
         * isActivityPaused is set on every onPause and cleared only when onResume launches
         * LockActivity. isInsideAppTransition is set just before the fragment starts an activity
         * whose return should not ask for the lock, and is cleared on the next onResume.
         */
        private boolean isInsideAppTransition = false, isActivityPaused = false;
        /**
         * Request code compared in onActivityResult to update the uninstall-protection switch.
         */
        private int DEVICE_ADMIN_ACTIVATION_REQUEST = 2124;
        /**
         * Offset and background dialogs are kept in fields only so that onPause can dismiss them.
         */
        AlertDialog setTimePinOffsetValueDialog;
        AlertDialog setDatePinOffsetValueDialog;
        MaterialDialog setLockscreenBgDialog;
        Preference timePinOffsetValueModifierPreference, datePinOffsetValueModifierPreference;
        /**
         * Created in CopyOtherVaultContentTask.onPreExecute and updated from onProgressUpdate;
         * onPause also dismisses it.
         */
        ProgressDialog copyOtherVaultContentProgress;
        /**
         * batterySaverPreference is assigned in showBatterySaverOptionIfNeeded only below Lollipop
         * and stays null otherwise, which is why setBatterySaverModeSwitchStatus repeats the same
         * SDK check. appLockUninstallProtection is set from the device-admin result.
         */
        SwitchPreferenceCompat appLockUninstallProtection, batterySaverPreference;
        private MaterialDialog setForgotPasswordDialog;
        /**
         * Custom view of the forgot-password dialog. It is captured after show() so the positive
         * callback can read the two EditTexts.
         */
        LinearLayout forgotPasswordLayout = null;
        /**
         * Package whose lock row is looked up in the database when the user is sent to the system
         * accessibility settings.
         */
        private final String settingsAppPackageName = "com.android.settings";
        /**
         * Row for that package, loaded when a battery-saver dialog's positive button is pressed
         * and reused by enableSettingsLockIfNeeded; it is null if the package has no row.
         */
        private ApplicationDetails settingsAppDetails;
        /**
         * True from the moment disableSettingsLockIfNeeded deletes the row until
         * enableSettingsLockIfNeeded writes it back; onResume checks it after a transition.
         */
        private boolean isSettingsLockDisabledForBatteryMode = false;


        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Order matters here. setSharedPreferencesName runs before addPreferencesFromResource
            // so the inflated preferences read and write Constants.APPLOCK_PREFERENCE rather than
            // the default file. preferences and preferenceScreen are assigned before the helper
            // calls because the helpers read one or both of them.
            PreferenceManager manager = getPreferenceManager();
            manager.setSharedPreferencesName(Constants.APPLOCK_PREFERENCE);
            addPreferencesFromResource(R.xml.settings_preferences);
            // The root PreferenceScreen is found with the activity title string as its key, so the
            // XML must give the screen that same key.
            preferenceScreen = (PreferenceScreen) findPreference(getString(R.string.settings_activity_title));
            preferences = getActivity().getSharedPreferences(Constants.APPLOCK_PREFERENCE, Context.MODE_PRIVATE);
            showRequiredLockSettingsOnly();
            addSetLockscreenBackgroundSettings();
            addOtherVaultImportFunctionality();
            showBatterySaverOptionIfNeeded();
            addForgotPasswordFunctionality();
            addDelayedLockFunctionality();
            addIntruderDetectionIfNeeded();
        }

        @Override
        public void onResume() {
            // The first resume after creation does nothing because isActivityPaused starts false.
            // On later resumes with no pending transition and a complete lock configuration, the
            // fragment opens LockActivity and finishes its activity. After a transition it clears
            // the flag, restores the settings app lock if it was removed, and resyncs the
            // battery-saver switch. An unconfigured lock never triggers the relock.
            super.onResume();
            if (!isInsideAppTransition) {
                if (isEverythingConfiguredForLockScreen()) {
                    //Ask for the lock again when coming back to this page
                    if (isActivityPaused) {
                        startActivity(new Intent(getActivity(), LockActivity.class));
                        isActivityPaused = false;
                        getActivity().finish();
                    }
                }
            } else {
                isInsideAppTransition = false;
                if(isSettingsLockDisabledForBatteryMode){
                    // Writes back the lock row for the system settings package, which was deleted
                    // before opening the accessibility settings.
                    enableSettingsLockIfNeeded(settingsAppDetails);
                }
                // The user may have turned the accessibility service on or off while away, so the
                // switch is re-read from Settings.Secure instead of keeping its last state.
                setBatterySaverModeSwitchStatus();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // Marks the pause so the next onResume can demand the lock. Every dialog field is
            // dismissed here, so none is still showing when onResume finishes the activity or when
            // the user comes back.
            isActivityPaused = true;
            if (requestChangePinDialog != null)
                requestChangePinDialog.dismiss();
            if (setTimePinOffsetValueDialog != null)
                setTimePinOffsetValueDialog.dismiss();
            if (setDatePinOffsetValueDialog != null)
                setDatePinOffsetValueDialog.dismiss();
            if (setLockscreenBgDialog != null)
                setLockscreenBgDialog.dismiss();
            if (accessibilityDialog != null)
                accessibilityDialog.dismiss();
            if(accessibilityHelpDialog !=null)
                accessibilityHelpDialog.dismiss();
            if (setForgotPasswordDialog != null)
                setForgotPasswordDialog.dismiss();
            if (copyOtherVaultContentProgress != null) {
                copyOtherVaultContentProgress.dismiss();
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            super.onActivityResult(requestCode, resultCode, intent);

            // Image picker result: only the first URI is kept, stored as a string under the
            // background key, and getLockScreenBgType later maps such a value to option 6. A
            // cancelled picker or an empty list leaves the previous background in place.
            if (requestCode == INTENT_REQUEST_GET_LOCKSCREEN_BG_IMAGES && resultCode == Activity.RESULT_OK) {
                ArrayList<Uri> image_uris = intent.getParcelableArrayListExtra("image_uris");
                if (image_uris.size() > 0) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(getString(R.string.preference_general_lock_screen_background_key), image_uris.get(0).toString());
                    editor.commit();
                }
            }
            // Device-admin result: success checks the uninstall-protection switch and any other
            // result unchecks it. In both cases the settings app lock is restored if it had been
            // removed.
            if (requestCode == DEVICE_ADMIN_ACTIVATION_REQUEST) {
                if (resultCode == Activity.RESULT_OK) {
                    Log.d(TAG, "Administration enabled!");
                    if (appLockUninstallProtection != null) {
                        appLockUninstallProtection.setChecked(true);
                    }
                } else {
                    Log.d(TAG, "Administration not enabled!");
                    appLockUninstallProtection.setChecked(false);
                }
                enableSettingsLockIfNeeded(settingsAppDetails);
            }
        }



        /**
         * Does not call super, so this fragment adds nothing to outState; on recreation the
         * activity's onCreate replaces the fragment anyway.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {

        }

        /**
         * A lock counts as configured when its type needs no stored secret (time PIN, date PIN) or
         * when its stored secret is non-empty (PIN, pattern). An empty or unrecognised
         * password_type never reaches a branch that sets true, so status stays false. Example:
         * password_type_pin with an empty lock_screen_pin gives false, so onResume does not
         * relock.
         */
        public boolean isEverythingConfiguredForLockScreen() {
            boolean status = false;
            if (preferences != null) {
                String lockScreenType = preferences.getString("password_type", "");
                switch (lockScreenType) {
                    case "password_type_pin":
                        if (!preferences.getString("lock_screen_pin", "").equals(""))
                            status = true;
                        break;
                    case "password_type_timepin":
                        status = true;
                        break;
                    case "password_type_pattern":
                        if (!preferences.getString("lock_screen_pattern", "").equals(""))
                            status = true;
                        break;
                    case "password_type_datepin":
                        status = true;
                        break;
                    case "":
                        status = false;
                        break;
                }
            }
            return status;
        }


        /**
         * Keeps only the category for the stored lock type and wires its handler, and an empty
         * type removes all four. An unrecognised type matches no case, so all four stay visible
         * and none gets a handler. Example: password_type_pattern removes the PIN, time-PIN and
         * date-PIN categories and calls addChangePatternFunctionality.
         */
        private void showRequiredLockSettingsOnly() {

            lockType = preferences.getString("password_type", "");
            pinPrefCategory = (PreferenceCategory) findPreference(getString(R.string.preference_pin_category));
            patternPrefCategory = (PreferenceCategory) findPreference(getString(R.string.preference_pattern_category));
            timePinPrefCategory = (PreferenceCategory) findPreference(getString(R.string.preference_timepin_category));
            datePinPrefCategory = (PreferenceCategory) findPreference(getString(R.string.preference_datepin_category));
            switch (lockType) {
                case "":
                    preferenceScreen.removePreference(pinPrefCategory);
                    preferenceScreen.removePreference(patternPrefCategory);
                    preferenceScreen.removePreference(timePinPrefCategory);
                    preferenceScreen.removePreference(datePinPrefCategory);
                    break;
                case "password_type_pin":
                    preferenceScreen.removePreference(patternPrefCategory);
                    preferenceScreen.removePreference(timePinPrefCategory);
                    preferenceScreen.removePreference(datePinPrefCategory);
                    addChangePinFunctionality();
                    break;
                case "password_type_pattern":
                    preferenceScreen.removePreference(pinPrefCategory);
                    preferenceScreen.removePreference(timePinPrefCategory);
                    preferenceScreen.removePreference(datePinPrefCategory);
                    addChangePatternFunctionality();
                    break;
                case "password_type_timepin":
                    preferenceScreen.removePreference(pinPrefCategory);
                    preferenceScreen.removePreference(patternPrefCategory);
                    preferenceScreen.removePreference(datePinPrefCategory);
                    addTimePinModifierFunctionality();
                    break;
                case "password_type_datepin":
                    preferenceScreen.removePreference(pinPrefCategory);
                    preferenceScreen.removePreference(patternPrefCategory);
                    preferenceScreen.removePreference(timePinPrefCategory);
                    addDatePinModifierFunctionality();
                    break;
            }
        }

        private void addChangePinFunctionality() {
            Preference changePinPreference = findPreference(getString(R.string.preference_pin_change_pin_key));
            // Tapping Change PIN opens the dialog; returning true marks the click as handled.
            changePinPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showChangePINDialog();
                    return true;
                }
            });
        }

        private void showChangePINDialog() {

            // Builds a new dialog on every call. The validation runs in the positive-button
            // listener after the dialog has already closed itself, which is why each failure path
            // calls this method again instead of keeping the dialog open.
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            View layout = getActivity().getLayoutInflater().
                    inflate(R.layout.change_pin_dialog_layout, null);
            alert.setView(layout);
            final EditText currentPIN_Number = layout.findViewById(R.id.enter_old_pin_edittext);
            final EditText newPIN_Number = layout.findViewById(R.id.enter_new_pin_edittext);
            final EditText confirmPIN_Number = layout.findViewById(R.id.confirm_new_pin_edittext);
            alert.setTitle(getString(R.string.change_pin_dialog_title));
            alert.setPositiveButton(getString(R.string.change_pin_dialog_change_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    String enteredCurrentPin = currentPIN_Number.getText().toString();
                    String validCurrentPin = Util.decryptString(preferences.getString("lock_screen_pin", ""));
                    String newPin = newPIN_Number.getText().toString();
                    String confirmPin = confirmPIN_Number.getText().toString();

                    // The stored PIN is encrypted and is decrypted before comparing. Each failure
                    // reopens a fresh dialog, which replaces requestChangePinDialog.
                    if (enteredCurrentPin.equals(validCurrentPin)) {
                        // Success needs the two new entries to match and to be non-empty.
                        // Otherwise the branches below run in order: different entries report a
                        // mismatch, and two empty entries report emptiness, and both reopen the
                        // dialog. Example: with the current PIN correct, new "1234" and confirm
                        // "1243" land in the mismatch branch and nothing is stored.
                        if (newPin.equals(confirmPin) && !newPin.equals("") && !confirmPin.equals("")) {

                            Toast.makeText(getActivity(), getString(R.string.change_pin_dialog_success_msg), Toast.LENGTH_LONG).show();
                            // The PIN is stored only after all checks pass; commit() is
                            // synchronous, so the new PIN is in place when the listener returns.
                            storePIN_Number(newPin);
                        } else if (!newPin.equals(confirmPin)) {
                            Toast.makeText(getActivity(), getString(R.string.change_pin_dialog_failure_pin_mismatch), Toast.LENGTH_LONG).show();
                            showChangePINDialog();
                        } else if (newPin.equals("") && confirmPin.equals("")) {
                            showChangePINDialog();
                            Toast.makeText(getActivity(), getString(R.string.change_pin_dialog_failure_pin_empty), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        showChangePINDialog();
                        Toast.makeText(getActivity(), getString(R.string.change_pin_dialog_failure_old_pin_mismatch), Toast.LENGTH_LONG).show();
                    }
                }
            });

            alert.setNegativeButton(getString(R.string.set_pin_dialog_cancel_button), null);
            requestChangePinDialog = alert.create();
            requestChangePinDialog.show();

            // Pressing Enter or the IME Done action on the confirm field clicks the positive
            // button, so it runs the same validation. Returning false leaves the event to default
            // handling as well.
            confirmPIN_Number.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                        requestChangePinDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    }
                    return false;
                }
            });

            // Keeps the soft keyboard shown while the dialog is up so the PIN fields can be typed
            // at once.
            requestChangePinDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            // The buttons are fetched after show() because an AlertDialog creates them when it is
            // shown, and getButton returns null before that.
            Button cancelButton = requestChangePinDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            cancelButton.setTextColor(Color.GRAY);
            Button okButton = requestChangePinDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            okButton.setTextColor(getResources().getColor(R.color.colorAccent));

        }


        /**
         * Writes only the value returned by Util.encryptString under lock_screen_pin, the same key
         * isEverythingConfiguredForLockScreen and the change dialog read; commit() makes it
         * visible immediately.
         */
        private void storePIN_Number(String password) {
            SharedPreferences.Editor editor = preferences.edit();
            String encryptedPIN_Number = Util.encryptString(password);
            editor.putString("lock_screen_pin", encryptedPIN_Number);
            editor.commit();
        }

        private void addChangePatternFunctionality() {
            Preference changePatternPreference = findPreference(getString(R.string.preference_pattern_change_pattern_key));
            // isInsideAppTransition is not set before leaving, so when this fragment resumes
            // afterwards with a configured lock, onResume routes the user through LockActivity.
            changePatternPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    //Launching the pattern screen in change mode
                    Intent lockIntent = new Intent(getActivity(), LockPatternActivity.class);
                    lockIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    lockIntent.putExtra("IsInsideChangePattern", true);
                    startActivity(lockIntent);
                    return true;
                }
            });
        }

        private void addTimePinModifierFunctionality() {
            // Runs once at creation for the time-PIN type. The summary follows the stored
            // modifier, and a value outside the four names keeps the XML summary. The offset-type
            // row is present only while the modifier is "Offset Modifier", and the offset-value
            // row whenever the stored offset type is not "None". Example: "Offset Modifier" with
            // "Minutes" shows both rows, and "Reverse Modifier" shows neither.
            final Preference timePinModifierPreference = findPreference(getString(R.string.preference_time_pin_modifier_key));
            final Preference timePinOffsetModifierTypePreference = findPreference(getString(R.string.preference_time_pin_offset_modifier_type_key));
            timePinModifierType = preferences.getString(getString(R.string.preference_time_pin_modifier_key), "None");
            Log.d(TAG, "TimePinModifierType : " + timePinModifierType);
            switch (timePinModifierType) {
                case "None":
                    timePinModifierPreference.setSummary(getString(R.string.preference_time_pin_modifier_none_summary));
                    break;
                case "Offset Modifier":
                    timePinModifierPreference.setSummary(getString(R.string.preference_time_pin_modifier_offset_summary));
                    break;
                case "Reverse Modifier":
                    timePinModifierPreference.setSummary(getString(R.string.preference_time_pin_modifier_reverse_summary));
                    break;
                case "Double Modifier":
                    timePinModifierPreference.setSummary(getString(R.string.preference_time_pin_modifier_double_summary));
                    break;
            }
            timePinModifierOffsetType = preferences.getString(getString(R.string.preference_time_pin_offset_modifier_type_key), "None");
            timePinOffsetValueModifierPreference = findPreference(getString(R.string.preference_time_pin_offset_modifier_key));
            // The listener is attached before the row is removed; the same Preference object is
            // added back later, so the listener still fires then.
            timePinOffsetValueModifierPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    setTimePinOffsetValueDialog();
                    return true;
                }
            });
            //Remove Offset Value preference at initial case
            timePinPrefCategory.removePreference(timePinOffsetValueModifierPreference);

            if (timePinModifierType.equals("Offset Modifier")) {
                timePinPrefCategory.addPreference(timePinOffsetModifierTypePreference);
            } else {
                Log.d(TAG, "Removing timePinModifierOffsetType");
                timePinPrefCategory.removePreference(timePinOffsetModifierTypePreference);
            }
            if (!timePinModifierOffsetType.equals("None")) {
                timePinPrefCategory.addPreference(timePinOffsetValueModifierPreference);
            }
            //Handling OffsetModifierType Change
            timePinOffsetModifierTypePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Switching the offset unit resets the stored value to "+0" because the value
                    // spinner is positioned by parsing the number as a list index, and the lists
                    // differ in length. A stored "+45" from Minutes has no matching position in
                    // the 24- or 12-entry Hours list. Returning true lets the preference save the
                    // new unit.
                    timePinModifierOffsetType = (String) newValue;
                    if (timePinModifierOffsetType.equals("None"))
                        timePinPrefCategory.removePreference(timePinOffsetValueModifierPreference);
                    else
                        timePinPrefCategory.addPreference(timePinOffsetValueModifierPreference);

                    //Resetting OffsetModifier
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(getString(R.string.preference_time_pin_offset_modifier_key), "+0");
                    editor.commit();
                    return true;
                }
            });
            //Handling TimePinModifierType Change
            timePinModifierPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Any modifier other than "Offset Modifier" removes both offset rows and
                    // resets the stored offset type to "None" and the value to "+0". A later
                    // switch back to the offset modifier then starts clean, and the creation-time
                    // visibility checks agree with what is shown. Each of the two commits on one
                    // editor writes synchronously.
                    timePinModifierType = (String) newValue;
                    Log.d(TAG, "Modifier Changed to " + newValue);
                    switch (timePinModifierType) {
                        case "None":
                            timePinModifierPreference.setSummary(getString(R.string.preference_time_pin_modifier_none_summary));
                            break;
                        case "Offset Modifier":
                            timePinModifierPreference.setSummary(getString(R.string.preference_time_pin_modifier_offset_summary));
                            break;
                        case "Reverse Modifier":
                            timePinModifierPreference.setSummary(getString(R.string.preference_time_pin_modifier_reverse_summary));
                            break;
                        case "Double Modifier":
                            timePinModifierPreference.setSummary(getString(R.string.preference_time_pin_modifier_double_summary));
                            break;
                    }
                    if (timePinModifierType.equals("Offset Modifier")) {
                        //Re-init OffsetType
                        timePinPrefCategory.addPreference(timePinOffsetModifierTypePreference);
                    } else {
                        timePinPrefCategory.removePreference(timePinOffsetModifierTypePreference);
                        timePinPrefCategory.removePreference(timePinOffsetValueModifierPreference);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString(getString(R.string.preference_time_pin_offset_modifier_type_key), "None");
                        editor.commit();
                        editor.putString(getString(R.string.preference_time_pin_offset_modifier_key), "+0");
                        editor.commit();

                    }
                    return true;
                }
            });
        }

        /**
         * Date-PIN counterpart of addTimePinModifierFunctionality, with the same visibility and
         * reset rules under the date-PIN keys; its offset units are "Date" and "Month".
         */
        public void addDatePinModifierFunctionality() {
            final Preference datePinModifierPreference = findPreference(getString(R.string.preference_date_pin_modifier_key));
            final Preference datePinOffsetModifierTypePreference = findPreference(getString(R.string.preference_date_pin_offset_modifier_type_key));
            datePinModifierType = preferences.getString(getString(R.string.preference_date_pin_modifier_key), "None");
            switch (datePinModifierType) {
                case "None":
                    datePinModifierPreference.setSummary(getString(R.string.preference_date_pin_modifier_none_summary));
                    break;
                case "Offset Modifier":
                    datePinModifierPreference.setSummary(getString(R.string.preference_date_pin_modifier_offset_summary));
                    break;
                case "Reverse Modifier":
                    datePinModifierPreference.setSummary(getString(R.string.preference_date_pin_modifier_reverse_summary));
                    break;
                case "Double Modifier":
                    datePinModifierPreference.setSummary(getString(R.string.preference_date_pin_modifier_double_summary));
                    break;
            }
            datePinModifierOffsetType = preferences.getString(getString(R.string.preference_date_pin_offset_modifier_type_key), "None");
            datePinOffsetValueModifierPreference = findPreference(getString(R.string.preference_date_pin_offset_modifier_key));
            datePinOffsetValueModifierPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    setDatePinOffsetValueDialog();
                    return true;
                }
            });
            //Remove Offset Value preference at initial case
            datePinPrefCategory.removePreference(datePinOffsetValueModifierPreference);

            if (datePinModifierType.equals("Offset Modifier")) {
                datePinPrefCategory.addPreference(datePinOffsetModifierTypePreference);
            } else {
                datePinPrefCategory.removePreference(datePinOffsetModifierTypePreference);
            }
            if (!datePinModifierOffsetType.equals("None")) {
                datePinPrefCategory.addPreference(datePinOffsetValueModifierPreference);
            }
            //Handling OffsetModifierType Change
            datePinOffsetModifierTypePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Resets the date-PIN offset value for the same reason as in the time-PIN
                    // listener: the Date list has 31 entries and the Month list 12, so "+20" from
                    // Date has no matching position in Month.
                    datePinModifierOffsetType = (String) newValue;
                    if (datePinModifierOffsetType.equals("None"))
                        datePinPrefCategory.removePreference(datePinOffsetValueModifierPreference);
                    else
                        datePinPrefCategory.addPreference(datePinOffsetValueModifierPreference);
                    //Resetting OffsetModifier
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(getString(R.string.preference_date_pin_offset_modifier_key), "+0");
                    editor.commit();
                    return true;
                }
            });
            //Handling DatePinModifierType Change
            datePinModifierPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Same reset as the time-PIN modifier listener: leaving the offset modifier
                    // hides both offset rows and writes "None" and "+0".
                    datePinModifierType = (String) newValue;
                    Log.d(TAG, "Modifier Changed to " + newValue);
                    switch (datePinModifierType) {
                        case "None":
                            datePinModifierPreference.setSummary(getString(R.string.preference_date_pin_modifier_none_summary));
                            break;
                        case "Offset Modifier":
                            datePinModifierPreference.setSummary(getString(R.string.preference_date_pin_modifier_offset_summary));
                            break;
                        case "Reverse Modifier":
                            datePinModifierPreference.setSummary(getString(R.string.preference_date_pin_modifier_reverse_summary));
                            break;
                        case "Double Modifier":
                            datePinModifierPreference.setSummary(getString(R.string.preference_date_pin_modifier_double_summary));
                            break;
                    }
                    if (datePinModifierType.equals("Offset Modifier")) {
                        //Re-init OffsetType
                        datePinPrefCategory.addPreference(datePinOffsetModifierTypePreference);
                    } else {
                        datePinPrefCategory.removePreference(datePinOffsetModifierTypePreference);
                        datePinPrefCategory.removePreference(datePinOffsetValueModifierPreference);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString(getString(R.string.preference_date_pin_offset_modifier_type_key), "None");
                        editor.commit();
                        editor.putString(getString(R.string.preference_date_pin_offset_modifier_key), "+0");
                        editor.commit();
                    }
                    return true;
                }
            });

        }

        private void setTimePinOffsetValueDialog() {

            // Fills the value spinner according to the stored offset type. "Minutes" gives 0–59,
            // and "Hours" gives 0–23 with the device in 24-hour mode and 0–11 otherwise; any other
            // type leaves the list empty. Because entry i is the text of i, a stored number
            // doubles as a spinner position. Saving joins both selections, e.g. "-" and "15" store
            // "-15".
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View layout = inflater.inflate(R.layout.set_timepin_offset_dialog, null);
            alert.setView(layout);
            final AppCompatSpinner offsetSignSpinner = layout.findViewById(R.id.offset_sign_spinner);
            final AppCompatSpinner offsetValueSpinner = layout.findViewById(R.id.offset_value_spinner);
            ArrayList<String> offsetSignStringsList = new ArrayList<>();
            offsetSignStringsList.add("+");
            offsetSignStringsList.add("-");

            ArrayAdapter<String> offsetSignAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, offsetSignStringsList);
            offsetSignSpinner.setAdapter(offsetSignAdapter);
            ArrayList<String> offsetValueStringsList = new ArrayList<String>();
            String timePinOffsetType = preferences.getString(getString(R.string.preference_time_pin_offset_modifier_type_key),
                    "None");
            Log.d(TAG, "timePinOffsetType : " + timePinOffsetType);
            if (timePinOffsetType.equals("Minutes")) {
                for (int i = 0; i < 60; i++)
                    offsetValueStringsList.add("" + i);
            } else if (timePinOffsetType.equals("Hours")) {
                //Handle AM & PM 12 hour and 24 hour case

                boolean is24hourTimeFormat = DateFormat.is24HourFormat(getActivity());
                if (is24hourTimeFormat) {
                    for (int i = 0; i < 24; i++)
                        offsetValueStringsList.add("" + i);
                } else {

                    for (int i = 0; i < 12; i++)
                        offsetValueStringsList.add("" + i);
                }
            }


            ArrayAdapter<String> offsetValueAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, offsetValueStringsList);
            offsetValueSpinner.setAdapter(offsetValueAdapter);
            //Set Previous Value
            String currentOffsetValue = preferences.getString(getString(R.string.preference_time_pin_offset_modifier_key), "+0");
            String offsetSignString = currentOffsetValue.substring(0, 1);
            String offsetValueString = currentOffsetValue.substring(1, currentOffsetValue.length());
            if (offsetSignString.equals("+")) {
                offsetSignSpinner.setSelection(0);
            } else
                offsetSignSpinner.setSelection(1);
            offsetValueSpinner.setSelection(Integer.parseInt(offsetValueString));
            alert.setTitle(getString(R.string.preference_time_pin_set_offset_value_dialog));
            alert.setPositiveButton(getString(R.string.set_pin_dialog_save_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // With an empty value list getSelectedItem returns null, so nothing is saved.
                    if (offsetSignSpinner.getSelectedItem() != null && offsetValueSpinner.getSelectedItem() != null) {
                        String offsetValue = offsetSignSpinner.getSelectedItem().toString() + offsetValueSpinner.getSelectedItem().toString();
                        //Setting New Value
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString(getString(R.string.preference_time_pin_offset_modifier_key), offsetValue);
                        editor.commit();
                    }
                }
            });
            alert.setNegativeButton(getString(R.string.set_pin_dialog_cancel_button), null);
            setTimePinOffsetValueDialog = alert.create();
            setTimePinOffsetValueDialog.show();
        }

        private void setDatePinOffsetValueDialog() {

            // Date-PIN version of the offset dialog. "Date" gives 0–30, "Month" gives 0–11, and
            // any other type gives an empty list; the stored format, the parsing and the save step
            // match the time-PIN dialog.
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View layout = inflater.inflate(R.layout.set_datepin_offset_dialog, null);
            alert.setView(layout);
            final AppCompatSpinner offsetSignSpinner = layout.findViewById(R.id.datepin_offset_sign_spinner);
            final AppCompatSpinner offsetValueSpinner = layout.findViewById(R.id.datepin_offset_value_spinner);
            ArrayList<String> offsetSignStringsList = new ArrayList<>();
            offsetSignStringsList.add("+");
            offsetSignStringsList.add("-");

            ArrayAdapter<String> offsetSignAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, offsetSignStringsList);
            offsetSignSpinner.setAdapter(offsetSignAdapter);
            ArrayList<String> offsetValueStringsList = new ArrayList<String>();
            String datePinOffsetType = preferences.getString(getString(R.string.preference_date_pin_offset_modifier_type_key),
                    "None");
            if (datePinOffsetType.equals("Date")) {
                for (int i = 0; i < 31; i++)
                    offsetValueStringsList.add("" + i);
            } else if (datePinOffsetType.equals("Month")) {
                for (int i = 0; i < 12; i++)
                    offsetValueStringsList.add("" + i);
            }

            ArrayAdapter<String> offsetValueAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, offsetValueStringsList);
            offsetValueSpinner.setAdapter(offsetValueAdapter);
            //Set Previous Value
            String currentOffsetValue = preferences.getString(getString(R.string.preference_date_pin_offset_modifier_key), "+0");
            String offsetSignString = currentOffsetValue.substring(0, 1);
            String offsetValueString = currentOffsetValue.substring(1, currentOffsetValue.length());
            if (offsetSignString.equals("+")) {
                offsetSignSpinner.setSelection(0);
            } else
                offsetSignSpinner.setSelection(1);

            offsetValueSpinner.setSelection(Integer.parseInt(offsetValueString));

            alert.setTitle(getString(R.string.preference_date_pin_set_offset_value_dialog));
            alert.setPositiveButton(getString(R.string.set_pin_dialog_save_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Same guard as the time-PIN dialog: an empty value list stores nothing.
                    if (offsetSignSpinner.getSelectedItem() != null && offsetValueSpinner.getSelectedItem() != null) {
                        Log.d(TAG, offsetSignSpinner.getSelectedItem().toString() + offsetValueSpinner.getSelectedItem().toString());
                        String offsetValue = offsetSignSpinner.getSelectedItem().toString() + offsetValueSpinner.getSelectedItem().toString();

                        //Setting New Value
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString(getString(R.string.preference_date_pin_offset_modifier_key), offsetValue);
                        editor.commit();
                    }
                }
            });
            alert.setNegativeButton(getString(R.string.set_pin_dialog_cancel_button), null);
            setDatePinOffsetValueDialog = alert.create();
            setDatePinOffsetValueDialog.show();
        }

        private void addSetLockscreenBackgroundSettings() {
            Preference setBackgroundPreference = findPreference(getString(R.string.preference_general_lock_screen_background_key));
            // A click opens the background chooser, whose preselected entry comes from
            // getLockScreenBgType.
            setBackgroundPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Log.d(TAG, "Set Background Clicked");
                    showLockScreenBgDialog();
                    return true;
                }
            });
        }

        private void showLockScreenBgDialog() {

            // Single-choice list whose positions must line up with R.array.lock_screen_bg and with
            // getLockScreenBgType. Positions 0–5 write a fixed string to the background key and
            // report it to analytics. Position 6 opens the image picker limited to one image, and
            // onActivityResult stores the result.
            int lockscreenBgType = getLockScreenBgType();
            setLockscreenBgDialog = new MaterialDialog.Builder(getActivity())
                    .title(getString(R.string.preference_general_lock_screen_backgroung_dialog_title))
                    .items(R.array.lock_screen_bg)
                    .itemsCallbackSingleChoice(lockscreenBgType, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            SharedPreferences.Editor editor = preferences.edit();
                            switch (which) {
                                case 0: //BG1
                                    editor.putString(getString(R.string.preference_general_lock_screen_background_key), "#303F9F");
                                    editor.commit();
                                    Util.sendEventToAnalytics("Lock Screen Background Option", "#303F9F");
                                    break;
                                case 1://BG2
                                    editor.putString(getString(R.string.preference_general_lock_screen_background_key), "#F44336");
                                    editor.commit();
                                    Util.sendEventToAnalytics("Lock Screen Background Option", "#F44336");
                                    break;
                                case 2://BG3
                                    editor.putString(getString(R.string.preference_general_lock_screen_background_key), "#8BC34A");
                                    editor.commit();
                                    Util.sendEventToAnalytics("Lock Screen Background Option", "#8BC34A");
                                    break;
                                case 3://BG4
                                    editor.putString(getString(R.string.preference_general_lock_screen_background_key), "#795548");
                                    editor.commit();
                                    Util.sendEventToAnalytics("Lock Screen Background Option", "#795548");
                                    break;
                                case 4://BG5
                                    editor.putString(getString(R.string.preference_general_lock_screen_background_key), "#9E9E9E");
                                    editor.commit();
                                    Util.sendEventToAnalytics("Lock Screen Background Option", "#9E9E9E");
                                    break;
                                case 5://BG6
                                    editor.putString(getString(R.string.preference_general_lock_screen_background_key), "#000000");
                                    editor.commit();
                                    Util.sendEventToAnalytics("Lock Screen Background Option", "#000000");
                                    break;
                                case 6:
                                    //Custom Option
                                    Config config = new Config();
                                    config.setSelectionLimit(1);
                                    Intent photoVaultIntent = new Intent(getActivity(), ImagePickerActivity.class);
                                    ImagePickerActivity.setConfig(config);
                                    // Set before startActivityForResult so that onResume treats
                                    // the return from the picker as a transition and does not send
                                    // the user to LockActivity.
                                    isInsideAppTransition = true;
                                    startActivityForResult(photoVaultIntent, INTENT_REQUEST_GET_LOCKSCREEN_BG_IMAGES);
                                    Util.sendEventToAnalytics("Lock Screen Background Option", "Custom Backgroud is set");

                                    break;
                            }
                            return true;
                        }
                    })
                    .build();

            setLockscreenBgDialog.show();

        }

        /**
         * Inverse of the switch in showLockScreenBgDialog. Each of the six fixed strings maps back
         * to its list position, nothing stored maps to -1, and any other stored value, such as the
         * URI string saved from the picker, maps to 6. Adding or reordering an option means
         * changing both switches and the array resource together.
         */
        private int getLockScreenBgType() {
            int bgTypeIndex = 0;
            String lockscreenBgType = preferences.getString(getString(R.string.preference_general_lock_screen_background_key), "");
            switch (lockscreenBgType) {
                case "#303F9F":
                    bgTypeIndex = 0;
                    break;
                case "#F44336":
                    bgTypeIndex = 1;
                    break;
                case "#8BC34A":
                    bgTypeIndex = 2;
                    break;
                case "#795548":
                    bgTypeIndex = 3;
                    break;
                case "#9E9E9E":
                    bgTypeIndex = 4;
                    break;
                case "#000000":
                    bgTypeIndex = 5;
                    break;
                case "":
                    bgTypeIndex = -1;
                    break;
                default:
                    //Custom Background is set
                    if (!lockscreenBgType.equals(""))
                        bgTypeIndex = 6;
                    else bgTypeIndex = -1;
                    break;
            }
            return bgTypeIndex;
        }


        private void showBatterySaverOptionIfNeeded() {
            PreferenceCategory batterySaverModePreferenceCategory = (PreferenceCategory) findPreference(getString(R.string.preference_power_category));
            // From Lollipop on, the whole power category is removed and batterySaverPreference
            // stays null. Below Lollipop the switch starts out matching the accessibility service
            // state. A tap opens a confirmation dialog that sends the user to the system
            // accessibility settings, and onResume re-reads the switch on return.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                preferenceScreen.removePreference(batterySaverModePreferenceCategory);
            } else {
                batterySaverPreference = (SwitchPreferenceCompat) findPreference(getString(R.string.preference_battery_saver_mode_key));
                if(isAccessibilitySettingsOn(getActivity())){
                    batterySaverPreference.setChecked(true);
                }else{
                    batterySaverPreference.setChecked(false);
                }

                batterySaverPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        Util.sendEventToAnalytics("Settings", "Battery Saver mode Clicked");
                        // Service off: the dialog offers to turn battery saver on by enabling the
                        // service; the negative button only shows a toast.
                        if (!isAccessibilitySettingsOn(getActivity())) {
                            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                                    .title(getString(R.string.battery_saver_dialog_title))
                                    .content(getString(R.string.battery_saver_dialog_msg))
                                    .negativeText(getString(R.string.battery_saver_dialog_negative_button_text))
                                    .negativeColor(Color.GRAY)
                                    .positiveText(getString(R.string.battery_saver_dialog_positive_button_text))
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            Toast.makeText(getActivity(), getString(R.string.battery_saver_dialog_failure_toast_msg), Toast.LENGTH_SHORT).show();
                                        }
                                    });

                            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Before leaving for the system settings, the transition flag
                                    // keeps onResume from relocking, and the lock row for the
                                    // settings package is removed while the user is there;
                                    // onResume writes it back.
                                    isInsideAppTransition = true;
                                    settingsAppDetails = CupboardFactory.cupboard().withDatabase(AppLockApplication.getInstance().db).query(ApplicationDetails.class)
                                            .withSelection("appPackageName = ?", settingsAppPackageName).get();

                                    disableSettingsLockIfNeeded(settingsAppDetails);

                                    Intent settingsIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                                    ActivityInfo activityInfo = settingsIntent.resolveActivityInfo(getActivity().getPackageManager(), settingsIntent.getFlags());
                                    // The accessibility screen is started only when an exported
                                    // activity resolves for the intent. Otherwise the user gets an
                                    // explanatory dialog and the switch is set back to off.
                                    if (activityInfo != null && activityInfo.exported) {
                                        startActivity(settingsIntent);
                                        //Show Dialog
                                        MaterialDialog.Builder accessibilityHelpDialogBuilder = new MaterialDialog.Builder(getActivity())
                                                .title(Html.fromHtml(getString(R.string.accessibility_help_dialog_title)))
                                                .customView(R.layout.accessibility_help_dialog, true)
                                                .positiveText(R.string.accessibility_help_dialog_positive_button)
                                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                    @Override
                                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                        accessibilityHelpDialog.dismiss();
                                                    }
                                                });
                                        accessibilityHelpDialog = accessibilityHelpDialogBuilder.build();
                                        // TYPE_PHONE makes the help dialog a system-level window
                                        // so it can appear over the accessibility settings
                                        // activity started just before.
                                        accessibilityHelpDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
                                        accessibilityHelpDialog.show();
                                    } else {
                                        Log.d(TAG, "Accessibility Settings Can't launched");
                                        new MaterialDialog.Builder(getActivity())
                                                .title(getString(R.string.battery_saver_dialog_no_accessibility_dialog_title))
                                                .content(getString(R.string.battery_saver_dialog_no_accessibility_dialog_msg))
                                                .positiveText(getString(R.string.battery_saver_dialog_no_accessibility_dialog_positive_button))
                                                .show();
                                        batterySaverPreference.setChecked(false);
                                    }
                                    // The confirmation dialog is dismissed whichever branch ran.
                                    accessibilityDialog.dismiss();
                                }
                            });

                            accessibilityDialog = builder.build();
                            accessibilityDialog.show();
                        } else {
                            // Service on: the dialog offers to leave battery saver mode, which
                            // means the user switching the service off in the system settings.
                            final MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                                    .title(getString(R.string.battery_saver_dialog_title))
                                    .content(getString(R.string.battery_saver_dialog_disable_msg))
                                    .negativeText(getString(R.string.battery_saver_dialog_negative_button_text))
                                    .negativeColor(Color.GRAY)
                                    .positiveText(getString(R.string.battery_saver_dialog_disable_positive_button_text))
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            Toast.makeText(getActivity(), getString(R.string.battery_saver_dialog_disable_failure_toast_msg), Toast.LENGTH_SHORT).show();
                                        }
                                    });

                            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    //Start the lock service before leaving battery saver mode
                                    getActivity().startService(new Intent(getActivity(), LockService.class));
                                    // Same steps as the enable path: mark the transition, load and
                                    // remove the settings package lock row, then open the
                                    // accessibility settings.
                                    isInsideAppTransition = true;
                                    settingsAppDetails = CupboardFactory.cupboard().withDatabase(AppLockApplication.getInstance().db).query(ApplicationDetails.class)
                                            .withSelection("appPackageName = ?", settingsAppPackageName).get();
                                    disableSettingsLockIfNeeded(settingsAppDetails);
                                    Intent settingsIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                                    ActivityInfo activityInfo = settingsIntent.resolveActivityInfo(getActivity().getPackageManager(), settingsIntent.getFlags());
                                    if (activityInfo != null && activityInfo.exported) {
                                        startActivity(settingsIntent);
                                        // Show Dialog
                                        MaterialDialog.Builder accessibilityHelpDialogBuilder = new MaterialDialog.Builder(getActivity())
                                                .title(Html.fromHtml(getString(R.string.battery_saver_dialog_disable_accessibility_help_msg)))
                                                .customView(R.layout.accessibility_help_dialog, true)
                                                .positiveText(R.string.accessibility_help_dialog_positive_button)
                                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                    @Override
                                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                        accessibilityHelpDialog.dismiss();
                                                    }
                                                });
                                        accessibilityHelpDialog = accessibilityHelpDialogBuilder.build();
                                        // Uses TYPE_SYSTEM_ERROR where the enable path uses
                                        // TYPE_PHONE; both are system window types that can appear
                                        // above the settings activity.
                                        accessibilityHelpDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
                                        accessibilityHelpDialog.show();
                                    } else {
                                        Log.d(TAG, "Accessibility Settings Can't launched");
                                        new MaterialDialog.Builder(getActivity())
                                                .title(getString(R.string.battery_saver_dialog_no_accessibility_dialog_title))
                                                .content(getString(R.string.battery_saver_dialog_no_accessibility_disable_dialog_msg))
                                                .positiveText(getString(R.string.battery_saver_dialog_no_accessibility_dialog_positive_button))
                                                .show();
                                        // The service stays on, so the switch is set back to on.
                                        batterySaverPreference.setChecked(true);
                                    }
                                    accessibilityDialog.dismiss();
                                }
                            });
                            accessibilityDialog = builder.build();
                            accessibilityDialog.show();
                        }
                        // Returning false keeps the switch from changing or saving on a tap. Its
                        // state is set only from isAccessibilitySettingsOn at setup and in
                        // setBatterySaverModeSwitchStatus, or by the failure branches above.
                        return false;
                    }
                });

            }
        }

        // To check if service is enabled
        private boolean isAccessibilitySettingsOn(Context mContext) {
            // Returns true only when global accessibility is on (ACCESSIBILITY_ENABLED equals 1)
            // and ENABLED_ACCESSIBILITY_SERVICES lists this app's WindowChangeDetectingService.
            // That list is colon-separated "package/class" entries, compared case-insensitively to
            // the package name, a slash and the service's canonical class name. Example: with
            // "x/y.A:<package>/com.milatra.applock.Services.WindowChangeDetectingService", the
            // first entry fails and the second returns true.
            int accessibilityEnabled = 0;
            final String service = getActivity().getPackageName() + "/" + WindowChangeDetectingService.class.getCanonicalName();
            try {
                accessibilityEnabled = Settings.Secure.getInt(getActivity().getContentResolver(),
                        Settings.Secure.ACCESSIBILITY_ENABLED);
                Log.v(TAG, "accessibilityEnabled = " + accessibilityEnabled);
            } catch (Settings.SettingNotFoundException e) {
                // A missing setting leaves accessibilityEnabled at 0, so the method reports false.
                Log.e(TAG, "Error finding setting, default accessibility to not found: "
                        + e.getMessage());
            }
            TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

            if (accessibilityEnabled == 1) {
                Log.v(TAG, "***ACCESSIBILITY IS ENABLED*** -----------------");
                String settingValue = Settings.Secure.getString(
                        getActivity().getContentResolver(),
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                // A null list, meaning no services are enabled, falls through to false.
                if (settingValue != null) {
                    mStringColonSplitter.setString(settingValue);
                    while (mStringColonSplitter.hasNext()) {
                        String accessibilityService = mStringColonSplitter.next();

                        Log.v(TAG, "-------------- > accessibilityService :: " + accessibilityService + " " + service);
                        if (accessibilityService.equalsIgnoreCase(service)) {
                            Log.v(TAG, "We've found the correct setting - accessibility is switched on!");
                            return true;
                        }
                    }
                }
            } else {
                Log.v(TAG, "***ACCESSIBILITY IS DISABLED***");
            }
            return false;
        }

        private void disableSettingsLockIfNeeded(ApplicationDetails appDetails) {

            // Deletes the row only if it exists and is marked locked, and records that it did so.
            // An unlocked or absent row leaves the flag false, so enableSettingsLockIfNeeded
            // writes nothing back.
            if (appDetails != null) {
                if (appDetails.isLocked) {
                    CupboardFactory.cupboard().withDatabase(AppLockApplication.getInstance().db).delete(appDetails);
                    isSettingsLockDisabledForBatteryMode = true;
                    Log.d(TAG, "Removed Settings Lock");
                }
            }
        }

        /**
         * The in-memory object still has isLocked set, so put() writes the same row back. Nothing
         * happens unless disableSettingsLockIfNeeded removed it first, and the row goes back once.
         */
        private void enableSettingsLockIfNeeded(ApplicationDetails appDetails) {
            if(isSettingsLockDisabledForBatteryMode) {
                if (appDetails != null) {
                    if (appDetails.isLocked) {
                        CupboardFactory.cupboard().withDatabase(AppLockApplication.getInstance().db).put(appDetails);
                    }
                }
                isSettingsLockDisabledForBatteryMode = false;
            }
        }


        private void setBatterySaverModeSwitchStatus() {

            // Guarded by the same SDK check that assigns batterySaverPreference, so the field is
            // only touched on versions where it was assigned.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (isAccessibilitySettingsOn(getActivity())) {
                    batterySaverPreference.setChecked(true);
                } else {
                    batterySaverPreference.setChecked(false);
                }
            }
        }

        private void addForgotPasswordFunctionality() {

            Preference forgotPasswordPreference = findPreference(getString(R.string.preference_security_forgot_password_key));
            forgotPasswordPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The dialog is built on each tap. Both texts must be non-empty; the question
                    // gets a trailing "?" when it lacks one, e.g. "First school" is stored as
                    // "First school?", and the answer is stored as typed. A blank field only shows
                    // a failure toast and writes nothing.
                    setForgotPasswordDialog = new MaterialDialog.Builder(getActivity())
                            .title(R.string.app_name)
                            .customView(R.layout.set_forgot_password_dialog, true)
                            .positiveText(getString(R.string.set_dialog_forgot_password_positive_button))
                            .negativeText(getString(R.string.set_dialog_forgot_password_negative_button))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                    EditText questionString = forgotPasswordLayout.findViewById(R.id.security_question);
                                    EditText answerString = forgotPasswordLayout.findViewById(R.id.security_question_answer);
                                    if (!questionString.getText().toString().equals("") && !answerString.getText().toString().equals("")) {
                                        SharedPreferences.Editor editor = preferences.edit();
                                        String questionStringText = questionString.getText().toString();
                                        if (!questionStringText.endsWith("?"))
                                            questionStringText = questionStringText + "?";

                                        editor.putString(getString(R.string.set_dialog_forgot_password_security_question_text_view), questionStringText);
                                        editor.putString(getString(R.string.set_dialog_forgot_password_security_answer_text_view), answerString.getText().toString());
                                        editor.commit();
                                        Util.sendEventToAnalytics("Settings", "Security Question is Set");
                                        Toast.makeText(getActivity(), getString(R.string.set_dialog_forgot_password_success_toast_msg), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(getActivity(), getString(R.string.set_dialog_forgot_password_failure_toast_msg), Toast.LENGTH_LONG).show();

                                    }
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    Toast.makeText(getActivity(), getString(R.string.set_dialog_forgot_password_cancel_toast_msg), Toast.LENGTH_LONG).show();
                                    Util.sendEventToAnalytics("Settings", "Security Question is Not Set");
                                }
                            })
                            .show();

                    // Set after show() returns, which is before any button can be pressed, so the
                    // positive callback reads the fields of the dialog currently shown.
                    forgotPasswordLayout = (LinearLayout) setForgotPasswordDialog.getCustomView();
                    return true;
                }
            });
        }


        private void addDelayedLockFunctionality() {
            Preference delayedLockPreference = findPreference(getString(R.string.preference_general_delay_unlock_key));
            // Each change of the delay preference is forwarded to Util.updateLockOptionsDatabase
            // under "Delayed Lock" as the new value cast to String, so the preference must supply
            // a String. Returning true also saves the value in the preferences file.
            delayedLockPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Log.d(TAG, "New Delayed Lock Time : " + newValue);
                    Util.updateLockOptionsDatabase(getActivity().getApplicationContext(), "Delayed Lock", (String) newValue);
                    Util.sendEventToAnalytics("Delayed Lock", "" + newValue);
                    return true;
                }
            });

            SwitchPreferenceCompat shouldConsiderScreenLock = (SwitchPreferenceCompat) findPreference(getString(R.string.preference_general_invalidate_delay_lock_after_screen_lock_key));
            // The switch's Boolean is turned into "true" or "false" by string concatenation and
            // passed under the key "Should_Consdier_Screen_Lock", spelled exactly as written here.
            shouldConsiderScreenLock.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Log.d(TAG, "Should Consider Screen Lock Changed to : " + newValue);
                    //Update Value in db
                    Util.updateLockOptionsDatabase(getActivity().getApplicationContext(), "Should_Consdier_Screen_Lock", "" + newValue);
                    return true;
                }
            });

        }

        private void addIntruderDetectionIfNeeded() {

            // Only devices without a front camera lose the intruder-detection row;
            // securityPrefCategory is looked up only in that case and stays null otherwise.
            boolean hasFrontCamera = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
            if (!hasFrontCamera) {
                securityPrefCategory = (PreferenceCategory) findPreference(getString(R.string.preference_security_category));
                Preference intruderDetectionPreference = findPreference(getString(R.string.preference_security_intruder_detection_key));
                securityPrefCategory.removePreference(intruderDetectionPreference);
            }
        }


        private void addOtherVaultImportFunctionality() {
            Preference vaultSearchPreference = findPreference(getString(R.string.preference_general_other_app_lock_vault_import_key));
            // Clicking the import row runs handleOtherAppLockVaultFilesClick.
            vaultSearchPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    handleOtherAppLockVaultFilesClick();
                    return true;
                }
            });
            generalPrefCategory = (PreferenceCategory) findPreference(getString(R.string.preference_general_category));
            generalPrefCategory.removePreference(vaultSearchPreference);
        }

        private void handleOtherAppLockVaultFilesClick() {
            // Searches the root of external storage. Finding nothing shows an information dialog;
            // finding a folder asks for confirmation before CopyOtherVaultContentTask moves its
            // contents.
            final File otherContentsAvailable = checkForOtherAppLockVaults(Environment.getExternalStorageDirectory());
            Log.d(TAG, "Other Vault Content Status : " + otherContentsAvailable);
            if (otherContentsAvailable == null) {
                new MaterialDialog.Builder(getActivity())
                        .title(getString(R.string.import_other_app_vault_no_content_dialog_title))
                        .content(getString(R.string.import_other_app_vault_no_content_dialog_msg))
                        .positiveText(getString(R.string.import_other_app_vault_no_content_dialog_positive_button))
                        .show();
            } else {
                new MaterialDialog.Builder(getActivity())
                        .title(getString(R.string.import_other_app_vault_content_dialog_title))
                        .content(getString(R.string.import_other_app_vault_content_dialog_msg))
                        .positiveText(getString(R.string.import_other_app_vault_content_dialog_positive_button))
                        .negativeText(getString(R.string.import_other_app_vault_content_dialog_negative_button))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                //Start copying files
                                new CopyOtherVaultContentTask().execute(otherContentsAvailable);
                            }
                        })
                        .show();
            }
        }

        private File checkForOtherAppLockVaults(File sourceFolder) {
            // Looks only at the direct children of sourceFolder and returns the dont_remove folder
            // of the first hidden directory that has one, in whatever order listFiles returns
            // them; null means none was found. On Android, isHidden is true for names that start
            // with a dot.
            File[] files = sourceFolder.listFiles();
            for (File file : files) {
                if (file.isDirectory() && file.isHidden()) {
                    Log.d(TAG, "Hidden File Name : " + file.getName());
                    File dontRemoveFolder = new File(file, "dont_remove");
                    if (dontRemoveFolder.exists())
                        return dontRemoveFolder;
                }
            }

            return null;
        }

        /**
         * Runs the move off the UI thread. onPreExecute shows the progress dialog and keeps the
         * screen on, doInBackground gathers and moves the files, and onProgressUpdate and
         * onPostExecute update and close the dialog on the UI thread. As an inner class it reaches
         * the fragment's copyOtherVaultContentProgress field and getActivity().
         */
        class CopyOtherVaultContentTask extends AsyncTask<File, String, Boolean> {

            /**
             * Both lists are rebuilt in each doInBackground run; images and videos are kept apart
             * because they go to different vault directories.
             */
            ArrayList<String> otherVaultImagePaths;
            ArrayList<String> otherVaultVideoPaths;

            @Override
            protected void onPreExecute() {
                copyOtherVaultContentProgress = ProgressDialog.show(getActivity(), "",
                        getString(R.string.import_other_app_vault_content_dialog_progress_dialog_msg));

                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }


            @Override
            protected Boolean doInBackground(File... params) {
                otherVaultImagePaths = new ArrayList<String>();
                otherVaultVideoPaths = new ArrayList<String>();
                // Each child of the dont_remove folder is treated as one vault, and only files
                // directly inside its .image and .video subfolders are collected.
                File[] vaultFiles = params[0].listFiles();
                //Finding Images and Videos inside each vault folder
                for (File vaultFile : vaultFiles) {
                    Log.d(TAG, "Vault Folders : " + vaultFile.getPath());
                    File image_vault_folder = new File(vaultFile, ".image");
                    if (image_vault_folder.exists()) {
                        File[] vaultImages = image_vault_folder.listFiles();
                        for (File vaultImage : vaultImages) {
                            Log.d(TAG, "Vault Images : " + vaultImage.getPath());
                            otherVaultImagePaths.add(vaultImage.getPath());
                        }
                    }
                    File video_vault_folder = new File(vaultFile, ".video");
                    if (video_vault_folder.exists()) {
                        File[] vaultVideos = video_vault_folder.listFiles();
                        for (File vaultVideo : vaultVideos) {
                            Log.d(TAG, "Vault Videos : " + vaultVideo.getPath());
                            otherVaultVideoPaths.add(vaultVideo.getPath());
                        }
                    }
                }

                // The total is fixed before copying starts, so the messages read as moved out of
                // total. With 2 images and 1 video they are "0/3", "1/3", "2/3" and "3/3 is moved
                // to vault".
                int filesToBeCopied = otherVaultImagePaths.size() + otherVaultVideoPaths.size();
                publishProgress("0/" + filesToBeCopied + " is moved to vault");
                int count = 0;
                //Copying Images first
                for (String otherAppVaultImage : otherVaultImagePaths) {
                    try {
                        Log.d(TAG, "Copying Vault Image : " + otherAppVaultImage);
                        File photoFile = new File(otherAppVaultImage);
                        // Each file is copied into the vault directory with its modification date
                        // kept, then the source is deleted, so the net effect is a move. An
                        // IOException skips the rest of the steps for that file and count is not
                        // raised, so the last message can show fewer than the total, e.g. "2/3"
                        // when one copy fails.
                        FileUtils.copyFileToDirectory(photoFile, new File(Constants.PHOTO_VAULT_STORAGE_LOCATION), true);
                        FileUtils.forceDelete(photoFile);
                        count++;
                        publishProgress(count + "/" + filesToBeCopied + " is moved to vault");

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

                //Copying videos
                for (String otherAppVaultVideo : otherVaultVideoPaths) {
                    try {
                        Log.d(TAG, "Copying Vault Video : " + otherAppVaultVideo);
                        File videoFile = new File(otherAppVaultVideo);
                        // Videos follow the same copy-then-delete steps into the video vault
                        // directory, and count carries on from the image loop.
                        FileUtils.copyFileToDirectory(videoFile, new File(Constants.VIDEO_VAULT_STORAGE_LOCATION), true);
                        FileUtils.forceDelete(videoFile);
                        count++;
                        publishProgress(count + "/" + filesToBeCopied + " is moved to vault");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The result is true whether or not every file moved.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);

                // Runs on the UI thread: it clears the keep-screen-on flag set in onPreExecute and
                // closes the progress dialog.
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                copyOtherVaultContentProgress.dismiss();
            }

            @Override
            protected void onProgressUpdate(String... values) {
                // Shows the latest "n/total" message sent by publishProgress.
                copyOtherVaultContentProgress.setMessage(values[0]);
            }

        }
    }
}
