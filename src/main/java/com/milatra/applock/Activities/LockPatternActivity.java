/*
 * Shows the pattern lock screen that stands in front of a guarded app, or in front of this app
 * itself. It checks the drawn pattern against the stored "lock_screen_pattern" preference and also
 * accepts a fingerprint through Reprint. On success it records the unlocked package, posts an
 * intruder notification if photos were taken, toasts the last unlock time and leaves. On failure
 * it may take a front-camera photo and counts misses in preferences, offering the security
 * question on every third miss and freezing input for 30 seconds on every fifth. The freeze is
 * stored as a flag plus a start time, so showFreezedLockScreenIfNeeded can restore the remaining
 * countdown on resume. The intruder photo count lives in the static
 * Constants.INTRUDER_PHOTO_COUNT, which updateIntruderPhotoDetails reads and createNotification
 * resets to zero.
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
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.eftimoff.patternview.PatternView;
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

import nl.qbusict.cupboard.CupboardFactory;

public class LockPatternActivity extends AppCompatActivity {

    private BlurLockView blurLockView;
    /**
     * Read from the "IsInsideChangePattern" extra. A correct pattern opens SetLockPatternActivity
     * only when packageName is null or this app's own package, because the branch that unlocks
     * another app is tested first. When set, onResume skips fingerprint authentication.
     */
    private boolean isInsideChangePattern = false;
    private ImageView patternLockBackground, lockedAppIcon;
    private TextView patternHintTextView;

    /**
     * Read once in onCreate from preferences (default false) and handed to the pattern view.
     */
    private boolean isInStealthMode = false;
    /**
     * Kept as fields so onPause can dismiss the freeze dialog or the security-question dialog,
     * whichever is showing.
     */
    private MaterialDialog dialog, askForgotPasswordDialog;

    /**
     * Created only when intruder detection is on and the device has a front camera, and null
     * otherwise, so every use is null-checked.
     */
    private CameraManager mCameraManager;
    private boolean hasFrontCamera;
    private String TAG = "LockPatternActivity";
    private boolean isIntruderDetectionOn;
    /**
     * A fixed id makes each new intruder notification replace the previous one instead of
     * stacking.
     */
    private int NOTIFICATION_ID = 1023;
    /**
     * Set by the delayed runnable in loadAds; onDestroy destroys it and clears it together with
     * adRequest.
     */
    private AdView mAdView;
    private AdRequest adRequest;

    PatternView patternView;
    /**
     * Package of the guarded app, from the "package_name" extra. A null value or this app's own
     * package sends a correct pattern to MainActivity or to the change-pattern screen instead of
     * unlocking another app.
     */
    String packageName;
    SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstance) {
        // The theme has to be applied before super.onCreate and setContentView so the inflated
        // views pick it up.
        setTheme(R.style.MyMaterialTheme);
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_pattern_lock);
        Log.d(TAG, "On Create");

        patternView = findViewById(R.id.app_lock_patternView);
        lockedAppIcon = findViewById(R.id.pattern_locked_app_icon);
        patternHintTextView = findViewById(R.id.patternView_hint_textview);

        packageName = getIntent().getStringExtra("package_name");

        // Runs before the null check on packageName because setLockeAppIcon falls back to this
        // app's icon when the name is null.
        setLockeAppIcon(packageName);
        isInsideChangePattern = getIntent().getBooleanExtra("IsInsideChangePattern", false);

        if (isInsideChangePattern) {
            patternHintTextView.setText(getString(R.string.change_pattern_textview_hint));
        }

        preferences = getSharedPreferences(Constants.APPLOCK_PREFERENCE, MODE_PRIVATE);
        // Read once and captured as final, so the listener compares against the pattern stored
        // when the activity was created. It is an empty string when none has been saved.
        final String validPatternString = preferences.getString("lock_screen_pattern", "");
        // Intruder detection counts as on when the preference has never been set.
        isIntruderDetectionOn = preferences.getBoolean(getString(R.string.preference_security_intruder_detection_key), true);
        isInStealthMode = preferences.getBoolean(getString(R.string.preference_pattern_stealth_mode_key), false);
        patternView.setInStealthMode(isInStealthMode);

        patternView.setOnPatternDetectedListener(new PatternView.OnPatternDetectedListener() {

            @Override
            public void onPatternDetected() {

                String enteredPattern = patternView.getPatternString();

                // Exact string comparison between the stored pattern and what the view reports for
                // the drawn pattern.
                if (validPatternString.equals(enteredPattern)) {

                    patternView.clearPattern();
                    final SharedPreferences.Editor editor = preferences.edit();

                    // Unlocking another app stores its package both in preferences and in the
                    // lock-options database before the activity finishes.
                    if (packageName != null && !packageName.equals(getPackageName())) {
                        editor.putString("unlocked_package_name", packageName);
                        editor.commit();
                        Util.updateLockOptionsDatabase(getApplicationContext(), "unlocked_package_name", packageName);

                        Log.d(TAG, "Intruder Photo Count : " + Constants.INTRUDER_PHOTO_COUNT);
                        // A non-zero count means photos were taken during earlier misses. The
                        // details are collected first because createNotification resets the count.
                        if (Constants.INTRUDER_PHOTO_COUNT > 0) {
                            //Update the notification
                            updateIntruderPhotoDetails();
                            createNotification(System.currentTimeMillis());
                        }

                        // Must run before finish so the previous unlock time is toasted and the
                        // new one is saved.
                        showLastUnlockTime();

                        if (packageName != null && !packageName.equals(getPackageName()))
                            Util.updateScreenUnlockedStatus(packageName); //Update the status of Locked screen to UnLocked

                        finish();
                    } else if (isInsideChangePattern) {
                        Intent setPatternIntent = new Intent(LockPatternActivity.this, SetLockPatternActivity.class);
                        setPatternIntent.putExtra("IsInsideChangePattern", true);
                        startActivity(setPatternIntent);
                    } else {
                        startActivity(new Intent(LockPatternActivity.this, MainActivity.class));
                        finish();
                        Log.d(TAG, "Intruder Photo Count : " + Constants.INTRUDER_PHOTO_COUNT);
                        if (Constants.INTRUDER_PHOTO_COUNT > 0) {
                            //Update the notification
                            updateIntruderPhotoDetails();
                            createNotification(System.currentTimeMillis());
                        }

                    }

                    // Every correct pattern, including the change-pattern path, resets the
                    // persisted miss counter.
                    editor.putInt(getString(R.string.incorrect_password_attempts_in_the_lockscreen), 0);
                    editor.commit();

                } else {
                    patternView.clearPattern();
                    Toast.makeText(LockPatternActivity.this, getString(R.string.pattern_activity_wrong_pattern_msg), Toast.LENGTH_SHORT).show();

                    // A photo is taken only if the camera manager was created in onCreate.
                    if (isIntruderDetectionOn && mCameraManager != null) {
                        mCameraManager.takePictureNow();
                    }

                    int incorrectAttempts = preferences.getInt(getString(R.string.incorrect_password_attempts_in_the_lockscreen), 0);
                    Log.d(TAG, "Wrong Attempts : " + incorrectAttempts);

                    // Read, increment and write back. For example, a stored 4 becomes 5, which
                    // then triggers the freeze check below.
                    incorrectAttempts += 1;

                    final SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt(getString(R.string.incorrect_password_attempts_in_the_lockscreen), incorrectAttempts);
                    editor.commit();

                    //Show Forgot Password Dialog After every 3 wrong attempts
                    if (incorrectAttempts % 3 == 0) {
                        // The whole dialog is skipped when no security question has been saved,
                        // because the default is an empty string.
                        String securityQuestionString = preferences.getString(getString(R.string.set_dialog_forgot_password_security_question_text_view), "");
                        if (!securityQuestionString.equals("")) {

                            // The positive callback reads forgotPasswordLayout, which is assigned
                            // after build and before show, so the field is set by the time the
                            // button can be pressed.
                            final MaterialDialog.Builder askForgotPasswordDialogBuilder = new MaterialDialog.Builder(LockPatternActivity.this).title(R.string.ask_forgot_password_dialog_title)
                                    .customView(R.layout.ask_forgotpassword_layout, true)
                                    .positiveText(getString(R.string.ask_forgot_password_dialog_positive_button))
                                    .negativeText(getString(R.string.ask_forgot_password_dialog_negative_button))
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            Log.d(TAG, "Enter Button Clicked");
                                            EditText answerString = forgotPasswordLayout.findViewById(R.id.forgot_password_answer);

                                            String validAnswerString = preferences.getString(getString(R.string.set_dialog_forgot_password_security_answer_text_view), "");

                                            // Case-insensitive comparison. A right answer resets
                                            // the miss counter through the outer editor and opens
                                            // MainActivity rather than the guarded app. A wrong
                                            // answer only shows a toast and leaves the counter
                                            // unchanged.
                                            if (validAnswerString.equalsIgnoreCase(answerString.getText().toString())) {
                                                editor.putInt(getString(R.string.incorrect_password_attempts_in_the_lockscreen), 0);
                                                editor.commit();
                                                startActivity(new Intent(LockPatternActivity.this, MainActivity.class));
                                                finish();
                                            } else {
                                                Toast.makeText(LockPatternActivity.this, getString(R.string.ask_forgot_password_failure_msg), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });

                            askForgotPasswordDialog = askForgotPasswordDialogBuilder.build();

                            forgotPasswordLayout = (LinearLayout) askForgotPasswordDialog.getCustomView();
                            TextView securityQuestionTextView = forgotPasswordLayout.findViewById(R.id.forgot_password_question);


                            securityQuestionTextView.setText(securityQuestionString);
                            askForgotPasswordDialog.show();
                        }
                    }
                    // Fires on misses 5, 10, 15 and so on. On miss 15 both this and the
                    // security-question check match, so both dialogs are opened.
                    if (incorrectAttempts % 5 == 0) {
                        // The flag and start time are persisted so showFreezedLockScreenIfNeeded
                        // can rebuild the countdown if the screen is paused and resumed during the
                        // freeze.
                        editor.putBoolean("isLockScreenFreezed", true);
                        editor.putLong("lockScreenFreezedTime", System.currentTimeMillis());
                        editor.commit();

                        blurLockView.setEnabled(false);

                        dialog = new MaterialDialog.Builder(LockPatternActivity.this)
                                .title(R.string.too_many_wrong_attempts_title)
                                .customView(R.layout.wrong_attempt_timer_layout, true).
                                        cancelable(false).show();


                        blurLockView.setEnabled(false);

                        // The root view of the timer layout is cast directly, so that layout's
                        // root must be a TextView.
                        final TextView countdownTextView = (TextView) dialog.getCustomView();

                        // Ticks every second for 30 seconds. The shown seconds use integer
                        // division, so 29999 ms remaining displays 29.
                        CountDownTimer countDownTimer = new CountDownTimer(30000, 1000) {
                            public void onTick(long millisUntilFinished) {
                                String tryAgainText = getString(R.string.please_try_again_after_few_seconds) + " " + millisUntilFinished / 1000 + " " +
                                        getString(R.string.please_try_again_after_few_seconds_msg2);
                                countdownTextView.setText(tryAgainText);
                            }

                            // Left empty because unfreezing is done by the separate delayed
                            // runnable below, not by this timer.
                            public void onFinish() {

                            }
                        };

                        countDownTimer.start();

                        // After the same 30 seconds this re-enables the lock view, dismisses the
                        // dialog and clears the freeze flag. The stored start time is left in
                        // place.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                blurLockView.setEnabled(true);
                                dialog.dismiss();
                                final SharedPreferences.Editor editor = preferences.edit();
                                editor.putBoolean("isLockScreenFreezed", false);
                                editor.commit();
                            }
                        }, 30000);
                    }
                }
            }
        });

        if (isIntruderDetectionOn) {
            hasFrontCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);

            // The camera manager is created once per activity and draws its preview into the frame
            // layout.
            if (hasFrontCamera && mCameraManager == null) {
                FrameLayout cameraPreviewLayout = findViewById(R.id.pattern_lock_camera_preview);
                mCameraManager = new CameraManager(this, cameraPreviewLayout);
            }
        }

        // Also assigns blurLockView, which the freeze code in the listener and in
        // showFreezedLockScreenIfNeeded dereference.
        showBlurView();

        //If it is not a pro version show the Ads
        boolean isProVersion = preferences.getBoolean(getString(R.string.is_pro_version), false);
        // Pro status defaults to false, so ads load unless the flag has been stored as true.
        if (!isProVersion) {
            Log.d(TAG, "Ad Supported Version");
            loadAds();
        }

        // Posted so the analytics call runs after onCreate has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Util.sendScreenNameToAnalytics(TAG);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "On Resume");
        // onPause dismisses the freeze dialog, so a freeze still running is shown again here.
        showFreezedLockScreenIfNeeded();
        // Authentication starts on every resume and is cancelled in onPause, so fingerprints are
        // accepted only while this screen is in the foreground.
        if (!isInsideChangePattern) {
            initializeFingerPrintSensor();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "On Pause");

        // Open dialogs are dismissed on pause; a freeze that is still running is redrawn by
        // onResume from the stored time.
        if (dialog != null) {
            dialog.dismiss();
        }

        if (askForgotPasswordDialog != null) {
            askForgotPasswordDialog.dismiss();
        }

        if (isIntruderDetectionOn && mCameraManager != null)
            mCameraManager.stopCamera();

        // Cancels the pending fingerprint request so a touch while this screen is hidden cannot
        // trigger handleCorrectFingerPrint.
        Reprint.cancelAuthentication();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (isIntruderDetectionOn && mCameraManager != null)
            mCameraManager.stopCamera();

        // Releases the ad view and drops both references so they are not kept after the activity
        // ends.
        if (mAdView != null) {
            mAdView.destroy();
            mAdView = null;
            adRequest = null;
        }

        Reprint.cancelAuthentication();
    }

    @Override
    public void onBackPressed() {
        // Back opens the home screen in a new task and finishes this screen instead of returning
        // to the activity beneath it.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
        finish();
    }

    public void showBlurView() {
        patternLockBackground = findViewById(R.id.pattern_lock_background);

        blurLockView = findViewById(R.id.pattern_lock_blurlockview);

        // Holds either a "#RRGGBB" colour or an image location; the default is the first colour in
        // the switch.
        String lockScreenBg = preferences.getString(getString(R.string.preference_general_lock_screen_background_key), "#303F9F");

        // A hex colour is exactly 7 characters, so only longer values are treated as an image and
        // loaded with Glide, falling back to the primary colour on error.
        if (!lockScreenBg.equals("") && lockScreenBg.length() > 7) {
            Glide.with(this).load(lockScreenBg).error(R.color.colorPrimary).into(patternLockBackground);
        }

        // Known 7-character colours set the background directly, and an empty value uses the
        // default colour. Any other 7-character value matches no case and leaves the background
        // unchanged.
        switch (lockScreenBg) {
            case "#303F9F":
                patternLockBackground.setBackgroundColor(Color.parseColor("#303F9F"));
                break;
            case "#F44336":
                patternLockBackground.setBackgroundColor(Color.parseColor("#F44336"));
                break;
            case "#8BC34A":
                patternLockBackground.setBackgroundColor(Color.parseColor("#8BC34A"));
                break;
            case "#795548":
                patternLockBackground.setBackgroundColor(Color.parseColor("#795548"));
                break;
            case "#9E9E9E":
                patternLockBackground.setBackgroundColor(Color.parseColor("#9E9E9E"));
                break;
            case "#000000":
                patternLockBackground.setBackgroundColor(Color.parseColor("#000000"));
                break;
            case "":
                patternLockBackground.setBackgroundColor(Color.parseColor("#303F9F"));
                break;
        }

        // The blur view is only styled here with an empty password and the pattern type. The real
        // check is done by patternView's listener.
        blurLockView.setCorrectPassword("");
        blurLockView.setTitle(getString(R.string.pin_lock_view_title));
        blurLockView.setLockeAppIcon(packageName);
        blurLockView.setLeftButton("");
        blurLockView.setRightButton(getString(R.string.pin_lock_view_clear_button_text));
        blurLockView.setType(Password.PATTERN, false);
        blurLockView.setOverlayColor(blurLockView.getOverlayColor());
        // A duration of 0 shows the overlay at once.
        blurLockView.show(0, ShowType.FROM_BOTTOM_TO_TOP, EaseType.EaseInBack);
    }

    public void setLockeAppIcon(String appPackageName) {

        Drawable icon = null;

        Log.d(TAG, "Locked Package name : " + appPackageName);

        // A null package name falls back to this app's own icon.
        final String targetPackageName = appPackageName == null ? getPackageName() : appPackageName;

        try {
            icon = getPackageManager().getApplicationIcon(targetPackageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // If the lookup fails, icon stays null and the image view is cleared.
        lockedAppIcon.setImageDrawable(icon);
        lockedAppIcon.invalidate();
    }

    /**
     * Fills Constants.INTRUDER_PHOTOS newest first by walking back from the last stored intruder
     * id. For example, a last id of 12 with a count of 3 reads rows 12, 11 and 10 into slots 0, 1
     * and 2. Any row that is missing leaves its slot null.
     */
    private void updateIntruderPhotoDetails() {

        Constants.INTRUDER_PHOTOS = new String[Constants.INTRUDER_PHOTO_COUNT];
        final AppLockApplication appLockApplication = AppLockApplication.getInstance();

        // The stored value is a long and is cast to int for the id arithmetic.
        final int lastStoredIntruderId = (int) preferences.getLong(getString(R.string.intruder_activity_last_stored_intruder_id), 0);
        Log.d(TAG, "Unlock Last ID : " + lastStoredIntruderId);

        for (int i = 0; i < Constants.INTRUDER_PHOTO_COUNT; i++) {
            Log.d(TAG, "Intruder Id : " + i);
            final int intruderId = lastStoredIntruderId - i;
            final Intruder intruder = CupboardFactory.cupboard().withDatabase(appLockApplication.db).get(Intruder.class, intruderId);
            if (intruder != null) {
                Log.d(TAG, "Intruder imagepath : " + intruder.intruderImgPath);
                Constants.INTRUDER_PHOTOS[i] = intruder.intruderImgPath;
            }
        }


    }

    /**
     * Builds and posts the intruder notification, whose tap opens IntruderDetailsActivity with the
     * timestamp and count, and then resets the static count. It must run after
     * updateIntruderPhotoDetails, which sizes its array from that count.
     */
    private void createNotification(long when) {

        final String notificationContent = Constants.INTRUDER_PHOTO_COUNT + " " + getString(R.string.preference_security_intruder_detection_notification_desc);
        final String notificationTitle = getString(R.string.preference_security_intruder_detection_notification_title);
        final Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        final int smallIcon = R.drawable.notification_icon;


        final Intent intent = new Intent(getApplicationContext(), IntruderDetailsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("When", "" + when);
        intent.putExtra("WrongAttempts", Constants.INTRUDER_PHOTO_COUNT);
        // A data URI unique to each timestamp keeps intents from comparing equal, so the
        // PendingIntent with request code 0 carries the current extras instead of reusing older
        // ones.
        intent.setData(Uri.parse("content://" + when));

        // FLAG_ONE_SHOT lets the pending intent fire only once.
        final PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);

        final NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
                .setWhen(when)
                .setContentText(notificationContent)
                .setContentTitle(notificationTitle)
                .setSmallIcon(smallIcon)
                .setAutoCancel(true)
                .setTicker(notificationTitle)
                .setLargeIcon(largeIcon)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setContentIntent(pendingIntent);

        final Notification notification = notificationBuilder.build();

        notificationManager.notify(NOTIFICATION_ID, notification);

        // Cleared after posting so later unlocks do not report the same photos again.
        Constants.INTRUDER_PHOTO_COUNT = 0;
    }

    /**
     * Looks up the guarded app's stored details and toasts when it was last unlocked, if that
     * option is on (it defaults to on) and the text is not empty. It then saves the current time
     * as the new last use.
     */
    private void showLastUnlockTime() {

        final AppLockApplication appLockApplication = AppLockApplication.getInstance();

        final ApplicationDetails appDetails = CupboardFactory.cupboard().withDatabase(appLockApplication.db).
                query(ApplicationDetails.class).withSelection("appPackageName = ?", packageName).get();


        // Formatted before lastTimeUsed is overwritten below, so the toast shows the previous
        // unlock, not this one.
        final String appLastUnlockedTime = Util.convertTimeToUnderstandableText(appLockApplication, appDetails.lastTimeUsed);
        Log.d(TAG, "appLastUnlockedTime : " + appLastUnlockedTime + " CharCount : " + appLastUnlockedTime.length());

        final boolean isLastUnlockTimeEnabled = preferences.getBoolean(getString(R.string.preference_security_last_unlock_time_key), true);

        if (isLastUnlockTimeEnabled && appLastUnlockedTime.length() > 0) {
            Log.d(TAG, "Showing toast message");
            Toast.makeText(this, appLastUnlockedTime, Toast.LENGTH_SHORT).show();
        }

        appDetails.lastTimeUsed = System.currentTimeMillis();

        CupboardFactory.cupboard().withDatabase(appLockApplication.db).put(appDetails);
    }

    /**
     * Assigned when the security-question dialog is built and read by its positive-button
     * callback.
     */
    LinearLayout forgotPasswordLayout = null;

    /**
     * Rebuilds the freeze dialog with whatever part of the 30 seconds is left. For example, a
     * freeze that started at T and resumes at T+12000 ms leaves 18000 ms, so the countdown starts
     * near 18 and input returns after 18000 ms. An elapsed time over 30000 ms does nothing.
     */
    private void showFreezedLockScreenIfNeeded() {

        final boolean isLockScreenFreezed = preferences.getBoolean("isLockScreenFreezed", false);
        final long lockScreenFreezedTime = preferences.getLong("lockScreenFreezedTime", 0);
        final long currentTime = System.currentTimeMillis();

        final long currentFreezeTimer = 30000 - (currentTime - lockScreenFreezedTime);

        final boolean isFreezeTimeCompleted;

        // Exactly 30000 ms elapsed still counts as unfinished, giving a remaining time of 0.
        if ((currentTime - lockScreenFreezedTime) > 30000)
            isFreezeTimeCompleted = true;
        else isFreezeTimeCompleted = false;

        Log.d(TAG, "isLockScreenFreezed : " + isLockScreenFreezed);
        Log.d(TAG, "Current Time : " + currentTime);
        Log.d(TAG, "Current Freeze Timer : " + currentFreezeTimer);
        Log.d(TAG, "lockScreen Freezed Time : " + lockScreenFreezedTime);
        Log.d(TAG, "isFreezeTimeCompleted : " + isFreezeTimeCompleted);

        if (isLockScreenFreezed && !isFreezeTimeCompleted) {
            blurLockView.setEnabled(false);

            dialog = new MaterialDialog.Builder(this)
                    .title(R.string.too_many_wrong_attempts_title)
                    .customView(R.layout.wrong_attempt_timer_layout, true).
                            cancelable(false).show();

            // Same layout as the wrong-attempt freeze, so its root is again cast to a TextView.
            final TextView countdownTextView = (TextView) dialog.getCustomView();

            CountDownTimer countDownTimer = new CountDownTimer(currentFreezeTimer, 1000) {
                public void onTick(long millisUntilFinished) {
                    String tryAgainText = getString(R.string.please_try_again_after_few_seconds) + " " + millisUntilFinished / 1000 + " " +
                            getString(R.string.please_try_again_after_few_seconds_msg2);
                    countdownTextView.setText(tryAgainText);
                }

                public void onFinish() {

                }
            };

            countDownTimer.start();

            // Same cleanup as the wrong-attempt freeze, but run after only the remaining time.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                    blurLockView.setEnabled(true);
                    preferences.edit().putBoolean("isLockScreenFreezed", false).commit();
                }
            }, currentFreezeTimer);
        }
    }

    /**
     * Success path for a fingerprint, close to the pattern path but not the same. This app's own
     * package takes the first branch, which skips the preference write and finishes without
     * opening MainActivity. Only a null package opens MainActivity, and the change-pattern screen
     * is never opened.
     */
    public void handleCorrectFingerPrint() {

        patternView.clearPattern();

        final SharedPreferences.Editor editor = preferences.edit();

        if (packageName != null) {
            if (!packageName.equals(getPackageName())) {
                editor.putString("unlocked_package_name", packageName);
                editor.commit();
            }

            Util.updateLockOptionsDatabase(getApplicationContext(), "unlocked_package_name", packageName);

            if (packageName != null && !packageName.equals(getPackageName()))
                Util.updateScreenUnlockedStatus(packageName); //Update the status of Locked screen to UnLocked

            Log.d(TAG, "Intruder Photo Count : " + Constants.INTRUDER_PHOTO_COUNT);
            if (Constants.INTRUDER_PHOTO_COUNT > 0) {
                //Update the notification
                updateIntruderPhotoDetails();
                createNotification(System.currentTimeMillis());
            }

            showLastUnlockTime();

            finish();
        } else {

            startActivity(new Intent(LockPatternActivity.this, MainActivity.class));
            finish();
            Log.d(TAG, "Intruder Photo Count : " + Constants.INTRUDER_PHOTO_COUNT);
            if (Constants.INTRUDER_PHOTO_COUNT > 0) {
                //Update the notification
                updateIntruderPhotoDetails();
                createNotification(System.currentTimeMillis());
            }
        }

        // As with a correct pattern, the persisted miss counter goes back to zero.
        editor.putInt(getString(R.string.incorrect_password_attempts_in_the_lockscreen), 0);
        editor.commit();
    }

    public void initializeFingerPrintSensor() {
        // Reprint is initialized again on each resume before authentication starts.
        Reprint.initialize(this);
        Reprint.authenticate(new AuthenticationListener() {
            @Override
            public void onSuccess(int moduleTag) {
                handleCorrectFingerPrint();
            }

            @Override
            public void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode) {
                // Only a failed fingerprint match gives a toast; every other failure reason is
                // ignored without feedback.
                if (failureReason == AuthenticationFailureReason.AUTHENTICATION_FAILED) {
                    Toast.makeText(LockPatternActivity.this, getString(R.string.finger_print_mismatch_error_msg), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void loadAds() {
        // Waits 100 ms before loading, then builds a request that marks the emulator and the
        // listed devices as test devices and loads it into the layout's ad view.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adRequest = new AdRequest.Builder()
                        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                        .addTestDevice("96A2BF36EDEE90F18893F793E3DA987F")
                        .addTestDevice("577E861DB458D509E05537312E362B49")
                        .addTestDevice("C745969FE442E0C07CB444BF5186376C")
                        .build();

                mAdView = findViewById(R.id.adView);
                mAdView.loadAd(adRequest);
            }
        }, 100);
    }
}
