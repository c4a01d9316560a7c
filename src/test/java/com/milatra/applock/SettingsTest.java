/*
 * Robolectric tests that open SettingsActivity and work its preference fragment through taps, list
 * choices and dialogs. They then read back what was stored, either in the app's shared preferences
 * or in the LockOptions row with id 0. Before each launch, open stores a lock type and an
 * encrypted PIN of 1234; which modifier rows appear depends on those stored values. Some
 * preferences only appear once another value is stored, so tests call open again to get a fresh
 * activity and fragment before checking which rows exist. tap needs the fragment's list laid out,
 * and choose goes through the preference's change listener just as its dialog would.
 */
package com.milatra.applock;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.AppCompatSpinner;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.gun0912.tedpicker.ImagePickerActivity;
import com.milatra.applock.Activities.SettingsActivity;
import com.milatra.applock.cupboard.models.LockOptions;
import com.milatra.applock.utils.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

import static com.milatra.applock.TestSupport.*;
import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen stores what the lock screens and the services read.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Both fields are replaced on every call to open, so they always refer to the most recently
     * launched screen.
     */
    private SettingsActivity settings;
    private SettingsActivity.SettingsPreferenceFragment fragment;

    @Before
    public void setUp() {
        // AsyncTasks run inline, and the media store provider is registered before any screen
        // starts.
        runAsyncTasksInline();
    }

    private void open(String lockType) {
        // commit writes synchronously, so the lock type and encrypted PIN are stored before the
        // activity reads them at launch. Tests compare PINs through Util.decryptString.
        prefs().edit().putString("password_type", lockType).putString("lock_screen_pin", Util.encryptString("1234")).commit();
        settings = launch(SettingsActivity.class, new Intent(app(), SettingsActivity.class));
        // The fragment is looked up through the platform FragmentManager, in
        // R.id.fragment_container.
        fragment = (SettingsActivity.SettingsPreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Taps the row of the preference with the given title. */
    private void tap(int titleId) {
        // expandList lays the preference list out tall enough to bind every row; without it, rows
        // below the visible height would have no view for click to find.
        click(expandList(fragment.getView()), app().getString(titleId));
    }

    /** Picks a value of a list preference as its dialog does. */
    private void choose(int keyId, String value) {
        // The preference is looked up by the string of its key resource.
        ListPreference preference = (ListPreference) fragment.findPreference(app().getString(keyId));
        // The fragment's change listener runs first, and the value is stored only if the listener
        // returns true, which is the order the list dialog uses. A refusing listener therefore
        // leaves the old value.
        if (preference.callChangeListener(value)) {
            preference.setValue(value);
        }
        // Idles the main looper so that work posted by the listener, such as adding or removing
        // rows, has run.
        idle();
    }

    private String pref(int keyId) {
        // Returns null when the key has never been stored.
        return prefs().getString(app().getString(keyId), null);
    }

    private void changePin(String old, String newPin, String confirm) {
        tap(R.string.preference_pin_change_pin_title);
        // The dialog opened by the tap holds three EditTexts for the old PIN, the new PIN and its
        // confirmation.
        AlertDialog dialog = (AlertDialog) latestDialog();
        ((EditText) dialog.findViewById(R.id.enter_old_pin_edittext)).setText(old);
        ((EditText) dialog.findViewById(R.id.enter_new_pin_edittext)).setText(newPin);
        ((EditText) dialog.findViewById(R.id.confirm_new_pin_edittext)).setText(confirm);
        // The positive button is clicked and the main looper idled; the latest dialog afterwards
        // is dismissed, so the next tap starts with no open dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        latestDialog().dismiss();
    }

    @Test
    public void changePinNeedsTheRightOldPinAndMatchingNewOnes() {
        open("password_type_pin");
        // A wrong old PIN leaves the stored value at 1234.
        changePin("0000", "5678", "5678");
        assertEquals("1234", Util.decryptString(prefs().getString("lock_screen_pin", "")));
        // A correct old PIN with a confirmation that does not match, 5678 against 5679, also
        // leaves 1234.
        changePin("1234", "5678", "5679");
        assertEquals("1234", Util.decryptString(prefs().getString("lock_screen_pin", "")));
        // Only a correct old PIN with a matching confirmation stores 5678.
        changePin("1234", "5678", "5678");
        assertEquals("5678", Util.decryptString(prefs().getString("lock_screen_pin", "")));
    }

    /**
     * Picks spinner positions rather than values. Traced through the tests, sign 1 with value 20
     * stores "-20", and sign 0 with value 3 stores "+3".
     */
    private void setOffset(int titleId, int signSpinner, int valueSpinner, int sign, int value) {
        tap(titleId);
        // The two spinners are found in the dialog by the ids passed in, which differ between the
        // time PIN and the date PIN.
        AlertDialog dialog = (AlertDialog) latestDialog();
        ((AppCompatSpinner) dialog.findViewById(signSpinner)).setSelection(sign);
        ((AppCompatSpinner) dialog.findViewById(valueSpinner)).setSelection(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void timePinModifierAndOffsetAreStoredForTheLockScreen() {
        open("password_type_timepin");
        choose(R.string.preference_time_pin_modifier_key, "Offset Modifier");
        // Opened again before a type is picked: the type row shows, the value row waits for it.
        open("password_type_timepin");
        // The offset type row exists once Offset Modifier is stored.
        assertNotNull(fragment.findPreference(app().getString(R.string.preference_time_pin_offset_modifier_type_key)));
        assertNull(fragment.findPreference(app().getString(R.string.preference_time_pin_offset_modifier_key)));
        choose(R.string.preference_time_pin_offset_modifier_type_key, "Minutes");
        // Sign position 1 and value position 20 give the "-20" checked below.
        setOffset(R.string.preference_time_pin_offset_modifier_title, R.id.offset_sign_spinner, R.id.offset_value_spinner, 1, 20);
        assertEquals("Offset Modifier", pref(R.string.preference_time_pin_modifier_key));
        assertEquals("Minutes", pref(R.string.preference_time_pin_offset_modifier_type_key));
        assertEquals("-20", pref(R.string.preference_time_pin_offset_modifier_key));
        // After both a type and a value are stored, a fresh screen shows both the type row and the
        // value row.
        open("password_type_timepin");
        assertNotNull(fragment.findPreference(app().getString(R.string.preference_time_pin_offset_modifier_type_key)));
        assertNotNull(fragment.findPreference(app().getString(R.string.preference_time_pin_offset_modifier_key)));

        // Switching to Reverse Modifier is expected to reset the offset type to "None" and the
        // offset to "+0".
        choose(R.string.preference_time_pin_modifier_key, "Reverse Modifier");
        assertEquals("None", pref(R.string.preference_time_pin_offset_modifier_type_key));
        assertEquals("+0", pref(R.string.preference_time_pin_offset_modifier_key));
    }

    @Test
    public void datePinModifierAndOffsetAreStoredForTheLockScreen() {
        open("password_type_datepin");
        choose(R.string.preference_date_pin_modifier_key, "Offset Modifier");
        // The same two-step flow as for the time PIN: the type row appears on reopening, and the
        // value row only after a type is stored.
        open("password_type_datepin");
        assertNotNull(fragment.findPreference(app().getString(R.string.preference_date_pin_offset_modifier_type_key)));
        assertNull(fragment.findPreference(app().getString(R.string.preference_date_pin_offset_modifier_key)));
        choose(R.string.preference_date_pin_offset_modifier_type_key, "Month");
        // Sign position 0 and value position 3 store "+3".
        setOffset(R.string.preference_date_pin_offset_modifier_title, R.id.datepin_offset_sign_spinner, R.id.datepin_offset_value_spinner, 0, 3);
        assertEquals("Offset Modifier", pref(R.string.preference_date_pin_modifier_key));
        assertEquals("Month", pref(R.string.preference_date_pin_offset_modifier_type_key));
        assertEquals("+3", pref(R.string.preference_date_pin_offset_modifier_key));
    }

    @Test
    public void theBackgroundIsAColourOrAPickedImage() {
        open("password_type_pin");
        tap(R.string.preference_general_lock_screen_background_title);
        // Colours are picked by their label in the dialog; choosing "Red" stores "#F44336".
        click(latestDialog().getWindow().getDecorView(), "Red");
        assertEquals("#F44336", pref(R.string.preference_general_lock_screen_background_key));

        tap(R.string.preference_general_lock_screen_background_title);
        // The dialog's list is expanded so that the "Custom image" row is laid out and can be
        // found by its text.
        click(expandList(latestDialog().getWindow().getDecorView()), "Custom image");
        // The picker is started for a result on the settings activity, so its intent is taken from
        // that activity's shadow rather than from the application's queue.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(ImagePickerActivity.class.getName(), picker.getComponent().getClassName());
        Uri image = Uri.parse("file:///sdcard/DCIM/beach.jpg");
        // The result carries an "image_uris" list with one URI, and the background preference
        // stores that URI's string form.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("image_uris", new ArrayList<>(Collections.singletonList(image))));
        assertEquals(image.toString(), pref(R.string.preference_general_lock_screen_background_key));
    }

    @Test
    public void theSecurityQuestionIsStoredWithItsQuestionMark() {
        open("password_type_pin");
        tap(R.string.preference_security_forgot_password_title);
        // The question and answer fields are in the custom view of the Material dialog.
        MaterialDialog dialog = (MaterialDialog) latestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.security_question)).setText("First pet");
        ((EditText) dialog.getCustomView().findViewById(R.id.security_question_answer)).setText("Rex");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // A question typed without a question mark is stored with one: "First pet" becomes "First
        // pet?". The answer is stored as typed.
        assertEquals("First pet?", pref(R.string.set_dialog_forgot_password_security_question_text_view));
        assertEquals("Rex", pref(R.string.set_dialog_forgot_password_security_answer_text_view));
    }

    @Test
    public void theDelayedLockAndTheScreenLockSwitchReachLockOptions() {
        open("password_type_pin");
        // The delay choice passes through the change listener, and the test expects it to reach
        // LockOptions as well as the preferences.
        choose(R.string.preference_general_delay_unlock_key, "5");
        // One tap on the screen-lock switch is expected to leave SHOULD_CONSIDER_SCREEN_LOCK true
        // in LockOptions.
        tap(R.string.preference_general_invalidate_delay_lock_after_screen_lock_title);
        LockOptions lockOptions = cupboard().withDatabase(app().db).get(LockOptions.class, 0L);
        assertEquals("5", lockOptions.DELAYED_LOCK);
        assertTrue(lockOptions.SHOULD_CONSIDER_SCREEN_LOCK);
    }
}
