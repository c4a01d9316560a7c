/*
 * Entry screen that shows no UI of its own. It opens the intro when the "firstStart" preference is
 * missing or true, otherwise it opens LockActivity, and finishes itself in either case so it stays
 * off the back stack.
 */
package com.milatra.applock.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.milatra.applock.R;

public class LaunchActivity extends AppCompatActivity {

    private final String TAG = "LaunchActivity";

    @Override
    public void onCreate(Bundle savedInstance) {

        // The theme is set before super.onCreate so it applies to this activity.
        setTheme(R.style.MyMaterialTheme);

        super.onCreate(savedInstance);

        showAppIntroIfNeeded();

    }

    private void showAppIntroIfNeeded() {

        // Defaults to true when the key has never been written, as on a fresh install.
        boolean isFirstStart =
                PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                        .getBoolean("firstStart", true);

        Log.d(TAG, "isFirstStart : " + isFirstStart);

        if (isFirstStart) {

            Intent i = new Intent(this, AppIntroActivity.class);
            startActivity(i);
            finish();

        } else {

            Intent i = new Intent(this, LockActivity.class);
            startActivity(i);
            finish();
        }

    }
}
