package com.milatra.applock;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.eftimoff.patternview.PatternView;
import com.milatra.applock.ApplicationClass.AppLockApplication;
import com.milatra.applock.utils.Constants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user would: starts screens by their intents, idles the main thread, taps
 * views found by their text and draws patterns.
 */
public final class TestSupport {

    /**
     * The class only holds static helpers and is never instantiated.
     */
    private TestSupport() {
    }

    /**
     * AsyncTasks run in the calling thread, so a screen's loading is done once it is idled, and
     * the media store answers as on a device.
     */
    public static void runAsyncTasksInline() {
        // The executor runs each task where it is handed over, so background work finishes during
        // execute, and what it posts back runs on the next idle. VaultTest swaps in a queuing
        // executor where it needs a task to stay pending.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // GALLERY is static, so it is cleared here to keep one test's inserts out of the next
        // test.
        GALLERY.clear();
        // Media store URIs resolved through the shadow content resolver go to MEDIA_STORE.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, MEDIA_STORE);
    }

    /** The media store's files: what the app adds to and removes from the gallery. */
    public static final List<String> GALLERY = new ArrayList<>();

    /**
     * Only insert and delete are modelled: query returns null, getType returns null and update
     * changes nothing.
     */
    private static final ContentProvider MEDIA_STORE = new ContentProvider() {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Records the DATA column, which is the file path. The returned URI ends in the list
            // size, so the first insert yields uri/1 and the second uri/2.
            GALLERY.add(values.getAsString(MediaStore.MediaColumns.DATA));
            return Uri.withAppendedPath(uri, String.valueOf(GALLERY.size()));
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Takes the path from the first selection argument. It returns 1 if that path was
            // recorded and removed, and 0 otherwise.
            return GALLERY.remove(selectionArgs[0]) ? 1 : 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    };

    public static AppLockApplication app() {
        // The cast requires the test application to be AppLockApplication; the tests reach its db
        // field through this.
        return (AppLockApplication) RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return app().getSharedPreferences(Constants.APPLOCK_PREFERENCE, Context.MODE_PRIVATE);
    }

    public static void idle() {
        // Runs every task on the main looper that is due now; delayed tasks wait for their time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main thread until the condition holds, letting background threads post back. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds with a 10 ms sleep between them, which is about 2 seconds of waiting,
        // before the test fails.
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not reached");
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume until it is visible; the idle
        // then lets its posted loading finish.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    public static Intent nextStarted() {
        // Removes and returns the oldest intent started on the application that no test has taken
        // yet, or null when none is left.
        return shadowOf(app()).getNextStartedActivity();
    }

    public static Dialog latestDialog() {
        // A dismissed dialog stays the latest until another one is shown, which the tests use to
        // show that no new dialog appeared.
        return ShadowDialog.getLatestDialog();
    }

    /** The first visible view below root whose text is the given text. */
    public static View findByText(View root, String text) {
        // A depth-first search that checks a view before its children. Visibility is only tested
        // on the matching view itself, so children of a hidden group are still searched.
        if (root.getVisibility() == View.VISIBLE && root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findByText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lays out the first list below root tall enough to show all its rows, and returns it. */
    public static RecyclerView expandList(View root) {
        if (root instanceof RecyclerView) {
            // Measures and lays out the list at exactly 720 by 6000 so that it binds rows for its
            // full height. The search stops at the first list, so lists nested inside it are not
            // searched.
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 6000);
            return (RecyclerView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RecyclerView found = expandList(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void click(View root, String text) {
        View view = findByText(root, text);
        assertNotNull("no view shows " + text, view);
        // Walks up from the text to the nearest clickable ancestor, since a tap on a row's label
        // lands on the row. If no ancestor is clickable, it clicks the highest view it reached.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /** Taps each digit of the PIN on a PIN pad. */
    public static void typePin(View pad, String pin) {
        // Each digit is clicked by its text, so the pad must show digits as text. "1234" becomes
        // four clicks, each followed by an idle.
        for (char digit : pin.toCharArray()) {
            click(pad, String.valueOf(digit));
        }
    }

    /** Taps, or presses long, the given cell of a list laid out by expandList. */
    public static void touchCell(RecyclerView list, int index, boolean longPress) {
        // The index counts laid-out children, not adapter positions, so it matches the data index
        // only after expandList has laid out every row.
        View cell = list.getChildAt(index);
        // Touches the centre of the cell in the list's coordinates.
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            // Advancing the clock by one second, longer than the platform's long-press timeout,
            // lets the long-press callback fire before the finger lifts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // The UP event keeps the DOWN event's down time, so both form one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Drags a finger over the given cells (0-8, row by row) of a pattern grid and lifts it. */
    public static void drawPattern(PatternView view, int... cells) {
        // Lays the view out at 300 by 300 only if it has no size yet, so a view already laid out
        // keeps its own geometry.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 300, 300);
        }
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            // Finds the centre of the cell. On a 300-pixel view, cell 5 is column 2 and row 1,
            // giving x = 2.5 × 100 = 250 and y = 1.5 × 100 = 150.
            float x = (cells[i] % 3 + 0.5f) * view.getWidth() / 3f;
            float y = (cells[i] / 3 + 0.5f) * view.getHeight() / 3f;
            // The first cell sends DOWN and every later cell sends MOVE, which makes one
            // continuous drag.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The finger lifts at (0, 0) after the last cell, and the main looper is then idled so the
        // view's result callback has run.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }
}
