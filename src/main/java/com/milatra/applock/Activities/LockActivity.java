/*
 * Shows the lock screen that guards another app, whose package arrives as the package_name extra,
 * and lets the user through by a stored PIN, by a PIN derived from the current time or date, or by
 * fingerprint. onCreate reads the lock type from the shared preferences and either forwards to the
 * pattern or main screen, or sets up the blur PIN view with the expected PIN. onResume rebuilds
 * any pending input freeze and starts fingerprint listening. A correct PIN or a fingerprint match
 * ends in clearLockScreen, which records the unlock, raises the intruder notification when photos
 * were taken, resets the miss counter and finishes; misses are counted in preferences, where they
 * drive the security-question dialog and a 30-second freeze that must outlive the activity.
 */
package com.milatra.applock.Activities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TimingLogger;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.github.ajalt.reprint.core.Reprint;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.milatra.applock.ApplicationClass.AppLockApplication;
import com.milatra.applock.R;
import com.milatra.applock.cupboard.models.ApplicationDetails;
import com.milatra.applock.cupboard.models.Intruder;
import com.milatra.applock.utils.CameraManager;
import com.milatra.applock.utils.Constants;
import com.milatra.applock.utils.Util;
import com.nightonke.blurlockview.BlurLockView;
import com.nightonke.blurlockview.Directions.ShowType;
import com.nightonke.blurlockview.Eases.EaseType;
import com.nightonke.blurlockview.Password;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import nl.qbusict.cupboard.CupboardFactory;

/**
 * Acts as the PIN view's listener, so correct and incorrect only arrive after showPINLockScreen
 * has registered this activity at its last step.
 */
public class LockActivity extends AppCompatActivity implements BlurLockView.OnPasswordInputListener {

    /**
     * Used as the log tag, the timing label and the screen name sent to analytics.
     */
    private String TAG = "LockActivity";
    /**
     * Expected PIN handed to the blur view; for the time and date types it is computed once in
     * onCreate, which is why incorrect re-derives the current value before counting a miss.
     */
    private String lockScreenPin;
    private SharedPreferences preferences;
    private BlurLockView blurLockView;
    /**
     * Created only when intruder detection is on and a front camera exists; otherwise it stays
     * null, so every camera call checks it first.
     */
    private CameraManager mCameraManager = null;
    /**
     * Null when the activity is started without the extra; clearLockScreen then opens the main
     * screen instead of showing the last-unlock time.
     */
    private String packageName;
    /**
     * Freeze countdown dialog; dismissed in onPause and by the runnable that ends the freeze.
     */
    private MaterialDialog dialog;
    private boolean isIntruderDetectionOn;
    /**
     * A fixed id, so each new intruder notification replaces the previous one instead of stacking.
     */
    private int NOTIFICATION_ID = 1023;
    /**
     * One of the stored password_type values; an empty string means no lock type has been chosen.
     */
    private String lockType;
    private AdView mAdView;
    private AdRequest adRequest;
    private boolean hasFrontCamera;
    private MaterialDialog askForgotPasswordDialog;
    /**
     * Custom view of the security-question dialog, kept in a field so the positive-button callback
     * can read the typed answer from it.
     */
    LinearLayout forgotPasswordLayout = null;
    private ImageView lockScreenBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "on Create");
        // The theme has to be set before super.onCreate and setContentView so the layout inflates
        // with it.
        setTheme(R.style.MyMaterialTheme);
        super.onCreate(savedInstanceState);
        // Each addSplit marks the end of one setup stage, and dumpToLog at the end reports the
        // time spent in each.
        TimingLogger timings = new TimingLogger(TAG, "On Create");
        setContentView(R.layout.activity_lock);
        timings.addSplit("Contet View Set");
        preferences = getSharedPreferences(Constants.APPLOCK_PREFERENCE, Context.MODE_PRIVATE);
        // A missing key yields an empty string, which the switch below sends to the main screen.
        lockType = preferences.getString("password_type", "");
        packageName = getIntent().getStringExtra("package_name");
        timings.addSplit("Preferences Read");
        // The pattern lock has its own activity, so this one forwards there when a pattern is
        // stored, or to the main screen when none is, and finishes without building the PIN view.
        if (lockType.equals("password_type_pattern")) {
            String lockScreenPattern = preferences.getString("lock_screen_pattern", "");
            if (!lockScreenPattern.equals("")) {
                startActivity(new Intent(this, LockPatternActivity.class));
            } else
                startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            if (lockType.equals("password_type_pin")) {
                // The PIN is stored encrypted; a null or empty decrypted value is treated as no
                // PIN set and sends the user to the main screen.
                String encryptedPIN = preferences.getString("lock_screen_pin", "");
                lockScreenPin = Util.decryptString(encryptedPIN);
                if (lockScreenPin == null || lockScreenPin.equals("")) {
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                }
            }
            timings.addSplit("If else block completed for Lock screen");
            // Time and date PINs are not stored but derived from the clock at this moment; for
            // example at 09:41:30 with no modifier the time PIN is 0941, and on 7 March the date
            // PIN is 0703.
            switch (lockType) {
                case "password_type_pin":
                    showPINLockScreen();
                    break;
                case "password_type_timepin":
                    lockScreenPin = getTimePin();
                    showPINLockScreen();
                    break;
                case "password_type_datepin":
                    lockScreenPin = getDatePin();
                    showPINLockScreen();
                    break;
                case "password_type_pattern":
                    break;
                case "":
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                    break;
            }
            timings.addSplit("Switch Block completed");
            // Intruder detection counts as on when the preference has never been set.
            isIntruderDetectionOn = preferences.getBoolean(getString(R.string.preference_security_intruder_detection_key), true);
            if (isIntruderDetectionOn) {
                hasFrontCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
                if (hasFrontCamera) {
                    if (mCameraManager == null) {
                        FrameLayout cameraPreviewLayout = findViewById(R.id.pin_lock_camera_preview);
                        mCameraManager = new CameraManager(this, cameraPreviewLayout);
                    }
                }
            }
            timings.addSplit("Front Camera Set");
            preferences = getSharedPreferences(Constants.APPLOCK_PREFERENCE, Context.MODE_PRIVATE);
            boolean isProVersion = preferences.getBoolean(getString(R.string.is_pro_version), false);
            // Ads load only when the pro flag is false, which is also its default.
            if (!isProVersion) {
                Log.d(TAG, "Ad Supported Version");
                loadAds();
            }
            timings.addSplit("Ads Loaded");
            // Posting to the main thread runs the analytics call after onCreate has returned, so
            // it is not part of the setup work timed above.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Util.sendScreenNameToAnalytics(TAG);
                }
            });
            timings.addSplit("Analytics Sent");
            Log.d(TAG, "Lock Type : " + lockType);
            Log.d(TAG, "PackageName at LockActivity : " + packageName);
            timings.dumpToLog();
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "on Resume");
        super.onResume();
        //show freezed screen again on Resume if needed
        showFreezedLockScreenIfNeeded();
        // Fingerprint listening starts whenever the screen comes to the front.
        if (!lockType.equals("password_type_pattern")) {
            initializeFingerPrintSensor();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // The freeze state lives in preferences, so dismissing its dialog here loses nothing:
        // onResume rebuilds it with the remaining time.
        if (dialog != null) {
            dialog.dismiss();
        }
        if (askForgotPasswordDialog != null) {
            askForgotPasswordDialog.dismiss();
        }
        // The camera is stopped whenever the screen leaves the front and is only used again on a
        // later miss.
        if (isIntruderDetectionOn) {
            if (mCameraManager != null) {
                mCameraManager.stopCamera();
            }
        }
        // Fingerprint listening is cancelled on every pause and started again by onResume, so it
        // runs only while this screen is in front.
        Reprint.cancelAuthentication();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isIntruderDetectionOn) {
            if (mCameraManager != null) {
                mCameraManager.stopCamera();
            }
        }
        // The ad view is destroyed and both ad references dropped so nothing keeps the finished
        // activity reachable.
        if (mAdView != null) {
            mAdView.destroy();
            mAdView = null;
            adRequest = null;
        }
        Reprint.cancelAuthentication();

    }


    /*****************************************
     * PIN lock Screen help methods
     *****************************************/
    public void showPINLockScreen() {
        //show as lockscreen
        lockScreenBackground = findViewById(R.id.image_1);
        blurLockView = findViewById(R.id.blurlockview);
        // The value is either one of the preset colour codes or, when longer than seven
        // characters, an image source handed to Glide; a #RRGGBB code such as #303F9F is exactly
        // seven characters, so it never reaches Glide.
        String lockScreenBg = preferences.getString(getString(R.string.preference_general_lock_screen_background_key), "#303F9F");
        if(!lockScreenBg.equals("") && lockScreenBg.length() > 7){
            Glide.with(this).load(lockScreenBg).error(R.color.colorPrimary).into(lockScreenBackground);
        }
        Log.d(TAG,"Lock Screen BG Color : "+lockScreenBg);
        // Preset codes set a plain background colour and an empty value falls back to the default
        // #303F9F; any other string, such as an image source, gets no colour here.
        switch (lockScreenBg) {
            case "#303F9F":
                lockScreenBackground.setBackgroundColor(Color.parseColor("#303F9F"));
                break;
            case "#F44336":
                lockScreenBackground.setBackgroundColor(Color.parseColor("#F44336"));
                break;
            case "#8BC34A":
                lockScreenBackground.setBackgroundColor(Color.parseColor("#8BC34A"));
                break;
            case "#795548":
                lockScreenBackground.setBackgroundColor(Color.parseColor("#795548"));
                break;
            case "#9E9E9E":
                lockScreenBackground.setBackgroundColor(Color.parseColor("#9E9E9E"));
                break;
            case "#000000":
                lockScreenBackground.setBackgroundColor(Color.parseColor("#000000"));
                break;
            case "":
                lockScreenBackground.setBackgroundColor(Color.parseColor("#303F9F"));
                break;
        }
        // Input is checked against this value; a match is reported through correct and a miss
        // through incorrect.
        blurLockView.setCorrectPassword(lockScreenPin);
        blurLockView.setTitle(getString(R.string.pin_lock_view_title));
        blurLockView.setLockeAppIcon(packageName);
        blurLockView.setLeftButton("");
        blurLockView.setRightButton(getString(R.string.pin_lock_view_clear_button_text));
        // Sets a numeric keypad for the PIN entry.
        blurLockView.setType(Password.NUMBER, false);
        blurLockView.setOverlayColor(blurLockView.getOverlayColor());
        blurLockView.show(0, ShowType.FROM_BOTTOM_TO_TOP,
                EaseType.EaseInBack);
        blurLockView.setOnPasswordInputListener(this);
    }

    @Override
    public void onBackPressed() {
        // Back sends the user to the home screen rather than returning to whatever lies behind the
        // lock, and the lock activity finishes.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
        finish();
    }

    /**
     * Called by the PIN view when the input matches the expected PIN.
     */
    @Override
    public void correct(String inputPassword) {
        //Do smth if password input correct
        clearLockScreen();
    }

    //Update the DB if password matches
    private void clearLockScreen() {
        // Records the package as unlocked both in the preferences and in the lock-options
        // database, skipping this app's own package.
        SharedPreferences.Editor editor = preferences.edit();
        if (packageName != null && !packageName.equals(getPackageName())) {
            editor.putString("unlocked_package_name", packageName);
            editor.commit();
            Util.updateLockOptionsDatabase(getApplicationContext(), "unlocked_package_name", packageName);
        }
        if (packageName != null && !packageName.equals(getPackageName())) {
            Util.updateScreenUnlockedStatus(packageName);
        }
        // Without a package there is no guarded app to report on, so the main screen opens;
        // otherwise the last unlock time is shown and updated.
        if (packageName == null) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            showLastUnlockTime();
        }
        // A positive shared photo count means misses took intruder photos since the last unlock;
        // their paths are gathered and a notification raised, which also zeroes the count.
        if (Constants.INTRUDER_PHOTO_COUNT > 0) {
            updateIntruderPhotoDetails();
            createNotification(System.currentTimeMillis());
        }
        // A successful unlock resets the miss counter, so freezes and the security question start
        // counting from zero again.
        editor.putInt(getString(R.string.incorrect_password_attempts_in_the_lockscreen), 0);
        editor.commit();
        // Finishing reveals the guarded app underneath.
        finish();
    }

    /**
     * The view compares input with the PIN fixed in onCreate, so for time and date types a miss is
     * checked again against the PIN for this moment; a time PIN computed at 09:41 and typed at
     * 09:42 as 0942 fails in the view but matches here.
     */
    @Override
    public void incorrect(String inputPassword) {
        //Do smth if password input incorrect
        if (lockType.equals("password_type_timepin") && inputPassword.equals(getTimePin())) {
            clearLockScreen();
        } else if (lockType.equals("password_type_datepin") && inputPassword.equals(getDatePin())) {
            clearLockScreen();
        } else {
            // Only a genuine miss takes an intruder photo and counts towards the freeze and the
            // security question.
            if (isIntruderDetectionOn) {
                if (mCameraManager != null) {
                    mCameraManager.takePictureNow();
                }
            }
            blurLockView.shakeIndicator();
            handleScreenFreezeAndForgotPassword();
        }
    }

    /**
     * Nothing happens while digits are being typed; only the final result matters.
     */
    @Override
    public void input(String inputPassword) {
        // Do smth when password input change
    }

    /******************
     * Time PIN
     *******************/
    private String getTimePin() {
        // Builds an HHMM string from the current clock in the device's 12 or 24 hour format, then
        // applies the chosen modifier.
        Calendar c = Calendar.getInstance();
        boolean is24hourTimeFormat = DateFormat.is24HourFormat(this);
        String timeFormatString = "hh:mm:ss";
        if (is24hourTimeFormat)
            timeFormatString = "HH:mm:ss";
        // Both patterns give two digits per field, so the fixed substrings 0-2, 3-5 and 6-end
        // below pick out hour, minute and second.
        SimpleDateFormat sdf = new SimpleDateFormat(timeFormatString);
        String currentTime = sdf.format(c.getTime());
        int hourCount = Integer.parseInt(currentTime.substring(0, 2));
        int minutesCount = Integer.parseInt(currentTime.substring(3, 5));
        int secondsCount = Integer.parseInt(currentTime.substring(6, currentTime.length()));
        // In the first seconds of a minute the previous minute is still accepted
        if (secondsCount <= 2) {
            // At 10:00:01 the minutes become -1, roll to 59 and the hour to 09, giving 0959; in
            // 24-hour format 00:00:02 rolls to 23:59, and in 12-hour format 01:00:02 becomes 12:59
            // because an hour of 0 is shown as 12.
            minutesCount = minutesCount - 1;
            Log.d(TAG, "Minutes count reduced : " + minutesCount);
            if (minutesCount < 0) {
                minutesCount = 60 + minutesCount;
                hourCount = hourCount - 1;
                if (hourCount < 0) {
                    hourCount = 23;
                } else if (hourCount == 0 && !is24hourTimeFormat) {
                    hourCount = 12;
                }
            }
        }
        // Hour and minute are zero-padded to two digits so the PIN always has four digits, for
        // example 9 and 5 become 0905.
        String hourCountString = "" + hourCount;
        if (hourCount < 10) {
            hourCountString = "0" + hourCount;
        }
        String minuteCountString = "" + minutesCount;
        if (minutesCount < 10)
            minuteCountString = "0" + minutesCount;
        String timePin = hourCountString + minuteCountString;
        // Unset or unknown modifier values leave the plain PIN unchanged.
        String modifierType = preferences.getString(getString(R.string.preference_time_pin_modifier_key), "None");
        Log.d(TAG, "Modifier Type : " + modifierType);
        switch (modifierType) {
            case "Offset Modifier":
                String offsetModifierType = preferences.getString(getString(R.string.preference_time_pin_offset_modifier_type_key), "None");
                int offsetValue;
                // The offset is stored as text such as +5 or -3; when a direct parse fails, the
                // fallback strips the first character and negates the number if that character was
                // a minus sign.
                try {
                    offsetValue = Integer.parseInt(preferences.getString(getString(R.string.preference_time_pin_offset_modifier_key), "+0"));
                } catch (NumberFormatException e) {
                    String offsetString = preferences.getString(getString(R.string.preference_time_pin_offset_modifier_key), "+0");
                    String signString = offsetString.substring(0, 1);
                    offsetValue = Integer.parseInt(offsetString.substring(1, offsetString.length()));
                    if (signString.equals("-")) {
                        offsetValue = offsetValue * (-1);
                    }
                }
                Log.d(TAG, "Offset Type : " + offsetModifierType);
                Log.d(TAG, "Offset Value : " + offsetValue);
                // The calendar is first set to the possibly grace-adjusted hour and minute so the
                // offset is added to the same time the plain PIN used, and Calendar carries into
                // the hour; 09:58 plus 5 minutes gives 10:03, so the PIN is 1003.
                if (offsetModifierType.equals("Minutes")) {
                    if (is24hourTimeFormat)
                        c.set(Calendar.HOUR_OF_DAY, hourCount);
                    else
                        c.set(Calendar.HOUR, hourCount);
                    c.set(Calendar.MINUTE, minutesCount);
                    c.add(Calendar.MINUTE, offsetValue);
                    currentTime = sdf.format(c.getTime());
                } else if (offsetModifierType.equals("Hours")) {
                    if (is24hourTimeFormat)
                        c.set(Calendar.HOUR_OF_DAY, hourCount);
                    else
                        c.set(Calendar.HOUR, hourCount);
                    c.set(Calendar.MINUTE, minutesCount);
                    if (is24hourTimeFormat)
                        c.add(Calendar.HOUR_OF_DAY, offsetValue);
                    else
                        c.add(Calendar.HOUR, offsetValue);
                    currentTime = sdf.format(c.getTime());
                }
                // Hour and minute are parsed again from the shifted time and padded the same way
                // as the plain PIN.
                hourCount = Integer.parseInt(currentTime.substring(0, 2));
                minutesCount = Integer.parseInt(currentTime.substring(3, 5));
                hourCountString = "" + hourCount;
                if (hourCount < 10) {
                    hourCountString = "0" + hourCount;
                }
                minuteCountString = "" + minutesCount;
                if (minutesCount < 10)
                    minuteCountString = "0" + minutesCount;
                timePin = hourCountString + minuteCountString;
                break;
            case "Reverse Modifier":
                // The four digits are reversed, so 0941 becomes 1490.
                timePin = new StringBuilder(timePin).reverse().toString();
                break;
            case "Double Modifier":
                // The PIN is repeated, so 0941 becomes the eight digits 09410941.
                timePin = timePin + "" + timePin;
                break;
            case "None":
                break;
        }
        return timePin;
    }


    /************
     * Date PIN
     ************/
    private String getDatePin() {
        // Calendar.MONTH is zero-based, hence the added one to get 1 to 12.
        Calendar c = Calendar.getInstance();
        int month = c.get(Calendar.MONTH) + 1;
        int date = c.get(Calendar.DATE);
        Log.d(TAG, "DatePIN Month : " + month);
        Log.d(TAG, "DatePIN Date : " + date);
        String monthString = "" + month;
        if (month < 10)
            monthString = "0" + month;
        String dateString = "" + date;
        if (date < 10)
            dateString = "0" + date;
        // Day comes before month, so 7 March gives 0703.
        String datePin = dateString + monthString;
        String modifierType = preferences.getString(getString(R.string.preference_date_pin_modifier_key), "None");
        Log.d(TAG, "Modifier Type : " + modifierType);
        switch (modifierType) {
            case "Offset Modifier":
                String offsetModifierType = preferences.getString(getString(R.string.preference_date_pin_offset_modifier_type_key), "None");
                int offsetValue;
                try {
                    offsetValue = Integer.parseInt(preferences.getString(getString(R.string.preference_date_pin_offset_modifier_key), "+0"));
                } catch (NumberFormatException e) {
                    String offsetString = preferences.getString(getString(R.string.preference_date_pin_offset_modifier_key), "+0");
                    String signString = offsetString.substring(0, 1);
                    offsetValue = Integer.parseInt(offsetString.substring(1, offsetString.length()));
                    if (signString.equals("-")) {
                        offsetValue = offsetValue * (-1);
                    }
                }
                // Calendar.add clamps the day when the target month is shorter, so 31 January plus
                // one month gives 28 February in a common year, PIN 2802.
                if (offsetModifierType.equals("Month")) {
                    Log.d(TAG, "Offset Value : " + offsetValue);
                    c.add(Calendar.MONTH, offsetValue);
                    month = c.get(Calendar.MONTH) + 1;
                    date = c.get(Calendar.DATE);
                    Log.d(TAG, "DatePIN Month : " + month);
                    Log.d(TAG, "DatePIN Date : " + date);
                    monthString = "" + month;
                    if (month < 10)
                        monthString = "0" + month;
                    dateString = "" + date;
                    if (date < 10)
                        dateString = "0" + date;
                    datePin = dateString + monthString;
                } else if (offsetModifierType.equals("Date")) {
                    Log.d(TAG, "Offset Value : " + offsetValue);
                    c.add(Calendar.DATE, offsetValue);
                    month = c.get(Calendar.MONTH) + 1;
                    date = c.get(Calendar.DATE);
                    Log.d(TAG, "DatePIN Month : " + month);
                    Log.d(TAG, "DatePIN Date : " + date);
                    monthString = "" + month;
                    if (month < 10)
                        monthString = "0" + month;
                    dateString = "" + date;
                    if (date < 10)
                        dateString = "0" + date;
                    datePin = dateString + monthString;
                }

                // Any other offset type leaves the PIN as today's date.
                break;
            case "Reverse Modifier":
                // Reverses the four digits, so 0703 becomes 3070.
                datePin = new StringBuilder(datePin).reverse().toString();
                break;
            case "Double Modifier":
                datePin = datePin + "" + datePin;
                break;
            case "None":
                break;
        }
        return datePin;
    }

    /*********************
     * Intruder Detection
     ***********************/
    private void updateIntruderPhotoDetails() {
        // Fills the shared photo path array with one slot per photo taken since the last unlock,
        // walking down from the last stored intruder id.
        Constants.INTRUDER_PHOTOS = new String[Constants.INTRUDER_PHOTO_COUNT];
        AppLockApplication appLockApplication = AppLockApplication.getInstance();
        // The last id is stored as a long and narrowed to int for the row lookup; it defaults to 0
        // when nothing has been stored.
        int lastStoredIntruderId = (int) preferences.getLong(getString(R.string.intruder_activity_last_stored_intruder_id), 0);
        Log.d(TAG, "Unlock Last ID : " + lastStoredIntruderId);
        for (int i = 0; i < Constants.INTRUDER_PHOTO_COUNT; i++) {
            Log.d(TAG, "Intruder Id : " + i);
            // With a last id of 42 and a count of 3 the rows read are 42, 41 and 40.
            int intruderId = lastStoredIntruderId - i;
            Intruder intruder = CupboardFactory.cupboard().withDatabase(appLockApplication.db).get(Intruder.class, intruderId);
            if (intruder != null) {
                Constants.INTRUDER_PHOTOS[i] = intruder.intruderImgPath;
            } else {
                // A missing row gets an empty path so the array holds no nulls.
                Constants.INTRUDER_PHOTOS[i] = "";
            }
        }
    }

    private void createNotification(long when) {

        // The text starts with the number of photos taken, followed by the description string.
        String notificationContent = Constants.INTRUDER_PHOTO_COUNT + " " + getString(R.string.preference_security_intruder_detection_notification_desc);
        String notificationTitle = getString(R.string.preference_security_intruder_detection_notification_title);
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_launcher);
        int smallIcon = R.drawable.notification_icon;

        Intent intent = new Intent(this, IntruderDetailsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("When", when + "");
        intent.putExtra("WrongAttempts", Constants.INTRUDER_PHOTO_COUNT);
        // A data URI unique to this timestamp makes the intent distinct from earlier ones, so the
        // PendingIntent is not matched to an older one and carries the new extras.
        intent.setData(Uri.parse("content://" + when));

        // FLAG_ONE_SHOT lets the notification's intent be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
                .setWhen(when)
                .setContentText(notificationContent)
                .setContentTitle(notificationTitle)
                .setSmallIcon(smallIcon)
                .setAutoCancel(true)
                .setTicker(notificationTitle)
                .setLargeIcon(largeIcon)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setContentIntent(pendingIntent);
        Notification notification = notificationBuilder.build();
        notificationManager.notify(NOTIFICATION_ID, notification);
        // Zeroing the shared count stops the next unlock from raising the same notification again.
        Constants.INTRUDER_PHOTO_COUNT = 0;
    }

    private void showLastUnlockTime() {
        AppLockApplication appLockApplication = AppLockApplication.getInstance();
        // Looks up the stored row for the guarded package by its package name.
        ApplicationDetails appDetails = CupboardFactory.cupboard()
                .withDatabase(appLockApplication.db)
                .query(ApplicationDetails.class)
                .withSelection("appPackageName = ?", packageName)
                .get();
        if (appDetails != null) {
            // The previous unlock time is turned into text before it is overwritten below; an
            // empty text shows no toast.
            String appLastUnlockedTime = Util.convertTimeToUnderstandableText(appLockApplication, appDetails.lastTimeUsed);
            boolean isLastUnlockTimeEnabled = preferences.getBoolean(getString(R.string.preference_security_last_unlock_time_key), true);
            if (isLastUnlockTimeEnabled && appLastUnlockedTime.length() > 0) {
                Log.d(TAG, "Showing toast message");
                Toast.makeText(this, appLastUnlockedTime, Toast.LENGTH_SHORT).show();
            }
            // The new time is saved after the toast, so the toast always reports the previous
            // unlock and the next one reports this one.
            appDetails.lastTimeUsed = System.currentTimeMillis();
            CupboardFactory.cupboard().withDatabase(appLockApplication.db).put(appDetails);
        }
    }

    private void handleScreenFreezeAndForgotPassword() {
        int incorrectAttempts = preferences.getInt(getString(R.string.incorrect_password_attempts_in_the_lockscreen), 0);
        Log.d(TAG, "Wrong Attempts : " + incorrectAttempts);
        incorrectAttempts = incorrectAttempts + 1;
        // The editor is final because the dialog callback and the freeze-end runnable reuse it
        // later.
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(getString(R.string.incorrect_password_attempts_in_the_lockscreen), incorrectAttempts);
        editor.commit();
        // The counter is kept in preferences, so it survives restarts and only resets on unlock or
        // a right security answer. Every third miss offers the security question, if one is set.
        // Every fifth miss freezes input for 30 s. So 3, 6 and 9 ask the question, 5, 10 and 20
        // freeze, and 15 does both.
        if (incorrectAttempts % 3 == 0) {
            String securityQuestionString = preferences.getString(getString(R.string.set_dialog_forgot_password_security_question_text_view), "");
            // The question dialog appears only when a security question has been saved.
            if (!securityQuestionString.equals("")) {
                MaterialDialog.Builder askForgotPasswordDialogBuilder = new MaterialDialog.Builder(this)
                        .title(R.string.ask_forgot_password_dialog_title)
                        .customView(R.layout.ask_forgotpassword_layout, true)
                        .positiveText(getString(R.string.ask_forgot_password_dialog_positive_button))
                        .negativeText(getString(R.string.ask_forgot_password_dialog_negative_button))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                Log.d(TAG, "Enter Button Clicked");
                                EditText answerString = forgotPasswordLayout.findViewById(R.id.forgot_password_answer);
                                String validAnswerString = preferences.getString(getString(R.string.set_dialog_forgot_password_security_answer_text_view), "");
                                // The answer matches ignoring case; a right answer resets the
                                // counter and opens the main screen rather than calling
                                // clearLockScreen, so the guarded package is not marked unlocked.
                                if (validAnswerString.equalsIgnoreCase(answerString.getText().toString())) {
                                    editor.putInt(getString(R.string.incorrect_password_attempts_in_the_lockscreen), 0);
                                    editor.commit();
                                    startActivity(new Intent(LockActivity.this, MainActivity.class));
                                    finish();
                                } else {
                                    Toast.makeText(LockActivity.this, getString(R.string.ask_forgot_password_failure_msg), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                askForgotPasswordDialog = askForgotPasswordDialogBuilder.build();
                // The custom view is kept in a field so the positive-button callback can read the
                // answer field from it.
                forgotPasswordLayout = (LinearLayout) askForgotPasswordDialog.getCustomView();
                TextView securityQuestionTextView = forgotPasswordLayout.findViewById(R.id.forgot_password_question);
                securityQuestionTextView.setText(securityQuestionString);
                askForgotPasswordDialog.show();
            }
        }
        if (incorrectAttempts % 5 == 0) {
            // The freeze flag and its start time go to preferences before anything else, so if the
            // activity restarts within the 30 seconds showFreezedLockScreenIfNeeded can resume the
            // freeze.
            editor.putBoolean("isLockScreenFreezed", true);
            editor.putLong("lockScreenFreezedTime", System.currentTimeMillis());
            editor.commit();
            // Disabling the PIN view blocks input until the freeze ends; the dialog cannot be
            // cancelled.
            blurLockView.setEnabled(false);
            dialog = new MaterialDialog.Builder(this)
                    .title(R.string.too_many_wrong_attempts_title)
                    .customView(R.layout.wrong_attempt_timer_layout, true)
                    .cancelable(false)
                    .show();
            // The cast relies on the root view of the timer layout being a TextView.
            final TextView countdownTextView = (TextView) dialog.getCustomView();

            // Ticks every second and shows whole seconds left, so 14500 ms shows 14; onFinish does
            // nothing because the handler below ends the freeze.
            CountDownTimer countDownTimer = new CountDownTimer(30000, 1000) {
                public void onTick(long millisUntilFinished) {
                    String tryAgainText = getString(R.string.please_try_again_after_few_seconds) + " " + millisUntilFinished / 1000 + " " + getString(R.string.please_try_again_after_few_seconds_msg2);
                    countdownTextView.setText(tryAgainText);
                }

                public void onFinish() {
                }
            };
            countDownTimer.start();
            Handler handler = new Handler();
            // After 30 seconds input is enabled again, the dialog dismissed and the freeze flag
            // cleared; the null checks cover fields that may be unset by then.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //Stuff that updates the UI
                    Log.d(TAG, "Actual Freeze Timer Ended");
                    if (blurLockView != null) {
                        blurLockView.setEnabled(true);
                    }
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    editor.putBoolean("isLockScreenFreezed", false);
                    editor.commit();
                }
            }, 30000);
        }
    }

    private void showFreezedLockScreenIfNeeded() {
        boolean isLockScreenFreezed = preferences.getBoolean("isLockScreenFreezed", false);
        long lockScreenFreezedTime = preferences.getLong("lockScreenFreezedTime", 0);
        long currentTime = System.currentTimeMillis();
        // Remaining freeze time is 30 seconds minus the time elapsed since the freeze began; a
        // freeze that began 12000 ms ago leaves 18000 ms.
        long currentFreezeTimer = 30000 - (currentTime - lockScreenFreezedTime);
        Log.d(TAG, "isLockScreenFreezed : " + isLockScreenFreezed + " currentFreezeTimer : " + currentFreezeTimer);
        boolean isFreezeTimeCompleted = currentTime - lockScreenFreezedTime > 30000;
        Log.d(TAG, "isLockScreenFreezed : " + isLockScreenFreezed);
        Log.d(TAG, "Current Time : " + currentTime);
        Log.d(TAG, "Current Freeze Timer : " + currentFreezeTimer);
        Log.d(TAG, "lockScreen Freezed Time : " + lockScreenFreezedTime);
        Log.d(TAG, "isFreezeTimeCompleted : " + isFreezeTimeCompleted);
        // Only a flagged freeze still inside its 30-second window is rebuilt; a flag whose window
        // has passed is ignored here.
        if (isLockScreenFreezed && !isFreezeTimeCompleted) {
            blurLockView.setEnabled(false);
            dialog = new MaterialDialog.Builder(this)
                    .title(R.string.too_many_wrong_attempts_title)
                    .customView(R.layout.wrong_attempt_timer_layout, true)
                    .cancelable(false)
                    .show();
            final TextView countdownTextView = (TextView) dialog.getCustomView();
            // The countdown starts from the remaining time rather than the full 30 seconds, so a
            // restart does not lengthen the freeze.
            CountDownTimer countDownTimer = new CountDownTimer(currentFreezeTimer, 1000) {
                public void onTick(long millisUntilFinished) {
                    String tryAgainText = getString(R.string.please_try_again_after_few_seconds) + " " + millisUntilFinished / 1000 + " " + getString(R.string.please_try_again_after_few_seconds_msg2);
                    countdownTextView.setText(tryAgainText);
                }

                public void onFinish() {

                }
            };
            countDownTimer.start();
            Handler handler = new Handler();
            // Ends the freeze after the remaining time, using its own editor to clear the flag.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //Stuff that updates the UI
                    dialog.dismiss();
                    blurLockView.setEnabled(true);
                    preferences.edit().putBoolean("isLockScreenFreezed", false).commit();
                }
            }, currentFreezeTimer);
        }
    }

    public void initializeFingerPrintSensor() {
        // Reprint is initialized before each authenticate call, since this runs on every resume
        // after the pause has cancelled the previous one.
        Reprint.initialize(this);
        Reprint.authenticate(new AuthenticationListener() {
            @Override
            public void onSuccess(int moduleTag) {
                // A fingerprint match takes the same unlock path as a correct PIN.
                clearLockScreen();
            }

            @Override
            public void onFailure(AuthenticationFailureReason failureReason, boolean fatal,
                                  CharSequence errorMessage, int moduleTag, int errorCode) {

                // Only a plain fingerprint mismatch shows a message; other failure reasons pass
                // silently.
                if (failureReason == AuthenticationFailureReason.AUTHENTICATION_FAILED) {
                    Toast.makeText(LockActivity.this, getString(R.string.finger_print_mismatch_error_msg), Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    public void loadAds() {
        // The ad request is built and loaded 100 ms later on the main thread, so it runs after
        // onCreate has returned.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //Stuff that updates the UI
                adRequest = new AdRequest.Builder()
                        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                        .addTestDevice("96A2BF36EDEE90F18893F793E3DA987F")
                        .addTestDevice("577E861DB458D509E05537312E362B49")
                        .addTestDevice("C745969FE442E0C07CB444BF5186376C")
                        .build();
                // The ad view comes from the lock layout and is loaded with the request built
                // above.
                mAdView = findViewById(R.id.adView);
                mAdView.loadAd(adRequest);
            }
        }, 100);
    }
}
