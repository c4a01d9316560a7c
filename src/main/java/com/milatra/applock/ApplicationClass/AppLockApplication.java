/*
 * Application subclass that, at process start, publishes itself as a static singleton, opens a
 * writable database through the helper, and starts crash-reporting and analytics sessions. Other
 * code reaches the shared database through getInstance, which returns null until onCreate has run.
 * The Google Analytics tracker is built lazily on first request.
 */
package com.milatra.applock.ApplicationClass;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.milatra.applock.R;
import com.milatra.applock.database.CupBoardDatabaseHelper;
import com.splunk.mint.Mint;

public class AppLockApplication extends Application {
    public static AppLockApplication appLockApplication;
    public SQLiteDatabase db;
    public CupBoardDatabaseHelper dbHelper;

    private Tracker mTracker;
    private String  TAG ="AppLockApplication";

    public static AppLockApplication getInstance() {
        return appLockApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG,"On Create");
        appLockApplication = this;
        dbHelper = new CupBoardDatabaseHelper(this);
        // getWritableDatabase may create or upgrade the database, so this work runs on the main
        // thread during startup.
        db = dbHelper.getWritableDatabase();

        Mint.initAndStartSession(getApplicationContext(), "YOUR_MINT_API_KEY");

        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .build(this, "YOUR_FLURRY_API_KEY");

    }


    /**
     * Synchronized so concurrent first calls build only one tracker; if building throws
     * NullPointerException, this returns null and the next call tries again.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {

            try {
                mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.app_tracker);
            }catch (NullPointerException ne){
                ne.printStackTrace();
            }       }
        return mTracker;
    }

}
