/*
 * Robolectric tests that call Util directly against the app's database. They cover the PIN
 * encryption round trip, the single LockOptions row, clearing the screen-lock mark per package,
 * and the empty text for a time of zero.
 */
package com.milatra.applock;

import com.milatra.applock.cupboard.models.ApplicationDetails;
import com.milatra.applock.cupboard.models.LockOptions;
import com.milatra.applock.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.milatra.applock.TestSupport.app;
import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules of Util that the screens and services rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    @Test
    public void thePinSurvivesEncryptionAndEmptyOrForeignTextDoesNot() {
        String encrypted = Util.encryptString("0042");
        // The ciphertext must differ from the PIN, and decrypting it must give back the exact
        // digits, leading zeros included.
        assertNotEquals("0042", encrypted);
        assertEquals("0042", Util.decryptString(encrypted));
        assertEquals("", Util.encryptString(""));
        assertEquals("", Util.decryptString(""));
        // Plain text is not valid ciphertext: "0042" decodes from Base64 to three bytes, not a
        // whole AES block, so decryptString answers null.
        assertNull(Util.decryptString("0042"));
    }

    @Test
    public void eachLockOptionLandsInTheSingleRow() {
        Util.updateLockOptionsDatabase(app(), "unlocked_package_name", "com.example.a");
        Util.updateLockOptionsDatabase(app(), "Delayed Lock", "15");
        Util.updateLockOptionsDatabase(app(), "Should_Consdier_Screen_Lock", "true");
        Util.updateLockOptionsDatabase(app(), "password_type", "password_type_datepin");
        Util.updateLockOptionsDatabase(app(), "lock_screen_pattern", "1-1");
        // Five calls, one per key, still leave a single row, because each call reads and rewrites
        // id 0.
        assertEquals(1, cupboard().withDatabase(app().db).query(LockOptions.class).list().size());
        LockOptions options = cupboard().withDatabase(app().db).get(LockOptions.class, 0L);
        assertEquals("com.example.a", options.UNLOCKED_PACKAGE_NAME);
        assertEquals("15", options.DELAYED_LOCK);
        assertTrue(options.SHOULD_CONSIDER_SCREEN_LOCK);
        assertEquals("password_type_datepin", options.PASSWORD_TYPE);
        assertEquals("1-1", options.LOCKSCREEN_PATTERN);
    }

    private static ApplicationDetails screenLocked(String packageName) {
        ApplicationDetails details = new ApplicationDetails();
        details.appPackageName = packageName;
        details.isScreenLocked = true;
        // put fills in _id, which the test uses below to read each row again.
        cupboard().withDatabase(app().db).put(details);
        return details;
    }

    @Test
    public void unlockingClearsTheScreenLockOfThatAppOnly() {
        ApplicationDetails unlocked = screenLocked("com.example.a");
        ApplicationDetails other = screenLocked("com.example.b");
        Util.updateScreenUnlockedStatus("com.example.a");
        assertFalse(cupboard().withDatabase(app().db).get(ApplicationDetails.class, unlocked._id).isScreenLocked);
        // The other package keeps its mark, showing that the update is limited by appPackageName.
        assertTrue(cupboard().withDatabase(app().db).get(ApplicationDetails.class, other._id).isScreenLocked);
    }

    @Test
    public void anAppNeverUnlockedHasNoLastUnlockText() {
        // The method returns before touching any string resource or DateUtils.
        assertEquals("", Util.convertTimeToUnderstandableText(app(), 0));
    }
}
