/*
 * Static helpers shared by screens and services. They encrypt and decrypt the stored PIN, send
 * Google Analytics hits when a tracker exists, edit the single LockOptions row and the
 * isScreenLocked column through cupboard, format last-unlock times and schedule LockService with a
 * repeating alarm. The two alarm methods are instance methods that build the same PendingIntent,
 * so stopAlarm cancels the alarm startAlarm set.
 */
package com.milatra.applock.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.util.Base64;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.milatra.applock.ApplicationClass.AppLockApplication;
import com.milatra.applock.R;
import com.milatra.applock.Services.LockService;
import com.milatra.applock.cupboard.models.ApplicationDetails;
import com.milatra.applock.cupboard.models.LockOptions;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

public class Util {

    /**
     * Set when the screen goes off, so LockService checks the app in front again.
     */
    public static boolean isScreenLockedBefore = false;

    private static final byte[] PIN_KEY = "m1l4tr4-4ppl0ck!".getBytes(StandardCharsets.UTF_8);
    /**
     * Fixed so that startAlarm and stopAlarm build matching PendingIntents, since cancel only
     * finds an alarm whose intent and request code match.
     */
    private static final int ALARM_REQUEST_CODE = 1011;
    private static final long LOCK_SERVICE_POLL_INTERVAL = 1000;

    /**
     * Serves both directions. A new Cipher is made per call, so callers never share one.
     * Encryption output becomes Base64 text without line breaks, and decrypted bytes are read back
     * as UTF-8.
     */
    private static String crypt(int mode, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(PIN_KEY, "AES"));
        byte[] output = cipher.doFinal(input);
        return mode == Cipher.ENCRYPT_MODE ? Base64.encodeToString(output, Base64.NO_WRAP) : new String(output, StandardCharsets.UTF_8);
    }

    /**
     * Encrypts the PIN for the preference file. "" stays "".
     */
    public static String encryptString(String text) {
        try {
            // Empty input skips the cipher, since PKCS5 padding would otherwise turn it into a
            // full block of ciphertext. Any failure is rethrown unchecked, so callers need no try.
            return text.isEmpty() ? "" : crypt(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The reverse of encryptString. "" stays "", and text that does not decrypt gives null.
     */
    public static String decryptString(String encrypted) {
        try {
            // Any failure, such as text that is not Base64 or not a whole number of cipher blocks,
            // becomes null. Callers must therefore tell null (undecryptable) apart from ""
            // (nothing stored).
            return encrypted.isEmpty() ? "" : crypt(Cipher.DECRYPT_MODE, Base64.decode(encrypted, Base64.NO_WRAP));
        } catch (Exception e) {
            return null;
        }
    }

    public static void sendScreenNameToAnalytics(String screenName) {
        Tracker tracker = AppLockApplication.getInstance().getDefaultTracker();
        // Both analytics methods skip silently when the application has no tracker.
        if (tracker != null) {
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public static void sendEventToAnalytics(String category, String action) {
        Tracker tracker = AppLockApplication.getInstance().getDefaultTracker();
        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
        }
    }

    /**
     * Writes one setting into the LockOptions row (id 0) that the services read, creating the row
     * when there is none. The keys are the ones the callers pass.
     */
    public static void updateLockOptionsDatabase(Context context, String key, String value) {
        AppLockApplication application = (AppLockApplication) context.getApplicationContext();
        // Reads the row with id 0. The first call ever finds none, so it starts from the field
        // defaults with _id set to 0, and put stores it under that id rather than a new one.
        LockOptions lockOptions = cupboard().withDatabase(application.db).get(LockOptions.class, 0L);
        if (lockOptions == null) {
            lockOptions = new LockOptions();
            lockOptions._id = 0L;
        }
        // Keys must match these strings exactly, spelling included. An unknown key changes
        // nothing, but the row is still written, which creates it with its defaults.
        switch (key) {
            case "unlocked_package_name":
                lockOptions.UNLOCKED_PACKAGE_NAME = value;
                break;
            case "Delayed Lock":
                lockOptions.DELAYED_LOCK = value;
                break;
            case "Should_Consdier_Screen_Lock":
                // Anything but "true", ignoring case, parses to false.
                lockOptions.SHOULD_CONSIDER_SCREEN_LOCK = Boolean.parseBoolean(value);
                break;
            case "password_type":
                lockOptions.PASSWORD_TYPE = value;
                break;
            case "lock_screen_pattern":
                lockOptions.LOCKSCREEN_PATTERN = value;
                break;
        }
        cupboard().withDatabase(application.db).put(lockOptions);
    }

    /**
     * Clears the screen-locked mark of the app that was just unlocked.
     */
    public static void updateScreenUnlockedStatus(String packageName) {
        ContentValues values = new ContentValues();
        values.put("isScreenLocked", false);
        // Updates by package name, so every row of that package is cleared while other packages
        // keep their mark. A package with no row changes nothing.
        cupboard().withDatabase(AppLockApplication.getInstance().db).update(ApplicationDetails.class, values, "appPackageName = ?", packageName);
    }

    /**
     * "Last unlocked 5 minutes ago" for a past time, "" for 0 (never unlocked).
     */
    public static String convertTimeToUnderstandableText(Context context, long time) {
        if (time == 0) {
            return "";
        }
        // For a time five minutes before now, this gives the last_unlocked string, a space and a
        // span such as "5 minutes ago", counted in whole minutes.
        return context.getString(R.string.last_unlocked) + " "
                + DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
    }

    private PendingIntent lockServicePendingIntent(Context context) {
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for this request code and intent, so each
        // call yields one that cancel can match.
        return PendingIntent.getService(context, ALARM_REQUEST_CODE, new Intent(context, LockService.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * A repeating alarm that starts LockService again, so that it keeps polling the app in front.
     */
    public void startAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device for each run. Setting it again with the same PendingIntent
        // replaces the earlier alarm instead of adding a second.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + LOCK_SERVICE_POLL_INTERVAL,
                LOCK_SERVICE_POLL_INTERVAL, lockServicePendingIntent(context));
    }

    public void stopAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(lockServicePendingIntent(context));
    }
}
