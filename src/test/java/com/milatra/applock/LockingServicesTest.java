/*
 * Robolectric tests that drive WindowChangeDetectingService with window-change events and start
 * LockService, then check which lock screen, if any, was started and what was stored for the
 * package. The same tests check that AppInstallDetectionReceiver offers a newly added package for
 * locking. Before the service is created, setUp installs two apps and writes one locked and one
 * unlocked ApplicationDetails row. Each event is delivered directly to the service and followed by
 * an idle of the main looper, so that activity starts posted by the service are queued before
 * nextStarted takes them. Lock settings are written with Util.updateLockOptionsDatabase and read
 * back from the LockOptions row with id 0.
 */
package com.milatra.applock;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.accessibility.AccessibilityEvent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.milatra.applock.Activities.LockActivity;
import com.milatra.applock.Activities.LockPatternActivity;
import com.milatra.applock.Receivers.AppInstallDetectionReceiver;
import com.milatra.applock.Services.LockService;
import com.milatra.applock.Services.WindowChangeDetectingService;
import com.milatra.applock.cupboard.models.ApplicationDetails;
import com.milatra.applock.cupboard.models.LockOptions;
import com.milatra.applock.utils.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static com.milatra.applock.TestSupport.*;
import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The accessibility service and the polling service open the lock screen for a locked
 * app, and a newly installed app is offered for locking.
 */
@RunWith(RobolectricTestRunner.class)
public class LockingServicesTest {

    /**
     * LOCKED gets a row with isLocked true and OPEN one with isLocked false, so the two packages
     * take opposite paths through the service.
     */
    private static final String LOCKED = "com.example.bank";
    private static final String OPEN = "com.example.news";
    /**
     * The service is created anew for every test, in setUp, after the rows exist.
     */
    private WindowChangeDetectingService service;

    @Before
    public void setUp() {
        // This must come first, because it also registers the media store provider and clears
        // GALLERY for this test.
        runAsyncTasksInline();
        AppListTest.installApp(LOCKED, "Bank");
        AppListTest.installApp(OPEN, "News");
        // Both rows start with lastTimeUsed 0, and theDelayedLockAndTheScreenLockRule rewrites
        // LOCKED's value.
        row(LOCKED, true, 0);
        row(OPEN, false, 0);
        service = Robolectric.setupService(WindowChangeDetectingService.class);
    }

    /**
     * Inserts or updates the row for a package. An existing row is fetched by appPackageName and
     * reused, so it keeps its id and put replaces it rather than adding a second row for the same
     * package.
     */
    private static void row(String packageName, boolean locked, long lastTimeUsed) {
        ApplicationDetails details = cupboard().withDatabase(app().db).query(ApplicationDetails.class).withSelection("appPackageName = ?", packageName).get();
        if (details == null) {
            details = new ApplicationDetails();
            details.appPackageName = packageName;
        }
        details.isLocked = locked;
        details.lastTimeUsed = lastTimeUsed;
        cupboard().withDatabase(app().db).put(details);
    }

    /**
     * Builds the event the system sends when a window of the package comes to the front, with
     * class packageName + ".Main". The event goes straight to the service, and the main looper is
     * then idled so any lock screen start is recorded.
     */
    private void windowOf(String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(packageName + ".Main");
        service.onAccessibilityEvent(event);
        idle();
    }

    /**
     * Reads the row with id 0, where these tests read back what Util.updateLockOptionsDatabase
     * stored.
     */
    private static LockOptions lockOptions() {
        return cupboard().withDatabase(app().db).get(LockOptions.class, 0L);
    }

    @Test
    public void aLockedAppOpensTheLockScreenForItsType() {
        windowOf(LOCKED);
        // nextStarted removes the intent from the queue, so the second lock below is checked on
        // its own intent.
        Intent lock = nextStarted();
        assertEquals(LockActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(LOCKED, lock.getStringExtra("package_name"));

        // With the PIN-type default replaced by the pattern type and a stored pattern, the next
        // lock of the same app must open LockPatternActivity instead.
        Util.updateLockOptionsDatabase(app(), "password_type", "password_type_pattern");
        Util.updateLockOptionsDatabase(app(), "lock_screen_pattern", "0-0&0-1");
        // OPEN is stored as the last unlocked package, so the last assertion can show whether the
        // pattern screen's own window overwrote it.
        Util.updateLockOptionsDatabase(app(), "unlocked_package_name", OPEN);
        windowOf(LOCKED);
        Intent patternLock = nextStarted();
        assertEquals(LockPatternActivity.class.getName(), patternLock.getComponent().getClassName());
        assertEquals(LOCKED, patternLock.getStringExtra("package_name"));
        // The pattern screen's own window is not taken for the app last unlocked.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(app().getPackageName());
        event.setClassName(LockPatternActivity.class.getName());
        service.onAccessibilityEvent(event);
        assertEquals(OPEN, lockOptions().UNLOCKED_PACKAGE_NAME);
    }

    @Test
    public void anOpenAppStartsNothingAndIsRecordedAsUnlocked() {
        windowOf(OPEN);
        // null means the queue is empty, so no lock screen was started for an unlocked app.
        assertNull(nextStarted());
        assertEquals(OPEN, lockOptions().UNLOCKED_PACKAGE_NAME);
    }

    @Test
    public void theDelayedLockAndTheScreenLockRule() {
        // The delay is "5" and LOCKED was last used 60 seconds ago; the test expects no lock
        // screen, so that use still falls within the delay.
        Util.updateLockOptionsDatabase(app(), "Delayed Lock", "5");
        row(LOCKED, true, System.currentTimeMillis() - 60 * 1000);
        windowOf(LOCKED);
        assertNull(nextStarted());

        // LockService is created before the screen-off broadcast so that it exists to receive it.
        // The test then expects Util.isScreenLockedBefore to be set.
        Util.updateLockOptionsDatabase(app(), "Should_Consdier_Screen_Lock", "true");
        Robolectric.buildService(LockService.class).create();
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(Util.isScreenLockedBefore);
        windowOf(LOCKED);
        // Once the screen has been locked since the last use, the delay no longer spares LOCKED
        // and LockActivity starts.
        assertEquals(LockActivity.class.getName(), nextStarted().getComponent().getClassName());

        // After Util.updateScreenUnlockedStatus(LOCKED), the test expects the delay to apply again
        // and nothing to start.
        Util.updateScreenUnlockedStatus(LOCKED);
        windowOf(LOCKED);
        assertNull(nextStarted());
    }

    @Test
    public void theLockServicePollsTheTaskInFront() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(LOCKED, LOCKED + ".Main");
        // The shadow ActivityManager reports a single running task whose top activity belongs to
        // LOCKED.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // startCommand with flags 0 and start id 1 starts the service; it is expected to find
        // LOCKED in front and start LockActivity for it.
        Robolectric.buildService(LockService.class).create().startCommand(0, 1);
        Intent lock = nextStarted();
        assertEquals(LockActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(LOCKED, lock.getStringExtra("package_name"));
    }

    private Intent packageAdded(String packageName) {
        // Builds the broadcast for an added package, with the package in a package: URI and a
        // fixed EXTRA_UID.
        return new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)).putExtra(Intent.EXTRA_UID, 10123);
    }

    @Test
    public void aNewAppIsOfferedForLockingAndAnUpdateIsNot() {
        // The package is installed before the broadcast is sent, as it would be on a device.
        AppListTest.installApp("com.example.game", "Game");
        new AppInstallDetectionReceiver().onReceive(app(), packageAdded("com.example.game"));
        MaterialDialog offer = (MaterialDialog) latestDialog();
        assertTrue(offer.isShowing());
        // Tapping the positive button on the offer is expected to store the new package with
        // isLocked true.
        offer.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertTrue(cupboard().withDatabase(app().db).query(ApplicationDetails.class).withSelection("appPackageName = ?", "com.example.game").get().isLocked);

        // The first dialog is dismissed, and the package is then sent as a replacement through
        // EXTRA_REPLACING. If latestDialog is still the old offer, no new dialog was shown for an
        // update.
        offer.dismiss();
        new AppInstallDetectionReceiver().onReceive(app(), packageAdded(OPEN).putExtra(Intent.EXTRA_REPLACING, true));
        assertEquals(offer, latestDialog());
    }
}
