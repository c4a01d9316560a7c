/*
 * Robolectric tests of MainActivity's app list. setUp installs four launchable apps through the
 * shadow package manager, stores a PIN type and an encrypted PIN in the preferences, and launches
 * the activity. The helpers read the rendered rows after expanding the list, find an app's lock
 * switch through its name and read the lock state from the cupboard table, so each test checks
 * what the screen shows against what the database holds.
 */
package com.milatra.applock;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.milatra.applock.Activities.AccessibilityHelpActivity;
import com.milatra.applock.Activities.MainActivity;
import com.milatra.applock.Services.WindowChangeDetectingService;
import com.milatra.applock.cupboard.models.ApplicationDetails;
import com.milatra.applock.utils.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.milatra.applock.TestSupport.*;
import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app list on MainActivity's first page.
 */
@RunWith(RobolectricTestRunner.class)
public class AppListTest {

    private MainActivity main;
    private RecyclerView list;

    /** Installs a launchable app with the given label. */
    static void installApp(String packageName, String label) {
        // Adds the activity, labels its application and gives it a MAIN/LAUNCHER filter, so
        // launcher queries return it.
        ShadowPackageManager packageManager = shadowOf(app().getPackageManager());
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        ActivityInfo activity = packageManager.addActivityIfNotPresent(component);
        activity.applicationInfo.nonLocalizedLabel = label;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(component, launcher);
    }

    @Before
    public void setUp() {
        // Called before launch, so it is already in effect for any task the activity starts.
        runAsyncTasksInline();
        installApp("com.example.zeta", "Zeta");
        installApp("com.whatsapp", "WhatsApp");
        installApp("com.example.alpha", "Alpha");
        installApp("com.android.settings", "Settings");
        // The PIN goes in through Util.encryptString, the same form decryptString reads back.
        prefs().edit().putString("password_type", "password_type_pin").putString("lock_screen_pin", Util.encryptString("1234")).commit();
        main = launch(MainActivity.class, new Intent(app(), MainActivity.class));
        list = main.findViewById(R.id.app_recycler_view);
    }

    private List<String> rows() {
        // Expands the list first so every row is laid out. Section headers have no app_name view
        // and are read as the row's own text.
        expandList(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.app_name);
            rows.add(name == null ? ((TextView) row).getText().toString() : name.getText().toString());
        }
        return rows;
    }

    private SwitchCompat lockSwitchOf(String appName) {
        rows();
        // The switch is found in the parent of the view showing the name, so this relies on both
        // sitting in one row layout.
        return (SwitchCompat) ((View) findByText(list, appName).getParent()).findViewById(R.id.app_lock_switch);
    }

    private boolean isLocked(String packageName) {
        // Throws NullPointerException when the package has no row.
        return cupboard().withDatabase(app().db).query(ApplicationDetails.class).withSelection("appPackageName = ?", packageName).get().isLocked;
    }

    @Test
    public void recommendedAndOtherAppsAreListedInTheirSections() {
        // Expects Settings and WhatsApp under Recommended and the rest under Other apps, each
        // section ordered by label (Alpha before Zeta) whatever the install order.
        assertEquals(Arrays.asList("Recommended apps", "Settings", "WhatsApp", "Other apps", "Alpha", "Zeta"), rows());
    }

    @Test
    public void theSectionsStayInPlaceAfterLeavingTheTab() {
        ViewPager pager = main.findViewById(R.id.viewpager);
        // Moves two pages away without animation and back, which may rebuild the first page's
        // views, so the list is looked up again below.
        pager.setCurrentItem(2, false);
        idle();
        pager.setCurrentItem(0, false);
        idle();
        list = main.findViewById(R.id.app_recycler_view);
        assertEquals(Arrays.asList("Recommended apps", "Settings", "WhatsApp", "Other apps", "Alpha", "Zeta"), rows());
    }

    @Test
    public void theToggleLocksAndUnlocksAnAppAndAsksForTheAccessibilityService() {
        // Locking shows a dialog about the accessibility service, and its negative button is the
        // one that starts AccessibilityHelpActivity.
        lockSwitchOf("Zeta").performClick();
        idle();
        assertTrue(isLocked("com.example.zeta"));

        AlertDialog accessibilityDialog = (AlertDialog) latestDialog();
        assertTrue(accessibilityDialog.isShowing());
        accessibilityDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent help = nextStarted();
        assertEquals(AccessibilityHelpActivity.class.getName(), help.getComponent().getClassName());
        launch(AccessibilityHelpActivity.class, help);

        lockSwitchOf("Zeta").performClick();
        idle();
        assertFalse(isLocked("com.example.zeta"));
    }

    @Test
    public void aSearchLeavesOnlyTheMatchingApps() throws Exception {
        MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        idle();
        ((SearchView) search.getActionView()).setQuery("LPH", false);
        // idleUntil keeps idling until Zeta drops out, since a single idle may not be enough for
        // the filter to land.
        idleUntil(() -> !rows().contains("Zeta"));
        // Only Alpha contains "lph" when case is ignored. Both section headers stay, even the now
        // empty Recommended one.
        assertEquals(Arrays.asList("Recommended apps", "Other apps", "Alpha"), rows());

        ((SearchView) search.getActionView()).setQuery("", false);
        idle();
        // Clearing the query brings back all six rows: two headers and four apps.
        assertEquals(6, rows().size());
    }

    @Test
    public void typingASearchWhileTheListStillLoadsLeavesItToLoad() {
        List<Runnable> loading = new ArrayList<>();
        // Queues the activity's AsyncTasks instead of running them, so the search is typed before
        // the list has loaded.
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        main = launch(MainActivity.class, new Intent(app(), MainActivity.class));
        list = main.findViewById(R.id.app_recycler_view);
        MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("LPH", false);
        loading.forEach(Runnable::run);
        idle();
        // Once the queued loading runs, all six rows appear, so the earlier query has not filtered
        // the list that arrived afterwards.
        assertEquals(6, rows().size());
    }

    @Test
    public void withTheServiceOnAMissingPinIsAskedForInOneDialog() {
        // These two secure settings mark WindowChangeDetectingService as enabled, in package/class
        // form.
        Settings.Secure.putInt(app().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app().getPackageName() + "/" + WindowChangeDetectingService.class.getName());
        // With the PIN removed, the launch should ask for one. Counting showing dialogs that
        // contain the PIN field makes a second, stacked dialog fail the test.
        prefs().edit().remove("lock_screen_pin").commit();
        launch(MainActivity.class, new Intent(app(), MainActivity.class));
        int pinDialogs = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            pinDialogs += dialog.isShowing() && dialog.findViewById(R.id.enter_pin_edittext) != null ? 1 : 0;
        }
        assertEquals(1, pinDialogs);
    }
}
