/*
 * Decides on each start command whether the app now in the foreground must be covered by a lock
 * screen. onStartCommand re-arms Util's alarm and resets the remembered package after a screen
 * lock. It then calls checkPackageChange, which reads the top task's package and compares it with
 * oldPackageName. On a change, it consults the LockOptions row with id 0 and that package's
 * ApplicationDetails row, and opens LockActivity or LockPatternActivity when a locked app is
 * outside its delay window. Screen on and off broadcasts go to a BootCompleteAndUpdateReceiver
 * registered in onCreate and unregistered in onDestroy.
 */
package com.milatra.applock.Services;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.milatra.applock.Activities.LockActivity;
import com.milatra.applock.Activities.LockPatternActivity;
import com.milatra.applock.ApplicationClass.AppLockApplication;
import com.milatra.applock.R;
import com.milatra.applock.Receivers.BootCompleteAndUpdateReceiver;
import com.milatra.applock.cupboard.models.ApplicationDetails;
import com.milatra.applock.cupboard.models.LockOptions;
import com.milatra.applock.utils.Constants;
import com.milatra.applock.utils.Util;

import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;

public class LockService extends Service {

    private String TAG = "LockService";

    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired,
     * because unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    BroadcastReceiver screenReceiver;

    /**
     * Package seen on the previous check. An empty value matches no real package, so the next
     * check always counts as a change and the foreground app is evaluated again.
     */
    private String oldPackageName = "";

    /**
     * Copied from LockOptions.PASSWORD_TYPE each time the foreground package changes; the value
     * "password_type_pattern" selects the pattern screen, and any other value selects
     * LockActivity.
     */
    private String lockType;

    private Util util;

    private final int ALARM_REQUEST_CODE = 60*1000;

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter screenIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_ON);

        screenReceiver = new BootCompleteAndUpdateReceiver();
        registerReceiver(screenReceiver, screenIntentFilter);

        util = new Util();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "on StartCommand");
        super.onStartCommand(intent, flags, startId);
        // The alarm is re-armed on every start command.
        util.startAlarm(getApplicationContext());
        // When the static flag shared through Util is set, clearing oldPackageName forces the
        // current foreground app to be treated as newly opened. Resetting the flag makes this
        // happen once per flag set rather than on every later start.
        if(Util.isScreenLockedBefore) {
            oldPackageName = "";
            Util.isScreenLockedBefore = false;
        }

        checkPackageChange();

        // The service enters the foreground with an ongoing notification only on the devices
        // selected by shouldStartForegroundNotification; elsewhere it stays a background service.
        if(shouldStartForegroundNotification())
            startForegroundWithNotification();

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        util.stopAlarm(getApplicationContext());
        unregisterReceiver(screenReceiver);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns true only when the top package differs from oldPackageName. For an unchanged package
     * it skips all locking work, although the LockOptions row is still read.
     */
    public boolean checkPackageChange() {
        boolean isForegroundPackageChanged = false;

        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // getRunningTasks(1) returns at most one entry, the top task, and get(0) reads its top
        // activity's package.
        List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
        String newPackageName = taskInfo.get(0).topActivity.getPackageName();

        AppLockApplication appLockApplication = AppLockApplication.getInstance();
        // Lock settings live in a single row with id 0. If that row is missing, a fresh
        // LockOptions supplies the defaults.
        LockOptions lockOptions = CupboardFactory.cupboard().withDatabase(appLockApplication.db).query(LockOptions.class).byId(0L).get();

        if(lockOptions == null) {
            lockOptions = new LockOptions();
        }

        Log.d(TAG, "New Package Name : " + newPackageName + " Old Package Name : " + oldPackageName );

        long lastUnlockedTime = 0;
        long canLockTime = 0;
        long currentTime = 0;

        if(!oldPackageName.equals(newPackageName)) {
            isForegroundPackageChanged = true;
            oldPackageName = newPackageName;
            String lastUnlockedPackageName = lockOptions.UNLOCKED_PACKAGE_NAME;
            lockType = lockOptions.PASSWORD_TYPE;

            ApplicationDetails currentApplication = CupboardFactory.cupboard().withDatabase(appLockApplication.db).query(ApplicationDetails.class).withSelection("appPackageName = ?", newPackageName).get();

            if(currentApplication != null) {
                lastUnlockedTime = currentApplication.lastTimeUsed;
                boolean shouldConsiderScreenLock = lockOptions.SHOULD_CONSIDER_SCREEN_LOCK;
                boolean isScreenLockedLock = currentApplication.isScreenLocked;
                boolean canLockBasedOnScreenLockPreference;
                long delayedLockTime;
                // In screen-lock mode, both flags true, the delay is zero, so the app locks as
                // soon as the current time passes its lastTimeUsed.
                if(shouldConsiderScreenLock && isScreenLockedLock) {
                    canLockBasedOnScreenLockPreference = true;
                } else {
                    canLockBasedOnScreenLockPreference = false;
                }

                if(canLockBasedOnScreenLockPreference) {
                    delayedLockTime = 0;
                } else {
                    // DELAYED_LOCK holds minutes as a string: "5" gives 5*60*1000 = 300000 ms. An
                    // app last used at time T therefore becomes lockable only after T+300000.
                    delayedLockTime = ((Long.parseLong(lockOptions.DELAYED_LOCK)) * 60) * 1000L;
                }
                canLockTime = lastUnlockedTime + delayedLockTime;

                currentTime = System.currentTimeMillis();
            }
            if(currentApplication != null) {
                // A locked app is challenged only when the recorded unlocked package is non-null
                // and names a different package, so the app the user just unlocked is not locked
                // again immediately.
                if(currentApplication.isLocked && (lastUnlockedPackageName != null) && !lastUnlockedPackageName.equals(newPackageName)) {
                    if(currentTime > canLockTime) {
                        if(!lockType.equals("password_type_pattern")) {
                            Intent lockIntent = new Intent(LockService.this, LockActivity.class);
                            // Starting an activity from a Service needs FLAG_ACTIVITY_NEW_TASK;
                            // CLEAR_TASK additionally removes any existing activities in the lock
                            // screen's task before it opens.
                            lockIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            lockIntent.putExtra("package_name", newPackageName);
                            startActivity(lockIntent);
                        } else {
                            String validPatternString = lockOptions.LOCKSCREEN_PATTERN;
                            // With an empty stored pattern, no pattern screen is opened and a
                            // toast is shown instead.
                            if(!validPatternString.equals("")) {
                                Intent lockPatternIntent = new Intent(LockService.this, LockPatternActivity.class);
                                lockPatternIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                lockPatternIntent.putExtra("package_name", newPackageName);
                                startActivity(lockPatternIntent);
                            } else {
                                Toast.makeText(this, getString(R.string.pattern_not_set_dialog_message), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        // Inside the delay window, lastTimeUsed is moved to now and saved, so each
                        // return within the window extends it by the full delay.
                        currentApplication.lastTimeUsed = System.currentTimeMillis();
                        CupboardFactory.cupboard().withDatabase(appLockApplication.db).put(currentApplication);
                    }
                }
            }
            else {
                // A package with no ApplicationDetails row clears the recorded unlocked package,
                // in preferences and in the LockOptions row, so the next locked app opened no
                // longer matches it and is challenged.
                SharedPreferences preferences = getSharedPreferences(Constants.APPLOCK_PREFERENCE, MODE_PRIVATE);
                SharedPreferences.Editor edit = preferences.edit();
                edit.putString("unlocked_package_name", "");
                edit.commit();
                Util.updateLockOptionsDatabase(getApplicationContext(),"unlocked_package_name", "");
            }
        }
        return isForegroundPackageChanged;
    }

    private void startForegroundWithNotification() {
        Log.d(TAG, "showNotification");

        Intent i = new Intent(this, LockActivity.class);
        // Tapping the notification opens LockActivity; the PendingIntent uses request code 0 and
        // no flags.
        PendingIntent pi =  PendingIntent.getActivity(this, 0, i, 0);
        String title =  getString(R.string.app_name);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(this);

        nb.setSmallIcon(R.mipmap.ic_launcher);
        nb.setContentTitle(title);
        nb.setContentText(getString(R.string.foreground_service_app_lock_running_message));
        nb.setWhen(System.currentTimeMillis());
        nb.setContentIntent(pi);
        nb.setOngoing(true);
        nb.setPriority(NotificationCompat.PRIORITY_HIGH);

        // 1010 is the notification id; startForeground ties the ongoing notification to this
        // service's lifetime.
        startForeground(1010, nb.build());
    }

    /*
     * whether foreground notification should be started or not
     */
    private boolean shouldStartForegroundNotification() {
        // Compares Build.MANUFACTURER against two names, ignoring case; every other manufacturer
        // returns false.
        boolean shouldStartForegroundNotification = false;
        String deviceManufacturer = Build.MANUFACTURER;
        if(deviceManufacturer.equalsIgnoreCase("Xiaomi") || deviceManufacturer.equalsIgnoreCase("Huawei"))
            shouldStartForegroundNotification = true;

        return shouldStartForegroundNotification;
    }

}
