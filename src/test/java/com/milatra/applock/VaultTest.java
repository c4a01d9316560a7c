/*
 * Robolectric tests for the photo and video vault pages of MainActivity and for
 * AllIntruderActivity. Each test writes files into the storage folders and, where needed, cupboard
 * rows that link them to an original path. It then launches the screen, taps or long-presses grid
 * cells and triggers toolbar menu items. Finally it checks the files on disk, the database rows,
 * the listed paths in Constants and the adapters' static selection state. Because selection mode
 * and selected paths are static fields, and Constants holds the listed paths, setUp deletes the
 * folders and resets that state before each test.
 */
package com.milatra.applock;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.milatra.applock.Activities.AllIntruderActivity;
import com.milatra.applock.Activities.FullScreenImageViewActivity;
import com.milatra.applock.Activities.IntruderDetailsActivity;
import com.milatra.applock.Activities.MainActivity;
import com.milatra.applock.Activities.VideoPlayActivity;
import com.milatra.applock.cupboard.models.Intruder;
import com.milatra.applock.cupboard.models.VaultPhotos;
import com.milatra.applock.cupboard.models.VaultVideos;
import com.milatra.applock.utils.Constants;
import com.milatra.applock.utils.IntruderPhotoAdapter;
import com.milatra.applock.utils.PhotoVaultAdapter;
import com.milatra.applock.utils.Util;
import com.milatra.applock.utils.VideoVaultAdapter;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.milatra.applock.TestSupport.*;
import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The photo and video vaults and the intruder photos.
 */
@RunWith(RobolectricTestRunner.class)
public class VaultTest {

    /**
     * Files under external storage stand for the original locations that photos and videos are
     * moved back to.
     */
    private final File external = Environment.getExternalStorageDirectory();

    @Before
    public void setUp() {
        runAsyncTasksInline();
        // deleteQuietly ignores folders that do not exist, so a clean first run does not fail
        // here.
        for (String folder : new String[]{Constants.PHOTO_VAULT_STORAGE_LOCATION, Constants.VIDEO_VAULT_STORAGE_LOCATION,
                Constants.INTRUDER_PHOTO_STORAGE_LOCATION, Constants.ALTERNATE_MOVE_OUT_LOCATION_FOR_PHOTOS}) {
            FileUtils.deleteQuietly(new File(folder));
        }
        // The adapters keep selection mode in static fields, which would otherwise carry over from
        // one test to the next.
        PhotoVaultAdapter.isSelectionModeEnabled = VideoVaultAdapter.isSelectionModeEnabled = IntruderPhotoAdapter.isSelectionModeEnabled = false;
        // New lists replace the old ones, so a list left by an earlier test is never shared with
        // this one.
        PhotoVaultAdapter.selectedPhotosPath = new ArrayList<>();
        VideoVaultAdapter.selectedVideosPath = new ArrayList<>();
        IntruderPhotoAdapter.selectedPhotosPath = new ArrayList<>();
        prefs().edit().putString("password_type", "password_type_pin").putString("lock_screen_pin", Util.encryptString("1234")).commit();
    }

    /**
     * Each file's content is its own name; Commons IO creates any missing parent folder.
     */
    private static File file(String folder, String name) throws IOException {
        File file = new File(folder, name);
        FileUtils.writeStringToFile(file, name, "UTF-8");
        return file;
    }

    /**
     * A VaultPhotos row links a vault file to its original path. The tests show that a photo with
     * such a row is moved back to that path, while one without a row goes to
     * ALTERNATE_MOVE_OUT_LOCATION_FOR_PHOTOS.
     */
    private static VaultPhotos vaultPhoto(String name, String originalPath) {
        VaultPhotos row = new VaultPhotos();
        row.photoName = name;
        row.actualPathOfThePhoto = originalPath;
        row.fileExtension = "jpg";
        cupboard().withDatabase(app().db).put(row);
        return row;
    }

    /**
     * In these tests, page 1 of the view pager is the photo vault and page 2 is the video vault.
     */
    private MainActivity mainOnPage(int page) {
        MainActivity main = launch(MainActivity.class, new Intent(app(), MainActivity.class));
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(page);
        idle();
        return main;
    }

    /**
     * MainActivity and AllIntruderActivity use different toolbar ids. performIdentifierAction with
     * flag 0 runs the item as if it had been chosen from the menu.
     */
    private static void menu(android.app.Activity activity, int itemId) {
        ((Toolbar) activity.findViewById(activity instanceof MainActivity ? R.id.toolbar : R.id.all_intruder_activity_toolbar))
                .getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    @Test
    public void thePhotoVaultListsOpensSelectsAndShares() throws Exception {
        file(Constants.PHOTO_VAULT_STORAGE_LOCATION, "a.jpg");
        file(Constants.PHOTO_VAULT_STORAGE_LOCATION, "b.jpg");
        MainActivity main = mainOnPage(1);
        RecyclerView grid = expandList(main.findViewById(R.id.photo_recycler_view));
        // Two vault files give two cells.
        assertEquals(2, grid.getChildCount());

        // Tapping the second cell is expected to open the full-screen viewer and store its index,
        // 1, in Constants.VAULT_IMAGE_POSITION.
        touchCell(grid, 1, false);
        assertEquals(FullScreenImageViewActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(1, Constants.VAULT_IMAGE_POSITION);
        // The viewer is launched with a bare intent; the tap passes the position only through
        // Constants.VAULT_IMAGE_POSITION.
        launch(FullScreenImageViewActivity.class, new Intent(app(), FullScreenImageViewActivity.class));

        // A long press enters selection mode with only that cell's path, which is VAULT_IMAGES[0]
        // because the cell index follows that array.
        touchCell(grid, 0, true);
        assertTrue(PhotoVaultAdapter.isSelectionModeEnabled);
        assertEquals(Arrays.asList(Constants.VAULT_IMAGES[0]), PhotoVaultAdapter.selectedPhotosPath);
        // Select all selects every path in VAULT_IMAGES order.
        menu(main, R.id.select_all_photos);
        assertEquals(Arrays.asList(Constants.VAULT_IMAGES), PhotoVaultAdapter.selectedPhotosPath);

        menu(main, R.id.share_selected_photos);
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> shared = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Sharing sends a multiple-item intent whose file URIs follow the same order, one for each
        // selected photo.
        assertEquals(Uri.fromFile(new File(Constants.VAULT_IMAGES[0])), shared.get(0));
        assertEquals(2, shared.size());

        // Up leaves the selection; select all in the next one selects all again.
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertFalse(PhotoVaultAdapter.isSelectionModeEnabled);
        touchCell(expandList(main.findViewById(R.id.photo_recycler_view)), 0, true);
        menu(main, R.id.select_all_photos);
        // The full list again shows that no path left from the first selection was added twice.
        assertEquals(Arrays.asList(Constants.VAULT_IMAGES), PhotoVaultAdapter.selectedPhotosPath);
    }

    @Test
    public void aMoveBackKeepsTheSelectionItStartedWithAndOutlivesItsScreen() throws Exception {
        File original = new File(external, "DCIM/a.jpg");
        String a = file(Constants.PHOTO_VAULT_STORAGE_LOCATION, "a.jpg").getAbsolutePath();
        File b = file(Constants.PHOTO_VAULT_STORAGE_LOCATION, "b.jpg");
        vaultPhoto("a.jpg", original.getAbsolutePath());
        // From here on, tasks are queued rather than run, so the move stays pending while the
        // screen keeps being used.
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)).setup();
        ((ViewPager) controller.get().findViewById(R.id.viewpager)).setCurrentItem(1);
        idle();
        RecyclerView grid = expandList(controller.get().findViewById(R.id.photo_recycler_view));
        // The grid follows the order of VAULT_IMAGES, so the cell for a is looked up there rather
        // than assumed.
        int indexOfA = Arrays.asList(Constants.VAULT_IMAGES).indexOf(a);
        touchCell(grid, indexOfA, true);
        menu(controller.get(), R.id.move_photos_to_old_location);
        // While the move runs, the other photo is tapped and then the screen closes.
        touchCell(grid, 1 - indexOfA, false);
        controller.pause().stop().destroy();
        // The last queued task is the move, and it runs only after the activity has been
        // destroyed.
        background.get(background.size() - 1).run();
        idle();
        // Only a went back: b, tapped after the move started, stayed in the vault, so the move
        // used the selection that existed when it began.
        assertTrue(original.exists());
        assertFalse(new File(a).exists());
        assertTrue(b.exists());
    }

    @Test
    public void movingPhotosBackRestoresThemAndDeletingRemovesThem() throws Exception {
        File original = new File(external, "DCIM/a.jpg");
        file(Constants.PHOTO_VAULT_STORAGE_LOCATION, "a.jpg");
        file(Constants.PHOTO_VAULT_STORAGE_LOCATION, "b.jpg");
        vaultPhoto("a.jpg", original.getAbsolutePath());
        MainActivity main = mainOnPage(1);
        // A long press enters selection mode, and select all then selects both photos.
        touchCell(expandList(main.findViewById(R.id.photo_recycler_view)), 0, true);
        menu(main, R.id.select_all_photos);
        menu(main, R.id.move_photos_to_old_location);

        // a, which has a row, returns to its original path and is inserted into the media store
        // that GALLERY records.
        assertTrue(original.exists());
        assertTrue(GALLERY.contains(original.getAbsolutePath()));
        // b, which has no row, lands in the alternate folder under a name starting with "b.jpg".
        String[] movedOut = new File(Constants.ALTERNATE_MOVE_OUT_LOCATION_FOR_PHOTOS).list();
        assertEquals(1, movedOut.length);
        assertTrue(movedOut[0].startsWith("b.jpg"));
        // After the move, no photo is listed, a's row is deleted and selection mode is off.
        assertEquals(0, Constants.VAULT_IMAGES.length);
        assertNull(cupboard().withDatabase(app().db).query(VaultPhotos.class).withSelection("photoName = ?", "a.jpg").get());
        assertFalse(PhotoVaultAdapter.isSelectionModeEnabled);

        File c = file(Constants.PHOTO_VAULT_STORAGE_LOCATION, "c.jpg");
        vaultPhoto("c.jpg", new File(external, "DCIM/c.jpg").getAbsolutePath());
        // After the move, c is the only vault photo, so cell 0 is c.
        main = mainOnPage(1);
        touchCell(expandList(main.findViewById(R.id.photo_recycler_view)), 0, true);
        // Deleting asks for confirmation in a Material dialog, and the positive button removes
        // both the file and the row.
        menu(main, R.id.delete_photos);
        ((MaterialDialog) latestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertFalse(c.exists());
        assertNull(cupboard().withDatabase(app().db).query(VaultPhotos.class).withSelection("photoName = ?", "c.jpg").get());
    }

    @Test
    public void theVideoVaultPlaysAndMovesBackAVideo() throws Exception {
        File original = new File(external, "Movies/trip.mp4");
        file(Constants.VIDEO_VAULT_STORAGE_LOCATION, "trip.mp4");
        // The row supplies the original path that the video is moved back to.
        VaultVideos row = new VaultVideos();
        row.videoName = "trip.mp4";
        row.actualPathOfTheVideo = original.getAbsolutePath();
        row.fileExtension = "mp4";
        cupboard().withDatabase(app().db).put(row);
        MainActivity main = mainOnPage(2);
        RecyclerView grid = expandList(main.findViewById(R.id.video_recycler_view));

        // Tapping the cell is expected to open VideoPlayActivity and store index 0 in
        // Constants.VAULT_VIDEO_POSITION.
        touchCell(grid, 0, false);
        assertEquals(VideoPlayActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(0, Constants.VAULT_VIDEO_POSITION);
        launch(VideoPlayActivity.class, new Intent(app(), VideoPlayActivity.class));

        // With a single video, a long press alone selects everything to be moved back.
        touchCell(grid, 0, true);
        assertTrue(VideoVaultAdapter.isSelectionModeEnabled);
        menu(main, R.id.move_videos_to_old_location);
        assertTrue(original.exists());
        assertEquals(0, Constants.VAULT_VIDEOS.length);
        assertNull(cupboard().withDatabase(app().db).query(VaultVideos.class).withSelection("videoName = ?", "trip.mp4").get());
    }

    @Test
    public void theIntruderGridOpensDetailsAndDeletesTheSelectedPhotos() throws Exception {
        for (String name : new String[]{"x.jpg", "y.jpg"}) {
            Intruder intruder = new Intruder();
            // Each intruder row points at a file written into the intruder folder.
            intruder.intruderImgPath = file(Constants.INTRUDER_PHOTO_STORAGE_LOCATION, name).getAbsolutePath();
            cupboard().withDatabase(app().db).put(intruder);
        }
        AllIntruderActivity intruders = launch(AllIntruderActivity.class, new Intent(app(), AllIntruderActivity.class));
        RecyclerView grid = expandList(intruders.findViewById(R.id.intruder_photo_recycler_view));
        assertEquals(2, grid.getChildCount());

        // Tapping a cell is expected to open IntruderDetailsActivity, which is then launched with
        // a bare intent.
        touchCell(grid, 0, false);
        assertEquals(IntruderDetailsActivity.class.getName(), nextStarted().getComponent().getClassName());
        launch(IntruderDetailsActivity.class, new Intent(app(), IntruderDetailsActivity.class));

        // Deleting with nothing selected is expected to show the "no image selected" toast.
        menu(intruders, R.id.delete_intruder_photo);
        assertEquals(app().getString(R.string.intruder_activity_no_image_select_msg), ShadowToast.getTextOfLatestToast());

        // The path is read before deletion, because INTRUDER_PHOTOS is expected to shrink from two
        // entries to one.
        String selected = Constants.INTRUDER_PHOTOS[1];
        touchCell(grid, 1, true);
        // No confirmation dialog is clicked here; the menu item alone is expected to delete the
        // selected file and its row.
        menu(intruders, R.id.delete_intruder_photo);
        assertFalse(new File(selected).exists());
        assertNull(cupboard().withDatabase(app().db).query(Intruder.class).withSelection("intruderImgPath = ?", selected).get());
        assertEquals(1, Constants.INTRUDER_PHOTOS.length);
    }
}
