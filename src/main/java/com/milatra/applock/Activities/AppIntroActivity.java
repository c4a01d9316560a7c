/*
 * Runs a six-slide onboarding flow. It starts FirstLaunchAppListLoadingService as soon as the
 * intro opens. Skip, done and back each record that the intro has been seen, open MainActivity and
 * stop the service. onPause also writes the seen flag, so leaving the intro by any route stops it
 * from showing again.
 */
package com.milatra.applock.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.github.paolorotolo.appintro.AppIntro2;
import com.milatra.applock.Fragments.IntroSlidesFragment;
import com.milatra.applock.R;
import com.milatra.applock.Services.FirstLaunchAppListLoadingService;
import com.milatra.applock.utils.Util;

public class AppIntroActivity extends AppIntro2 {

    private String TAG = "AppIntroActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        addSlide(IntroSlidesFragment.newInstance(R.layout.intro_fragment_one));
        addSlide(IntroSlidesFragment.newInstance(R.layout.intro_fragment_two));
        addSlide(IntroSlidesFragment.newInstance(R.layout.intro_fragment_three));
        addSlide(IntroSlidesFragment.newInstance(R.layout.intro_fragment_four));
        addSlide(IntroSlidesFragment.newInstance(R.layout.intro_fragment_five));
        addSlide(IntroSlidesFragment.newInstance(R.layout.intro_fragment_six));

        //Just enabling the next button for navigating to next fragment.
        setProgressButtonEnabled(true);

        //Starting the service when user run this app for first time.
        startService(new Intent(this, FirstLaunchAppListLoadingService.class));

        Util.sendScreenNameToAnalytics(TAG);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Writing the flag on pause covers the case where the user leaves the app mid-intro
        // without pressing skip or done.
        updateFirstRunStatus();
    }

    @Override
    public void onSkipPressed() {

        startMainActivity();
    }

    @Override
    public void onDonePressed() {

        startMainActivity();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed lets the intro library handle back first, then MainActivity is
        // opened anyway.
        super.onBackPressed();
        startMainActivity();
    }

    private void startMainActivity() {

        updateFirstRunStatus();
        Intent mainActivity = new Intent(AppIntroActivity.this, MainActivity.class);
        // CLEAR_TOP reuses an existing MainActivity and clears the activities above it.
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainActivity.putExtra("IsInsideAppTransition", false);
        startActivity(mainActivity);
        finish();

        // The loading service is stopped once the intro is left through skip, done or back.
        stopService(new Intent(this, FirstLaunchAppListLoadingService.class));
    }


    private void updateFirstRunStatus() {

        SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor e = getPrefs.edit();
        // "firstStart" is the key that LaunchActivity reads to decide whether to show this intro.
        e.putBoolean("firstStart", false);

        e.apply();
    }


}
