/*
 * Watches window-state changes as an accessibility service and shows a lock screen when a locked
 * app's activity comes to the front. onServiceConnected limits events to TYPE_WINDOW_STATE_CHANGED
 * and registers a BootCompleteAndUpdateReceiver for screen-off. Each event is turned into a
 * ComponentName, and only real activities or the package installer are considered, with two
 * device-admin screens skipped. For these, it applies the same screen-lock and delay rules as
 * LockService to the LockOptions row with id 0 and the package's ApplicationDetails row. It then
 * launches a lock screen, refreshes lastTimeUsed, or records the package as the last unlocked one,
 * and exceptions are caught and reported through Mint.
 */
package com.milatra.applock.Services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import com.milatra.applock.Activities.LockActivity;
import com.milatra.applock.Activities.LockPatternActivity;
import com.milatra.applock.ApplicationClass.AppLockApplication;
import com.milatra.applock.R;
import com.milatra.applock.Receivers.BootCompleteAndUpdateReceiver;
import com.milatra.applock.cupboard.models.ApplicationDetails;
import com.milatra.applock.cupboard.models.LockOptions;
import com.milatra.applock.utils.Util;
import com.splunk.mint.Mint;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import nl.qbusict.cupboard.CupboardFactory;

public class WindowChangeDetectingService extends AccessibilityService {

    private final String TAG = "WindowChangeDetecting";

    /**
     * Stays null if onServiceConnected failed before registering it, which is why onDestroy checks
     * it before unregistering.
     */
    BroadcastReceiver screenReceiver;

    /**
     * Refreshed from LockOptions.PASSWORD_TYPE on every handled activity event;
     * "password_type_pattern" selects the pattern screen.
     */
    private String lockType;

    private int NOTIFICATION_ID = 1023;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        try {
            AccessibilityServiceInfo info = new AccessibilityServiceInfo();
            // setServiceInfo replaces the service's configuration at runtime, so only window-state
            // changes arrive here with generic feedback.
            info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
            // FLAG_INCLUDE_NOT_IMPORTANT_VIEWS exists only from API 16, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
            setServiceInfo(info);

            // Only screen-off is registered here, whereas LockService's receiver also gets
            // screen-on.
            IntentFilter screenIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            screenReceiver = new BootCompleteAndUpdateReceiver();
            registerReceiver(screenReceiver, screenIntentFilter);
        } catch(Exception e) {
            e.printStackTrace();
            Mint.logException(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(screenReceiver != null)
            unregisterReceiver(screenReceiver);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        try {
            AppLockApplication appLockApplication = AppLockApplication.getInstance();

            if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                if (event.getPackageName() != null) {
                    // Package com.example.app with class com.example.app.MainActivity flattens to
                    // the short form com.example.app/.MainActivity, the form compared against the
                    // fixed strings below.
                    ComponentName componentName = new ComponentName(event.getPackageName().toString(), event.getClassName().toString());
                    Log.d(TAG, "Component Name : " + componentName.flattenToShortString());

                    // Reads the single settings row with id 0 on every event; a missing row falls
                    // back to a default LockOptions.
                    LockOptions lockOptions = CupboardFactory.cupboard().withDatabase(appLockApplication.db).query(LockOptions.class).byId(0L).get();

                    if (lockOptions == null)
                        lockOptions = new LockOptions();

                    String lastUnlockedPackageName = lockOptions.UNLOCKED_PACKAGE_NAME;

                    // The two device-admin settings screens return early, so they are never
                    // covered by a lock screen and never recorded as the unlocked package.
                    if(componentName.flattenToShortString().equals("com.android.settings/.Settings$DeviceAdminSettingsActivity")
                            || componentName.flattenToShortString().equals("com.android.settings/.DeviceAdminAdd")) {
                        return;
                    }

                    lockType = lockOptions.PASSWORD_TYPE;
                    // Window-state events also come from dialogs, menus and other windows whose
                    // class is not a registered activity. The lookup then returns null and the
                    // event is ignored, unless it comes from the package installer, which passes
                    // regardless.
                    boolean isActivity = tryGetActivity(componentName) != null;
                    long lastUnlockedTime = 0;
                    long canLockTime = 0;
                    long currentTime = 0;

                    if (isActivity || componentName.getPackageName().equals("com.android.packageinstaller")) {
                        Log.d(TAG, "Current Package Name : " + componentName.getPackageName() + " Last Unlocked Package Name : " + lastUnlockedPackageName);

                        ApplicationDetails currentApplication = CupboardFactory.cupboard().withDatabase(appLockApplication.db).query(ApplicationDetails.class).withSelection("appPackageName = ?", componentName.getPackageName()).get();

                        if (currentApplication != null) {
                            lastUnlockedTime = currentApplication.lastTimeUsed;
                            Log.d(TAG, "Should Consider Screen Lock : " + lockOptions.SHOULD_CONSIDER_SCREEN_LOCK);
                            Log.d(TAG, "Is Screen Locked : " + currentApplication.isScreenLocked);
                            boolean shouldConsiderScreenLock = lockOptions.SHOULD_CONSIDER_SCREEN_LOCK;
                            boolean isScreenLockedLock = currentApplication.isScreenLocked;
                            boolean canLockBasedOnScreenLockPreference;
                            long delayedLockTime;
                            // In screen-lock mode, both flags true, the delay is zero, so the app
                            // locks once the current time passes its lastTimeUsed.
                            if (shouldConsiderScreenLock && isScreenLockedLock) {
                                canLockBasedOnScreenLockPreference = true;
                            } else {
                                canLockBasedOnScreenLockPreference = false;
                            }

                            if (canLockBasedOnScreenLockPreference) {
                                delayedLockTime = 0;
                            } else {
                                // DELAYED_LOCK is minutes stored as a string: "2" yields 2*60*1000
                                // = 120000 ms added to lastTimeUsed to form canLockTime.
                                delayedLockTime = ((Long.parseLong(lockOptions.DELAYED_LOCK)) * 60) * 1000L;
                            }
                            canLockTime = lastUnlockedTime + delayedLockTime;

                            currentTime = System.currentTimeMillis();

                            // The formatted time is used only for logging; "hh" is a 12-hour hour
                            // with no AM/PM marker.
                            SimpleDateFormat canLockTimeFormatter = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
                            Calendar canLockDate = Calendar.getInstance();
                            canLockDate.setTimeInMillis(canLockTime);
                            Log.d(TAG, "Can Lock Time : " + canLockTimeFormatter.format(canLockDate.getTime()));
                        }

                        // A lock screen is shown only for a locked app that differs from the
                        // recorded unlocked package; a null recorded package never triggers a
                        // lock.
                        if ((currentApplication != null) && currentApplication.isLocked && (lastUnlockedPackageName != null) && !lastUnlockedPackageName.equals(componentName.getPackageName())) {
                            if(currentTime > canLockTime) {
                                if (!lockType.equals("password_type_pattern")) {
                                    Log.d(TAG, "Starting Lock Screen");
                                    Intent lockIntent = new Intent(WindowChangeDetectingService.this, LockActivity.class);
                                    lockIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    lockIntent.putExtra("package_name", componentName.getPackageName());
                                    startActivity(lockIntent);
                                } else {
                                    String validPatternString = lockOptions.LOCKSCREEN_PATTERN;
                                    if (!validPatternString.equals("")) {
                                        Intent lockPatternIntent = new Intent(WindowChangeDetectingService.this, LockPatternActivity.class);
                                        lockPatternIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        lockPatternIntent.putExtra("package_name", componentName.getPackageName());
                                        startActivity(lockPatternIntent);
                                    } else {
                                        Toast.makeText(WindowChangeDetectingService.this, getString(R.string.pattern_not_set_toast_msg), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } else {
                                // Inside the delay window, lastTimeUsed moves to now and is saved,
                                // so each return within the window extends it by the full delay.
                                currentApplication.lastTimeUsed = System.currentTimeMillis();
                                CupboardFactory.cupboard().withDatabase(appLockApplication.db).put(currentApplication);
                            }
                        } else {
                            // The lock screens themselves must not become the recorded unlocked
                            // package. Otherwise the app being unlocked would no longer match it.
                            if(!componentName.flattenToShortString().equals("com.milatra.applock/.Activities.LockActivity")
                                    && !componentName.flattenToShortString().equals("com.milatra.applock/.Activities.LockPatternActivity")) {
                                Log.d(TAG, "Updating Unlocked Pakcage Name to : " + componentName.getPackageName());
                                // Recording any other opened activity's package means that after
                                // the user switches to a different app, a locked app opened next
                                // no longer matches and is challenged again.
                                Util.updateLockOptionsDatabase(getApplicationContext(), "unlocked_package_name", componentName.getPackageName());
                            } else {
                                Log.d(TAG, "Not Updating Unlocked Pakcage Name to : " + componentName.getPackageName());
                            }
                        }
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            Mint.logException(e);
        }
    }

    /**
     * Left empty because this service produces no ongoing feedback to interrupt.
     */
    @Override
    public void onInterrupt() {

    }

    /**
     * Returns the activity's metadata when the component is a registered activity, and null when
     * PackageManager does not know it.
     */
    private ActivityInfo tryGetActivity(ComponentName componentName) {
        try {
            return getPackageManager().getActivityInfo(componentName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
