/*
 * Asks the package manager for every activity that answers a MAIN/LAUNCHER intent and stores one
 * ApplicationDetails row per package through cupboard. It skips this app and any package the table
 * already holds, so running it again adds nothing twice.
 */
package com.milatra.applock.Services;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.milatra.applock.ApplicationClass.AppLockApplication;
import com.milatra.applock.cupboard.models.ApplicationDetails;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

/**
 * Runs while the intro shows: off the main thread it adds a row for every launchable app that the
 * table does not hold yet, so the app list opens quickly, then stops itself.
 */
public class FirstLaunchAppListLoadingService extends IntentService {

    public FirstLaunchAppListLoadingService() {
        super("FirstLaunchAppListLoadingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PackageManager packageManager = getPackageManager();
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo info : packageManager.queryIntentActivities(launcherIntent, 0)) {
            String packageName = info.activityInfo.packageName;
            // Looking up appPackageName keeps a re-run from adding a second row. A package with
            // several launcher activities is also written once, because its first pass already put
            // the row.
            if (packageName.equals(getPackageName()) || cupboard().withDatabase(AppLockApplication.getInstance().db)
                    .query(ApplicationDetails.class).withSelection("appPackageName = ?", packageName).get() != null) {
                continue;
            }
            // New rows keep the field defaults: not locked, never used, not screen locked.
            ApplicationDetails appDetails = new ApplicationDetails();
            appDetails.appName = info.loadLabel(packageManager).toString();
            appDetails.appPackageName = packageName;
            cupboard().withDatabase(AppLockApplication.getInstance().db).put(appDetails);
        }
    }
}
