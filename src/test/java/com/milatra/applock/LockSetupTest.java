/*
 * Covers choosing and storing a lock from MainActivity, re-locking the app's own screens when the
 * user comes back to them, and moving a picked photo into the vault. Launching MainActivity with
 * no password_type stored brings up the lock-type dialog; the choice writes the type to
 * preferences and to LockOptions row 0, and then a PIN dialog or the pattern-setup activity stores
 * the secret. The tests then open LockActivity to prove the stored secret unlocks the app.
 * Return-to-foreground checks run the activity through pause, stop, restart, start and resume,
 * then look at what intent was started, if any. The vault test fakes a gallery file and delivers
 * an image-picker result by hand.
 */
package com.milatra.applock;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eftimoff.patternview.PatternView;
import com.gun0912.tedpicker.ImagePickerActivity;
import com.milatra.applock.Activities.AccessibilityHelpActivity;
import com.milatra.applock.Activities.LockActivity;
import com.milatra.applock.Activities.LockPatternActivity;
import com.milatra.applock.Activities.MainActivity;
import com.milatra.applock.Activities.SetLockPatternActivity;
import com.milatra.applock.Activities.SettingsActivity;
import com.milatra.applock.cupboard.models.LockOptions;
import com.milatra.applock.cupboard.models.VaultPhotos;
import com.milatra.applock.utils.Constants;
import com.milatra.applock.utils.Util;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static com.milatra.applock.TestSupport.*;
import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Choosing the lock from MainActivity, setting the pattern,
 * the lock on coming back, and hiding a photo with the FAB.
 */
@RunWith(RobolectricTestRunner.class)
public class LockSetupTest {

    @Before
    public void setUp() {
        // AsyncTasks run inline, so stores and moves done in the background are finished before
        // the assertions.
        runAsyncTasksInline();
    }

    private MainActivity chooseLockType(String choice) {
        // No lock type is stored yet, so MainActivity opens the lock-type dialog on launch.
        MainActivity main = launch(MainActivity.class, new Intent(app(), MainActivity.class));
        MaterialDialog lockTypeDialog = (MaterialDialog) latestDialog();
        assertTrue(lockTypeDialog.isShowing());
        // The option is picked by its visible text inside the dialog's view tree.
        click(lockTypeDialog.getWindow().getDecorView(), choice);
        return main;
    }

    private LockOptions lockOptions() {
        // LockOptions keeps one row, with id 0, that mirrors the lock settings.
        return cupboard().withDatabase(app().db).get(LockOptions.class, 0L);
    }

    @Test
    public void choosingPinAndTypingItTwiceStoresAPinTheLockScreenAccepts() {
        chooseLockType("PIN");
        assertEquals("password_type_pin", prefs().getString("password_type", ""));
        // The chosen type is written both to preferences and to the LockOptions row.
        assertEquals("password_type_pin", lockOptions().PASSWORD_TYPE);

        AlertDialog pinDialog = (AlertDialog) latestDialog();
        ((EditText) pinDialog.findViewById(R.id.enter_pin_edittext)).setText("2468");
        ((EditText) pinDialog.findViewById(R.id.confirm_pin_edittext)).setText("2468");
        // Both fields hold the same PIN, so the confirmation matches and the PIN is saved.
        pinDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String stored = prefs().getString("lock_screen_pin", "");
        // The PIN is stored encrypted, not in plain text, and decrypts back to what was typed.
        assertNotEquals("2468", stored);
        assertEquals("2468", Util.decryptString(stored));

        // Started without package_name, the lock screen opens MainActivity once the PIN is
        // accepted.
        LockActivity lock = launch(LockActivity.class, new Intent(app(), LockActivity.class));
        typePin(lock.findViewById(R.id.blurlockview), "2468");
        assertTrue(lock.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void choosingPatternAndDrawingItTwiceStoresAPatternTheLockScreenAccepts() {
        chooseLockType("Pattern");
        MaterialDialog patternDialog = (MaterialDialog) latestDialog();
        // The positive button on the pattern explanation dialog opens the pattern setup.
        patternDialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        Intent setup = nextStarted();
        assertEquals(SetLockPatternActivity.class.getName(), setup.getComponent().getClassName());

        SetLockPatternActivity setPattern = launch(SetLockPatternActivity.class, setup);
        PatternView patternView = setPattern.findViewById(R.id.set_pattern_patternView);
        drawPattern(patternView, 0, 4, 8, 5);
        // The first draw records the pattern and the second confirms it; only a matching second
        // draw saves it and finishes the activity.
        drawPattern(patternView, 0, 4, 8, 5);
        assertTrue(setPattern.isFinishing());
        String pattern = prefs().getString("lock_screen_pattern", "");
        // The stored pattern string is copied into LockOptions as well.
        assertEquals(pattern, lockOptions().LOCKSCREEN_PATTERN);
        assertEquals("password_type_pattern", lockOptions().PASSWORD_TYPE);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        LockActivity lock = launch(LockActivity.class, new Intent(app(), LockActivity.class));
        // With the pattern type stored, LockActivity forwards to the pattern screen, which the
        // test launches next.
        LockPatternActivity patternLock = launch(LockPatternActivity.class, nextStarted());
        drawPattern((PatternView) patternLock.findViewById(R.id.app_lock_patternView), 0, 4, 8, 5);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aMismatchedConfirmationStoresNothing() {
        SetLockPatternActivity setPattern = launch(SetLockPatternActivity.class, new Intent(app(), SetLockPatternActivity.class));
        PatternView patternView = setPattern.findViewById(R.id.set_pattern_patternView);
        drawPattern(patternView, 0, 1, 2);
        // A confirmation that differs from the first draw is rejected with a toast, and the screen
        // stays open.
        drawPattern(patternView, 6, 7, 8);
        assertEquals(app().getString(R.string.set_pattern_mismatch_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(setPattern.isFinishing());
        assertEquals("", prefs().getString("lock_screen_pattern", ""));
        // A rejected pattern also leaves the lock type unset.
        assertEquals("", prefs().getString("password_type", ""));
    }

    @Test
    public void comingBackFromOutsideAsksForTheLock() {
        prefs().edit().putString("password_type", "password_type_pin").putString("lock_screen_pin", Util.encryptString("1234")).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)).setup();
        // The looper is idled so that the startup work is finished before the lifecycle round
        // trip.
        idle();
        // Pausing, stopping and then restarting the activity stands for leaving the app and coming
        // back, which must start the lock screen.
        controller.pause().stop().restart().start().resume();
        assertEquals(LockActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The unlock opens a new MainActivity, so Back from it must not find this one.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void theHelpAndSettingsScreensAskForTheLockOnComingBackAndClose() {
        prefs().edit().putString("password_type", "password_type_pin").putString("lock_screen_pin", Util.encryptString("1234")).commit();
        // Both screens must follow the same re-lock rule as MainActivity.
        for (Class<? extends Activity> screen : Arrays.asList(AccessibilityHelpActivity.class, SettingsActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, new Intent(app(), screen)).setup();
            idle();
            controller.pause().stop().restart().start().resume();
            assertEquals(LockActivity.class.getName(), nextStarted().getComponent().getClassName());
            assertTrue(controller.get().isFinishing());
        }
    }

    @Test
    public void comingBackFromSettingsDoesNotAskForTheLock() {
        prefs().edit().putString("password_type", "password_type_pin").putString("lock_screen_pin", Util.encryptString("1234")).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)).setup();
        idle();
        ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        // nextStarted takes the settings intent off the queue, so the null check below sees only
        // what the return starts.
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
        controller.pause().stop().restart().start().resume();
        // Coming back from the app's own settings screen counts as staying inside the app, so no
        // lock screen is started.
        assertNull(nextStarted());
    }

    @Test
    public void theFabOnThePhotosPageHidesAPickedPhotoInTheVault() throws Exception {
        prefs().edit().putString("password_type", "password_type_pin").putString("lock_screen_pin", Util.encryptString("1234")).commit();
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/cat.jpg");
        // Only a few bytes of text are written under DCIM; the vault move only needs a file to
        // exist.
        FileUtils.writeStringToFile(photo, "jpeg", "UTF-8");
        // The file is also entered into the test gallery list, which the move is expected to
        // remove it from.
        GALLERY.add(photo.getAbsolutePath());
        // The vault folder is emptied first so the item counts below see only this photo.
        FileUtils.deleteQuietly(new File(Constants.PHOTO_VAULT_STORAGE_LOCATION));

        MainActivity main = launch(MainActivity.class, new Intent(app(), MainActivity.class));
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        idle();
        main.findViewById(R.id.fab).performClick();
        // The picker is started for a result, so its answer is delivered back to this activity
        // with receiveResult.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ImagePickerActivity.class.getName(), picker.getComponent().getClassName());

        ArrayList<Uri> picked = new ArrayList<>(Collections.singletonList(Uri.fromFile(photo)));
        // The picked images come back as a list of URIs under "image_uris".
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("image_uris", picked));
        idle();

        // The photo is moved, not copied: the original is gone, and a file with the same name sits
        // in the vault.
        assertFalse(photo.exists());
        assertFalse(GALLERY.contains(photo.getAbsolutePath()));
        File hidden = new File(Constants.PHOTO_VAULT_STORAGE_LOCATION, "cat.jpg");
        assertTrue(hidden.exists());
        VaultPhotos row = cupboard().withDatabase(app().db).query(VaultPhotos.class).withSelection("photoName = ?", "cat.jpg").get();
        // The vault row keeps the original path and the extension, so the photo can be put back
        // where it came from.
        assertEquals(photo.getAbsolutePath(), row.actualPathOfThePhoto);
        assertEquals("jpg", row.fileExtension);
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.photo_recycler_view)).getAdapter().getItemCount());
        // The static list of vault images and the page's adapter both now hold this one photo.
        assertEquals(hidden.getAbsolutePath(), Constants.VAULT_IMAGES[0]);
    }
}
