/*
 * Shows the intruder photos found in a storage folder as a two-column grid. It lets the user
 * select photos and delete them along with their database rows. Each refresh rescans the folder
 * and fills the shared static array Constants.INTRUDER_PHOTOS, which the click handlers index by
 * grid position. Selection state lives in the static fields
 * IntruderPhotoAdapter.isSelectionModeEnabled and selectedPhotosPath. Long-press and taps change
 * these fields, the select-all and delete menu items act on them, and the delete task resets them
 * when it finishes. Ads load only when the pro-version preference is false.
 */
package com.milatra.applock.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.milatra.applock.ApplicationClass.AppLockApplication;
import com.milatra.applock.R;
import com.milatra.applock.cupboard.models.Intruder;
import com.milatra.applock.utils.Constants;
import com.milatra.applock.utils.CustomGallery;
import com.milatra.applock.utils.IntruderPhotoAdapter;
import com.milatra.applock.utils.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;

import org.apache.commons.io.FileUtils;

public class AllIntruderActivity extends AppCompatActivity {


    private String TAG = "AllIntruderActivity";
    /**
     * Toggles the select-all menu item between selecting every photo and clearing the selection.
     */
    private boolean isSelectAllEnabled;
    private IntruderPhotoAdapter intruderPhotoAdapter;
    private RecyclerView recyclerView;
    /**
     * Held as a field so onPause and the delete task's callbacks can dismiss or update the same
     * dialog.
     */
    private ProgressDialog deleteIntruderPhotosDialog;
    private boolean isProVersion;
    private AdRequest adRequest;
    private AdView mAdView;
    private ImageView noIntruderImg;
    private RelativeLayout root;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        //Set the content view.
        setContentView(R.layout.activity_intruder_photos_layout);

        //Creates the directory for storing the intruder photos.
        createIntruderPhotosFolder();

        //Initialising root view.
        root = findViewById(R.id.intruder_activity_layout);

        //Initialising the recycler view.
        recyclerView = findViewById(R.id.intruder_photo_recycler_view);

        //Initialising the noIntruderImage
        noIntruderImg = findViewById(R.id.intruder_activity_empty_msg);

        //Initialising Toolbar.
        Toolbar toolbar = findViewById(R.id.all_intruder_activity_toolbar);
        toolbar.setTitle(getString(R.string.intruder_activity_toolbar_title));
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Called for its side effect of filling Constants.INTRUDER_PHOTOS before the adapter is
        // created. The returned list is discarded.
        getGalleryPhotos();

        intruderPhotoAdapter = new IntruderPhotoAdapter(getApplicationContext());

        // Two columns per row.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getApplicationContext(), 2);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(intruderPhotoAdapter);

        recyclerView.addOnItemTouchListener(new IntruderPhotoAdapter.RecyclerTouchListener(getApplicationContext(), recyclerView, new IntruderPhotoAdapter.ClickListener() {
            @Override
            public void onClick(View view, int position) {

                // Outside selection mode, a tap opens the detail screen. Inside selection mode, a
                // tap toggles that photo's path in the shared selection list.
                if (!IntruderPhotoAdapter.isSelectionModeEnabled) {

                    // The position reaches IntruderDetailsActivity through this static field
                    // rather than an intent extra.
                    Constants.INTRUDER_PHOTO_POSITION = position;
                    startActivity(new Intent(AllIntruderActivity.this, IntruderDetailsActivity.class));

                } else {
                    try {
                        // The contains check keeps each path in the list at most once. A second
                        // tap on the same photo removes it.
                        if (!IntruderPhotoAdapter.selectedPhotosPath.contains(Constants.INTRUDER_PHOTOS[position])) {
                            IntruderPhotoAdapter.selectedPhotosPath.add(Constants.INTRUDER_PHOTOS[position]);
                            intruderPhotoAdapter.notifyDataSetChanged();
                        } else {
                            IntruderPhotoAdapter.selectedPhotosPath.remove(Constants.INTRUDER_PHOTOS[position]);
                            intruderPhotoAdapter.notifyDataSetChanged();
                        }

                    } catch (ArrayIndexOutOfBoundsException e) {

                    }
                }

            }

            @Override
            public void onLongClick(View view, int position) {

                // A long-press always turns selection mode on and selects the pressed photo. It
                // never deselects it.
                IntruderPhotoAdapter.isSelectionModeEnabled = true;
                Log.d(TAG, "Selection Mode Enabled");
                if (!IntruderPhotoAdapter.selectedPhotosPath.contains(Constants.INTRUDER_PHOTOS[position]))
                    IntruderPhotoAdapter.selectedPhotosPath.add(Constants.INTRUDER_PHOTOS[position]);
                intruderPhotoAdapter.notifyDataSetChanged();

            }
        }));

        // The pro flag is read once per onCreate.
        SharedPreferences preferences = getSharedPreferences(Constants.APPLOCK_PREFERENCE, MODE_PRIVATE);

        isProVersion = preferences.getBoolean(getString(R.string.is_pro_version), false);

        if (!isProVersion) {

            Log.d(TAG, "Ad Supported Version");

            loadAds();
        }

        Util.sendScreenNameToAnalytics(TAG);
        // Shows or hides the empty-state image from the adapter's item count.
        updateNoIntruderPhotoStatus();
    }

    @Override
    public void onResume() {

        super.onResume();
        // Rescans on every resume so photos added while away appear. On first start this runs
        // right after onCreate, which already scanned once.
        updateIntruderPhotos();
        updateNoIntruderPhotoStatus();
    }

    @Override
    public void onPause() {

        super.onPause();
        // The dialog exists only after a delete has started, hence the null check.
        if (deleteIntruderPhotosDialog != null) {
            deleteIntruderPhotosDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(AllIntruderActivity.this, MainActivity.class);
        // CLEAR_TOP returns to an existing MainActivity and drops the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("IsInsideAppTransition", false);
        startActivity(intent);
        AllIntruderActivity.this.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.all_intruder_activity_menu, menu);

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The ad view is set only when loadAds ran (non-pro users), so pro users skip this
        // cleanup.
        if (mAdView != null) {
            mAdView.destroy();
            mAdView = null;
            adRequest = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(AllIntruderActivity.this, MainActivity.class);
                intent.putExtra("IsInsideAppTransition", false);
                startActivity(intent);
                AllIntruderActivity.this.finish();
                return true;

            case R.id.select_all_intruder_photo:

                // Example: the first press copies every current path into a new selection list.
                // The next press empties it.
                if (!isSelectAllEnabled) {

                    // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList.
                    // Later add, remove and clear calls on the selection need a resizable list.
                    IntruderPhotoAdapter.selectedPhotosPath = new ArrayList<String>(Arrays.asList(Constants.INTRUDER_PHOTOS));
                    intruderPhotoAdapter.notifyDataSetChanged();
                    isSelectAllEnabled = true;

                } else {

                    IntruderPhotoAdapter.selectedPhotosPath.clear();
                    intruderPhotoAdapter.notifyDataSetChanged();
                    isSelectAllEnabled = false;
                }


                break;

            case R.id.delete_intruder_photo:
                // With nothing selected, a toast is shown and no task is started.
                if (IntruderPhotoAdapter.selectedPhotosPath.size() > 0) {

                    // The task iterates a copy, so taps while it runs leave it alone.
                    new DeleteIntruderPhotos().execute(new ArrayList<String>(IntruderPhotoAdapter.selectedPhotosPath));

                } else {
                    Toast.makeText(this, getString(R.string.intruder_activity_no_image_select_msg), Toast.LENGTH_SHORT).show();
                }
                break;
        }
        // Select-all and delete break out to here and still pass through to super. Only the home
        // case returns true directly.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates folder for storing the intruder photos..
     */
    public void createIntruderPhotosFolder() {

        File folder = new File(Constants.INTRUDER_PHOTO_STORAGE_LOCATION);
        boolean success = true;
        // mkdirs runs only when the folder is missing. An existing folder leaves success true.
        if (!folder.exists()) {
            success = folder.mkdirs();
        }
        if (success) {
            Log.d(TAG, "Folder created");

            // A .nomedia file tells Android media scanners to skip the folder, so these photos
            // stay out of gallery apps.
            final String NOMEDIA = "/.nomedia";
            File nomediaFile = new File(Constants.INTRUDER_PHOTO_STORAGE_LOCATION + NOMEDIA);
            if (!nomediaFile.exists()) {
                try {

                    nomediaFile.createNewFile();

                } catch (IOException e) {

                    e.printStackTrace();
                }
            }

        } else {
            // Folder creation failed
            Log.d(TAG, "Folder not created");
        }
    }

    /**
     * Get list of all intruder photos to display in the AllIntruderActivity.
     *
     */
    private ArrayList<CustomGallery> getGalleryPhotos() {

        ArrayList<CustomGallery> galleryList = new ArrayList<>();
        int j;
        // If listing throws, the exception is printed and whatever was collected so far is
        // returned.
        try {

            final List<File> files = getListFiles(new File(Constants.INTRUDER_PHOTO_STORAGE_LOCATION));

            //initializing the temp storage
            Constants.INTRUDER_PHOTOS = new String[files.size()];

            // j counts down from the last index while i counts up, so the array holds files in
            // reverse listing order. Example: files [a, b, c] give INTRUDER_PHOTOS [c, b, a].
            j = files.size() - 1;
            for (int i = 0; i < files.size(); i++) {

                CustomGallery item = new CustomGallery();
                item.sdcardPath = files.get(i).getAbsolutePath();

                //storing all the photo path in the the temp storage
                Constants.INTRUDER_PHOTOS[j] = files.get(i).getAbsolutePath();

                galleryList.add(item);
                j--;

            }

        } catch (final Exception e) {
            e.printStackTrace();
        }
        // Reversing the list makes its order match the array filled above.
        Collections.reverse(galleryList);
        return galleryList;
    }

    /**
     * Walks subfolders recursively and skips any file whose name ends in "nomedia". listFiles
     * returns null for a path that is not a readable directory, which yields an empty list.
     */
    private List<File> getListFiles(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<>();
        File[] files = parentDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    inFiles.addAll(getListFiles(file));
                } else if (!file.getName().endsWith("nomedia")) {
                    inFiles.add(file);
                }
            }
        }
        return inFiles;
    }

    /**
     * This workerThread class for deleting the images send from the
     * all intruder activity.
     */
    public class DeleteIntruderPhotos extends AsyncTask<ArrayList<String>, Integer, Boolean> {


        @Override
        protected void onPreExecute() {
            // This ProgressDialog.show overload creates an indeterminate dialog that cannot be
            // cancelled. It runs on the UI thread before the background work starts.
            deleteIntruderPhotosDialog = ProgressDialog.show(AllIntruderActivity.this, "", getString(R.string.activity_all_intruder_activity_delete_progress_dialog__default_msg), true);
            deleteIntruderPhotosDialog.show();
            // Keeps the screen on while files are deleted. onPostExecute clears this flag.
            AllIntruderActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        protected Boolean doInBackground(ArrayList<String>... params) {
            AppLockApplication appLockApplication = AppLockApplication.getInstance();
            int counter = 0;

            // The counter rises for every path, including ones whose delete fails, but progress is
            // published only on success. Example: with three paths where the second fails, the
            // dialog shows 1 and then 3.
            for (String photoPath : params[0]) {

                counter++;

                File photoFile = new File(photoPath);

                // The database row is looked up by absolute path before the file is removed.
                Intruder intruder = CupboardFactory.cupboard().withDatabase(appLockApplication.db).query(Intruder.class).withSelection("intruderImgPath = ?", photoFile.getAbsolutePath()).get();

                try {
                    // forceDelete throws IOException when the file cannot be deleted. The row is
                    // then kept and the loop moves on.
                    FileUtils.forceDelete(photoFile);
                    if (intruder != null) {
                        CupboardFactory.cupboard().withDatabase(appLockApplication.db).delete(intruder);
                    }
                    publishProgress(counter);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Always returns true. onPostExecute does not read the value.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs on the UI thread. It clears the keep-screen-on flag, ends selection mode and
            // empties the selection before rebuilding the grid.
            AllIntruderActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            deleteIntruderPhotosDialog.dismiss();
            IntruderPhotoAdapter.isSelectionModeEnabled = false;
            IntruderPhotoAdapter.selectedPhotosPath.clear();
            isSelectAllEnabled = false;
            updateIntruderPhotos();
            updateNoIntruderPhotoStatus();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Shows the count published by doInBackground followed by a localized suffix.
            deleteIntruderPhotosDialog.setMessage(values[0] + " " + getString(R.string.activity_all_intruder_activity_delete_progress_dialog_msg));
        }
    }

    /**
     * Rescans the folder and swaps in a new adapter and layout manager rather than notifying the
     * existing adapter.
     */
    public void updateIntruderPhotos() {

        getGalleryPhotos();
        intruderPhotoAdapter = new IntruderPhotoAdapter(getApplicationContext());
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getApplicationContext(), 2);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        intruderPhotoAdapter.notifyDataSetChanged();
        recyclerView.setAdapter(intruderPhotoAdapter);

    }

    public void loadAds() {
        // The listed device IDs and the emulator receive test ads from this request.
        adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("96A2BF36EDEE90F18893F793E3DA987F")
                .addTestDevice("577E861DB458D509E05537312E362B49")
                .addTestDevice("C745969FE442E0C07CB444BF5186376C")
                .build();

        mAdView = findViewById(R.id.adView);
        mAdView.loadAd(adRequest);
    }

    private void updateNoIntruderPhotoStatus() {

        // The empty-state image is visible only when the adapter reports zero items.
        if (intruderPhotoAdapter.getItemCount() > 0) {

            noIntruderImg.setVisibility(View.GONE);
            root.invalidate();

        } else {

            noIntruderImg.setVisibility(View.VISIBLE);
            root.invalidate();
        }
    }
}
