/*
 * Offers to lock each newly installed app. It handles package-added broadcasts, skips
 * replacements, and resolves the app's label through PackageManager. If the new-app lock
 * suggestion preference in the app's private SharedPreferences is true, it shows a system-alert
 * dialog over whatever is on screen. Pressing the positive button writes an ApplicationDetails row
 * for the package with isLocked set, inserting a new row or updating an existing one through
 * Cupboard on the application's shared database. Exceptions raised while preparing or showing the
 * dialog are caught and printed, so the receiver does not crash.
 */
package com.milatra.applock.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.WindowManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.milatra.applock.ApplicationClass.AppLockApplication;
import com.milatra.applock.R;
import com.milatra.applock.cupboard.models.ApplicationDetails;
import com.milatra.applock.utils.Constants;

import nl.qbusict.cupboard.CupboardFactory;

public class AppInstallDetectionReceiver extends BroadcastReceiver {
    private final String TAG = "AppInstallDetection";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only ACTION_PACKAGE_ADDED is handled; any other action delivered to this receiver passes
        // through with no effect.
        if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            Uri data = intent.getData();
            // For a data URI such as package:com.example.app, the scheme-specific part is the bare
            // package name com.example.app, which is used both for the label lookup and as the
            // database key.
            final String pkgName = data.getEncodedSchemeSpecificPart();
            Log.d(TAG, "Package Installed:" + pkgName);

            Bundle extras = intent.getExtras();
            // new app install, not an update of an existing one
            if(!extras.containsKey(Intent.EXTRA_REPLACING) && !extras.getBoolean(Intent.EXTRA_REPLACING)) {
                Log.d(TAG, "New App install");
                try {
                    ApplicationInfo appInfo = null;
                    PackageManager packageManager = context.getPackageManager();
                    // A NameNotFoundException is swallowed and leaves appInfo null, so the label
                    // becomes an empty string and the prompt ends with just the question mark.
                    try {
                        appInfo = packageManager.getApplicationInfo(pkgName, 0);
                    } catch (PackageManager.NameNotFoundException e) {}
                    final String installedAppName = appInfo != null ? packageManager.getApplicationLabel(appInfo).toString() : "";

                    SharedPreferences preferences = context.getSharedPreferences(Constants.APPLOCK_PREFERENCE, Context.MODE_PRIVATE);
                    // The suggestion defaults to true when the user has never saved this
                    // preference, so fresh installs of this app prompt by default.
                    boolean shouldShowLockSuggestion = preferences.getBoolean(context.getString(R.string.preference_security_lock_new_app_suggestion_key), true);
                    Log.d(TAG, "Should Show Lock Suggestion : " + shouldShowLockSuggestion);
                    if(shouldShowLockSuggestion) {
                        // is_right_to_left comes from the resource set matching the current
                        // locale; right-to-left locales end the sentence with U+061F, the Arabic
                        // question mark, instead of '?'.
                        boolean isRightToLeft = context.getResources().getBoolean(R.bool.is_right_to_left);
                        String lockSuggestionString;

                        if(isRightToLeft) {
                            lockSuggestionString = context.getString(R.string.dialog_new_app_install_lock_suggestion_msg) +" "+installedAppName+ "\u061f";
                        } else {
                            lockSuggestionString = context.getString(R.string.dialog_new_app_install_lock_suggestion_msg) +" "+installedAppName+ "?";
                        }

                        // The builder gets the application context because a receiver has no
                        // activity to attach a dialog to. The negative button has no callback, so
                        // choosing it leaves the database unchanged.
                        MaterialDialog installedAppLockDialog = new MaterialDialog.Builder(context.getApplicationContext())
                                .title(R.string.app_name)
                                .content(lockSuggestionString)
                                .theme(Theme.LIGHT)
                                .positiveText(R.string.dialog_new_app_install_lock_positive_button)
                                .negativeText(R.string.dialog_new_app_install_lock_negative_button)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        Log.d(TAG, "On Lock Button Pressed");
                                        AppLockApplication appLockApplication = AppLockApplication.getInstance();
                                        // Looks up any existing row for this package so it is not
                                        // stored twice; get() yields null when no row matches.
                                        ApplicationDetails applicationDetails = CupboardFactory.cupboard().withDatabase(appLockApplication.db).query(ApplicationDetails.class).withSelection("appPackageName = ?", pkgName).get();
                                        if(applicationDetails == null) {
                                            applicationDetails = new ApplicationDetails();
                                            applicationDetails.appName = installedAppName;
                                            applicationDetails.appPackageName = pkgName;
                                            applicationDetails.isLocked = true;
                                            // put on a new object inserts a row and returns its
                                            // generated id, which is only logged.
                                            Long id = CupboardFactory.cupboard().withDatabase(appLockApplication.db).put(applicationDetails);
                                            Log.d(TAG, "Locked App ID : " + id + " Installed App Name : " + installedAppName + " Package Name : " + pkgName);
                                        } else {
                                            // An existing row keeps its other fields, such as
                                            // lastTimeUsed; only isLocked is forced to true before
                                            // the row is written back.
                                            applicationDetails.isLocked = true;
                                            CupboardFactory.cupboard().withDatabase(appLockApplication.db).put(applicationDetails);
                                            Long id = CupboardFactory.cupboard().withDatabase(appLockApplication.db).put(applicationDetails);
                                            Log.d(TAG, "Exist Locked App ID : " + id + " Installed App Name : " + installedAppName + " Package Name : " + pkgName);
                                        }
                                    }
                                }).build();
                        // The window type must be set before show(); TYPE_SYSTEM_ALERT lets the
                        // dialog appear above other apps without an activity, and the platform
                        // allows this only when the app holds the system alert window permission.
                        installedAppLockDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                        installedAppLockDialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
