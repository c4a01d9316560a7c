/*
 * Lists the device's launchable apps in a searchable list with two sections, and walks the user
 * through the setup the lock needs: the accessibility service, a lock type, and a PIN or pattern.
 * When the view is created, an AsyncTask reads all launcher activities, stores any new package in
 * the Cupboard database, sorts by name and then puts locked apps first, and builds the adapters.
 * Once loading finishes, and on each later resume, showAccessibilityDialogIfNeeded checks the
 * accessibility setting and leads on to the lock type, PIN or pattern prompts. The recycler view
 * and its adapter are static fields, and search either filters the sectioned adapter or rebuilds
 * it.
 */
package com.milatra.applock.Fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.util.TimingLogger;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.Tracker;
import com.milatra.applock.Activities.AccessibilityHelpActivity;
import com.milatra.applock.Activities.MainActivity;
import com.milatra.applock.Activities.SetLockPatternActivity;
import com.milatra.applock.Adapter.SimpleAdapter;
import com.milatra.applock.Adapter.SimpleSectionedRecyclerViewAdapter;
import com.milatra.applock.ApplicationClass.AppLockApplication;
import com.milatra.applock.R;
import com.milatra.applock.Services.LockService;
import com.milatra.applock.Services.WindowChangeDetectingService;
import com.milatra.applock.cupboard.models.ApplicationDetails;
import com.milatra.applock.utils.AppInfo;
import com.milatra.applock.utils.Constants;
import com.milatra.applock.utils.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import nl.qbusict.cupboard.CupboardFactory;

/**
 * Must be hosted by MainActivity, because several callbacks cast getActivity() to it, and its
 * layout must contain a ViewPager with id viewpager.
 */
public class AppFragment extends Fragment {

    /**
     * Also used as the analytics screen name in onCreate and as the TimingLogger tag.
     */
    private String TAG = "AppFragment";
    private PackageManager packageManager;
    /**
     * During loading this holds only the non-recommended apps; after loading it has the
     * recommended apps appended too, so it covers every listed app.
     */
    private List<AppInfo> appInfoArrayList;
    private List<AppInfo> recommendedAppInfoArrayList;
    /**
     * The list shown on screen: recommended apps first, then the rest. Its positions match the
     * section headers placed at 0 and recommendAppsCount.
     */
    List<AppInfo> combinedAppInfoArrayList;
    /**
     * Launchable packages named here go into the first section instead of the general list.
     */
    private List<String> recommendedAppPackageNames = Arrays.asList("com.facebook.katana", "com.android.vending",
            "com.android.settings", "com.google.android.apps.messaging", "com.facebook.orca",
            "com.whatsapp", "com.android.mms");
    /**
     * Snapshot of locked package names taken by sortAppBasedLockStatus, so its comparators query
     * the database once rather than once per comparison.
     */
    private List<String> lockedAppsArrayList;
    /**
     * Both static fields are replaced each time the view is created or the search state changes,
     * so they point to the latest instance's widgets.
     */
    public static RecyclerView appRecyclerView;
    public static SimpleAdapter simpleAdapter;
    private SimpleSectionedRecyclerViewAdapter mSectionedAdapter;
    private Tracker mTracker;
    /**
     * Number of entries in the recommended section, which is also the list position where the
     * second section header goes.
     */
    private int recommendAppsCount = 0;
    /**
     * Stops onResume from running the accessibility check before the first load has finished and
     * installed the adapter.
     */
    private boolean isAppListLoadingCompleted = false;
    private MaterialProgressBar appListLoadProgress = null;
    /**
     * Kept as fields so that onPause and the button handlers can dismiss the dialog that is
     * currently showing.
     */
    AlertDialog accessibilityDialog,requestPinDialog;
    MaterialDialog setPatternLockDialog,accessibilityHelpDialog;
    private SharedPreferences preferences;
    /**
     * Recreated for each view; the load task adds splits from both threads and dumps them in
     * onPostExecute.
     */
    private TimingLogger timingLogger;

    public static AppFragment newInstance() {

        return new AppFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "OnCreateView");
        View root = inflater.inflate(R.layout.fragment_for_apps, container, false);
        appListLoadProgress = root.findViewById(R.id.app_list_progress_bar);
        appRecyclerView = root.findViewById(R.id.app_recycler_view);
        // Tells the RecyclerView that item changes never change its own size, so it can skip some
        // layout passes.
        appRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        appRecyclerView.setLayoutManager(layoutManager);
        // Must exist before the task starts, because checkForLaunchIntent and doInBackground add
        // splits to it.
        timingLogger = new TimingLogger(TAG, "Analyzing App List Loading Speed");
        packageManager = getActivity().getPackageManager();
        // onPreExecute runs right away on this thread, but onPostExecute is posted to the main
        // looper, so preferences (assigned next) is set before any dialog code reads it.
        new LoadApplications().execute();
        preferences = getActivity().getSharedPreferences(Constants.APPLOCK_PREFERENCE, Context.MODE_PRIVATE);
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstances) {

        super.onCreate(savedInstances);
        // Without this, the fragment's onCreateOptionsMenu is never called and the search
        // listeners are never attached.
        setHasOptionsMenu(true);
        Util.sendScreenNameToAnalytics(TAG);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "On Resume");
        super.onResume();
        // The first check runs from onPostExecute; this repeats it when the user comes back, for
        // example from the accessibility settings screen, so the prompt reflects the new state.
        if (isAppListLoadingCompleted) {
            showAccessibilityDialogIfNeeded(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "On Pause");
        // Each dialog is dismissed so that none stays showing while the fragment is paused; the
        // lock type dialog belongs to MainActivity and is hidden through it.
        if (accessibilityDialog != null) {
            accessibilityDialog.dismiss();
        }
        ((MainActivity) getActivity()).hideLockTypeDialog();
        if (requestPinDialog != null) {
            requestPinDialog.dismiss();
        }
        if(setPatternLockDialog!=null){
            setPatternLockDialog.dismiss();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Nothing is inflated here, so the search item and all four groups must already be in the
        // menu the host builds.
        final MenuItem item = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.d(TAG, "On Query Text submit : " + query);
                // Until the list has loaded there is nothing to show or filter; the load shows
                // every app.
                if (mSectionedAdapter == null) {
                    return false;
                }
                // An empty submitted query rebuilds the sectioned adapter around the current
                // simpleAdapter, which brings back both section headers.
                if (TextUtils.isEmpty(query)) {
                    setupSectionedRecyclerView();
                } else {
                    // Filtering goes through the sectioned adapter's Filter, which runs
                    // asynchronously and updates the list it wraps.
                    mSectionedAdapter.getFilter().filter(query);
                }
                // Returning false lets the SearchView run its default submit handling, such as
                // closing the keyboard.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                Log.d(TAG, "On Query Text Change : " + query);
                if (mSectionedAdapter == null) {
                    return false;
                }
                // Clearing the text builds a new SimpleAdapter over the full combined list before
                // rebuilding the sections, so results from an earlier filter are discarded.
                if (TextUtils.isEmpty(query)) {
                    simpleAdapter = new SimpleAdapter(getActivity(), combinedAppInfoArrayList, AppFragment.this);
                    setupSectionedRecyclerView();
                } else {
                    mSectionedAdapter.getFilter().filter(query);
                }
                return false;
            }
        });
        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                Log.d(TAG, "On SearchView Expand");
                ((MainActivity) getActivity()).hideFABandAds();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                Log.d(TAG, "On SearchView Collapse");
                ((MainActivity) getActivity()).showFABandAds();
                if (mSectionedAdapter == null) {
                    return true;
                }
                // On collapse the full list is rebuilt with fresh adapters, for the same reason as
                // clearing the query.
                simpleAdapter = new SimpleAdapter(getActivity(), combinedAppInfoArrayList, AppFragment.this);
                setupSectionedRecyclerView();
                return true;
            }
        });

        // The options menu seems to be shared with other pages, so this fragment shows the search
        // and main groups and hides the video and photo groups.
        menu.setGroupVisible(R.id.main_search_option_menu, true);
        menu.setGroupVisible(R.id.main_non_search_options_menu, true);
        menu.setGroupVisible(R.id.video_fragment_group_menu, false);
        menu.setGroupVisible(R.id.photo_fragment_group_menu, false);
    }

    /**
     * Returns true only when the global accessibility switch is 1 and the colon-separated list of
     * enabled services has an entry equal, ignoring case, to this package name + "/" +
     * WindowChangeDetectingService's canonical name. If the fragment is detached, it returns false
     * without reading anything.
     */
    public boolean isAccessibilitySettingsOn(Context mContext) {
        int accessibilityEnabled = 0;
        if (getActivity() != null) {
            try {
                // A missing setting raises SettingNotFoundException; the value then stays 0 and is
                // treated as disabled.
                accessibilityEnabled = Settings.Secure.getInt(
                        getActivity().getContentResolver(),
                        Settings.Secure.ACCESSIBILITY_ENABLED);
                Log.v(TAG, "accessibilityEnabled = " + accessibilityEnabled);
            } catch (Settings.SettingNotFoundException e) {
                Log.e(TAG, "Error finding setting, default accessibility to not found: "
                        + e.getMessage());
            }
            TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

            if (accessibilityEnabled == 1) {
                Log.v(TAG, "***ACCESSIBILITY IS ENABLED*** -----------------");
                String settingValue = Settings.Secure.getString(
                        getActivity().getContentResolver(),
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                // The services setting can be null when no service was ever enabled; the loop is
                // then skipped and the method returns false.
                if (settingValue != null) {
                    mStringColonSplitter.setString(settingValue);
                    while (mStringColonSplitter.hasNext()) {
                        String accessibilityService = mStringColonSplitter.next();
                        String service = getActivity().getPackageName() + "/" + WindowChangeDetectingService.class.getCanonicalName();
                        Log.v(TAG, "-------------- > accessibilityService :: " + accessibilityService + " " + service);
                        if (accessibilityService.equalsIgnoreCase(service)) {
                            Log.v(TAG, "We've found the correct setting - accessibility is switched on!");
                            showLockTypeDialogIfNeeded();
                            return true;
                        }
                    }
                }
            } else {
                Log.v(TAG, "***ACCESSIBILITY IS DISABLED***");
            }
        }
        return false;
    }

    /**
     * shouldShow forces the enable dialog even when no app is locked. Example: Lollipop or later,
     * service off, no locked apps, shouldShow false, so the last branch runs only the lock type
     * check. The dialog appears only while the pager is on page 0, and if the service is off and
     * the user is on another page, nothing happens.
     */
    public void showAccessibilityDialogIfNeeded(boolean shouldShow) {

        if (getActivity() != null) {
            // Read once: each check that finds the service on also opens the lock type or PIN
            // dialog.
            boolean isAccessibilityOn = isAccessibilitySettingsOn(getActivity());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // getLockedAppsList queries the database on the UI thread each time this runs.
                if (!isAccessibilityOn && (shouldShow || getLockedAppsList().size() > 0)) {
                    ViewPager viewPager = (ViewPager) getActivity().findViewById(R.id.viewpager);
                    int currentFragment = viewPager.getCurrentItem();
                    Log.d(TAG, "Current Fragment : " + currentFragment);
                    if (currentFragment == 0) {
                        // Uses the platform's Holo Light dialog theme, not the app's theme.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                        builder.setTitle(getString(R.string.accessibility_dialog_title));
                        builder.setMessage(getString(R.string.accessibility_dialog_details));
                        builder.setNeutralButton(getString(R.string.accessibility_dialog_no_thanks_button_text), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // "No thanks" only shows a toast and logs the choice; the dialog
                                // closes and nothing is stored, so it appears again on the next
                                // check.
                                Toast.makeText(getActivity(), getString(R.string.accessibility_dialog_skipped_error_msg), Toast.LENGTH_LONG).show();
                                Util.sendEventToAnalytics("Accessibility Serice Enabling Event", "No Thanks Clicked");
                            }
                        });
                        builder.setNegativeButton(getString(R.string.accessibility_dialog_help_button_text), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((MainActivity)getActivity()).isInsideAppTransition = true;
                                startActivity(new Intent(getActivity(), AccessibilityHelpActivity.class));
                                Util.sendEventToAnalytics("Accessibility Serice Enabling Event", "Help Clicked");
                            }
                        });
                        builder.setPositiveButton(getString(R.string.accessibility_dialog_enable_button_text), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((MainActivity)getActivity()).isInsideAppTransition = true;
                                // Opens the system accessibility settings and then shows a help
                                // dialog that floats above that screen.
                                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                                // The enable dialog is dismissed explicitly before the help dialog
                                // is built in its place.
                                accessibilityDialog.dismiss();
                                MaterialDialog.Builder accessibilityHelpDialogBuilder = new MaterialDialog.Builder(getActivity())
                                        .title(R.string.accessibility_help_dialog_title)
                                        .customView(R.layout.accessibility_help_dialog, true)
                                        .positiveText(R.string.accessibility_help_dialog_positive_button)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                accessibilityHelpDialog.dismiss();

                                            }
                                        });
                                accessibilityHelpDialog = accessibilityHelpDialogBuilder.build();
                                // TYPE_PHONE makes the help dialog a system overlay so it can
                                // appear above the settings screen; the type has to be set before
                                // show().
                                accessibilityHelpDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    // From Android M on, an overlay needs the draw-over-other-apps
                                    // permission; without it the same help text is shown as a
                                    // centred toast instead.
                                    if (Settings.canDrawOverlays(getActivity())) {
                                        accessibilityHelpDialog.show();
                                    } else {
                                        Toast accessibilityHelpToast = Toast.makeText(getActivity(), getString(R.string.accessibility_help_dialog_msg), Toast.LENGTH_LONG);
                                        accessibilityHelpToast.setGravity(Gravity.CENTER, 0, 0);
                                        accessibilityHelpToast.show();
                                    }
                                } else {
                                    accessibilityHelpDialog.show();
                                }
                                Util.sendEventToAnalytics("Accessibility Serice Enabling Event", "Enable Clicked");
                            }
                        });
                        accessibilityDialog = builder.create();
                        accessibilityDialog.show();
                        // AlertDialog buttons exist only after show(), so the colour can only be
                        // set at this point.
                        accessibilityDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(Color.GRAY);
                        Util.sendEventToAnalytics("Accessibility Service Status", "Accessibility Service is off");
                    }
                } else if (isAccessibilityOn) {
                    // With the service on, the lock type check has already run inside
                    // isAccessibilitySettingsOn, so only the rating prompt is left.
                    Util.sendEventToAnalytics("Accessibility Service Status", "Accessibility Service is on");
                    ((MainActivity) getActivity()).showAppRatingDialogIfNeeded();
                } else {
                    showLockTypeDialogIfNeeded();
                }
            } else {
                // Below Lollipop, LockService runs while the accessibility service is off and is
                // stopped while it is on. Either way the lock type check follows; while it is on,
                // the check above has already run it.
                if (!isAccessibilityOn) {
                    getActivity().startService(new Intent(getActivity(), LockService.class));
                    showLockTypeDialogIfNeeded();
                } else {
                    getActivity().stopService(new Intent(getActivity(), LockService.class));
                }
                ((MainActivity) getActivity()).showAppRatingDialogIfNeeded();
            }
        }
    }

    /**
     * An empty or missing password_type means no lock type was chosen yet, so MainActivity's
     * chooser opens. Otherwise it checks whether that type's secret is stored. If preferences is
     * still null, nothing happens.
     */
    public void showLockTypeDialogIfNeeded() {

        if(preferences!=null){
            if (preferences.getString("password_type", "").equals("")) {
                ((MainActivity) getActivity()).showLockTypeDialog();
            } else {
                requestInputPINIfNeeded();
            }
        }
    }

    /**
     * The PIN dialog opens only for the PIN type when no PIN is stored, and the pattern prompt
     * only for the pattern type when no pattern is stored. Any other type, or a stored secret,
     * does nothing.
     */
    public void requestInputPINIfNeeded() {

        String lockType = preferences.getString("password_type", "");
        // PINs are stored encrypted by storePIN_Number, so the value is decrypted before it is
        // compared with the empty string.
        String lockScreenPIN = Util.decryptString(preferences.getString("lock_screen_pin", ""));
        String lockScreenPattern = preferences.getString("lock_screen_pattern", "");
        if (lockType.equals("password_type_pin") && lockScreenPIN.equals("")) {
            setPINForLockScreen();
        }else if (lockType.equals("password_type_pattern") && lockScreenPattern.equals("")){
            MaterialDialog.Builder setPatternLockDialogBuilder = new MaterialDialog.Builder(getActivity())
                    .title(R.string.pattern_not_set_dialog_title)
                    .content(R.string.pattern_not_set_dialog_message)
                    .positiveText(R.string.pattern_not_set_dialog_positive_button)
                    .negativeText(R.string.pattern_not_set_dialog_negative_button)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            ((MainActivity)getActivity()).isInsideAppTransition = true;
                            // The pattern itself is recorded by SetLockPatternActivity; this
                            // dialog only offers to open it.
                            startActivity(new Intent(getActivity(),SetLockPatternActivity.class));
                        }
                    }).negativeColor(Color.GRAY);
            // show() builds and displays the dialog in one step; the returned instance is kept so
            // onPause can dismiss it.
            setPatternLockDialog = setPatternLockDialogBuilder.show();
        }
    }

    /**
     * Traces: "1234"/"1234" saves; "1234"/"1243" shows the mismatch toast and opens the dialog
     * again; ""/"" shows the empty toast and opens it again. These three cases cover every input,
     * so anything other than a save opens a fresh dialog, while Cancel closes it and stores
     * nothing.
     */
    public void setPINForLockScreen() {

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.set_pin_dialog_layout, null);
        alert.setView(layout);
        final EditText newPIN_Number = layout.findViewById(R.id.enter_pin_edittext);
        final EditText confirmPIN_Number = layout.findViewById(R.id.confirm_pin_edittext);
        alert.setTitle(getString(R.string.set_pin_dialog_title));
        alert.setPositiveButton(getString(R.string.set_pin_dialog_save_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String newPin = newPIN_Number.getText().toString();
                String confirmPin = confirmPIN_Number.getText().toString();
                if (newPin.equals(confirmPin) && !newPin.equals("") && !confirmPin.equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.set_pin_dialog_success_msg), Toast.LENGTH_LONG).show();
                    storePIN_Number(newPin);
                } else if (!newPin.equals(confirmPin)) {
                    Toast.makeText(getActivity(), getString(R.string.set_pin_dialog_failure_pin_mismatch), Toast.LENGTH_LONG).show();
                    // The new dialog replaces requestPinDialog, so the field always refers to the
                    // latest one.
                    setPINForLockScreen();
                } else if (newPin.equals("") && confirmPin.equals("")) {
                    setPINForLockScreen();
                    Toast.makeText(getActivity(), getString(R.string.set_pin_dialog_failure_pin_empty), Toast.LENGTH_LONG).show();
                }
            }
        });
        alert.setNegativeButton(getString(R.string.set_pin_dialog_cancel_button), null);
        requestPinDialog = alert.create();
        requestPinDialog.show();

        // Pressing Enter or the IME Done action in the confirm field acts as the Save button.
        // Returning false leaves the default editor handling in place.
        confirmPIN_Number.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    requestPinDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                }
                return false;
            }
        });
        // Keeps the keyboard open as soon as the dialog appears, so the user can type the PIN
        // right away.
        requestPinDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // Like the accessibility dialog, the buttons can only be styled after show().
        requestPinDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
        requestPinDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
    }

    /**
     * Stores the PIN encrypted. commit() writes synchronously on the calling thread, which is the
     * UI thread when the dialog's Save button calls it.
     */
    public void storePIN_Number(String password) {

        SharedPreferences.Editor editor = preferences.edit();
        String encryptedPIN_Number = Util.encryptString(password);
        editor.putString("lock_screen_pin", encryptedPIN_Number);
        editor.commit();
    }

    /**
     * Runs on the background thread. Each launcher entry whose package has a launch intent and is
     * not this app gets a label and is kept. Entries from recommended packages move to the
     * recommended list and raise the count. Example: a recommended package with two launcher
     * activities adds two entries and a count of 2. An exception skips only the rest of that
     * entry.
     */
    private List<AppInfo> checkForLaunchIntent(List<ResolveInfo> list) {
        ArrayList<AppInfo> applist = new ArrayList<AppInfo>();
        // The recommended list and its count are reset on every call, so a reload does not add
        // duplicates.
        recommendedAppInfoArrayList = new ArrayList<AppInfo>();
        recommendAppsCount = 0;
        timingLogger.addSplit("start loading app list");
        for (ResolveInfo info : list) {
            try {
                AppInfo appInfo = new AppInfo();
                appInfo.resolveInfo = info;
                if (packageManager.getLaunchIntentForPackage(info.activityInfo.packageName) != null && !info.activityInfo.packageName.equals(getActivity().getPackageName())) {
                    appInfo.appName = updateAppDetailsToDatabase(info);
                    applist.add(appInfo);
                }
                if (packageManager.getLaunchIntentForPackage(info.activityInfo.packageName) != null &&
                        recommendedAppPackageNames.contains(info.activityInfo.packageName)) {
                    recommendedAppInfoArrayList.add(appInfo);
                    // The entry was added to applist by the first check just above, so it is taken
                    // back out and appears only in the recommended section.
                    applist.remove(appInfo);
                    recommendAppsCount++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        timingLogger.addSplit("completed loading app list");
        return applist;
    }

    /**
     * Inserts an unlocked row with lastTimeUsed 0 the first time a package is seen. An existing
     * row is left as it is, so its lock state survives reloads, but its stored name is not
     * refreshed if the app's label changes.
     */
    public String updateAppDetailsToDatabase(ResolveInfo info) {
        AppLockApplication appLockApplication = AppLockApplication.getInstance();
        ApplicationDetails appDetails = CupboardFactory.cupboard().withDatabase(appLockApplication.db).query(ApplicationDetails.class).withSelection("appPackageName = ?", info.activityInfo.packageName).get();
        if (appDetails == null) {
            appDetails = new ApplicationDetails();
            appDetails.appName = info.loadLabel(packageManager).toString();
            appDetails.appPackageName = info.activityInfo.packageName;
            appDetails.isLocked = false;
            appDetails.lastTimeUsed = 0L;
            CupboardFactory.cupboard().withDatabase(appLockApplication.db).put(appDetails);
        }
        final Intent i = new Intent(Intent.ACTION_MAIN);
        i.setPackage(info.activityInfo.packageName);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        // Costs one extra PackageManager query for each entry in the launcher list.
        final List<ResolveInfo> currentResolveInfo = packageManager.queryIntentActivities(i, 0);
        // packages with several launcher activities are labelled per activity
        return currentResolveInfo.size() > 1 ? info.activityInfo.loadLabel(packageManager).toString() : appDetails.appName;
    }

    public List<String> getLockedAppsList() {

        AppLockApplication appLockApplication = AppLockApplication.getInstance();
        // Selects the rows whose isLocked column equals 1 and returns only their package names.
        List<ApplicationDetails> lockedAppsList = CupboardFactory.cupboard().withDatabase(appLockApplication.db).query(ApplicationDetails.class).withSelection("isLocked =?", "1").list();
        ArrayList<String> lockedAppsPackageNameList = new ArrayList<String>();
        for (int i = 0; i < lockedAppsList.size(); i++) {
            lockedAppsPackageNameList.add(lockedAppsList.get(i).appPackageName);
        }
        return lockedAppsPackageNameList;
    }

    public void sortAppsListByName() {
        // String.compareTo is case-sensitive and compares UTF-16 values, so "Zebra" sorts before
        // "alpha" because 'Z' is 90 and 'a' is 97.
        Collections.sort(appInfoArrayList, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo lhs, AppInfo rhs) {
                return lhs.appName.compareTo(rhs.appName);
            }
        });
        Collections.sort(recommendedAppInfoArrayList, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo lhs, AppInfo rhs) {
                return lhs.appName.compareTo(rhs.appName);
            }
        });
    }

    // locked apps are moved to the top of each list
    public void sortAppBasedLockStatus() {
        // Collections.sort is stable, so the name order set earlier is kept within the locked and
        // unlocked groups; that is why the name sort must come first. The comparator returns 1
        // when only rhs is locked, which puts rhs first.
        lockedAppsArrayList = getLockedAppsList();
        Collections.sort(recommendedAppInfoArrayList, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo lhs, AppInfo rhs) {
                boolean isLhsLocked = lockedAppsArrayList.contains(lhs.resolveInfo.activityInfo.packageName);
                boolean isRhsLocked = lockedAppsArrayList.contains(rhs.resolveInfo.activityInfo.packageName);
                return (isRhsLocked ? 1 : 0) - (isLhsLocked ? 1 : 0);
            }
        });
        Collections.sort(appInfoArrayList, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo lhs, AppInfo rhs) {
                boolean isLhsLocked = lockedAppsArrayList.contains(lhs.resolveInfo.activityInfo.packageName);
                boolean isRhsLocked = lockedAppsArrayList.contains(rhs.resolveInfo.activityInfo.packageName);
                return (isRhsLocked ? 1 : 0) - (isLhsLocked ? 1 : 0);
            }
        });
    }

    /**
     * Headers go before combined-list positions 0 and recommendAppsCount. With 3 recommended apps,
     * the second header comes before item 3. The current simpleAdapter is wrapped, so callers that
     * want the full list must replace it first. The array passed to toArray only sets the size.
     */
    private void setupSectionedRecyclerView() {
        List<SimpleSectionedRecyclerViewAdapter.Section> sections = new ArrayList<SimpleSectionedRecyclerViewAdapter.Section>();
        sections.add(new SimpleSectionedRecyclerViewAdapter.Section(0, getString(R.string.category_recommned_apps)));
        sections.add(new SimpleSectionedRecyclerViewAdapter.Section(recommendAppsCount, getString(R.string.category_other_apps)));
        SimpleSectionedRecyclerViewAdapter.Section[] dummy = new SimpleSectionedRecyclerViewAdapter.Section[sections.size()];
        mSectionedAdapter = new SimpleSectionedRecyclerViewAdapter(getActivity().getBaseContext(), R.layout.section, R.id.section_text, simpleAdapter, combinedAppInfoArrayList);
        mSectionedAdapter.setSections(sections.toArray(dummy));
        appRecyclerView.setAdapter(mSectionedAdapter);
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker. The
     * screen is kept on from start to finish, and the progress bar is shown for the duration.
     */
    private class LoadApplications extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            appListLoadProgress.setVisibility(View.VISIBLE);
            isAppListLoadingCompleted = false;
            super.onPreExecute();
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        protected Void doInBackground(Void... params) {
            AppLockApplication appLockApplication = AppLockApplication.getInstance();
            // This row count is used only in the log line below.
            int appListDatabaseSize = CupboardFactory.cupboard().withDatabase(appLockApplication.db).query(ApplicationDetails.class).list().size();
            Log.d(TAG, "App List Size :" + appListDatabaseSize);
            final Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            // Lists every launcher activity on the device; checkForLaunchIntent then splits the
            // entries into the recommended list and the general list.
            appInfoArrayList = AppFragment.this.checkForLaunchIntent(packageManager.queryIntentActivities(i, 0));
            timingLogger.addSplit("start sorting apps based on alphabets");
            sortAppsListByName();
            timingLogger.addSplit("completed sorting apps based on alphabets");
            timingLogger.addSplit("start sorting apps based on lock status");
            sortAppBasedLockStatus();
            timingLogger.addSplit("completed sorting apps based on lock status");
            // The combined list puts the recommended apps first, matching the section positions.
            // After that, the recommended apps are appended to appInfoArrayList so it holds every
            // app.
            combinedAppInfoArrayList = new ArrayList<>();
            if (recommendedAppInfoArrayList != null) {
                combinedAppInfoArrayList.addAll(recommendedAppInfoArrayList);
                combinedAppInfoArrayList.addAll(appInfoArrayList);
                appInfoArrayList.addAll(recommendedAppInfoArrayList);
            } else {
                combinedAppInfoArrayList = appInfoArrayList;
            }
            timingLogger.addSplit("creating simple Adapter for recycler view");
            // The adapter is built here, off the UI thread, and is attached to the RecyclerView
            // only in onPostExecute.
            simpleAdapter = new SimpleAdapter(getActivity(), combinedAppInfoArrayList, AppFragment.this);
            timingLogger.addSplit("completed simple Adapter for recycler view");
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            timingLogger.addSplit("start winding up Async task");
            // Only when the fragment is still attached are the adapter installed and the screen-on
            // flag cleared.
            if(getActivity()!=null){
                setupSectionedRecyclerView();
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            appListLoadProgress.setVisibility(View.GONE);
            // Set before the check, so every later onResume repeats it;
            // showAccessibilityDialogIfNeeded does nothing itself if the fragment is detached.
            isAppListLoadingCompleted = true;
            AppFragment.this.showAccessibilityDialogIfNeeded(false);
            timingLogger.addSplit("completed winding up Async task");
            // TimingLogger prints its splits only when VERBOSE logging is enabled for its tag.
            timingLogger.dumpToLog();
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }
}
