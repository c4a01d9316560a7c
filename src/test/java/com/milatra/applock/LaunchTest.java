/*
 * Drives the app's cold start through LaunchActivity under Robolectric and checks where each kind
 * of start ends: the intro screen on the first run, the lock screen when a PIN is stored, and
 * MainActivity when no lock type is stored. Each test launches an activity, then takes the intent
 * it started with nextStarted and launches that one in turn, following the chain by hand. The
 * "firstStart" flag in the default shared preferences chooses between the first-run and later-run
 * paths, so the later-run tests write it as false before launching.
 */
package com.milatra.applock;

import android.content.Intent;

import com.milatra.applock.Activities.AppIntroActivity;
import com.milatra.applock.Activities.LaunchActivity;
import com.milatra.applock.Activities.LockActivity;
import com.milatra.applock.Activities.MainActivity;
import com.milatra.applock.Services.FirstLaunchAppListLoadingService;
import com.milatra.applock.cupboard.models.ApplicationDetails;
import com.milatra.applock.utils.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;

import android.support.v7.preference.PreferenceManager;

import static com.milatra.applock.TestSupport.*;
import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app started from its launcher activity, as Android starts it. This test is also the
 * README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        // AsyncTasks run inline, so work started during onCreate has finished by the time launch
        // returns.
        runAsyncTasksInline();
    }

    @Test
    public void firstStartShowsTheIntroAndDoneOpensMain() throws Exception {
        // On a first start the launcher activity finishes at once and only hands off to the intro.
        LaunchActivity launch = launch(LaunchActivity.class, new Intent(app(), LaunchActivity.class));
        assertTrue(launch.isFinishing());
        Intent intro = nextStarted();
        assertEquals(AppIntroActivity.class.getName(), intro.getComponent().getClassName());

        // The app is installed before the intro is built, so the list-loading service has a
        // package to record.
        AppListTest.installApp("com.example.mail", "Mail");
        ActivityController<AppIntroActivity> controller = Robolectric.buildActivity(AppIntroActivity.class, intro).setup();
        idle();
        Intent loading = shadowOf(app()).getNextStartedService();
        assertEquals(FirstLaunchAppListLoadingService.class.getName(), loading.getComponent().getClassName());
        // Robolectric only records a started service without running it, so the test builds the
        // service itself and delivers the start command (flags 0, startId 1).
        Robolectric.buildService(FirstLaunchAppListLoadingService.class, loading).create().startCommand(0, 1);
        // Polls until the Mail row is stored, because the loading may finish after the main looper
        // has already gone idle once.
        idleUntil(() -> cupboard().withDatabase(app().db).query(ApplicationDetails.class).withSelection("appPackageName = ?", "com.example.mail").get() != null);
        // The query has no selection and takes the first row, so this relies on Mail being the
        // only application stored.
        assertEquals("Mail", cupboard().withDatabase(app().db).query(ApplicationDetails.class).get().appName);

        controller.get().onDonePressed();
        assertTrue(controller.get().isFinishing());
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The default here is true, so reading false proves that pressing Done wrote the flag.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("firstStart", true));
    }

    @Test
    public void laterStartWithAPinAsksForIt() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("firstStart", false).commit();
        // The PIN is stored encrypted, in the same form the setup dialog writes.
        prefs().edit().putString("password_type", "password_type_pin").putString("lock_screen_pin", Util.encryptString("1234")).commit();
        launch(LaunchActivity.class, new Intent(app(), LaunchActivity.class));
        Intent lock = nextStarted();
        assertEquals(LockActivity.class.getName(), lock.getComponent().getClassName());
        LockActivity lockActivity = launch(LockActivity.class, lock);
        // With a PIN set, the lock screen stays open and waits for input.
        assertFalse(lockActivity.isFinishing());
    }

    @Test
    public void laterStartWithNoLockTypeEndsOnMain() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("firstStart", false).commit();
        launch(LaunchActivity.class, new Intent(app(), LaunchActivity.class));
        LockActivity lockActivity = launch(LockActivity.class, nextStarted());
        // Without a stored password_type the lock screen has nothing to ask for, so it finishes
        // and passes straight on to MainActivity.
        assertTrue(lockActivity.isFinishing());
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity mainActivity = launch(MainActivity.class, main);
        assertFalse(mainActivity.isFinishing());
    }
}
