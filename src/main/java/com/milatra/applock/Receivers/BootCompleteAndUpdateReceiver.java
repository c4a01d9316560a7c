package com.milatra.applock.Receivers;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.milatra.applock.ApplicationClass.AppLockApplication;
import com.milatra.applock.Services.LockService;
import com.milatra.applock.Services.WindowChangeDetectingService;
import com.milatra.applock.cupboard.models.ApplicationDetails;
import com.milatra.applock.utils.Util;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

/**
 * Screen off marks every app as screen-locked, so that with the screen-lock setting on each app
 * asks again. After a boot or an update of this app, LockService starts again where it is the
 * one watching (below Lollipop, with the accessibility service off).
 */
public class BootCompleteAndUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            Util.isScreenLockedBefore = true;
            ContentValues values = new ContentValues();
            values.put("isScreenLocked", true);
            cupboard().withDatabase(AppLockApplication.getInstance().db).update(ApplicationDetails.class, values);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            String enabledServices = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            String service = context.getPackageName() + "/" + WindowChangeDetectingService.class.getCanonicalName();
            boolean isAccessibilityOn = enabledServices != null && enabledServices.toLowerCase().contains(service.toLowerCase());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && !isAccessibilityOn) {
                context.startService(new Intent(context, LockService.class));
            }
        }
    }
}
