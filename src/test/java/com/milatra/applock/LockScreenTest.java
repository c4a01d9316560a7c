/*
 * Exercises the lock screens that guard a locked app, checking the effects of each outcome in
 * shared preferences, in the Cupboard database and in the UI: PIN entry, time and date PINs with
 * their modifiers, fingerprint, intruder photos, wrong-attempt counting, the timed freeze, and the
 * pattern screen. setUp stores one locked application row, which five minutes ago by its
 * lastTimeUsed, and every LockActivity is opened for that package. Helpers write the lock type and
 * secret into preferences before launching, so that the activity reads them in onCreate. Freezes
 * and clock-based PINs are driven through the main looper's fake clock or through the real wall
 * clock.
 */
package com.milatra.applock;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eftimoff.patternview.PatternView;
import com.milatra.applock.Activities.IntruderDetailsActivity;
import com.milatra.applock.Activities.LockActivity;
import com.milatra.applock.Activities.LockPatternActivity;
import com.milatra.applock.Activities.MainActivity;
import com.milatra.applock.Activities.SetLockPatternActivity;
import com.milatra.applock.cupboard.models.ApplicationDetails;
import com.milatra.applock.cupboard.models.Intruder;
import com.milatra.applock.cupboard.models.LockOptions;
import com.milatra.applock.utils.Constants;
import com.milatra.applock.utils.Util;
import com.nightonke.blurlockview.BlurLockView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static com.milatra.applock.TestSupport.*;
import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The PIN and pattern lock screens shown over a locked app.
 */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    /**
     * Every lock screen here is opened for this package, and the unlock assertions expect it to be
     * recorded.
     */
    private static final String APP = "com.example.chat";

    @Before
    public void setUp() {
        runAsyncTasksInline();
        // This counter is static, so it is reset before each test; otherwise the intruder test's
        // expected count of 1 would depend on the tests run before it.
        Constants.INTRUDER_PHOTO_COUNT = 0;
        ApplicationDetails details = new ApplicationDetails();
        details.appName = "Chat";
        details.appPackageName = APP;
        details.isLocked = true;
        // 5 * 60 * 1000 = 300000 ms before now, which yields the "Last unlocked 5 minutes ago"
        // toast in the right-PIN test.
        details.lastTimeUsed = System.currentTimeMillis() - 5 * 60 * 1000;
        cupboard().withDatabase(app().db).put(details);
        // Sets the system clock to 24-hour mode, the same HHmm form the time-PIN cases build their
        // expected PINs in.
        Settings.System.putString(app().getContentResolver(), Settings.System.TIME_12_24, "24");
    }

    private LockActivity lockScreen(String type, String pin) {
        // The secret is committed before launch because the activity reads it during setup; an
        // empty pin is still encrypted, and the clock-based types ignore it.
        prefs().edit().putString("password_type", type).putString("lock_screen_pin", Util.encryptString(pin)).commit();
        return launch(LockActivity.class, new Intent(app(), LockActivity.class).putExtra("package_name", APP));
    }

    private BlurLockView pad(LockActivity activity) {
        return activity.findViewById(R.id.blurlockview);
    }

    private int wrongAttempts() {
        // The counter's key is a string resource, and a missing value reads as 0.
        return prefs().getInt(app().getString(R.string.incorrect_password_attempts_in_the_lockscreen), 0);
    }

    private void assertUnlocked(android.app.Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(APP, prefs().getString("unlocked_package_name", ""));
        // Unlocking records the package in two places, the preferences and LockOptions row 0, and
        // both must agree.
        assertEquals(APP, cupboard().withDatabase(app().db).get(LockOptions.class, 0L).UNLOCKED_PACKAGE_NAME);
    }

    @Test
    public void rightPinUnlocksAndRecordsThePackage() {
        LockActivity activity = lockScreen("password_type_pin", "1234");
        typePin(pad(activity), "1234");
        assertUnlocked(activity);
        // Comes from the five-minute-old lastTimeUsed written in setUp.
        assertEquals("Last unlocked 5 minutes ago", ShadowToast.getTextOfLatestToast());
        // The unlock stamps the app's lastTimeUsed again.
        assertTrue(cupboard().withDatabase(app().db).query(ApplicationDetails.class).withSelection("appPackageName = ?", APP).get().lastTimeUsed > 0);
    }

    @Test
    public void wrongPinsCountAskTheSecurityQuestionAndFreeze() {
        // The question and answer are stored under keys taken from string resources, the way the
        // app stores them.
        prefs().edit().putString(app().getString(R.string.set_dialog_forgot_password_security_question_text_view), "First pet?")
                .putString(app().getString(R.string.set_dialog_forgot_password_security_answer_text_view), "Rex").commit();
        LockActivity activity = lockScreen("password_type_pin", "1234");
        typePin(pad(activity), "1111");
        assertEquals(1, wrongAttempts());
        assertFalse(activity.isFinishing());

        typePin(pad(activity), "1111");
        typePin(pad(activity), "1111");
        // The third wrong PIN in a row brings up the security-question dialog.
        MaterialDialog question = (MaterialDialog) latestDialog();
        assertEquals("First pet?", ((TextView) question.getCustomView().findViewById(R.id.forgot_password_question)).getText().toString());
        ((EditText) question.getCustomView().findViewById(R.id.forgot_password_answer)).setText("rex");
        question.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // A correct security answer resets the wrong-attempt count to zero.
        assertEquals(0, wrongAttempts());

        // Setting the count to 4 means the next wrong PIN is the fifth, which freezes the lock
        // screen.
        prefs().edit().putInt(app().getString(R.string.incorrect_password_attempts_in_the_lockscreen), 4).commit();
        typePin(pad(activity), "1111");
        assertTrue(prefs().getBoolean("isLockScreenFreezed", false));
        assertFalse(pad(activity).isEnabled());
        assertTrue(latestDialog().isShowing());
        // 31 seconds on the looper's fake clock is enough for the freeze timer to fire, re-enable
        // the pad and clear the flag.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(pad(activity).isEnabled());
        assertFalse(prefs().getBoolean("isLockScreenFreezed", true));
    }

    @Test
    public void aFreezeStillRunningWhenTheScreenOpensAgainShowsOneDialogForTheRestOfIt() {
        // The freeze started 10 seconds ago, so the screen must resume it for the remaining time
        // instead of starting a new one.
        prefs().edit().putBoolean("isLockScreenFreezed", true).putLong("lockScreenFreezedTime", System.currentTimeMillis() - 10000).commit();
        LockActivity activity = lockScreen("password_type_pin", "1234");
        // Exactly one dialog shows for the resumed freeze, not two.
        assertEquals(1, showingDialogs());
        assertFalse(pad(activity).isEnabled());
        // 10 seconds already passed plus 21 more makes 31, the same total that ends a fresh freeze
        // above.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(0, showingDialogs());
        assertTrue(pad(activity).isEnabled());
        assertFalse(prefs().getBoolean("isLockScreenFreezed", true));
    }

    private static int showingDialogs() {
        int showing = 0;
        // getShownDialogs also returns dialogs that have since been dismissed, so only those still
        // showing are counted.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            showing += dialog.isShowing() ? 1 : 0;
        }
        return showing;
    }

    /** Waits until the clock is clear of a minute's first and last seconds. */
    private Calendar settledNow() throws InterruptedException {
        int second;
        // Accepts only seconds 4 to 54, so that the expected PINs computed from this moment still
        // match the clock while the cases below run; each check passes 500 ms of sleep.
        while ((second = Calendar.getInstance().get(Calendar.SECOND)) < 4 || second > 54) {
            Thread.sleep(500);
        }
        return Calendar.getInstance();
    }

    /** Sets a time PIN (time) or date PIN modifier and checks that the lock screen takes the pin. */
    private void assertAccepted(boolean time, String modifier, String offsetType, String offset, String pin) {
        // The same three settings are written under the time keys or under the date keys,
        // depending on the flag.
        prefs().edit().putString(app().getString(time ? R.string.preference_time_pin_modifier_key : R.string.preference_date_pin_modifier_key), modifier)
                .putString(app().getString(time ? R.string.preference_time_pin_offset_modifier_type_key : R.string.preference_date_pin_offset_modifier_type_key), offsetType)
                .putString(app().getString(time ? R.string.preference_time_pin_offset_modifier_key : R.string.preference_date_pin_offset_modifier_key), offset)
                .commit();
        // The clock-based lock types take no stored PIN, so an empty string is enough here.
        LockActivity activity = lockScreen(time ? "password_type_timepin" : "password_type_datepin", "");
        typePin(pad(activity), pin);
        // The failure message names the modifier, the offset type and the offset that rejected the
        // PIN.
        assertTrue(modifier + " " + offsetType + " " + offset + " accepts " + pin, activity.isFinishing());
    }

    private static String shifted(Calendar now, int field, int amount, String format) {
        // The clone leaves the caller's Calendar untouched, so every case shifts from the same
        // moment.
        Calendar shifted = (Calendar) now.clone();
        shifted.add(field, amount);
        return new SimpleDateFormat(format).format(shifted.getTime());
    }

    @Test
    public void timePinAndDatePinFollowTheClockAndTheirModifiers() throws Exception {
        Calendar now = settledNow();
        // At 13:07, for example, this is "1307": reversed "7031", doubled "13071307", +15 minutes
        // "1322", and −2 hours "1107".
        String time = shifted(now, Calendar.MINUTE, 0, "HHmm");
        assertAccepted(true, "None", "None", "+0", time);
        assertAccepted(true, "Reverse Modifier", "None", "+0", new StringBuilder(time).reverse().toString());
        assertAccepted(true, "Double Modifier", "None", "+0", time + time);
        assertAccepted(true, "Offset Modifier", "Minutes", "+15", shifted(now, Calendar.MINUTE, 15, "HHmm"));
        assertAccepted(true, "Offset Modifier", "Hours", "-2", shifted(now, Calendar.HOUR_OF_DAY, -2, "HHmm"));

        // The date uses day then month, "ddMM", so for example on 5 March it gives "0503", with +1
        // day giving "0603" and +1 month giving "0504".
        String date = shifted(now, Calendar.DATE, 0, "ddMM");
        assertAccepted(false, "None", "None", "+0", date);
        assertAccepted(false, "Reverse Modifier", "None", "+0", new StringBuilder(date).reverse().toString());
        assertAccepted(false, "Double Modifier", "None", "+0", date + date);
        assertAccepted(false, "Offset Modifier", "Date", "+1", shifted(now, Calendar.DATE, 1, "ddMM"));
        assertAccepted(false, "Offset Modifier", "Month", "+1", shifted(now, Calendar.MONTH, 1, "ddMM"));
    }

    @Test
    public void anOffsetTimePinInAMinutesFirstSecondsTakesThePreviousMinuteOnce() {
        // The default zone is saved here and restored in finally, so later tests keep the real
        // zone.
        TimeZone zone = TimeZone.getDefault();
        // A zone whose clock turned to a new minute half a second ago.
        TimeZone.setDefault(new SimpleTimeZone((int) (60500 - System.currentTimeMillis() % 60000), "turned"));
        try {
            // With an offset of +15, the screen must accept the PIN for now plus 14 minutes, the
            // previous minute, while inside a minute's first seconds.
            assertAccepted(true, "Offset Modifier", "Minutes", "+15", shifted(Calendar.getInstance(), Calendar.MINUTE, 14, "HHmm"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void matchingFingerprintUnlocksAndAMismatchSaysSo() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        // The fingerprint manager is Robolectric's shadow, so the test can report that the
        // hardware is present, that fingerprints are enrolled, and decide how each scan turns out.
        ShadowFingerprintManager fingerprintManager = Shadow.extract(app().getSystemService(Context.FINGERPRINT_SERVICE));
        fingerprintManager.setIsHardwareDetected(true);
        fingerprintManager.setHasEnrolledFingerprints(true);
        prefs().edit().putString("password_type", "password_type_pin").putString("lock_screen_pin", Util.encryptString("1234")).commit();
        // The controller is kept so the same activity can later be taken through the lifecycle.
        ActivityController<LockActivity> controller = Robolectric.buildActivity(LockActivity.class, new Intent(app(), LockActivity.class).putExtra("package_name", APP)).setup();
        LockActivity activity = controller.get();
        // A failed scan only shows a toast, and the screen stays open.
        fingerprintManager.authenticationFails();
        idle();
        assertEquals(app().getString(R.string.finger_print_mismatch_error_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The screen goes off and on: the finger still unlocks.
        controller.pause().stop().restart().start().resume();
        fingerprintManager.authenticationSucceeds();
        idle();
        assertUnlocked(activity);
    }

    @Test
    public void wrongPinPhotographsTheIntruderAndTheUnlockReportsIt() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A front-facing camera is registered at index 0, so the wrong PIN has a camera to
        // photograph with.
        ShadowCamera.addCameraInfo(0, front);
        LockActivity activity = lockScreen("password_type_pin", "1234");
        typePin(pad(activity), "9999");

        // The single wrong PIN took one photo.
        assertEquals(1, Constants.INTRUDER_PHOTO_COUNT);
        // The id of the latest intruder row is kept in preferences under a string-resource key,
        // and the lookup defaults to 0.
        long lastId = prefs().getLong(app().getString(R.string.intruder_activity_last_stored_intruder_id), 0);
        Intruder intruder = cupboard().withDatabase(app().db).get(Intruder.class, lastId);
        assertNotNull(intruder);
        assertTrue(new File(intruder.intruderImgPath).exists());

        // Unlocking after a wrong attempt posts a notification whose tap opens the intruder
        // details.
        typePin(pad(activity), "1234");
        NotificationManager notificationManager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        Intent details = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(IntruderDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(1, details.getIntExtra("WrongAttempts", 0));
        // The notification also carries the photo path in the static photo list.
        assertEquals(intruder.intruderImgPath, Constants.INTRUDER_PHOTOS[0]);
        IntruderDetailsActivity detailsActivity = launch(IntruderDetailsActivity.class, details);
        assertEquals(app().getString(R.string.intruder_details_wrong_attempts) + " 1",
                ((TextView) detailsActivity.findViewById(R.id.intruder_details_attempts)).getText().toString());
        // Opening the details screen sets the static photo counter back to zero.
        assertEquals(0, Constants.INTRUDER_PHOTO_COUNT);
    }

    private LockPatternActivity patternScreen(Intent intent) {
        // The right pattern here is drawn as cells 0, 1, 2, which the screen matches against this
        // stored string.
        prefs().edit().putString("password_type", "password_type_pattern").putString("lock_screen_pattern", "0-0&0-1&0-2").commit();
        return launch(LockPatternActivity.class, intent);
    }

    @Test
    public void rightPatternUnlocksAndAWrongOneCounts() {
        LockPatternActivity activity = patternScreen(new Intent(app(), LockPatternActivity.class).putExtra("package_name", APP));
        PatternView patternView = activity.findViewById(R.id.app_lock_patternView);
        // Cells 0, 4 and 8 differ from the stored pattern, so this attempt counts as wrong.
        drawPattern(patternView, 0, 4, 8);
        assertEquals(app().getString(R.string.pattern_activity_wrong_pattern_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(1, wrongAttempts());
        assertFalse(activity.isFinishing());
        drawPattern(patternView, 0, 1, 2);
        assertUnlocked(activity);
        // A correct pattern also resets the wrong-attempt count.
        assertEquals(0, wrongAttempts());
    }

    @Test
    public void aPatternFreezeShowsAgainOnComingBackUntilItEnds() {
        // A stored count of 4 makes the next wrong pattern trigger the freeze.
        prefs().edit().putString("password_type", "password_type_pattern").putString("lock_screen_pattern", "0-0&0-1&0-2")
                .putInt(app().getString(R.string.incorrect_password_attempts_in_the_lockscreen), 4).commit();
        ActivityController<LockPatternActivity> controller = Robolectric.buildActivity(LockPatternActivity.class,
                new Intent(app(), LockPatternActivity.class).putExtra("package_name", APP)).setup();
        drawPattern((PatternView) controller.get().findViewById(R.id.app_lock_patternView), 0, 4, 8);
        assertEquals(1, showingDialogs());
        // Home, then back to the lock screen while the freeze still runs.
        controller.pause().stop().restart().start().resume();
        idle();
        // The freeze dialog is shown again on coming back, and still only one of them.
        assertEquals(1, showingDialogs());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(0, showingDialogs());
        assertFalse(prefs().getBoolean("isLockScreenFreezed", true));
    }

    @Test
    public void changeModeOpensThePatternSetup() {
        // No package_name is given; the IsInsideChangePattern flag makes a correct draw lead on to
        // setting a new pattern.
        LockPatternActivity activity = patternScreen(new Intent(app(), LockPatternActivity.class).putExtra("IsInsideChangePattern", true));
        drawPattern((PatternView) activity.findViewById(R.id.app_lock_patternView), 0, 1, 2);
        Intent setup = nextStarted();
        assertEquals(SetLockPatternActivity.class.getName(), setup.getComponent().getClassName());
        // The flag is passed on to the setup screen.
        assertTrue(setup.getBooleanExtra("IsInsideChangePattern", false));
    }
}
