/*
 * Shows the photos kept in the vault folder as a two-column grid and lets the user select some of
 * them to share, delete or move back out of the vault. getGalleryPhotos scans the folder on disk
 * and fills the shared Constants.VAULT_IMAGES array, and the click handlers turn a grid position
 * into a path by indexing that array. Selection state lives in static fields of PhotoVaultAdapter,
 * a mode flag and a list of selected paths, so the touch listener, the options menu, the Back-key
 * listener and both background tasks read and reset the same state. Delete and move-out run as
 * AsyncTasks on a copy of the selection and show a progress dialog. When they succeed they clear
 * the selection, rebuild the adapter and refresh the menu.
 */
package com.milatra.applock.Fragments;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.florent37.viewanimator.ViewAnimator;
import com.google.android.gms.analytics.Tracker;
import com.milatra.applock.Activities.FullScreenImageViewActivity;
import com.milatra.applock.Activities.MainActivity;
import com.milatra.applock.ApplicationClass.AppLockApplication;
import com.milatra.applock.R;
import com.milatra.applock.cupboard.models.VaultPhotos;
import com.milatra.applock.utils.Constants;
import com.milatra.applock.utils.CustomGallery;
import com.milatra.applock.utils.PhotoVaultAdapter;
import com.milatra.applock.utils.StorageUtil;
import com.milatra.applock.utils.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Must be hosted by a MainActivity, since a tap casts getActivity() to it, and by an
 * AppCompatActivity, since the menu code uses its support action bar.
 */
public class PhotoFragment extends Fragment {

    private Tracker mTracker;
    private final String TAG = "PhotoFragment";

    private RecyclerView recyclerView;
    /**
     * Replaced by a new instance on every refresh in updatePhotoVaultPhotos, so a reference held
     * elsewhere stops being the adapter the grid shows.
     */
    public PhotoVaultAdapter photoVaultAdapter;

    /**
     * Kept so updateNoPhotoStatus can invalidate the whole layout after changing the empty-state
     * image.
     */
    View root;
    private ImageView noPhotoMsgImageView;
    /**
     * Kept as fields so onPause can dismiss whichever is showing; each stays null until its task
     * or menu action first runs.
     */
    private ProgressDialog movePhotosToActualPathDialog, deleteVaultPhotosDialog;
    private MaterialDialog deleteVaultPhotosConfirmationDialog;


    private TextView photoSelectionHint;

    /**
     * Set in onCreateOptionsMenu; the select-all case uses it to retitle its own item.
     */
    private Menu menu;
    /**
     * Tells which way the select-all item acts next: false selects every vault image, true clears
     * the selection.
     */
    private boolean isSelectAllEnabled = false;

    Handler handler;
    public PhotoFragment(){
        //Required empty public Constructor
    }

    public static PhotoFragment newInstance(){
        return new PhotoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_for_photos, container, false);

        // The folder and its .nomedia marker are made before the scan below, so on first use the
        // scan finds an empty folder.
        createPhotoVaultFolder();

        recyclerView = root.findViewById(R.id.photo_recycler_view);
        noPhotoMsgImageView = root.findViewById(R.id.photo_fragment_empty_msg);
        photoSelectionHint = root.findViewById(R.id.photo_selection_hint);
        photoSelectionHint.setVisibility(View.GONE);

        handler = new Handler();

        // Fills Constants.VAULT_IMAGES before the adapter is built, since the click handlers index
        // that array by grid position.
        getGalleryPhotos();

        photoVaultAdapter = new PhotoVaultAdapter(getActivity().getApplicationContext());

        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getActivity().getApplicationContext(), 2);

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(photoVaultAdapter);

        recyclerView.addOnItemTouchListener(new PhotoVaultAdapter.RecyclerTouchListener(getActivity().getApplicationContext(), recyclerView,
                new PhotoVaultAdapter.ClickListener() {
                    @Override
                    public void onClick(View view, int position) {
                        // Outside selection mode a tap opens the full-screen viewer, which learns
                        // which image to show from the static Constants.VAULT_IMAGE_POSITION
                        // rather than from an intent extra.
                        if (!PhotoVaultAdapter.isSelectionModeEnabled) {
                            Constants.VAULT_IMAGE_POSITION = position;
                            ((MainActivity) getActivity()).isInsideAppTransition = true;
                            startActivity(new Intent(getActivity(), FullScreenImageViewActivity.class));
                        }else{
                            // In selection mode a tap toggles the path at that position. Example:
                            // tapping position 0 twice adds Constants.VAULT_IMAGES[0] and then
                            // removes it again.
                            if(!PhotoVaultAdapter.selectedPhotosPath.contains(Constants.VAULT_IMAGES[position])){
                                PhotoVaultAdapter.selectedPhotosPath.add(Constants.VAULT_IMAGES[position]);
                                photoVaultAdapter.notifyDataSetChanged();
                            }else {
                                PhotoVaultAdapter.selectedPhotosPath.remove(Constants.VAULT_IMAGES[position]);
                                photoVaultAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    @Override
                    public void onLongClick(View view, int position) {
                        // A long press always enters selection mode and selects the pressed photo,
                        // but unlike a tap it never deselects one.
                        PhotoVaultAdapter.isSelectionModeEnabled = true;
                        Log.d(TAG, "Selection Mode Enabled");
                        if (!PhotoVaultAdapter.selectedPhotosPath.contains(Constants.VAULT_IMAGES[position]))
                            PhotoVaultAdapter.selectedPhotosPath.add(Constants.VAULT_IMAGES[position]);
                        // The menu is built again with its select-all title, so the toggle starts over.
                        isSelectAllEnabled = false;
                        photoVaultAdapter.notifyDataSetChanged();
                        // Rebuilds the menu so onCreateOptionsMenu shows the photo group and the
                        // up arrow.
                        getActivity().invalidateOptionsMenu();
                    }
                }));

        // Shows the empty-state image when the new adapter has no items and hides it otherwise.
        updateNoPhotoStatus();

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only toggles group visibility in the menu. The photo group shows only in selection mode,
        // the general group only outside it, and the search and video groups stay hidden either
        // way.
        super.onCreateOptionsMenu(menu, inflater);
        this.menu = menu;
        if(PhotoVaultAdapter.isSelectionModeEnabled){
            menu.setGroupVisible(R.id.main_search_option_menu, false);
            menu.setGroupVisible(R.id.main_non_search_options_menu, false);
            menu.setGroupVisible(R.id.video_fragment_group_menu, false);
            menu.setGroupVisible(R.id.photo_fragment_group_menu, true);

            // isAdded() checks that the fragment is attached before getActivity() is used.
            if(isAdded()) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

        }else {
            menu.setGroupVisible(R.id.main_search_option_menu, false);
            menu.setGroupVisible(R.id.main_non_search_options_menu, true);
            menu.setGroupVisible(R.id.video_fragment_group_menu, false);
            menu.setGroupVisible(R.id.photo_fragment_group_menu, false);

            if(isAdded()) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every case breaks rather than returning true, so the result always comes from the
        // superclass.
        switch (item.getItemId()) {
            // The up arrow only shows in selection mode; pressing it leaves the mode and clears
            // the selection.
            case android.R.id.home:
                PhotoVaultAdapter.selectedPhotosPath.clear();
                PhotoVaultAdapter.isSelectionModeEnabled = false;
                photoVaultAdapter.notifyDataSetChanged();
                getActivity().invalidateOptionsMenu();
                break;
            case R.id.move_photos_to_old_location:

                // The task gets a copy of the selection, so later taps or clears on the shared
                // list do not change which photos it processes.
                new MoveBackVaultPhotos().execute(new ArrayList<>(PhotoVaultAdapter.selectedPhotosPath));

                break;
            case R.id.delete_photos:

                // Deletion starts only from the dialog's positive button. The selection is copied
                // when that button is pressed, not when the menu item is chosen.
                deleteVaultPhotosConfirmationDialog = new MaterialDialog.Builder(getActivity())
                        .title(getString(R.string.photo_fragment_vault_photo_delete_confirmation_dialog_title))
                        .content(getString(R.string.photo_fragment_vault_photo_delete_confirmation_dialog_msg))
                        .positiveText(getString(R.string.photo_fragment_vault_photo_delete_confirmation_dialog_positive_button))
                        .negativeText(getString(R.string.photo_fragment_vault_photo_delete_confirmation_dialog_negative_button))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                new DeleteVaultPhotos().execute(new ArrayList<>(PhotoVaultAdapter.selectedPhotosPath));
                            }
                        }).build();
                deleteVaultPhotosConfirmationDialog.show();

                break;
            case R.id.select_all_photos:
                // Selecting all swaps in a new list built from every vault path, which replaces
                // any earlier picks. Unselecting clears that list in place.
                if(!isSelectAllEnabled){
                    PhotoVaultAdapter.selectedPhotosPath = new ArrayList<>(Arrays.asList(Constants.VAULT_IMAGES));
                    photoVaultAdapter.notifyDataSetChanged();
                    menu.findItem(R.id.select_all_photos).setTitle(getString(R.string.options_menu_unselect_all_photo));
                    isSelectAllEnabled = true;
                }else {
                    PhotoVaultAdapter.selectedPhotosPath.clear();
                    photoVaultAdapter.notifyDataSetChanged();
                    menu.findItem(R.id.select_all_photos).setTitle(getString(R.string.options_menu_select_all_photo));
                    isSelectAllEnabled = false;
                }
                break;

            case R.id.share_selected_photos:

                // Passes the live shared selection; sharing leaves selection mode and the list as
                // they are.
                shareSelectedPhotos(PhotoVaultAdapter.selectedPhotosPath);

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstances){
        super.onCreate(savedInstances);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // invoked.
        setHasOptionsMenu(true);
        Util.sendScreenNameToAnalytics(TAG);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "on Resume");

        // The Back-key listener is set up again on each resume. The folder is then rescanned and
        // the adapter rebuilt so the grid matches what is on disk. The empty check runs last so it
        // counts the new adapter.
        handlePhotoSelectionIfNeeded();
        updatePhotoVaultPhotos();
        updateNoPhotoStatus();
        // Hides the hint that startTextViewAnimation reveals.
        photoSelectionHint.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismisses any dialog that exists so none stays on the paused window.
        if(movePhotosToActualPathDialog != null) {
            movePhotosToActualPathDialog.dismiss();
        }

        if(deleteVaultPhotosDialog != null) {
            deleteVaultPhotosDialog.dismiss();
        }

        if(deleteVaultPhotosConfirmationDialog != null){
            deleteVaultPhotosConfirmationDialog.dismiss();
        }
    }

    private void handlePhotoSelectionIfNeeded() {
        // The root view must be focusable and hold focus, or the key listener below never receives
        // Back.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener( new View.OnKeyListener() {

            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                // Only the key-up of Back is handled, and only in selection mode: the mode is
                // left, the selection cleared and the event consumed by returning true. Otherwise
                // returning false leaves Back to the activity.
                if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK )
                {
                    if (PhotoVaultAdapter.isSelectionModeEnabled) {
                        PhotoVaultAdapter.isSelectionModeEnabled = false;
                        Log.d(TAG, "Selection Mode disabled");
                        PhotoVaultAdapter.selectedPhotosPath.clear();
                        photoVaultAdapter.notifyDataSetChanged();
                        getActivity().invalidateOptionsMenu();
                        return true;
                    }
                    else{
                        return false;
                    }

                }
                return false;
            }
        } );
    }

    /**
     * Rescans the folder first, then swaps a new adapter and layout manager into the existing
     * RecyclerView. This requires onCreateView to have run and the fragment to be attached.
     */
    public void updatePhotoVaultPhotos(){
        getGalleryPhotos();
        photoVaultAdapter = new PhotoVaultAdapter(getActivity().getApplicationContext());

        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getActivity().getApplicationContext(), 2);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        photoVaultAdapter.notifyDataSetChanged();
        recyclerView.setAdapter(photoVaultAdapter);
    }

    /**
     * success stays true when the folder already exists, so the .nomedia file is still created in
     * an existing folder that lacks it. A failure to create that file is only printed.
     */
    public void createPhotoVaultFolder(){
        File folder = new File(Constants.PHOTO_VAULT_STORAGE_LOCATION);
        boolean success = true;
        if(!folder.exists()){
            success = folder.mkdirs();
        }

        if(success){
            Log.d(TAG, "Folder created");
            // A .nomedia file tells the Android media scanner not to index the folder, which keeps
            // vault photos out of gallery apps.
            final String NOMEDIA = "/.nomedia";
            File nomediaFile = new File(Constants.PHOTO_VAULT_STORAGE_LOCATION+NOMEDIA);
            if(!nomediaFile.exists()){
                try {
                    nomediaFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }else{
            Log.d(TAG, "Folder not created");
        }
    }

    /**
     * VAULT_IMAGES is filled from its last slot down, so it holds the listing in reverse. Example
     * with files a, b, c: i=0 writes a to slot 2, i=1 writes b to slot 1, i=2 writes c to slot 0,
     * giving {c, b, a}. galleryList is reversed at the end to match that order. An exception is
     * only printed, and the list built so far is returned.
     */
    private ArrayList<CustomGallery> getGalleryPhotos() {
        ArrayList<CustomGallery> galleryList = new ArrayList<CustomGallery>();
        try {
            List<File> files = getListFiles(new File(Constants.PHOTO_VAULT_STORAGE_LOCATION));
            Constants.VAULT_IMAGES = new String[files.size()];
            int j = files.size() - 1;
            for (int i = 0; i < files.size(); i++ ,j--) {
                CustomGallery item = new CustomGallery();
                item.sdcardPath = files.get(i).getAbsolutePath();
                Constants.VAULT_IMAGES[j] = files.get(i).getAbsolutePath();
                galleryList.add(item);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        Collections.reverse(galleryList);
        return galleryList;
    }

    /**
     * Walks subfolders depth-first and skips any file whose name ends in nomedia. listFiles
     * returns null when the path is not a readable directory, which gives an empty list. Order
     * within a folder is whatever listFiles returns, unsorted.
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
     * Registers a restored file with the MediaStore by inserting a row with its path, a MIME type
     * guessed from the extension, and the current time as the date taken, so gallery apps list it
     * again. The returned Uri is only logged.
     */
    public void addPhotoToGallery(String filePath, Context context) {
        ContentValues values = new ContentValues();

        Log.d(TAG, "Adding Photo to Gallery : file://" + filePath);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        // FilenameUtils.getExtension gives the text after the last dot; getMimeTypeFromExtension
        // returns null for extensions it does not know.
        values.put(MediaStore.Images.Media.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(FilenameUtils.getExtension(filePath)));
        values.put(MediaStore.MediaColumns.DATA, filePath);
        Uri insertedUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Log.d(TAG, "Inserted Uri : " + insertedUri);

    }

    /**
     * Reads the current adapter's count, so it has to run after any adapter rebuild.
     */
    public void updateNoPhotoStatus(){
        if(photoVaultAdapter.getItemCount()>0){
            noPhotoMsgImageView.setVisibility(View.GONE);
            root.invalidate();
        }else{
            noPhotoMsgImageView.setVisibility(View.VISIBLE);
            root.invalidate();
        }
    }

    private void shareSelectedPhotos(ArrayList<String> filesList) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);

        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_photo_dialog_title));
        intent.setType("image/*");

        ArrayList<Uri> files = new ArrayList<Uri>();

        for(String path : filesList) {
            File file = new File(path);
            Uri uri = Uri.fromFile(file);
            files.add(uri);
        }

        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        startActivity(intent);
    }

    /**
     * Shows the selection hint and starts ViewAnimator's slideLeft animation on it; onResume hides
     * it again.
     */
    public void startTextViewAnimation(){
        photoSelectionHint.setVisibility(View.VISIBLE);
        ViewAnimator.animate(photoSelectionHint).
                slideLeft().
                        start();

    }

    /**
     * Deletes each file in the given list, plus its VaultPhotos row when one matches the file
     * name. The dialog and the keep-screen-on flag are set on the main thread before the work
     * starts and cleared in onPostExecute.
     */
    public class DeleteVaultPhotos extends AsyncTask<ArrayList<String>,Integer, Boolean> {
        @Override
        protected void onPreExecute() {

            // The dialog is indeterminate, so progress shows only through the changing message.
            deleteVaultPhotosDialog = ProgressDialog.show(getActivity(),"",getString(R.string.photo_fragment_delete_progress_dialog_default_msg), true);
            deleteVaultPhotosDialog.show();
            // Keeps the screen awake while files are deleted; onPostExecute clears the flag.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        @Override
        protected Boolean doInBackground(ArrayList<String>... params) {

            AppLockApplication appLockApplication = AppLockApplication.getInstance();
            int counter = 0;
            // The loop reads the copy of the selection handed to execute(), so taps while it runs
            // leave it alone.
            for(String photoPath : params[0]) {
                counter++;

                File photoFile = new File(photoPath);

                // Rows are matched by file name alone, not by full path, and get() yields the
                // first match or null.
                VaultPhotos vaultPhotos = CupboardFactory.cupboard().withDatabase(appLockApplication.db)
                        .query(VaultPhotos.class).withSelection("photoName = ?", photoFile.getName()).get();

                if(vaultPhotos!=null) {
                    Log.d(TAG, "VaultPhoto path : " + vaultPhotos.actualPathOfThePhoto);
                    try {

                        // The file is deleted before the row. If forceDelete throws, the row stays
                        // and no progress is published for that photo.
                        FileUtils.forceDelete(photoFile);
                        CupboardFactory.cupboard().withDatabase(appLockApplication.db).delete(vaultPhotos);

                        publishProgress(counter);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }else{

                    // With no row, only the file is deleted, and progress is published even when
                    // that deletion failed.
                    try {
                        FileUtils.forceDelete(photoFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    publishProgress(counter);
                }
            }
            // Returns true whatever happened; failures for single files are only printed.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The fragment may have left its activity while the task ran.
            if (getActivity() == null) {
                return;
            }

            // Runs only while the fragment is attached, so the flag set in onPreExecute stays on
            // if the fragment was detached.
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            deleteVaultPhotosDialog.dismiss();
            PhotoVaultAdapter.isSelectionModeEnabled = false;
            PhotoVaultAdapter.selectedPhotosPath.clear();
            updatePhotoVaultPhotos();
            updateNoPhotoStatus();
            getActivity().invalidateOptionsMenu();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Shows the count from doInBackground. With three photos the message steps through 1,
            // 2 and 3, skipping a number when a photo's file deletion fails in the branch that has
            // a row.
            if (getActivity() != null)
                deleteVaultPhotosDialog.setMessage(values[0] + " " + getString(R.string.photo_fragment_delete_progress_dialog_msg));
        }
    }

    /**
     * Moves each photo in the list out of the vault, to the path in its VaultPhotos row if there
     * is one and otherwise to the alternate folder, and registers the copy with the MediaStore. It
     * returns false at the first photo that does not fit in the free space, leaving earlier photos
     * moved and later ones still in the vault.
     */
    public class MoveBackVaultPhotos extends AsyncTask<ArrayList<String>,Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            movePhotosToActualPathDialog = ProgressDialog.show(getActivity(),"",getString(R.string.photo_fragment_move_progress_dialog_default_msg), true);
            movePhotosToActualPathDialog.show();
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        @Override
        protected Boolean doInBackground(ArrayList<String>... params) {

            AppLockApplication appLockApplication = AppLockApplication.getInstance();
            int counter = 0;
            for(String photoPath : params[0]) {
                counter++;
                File photoFile = new File(photoPath);

                VaultPhotos vaultPhotos = CupboardFactory.cupboard().withDatabase(appLockApplication.db).query(VaultPhotos.class).withSelection("photoName = ?", photoFile.getName()).get();

                if(vaultPhotos!=null) {

                    // The recorded parent folder is created again if it no longer exists.
                    File newRecoveredFile = new File(vaultPhotos.actualPathOfThePhoto);
                    File newRecoveredFileFolder = newRecoveredFile.getParentFile();
                    if(!newRecoveredFileFolder.exists()) {
                        newRecoveredFileFolder.mkdirs();
                    }

                    StorageUtil storageUtil = new StorageUtil();
                    long availableMemory = storageUtil.getAvailableStorageMemorySize(newRecoveredFileFolder.getPath());

                    Log.d(TAG, "Available Memory in the given directory : " + availableMemory);
                    // Integer division gives the size in whole megabytes, rounded down, before
                    // comparing it with availableMemory; for example, a 3,670,016-byte file counts
                    // as 3.
                    if(photoFile.length()/(1024*1024) < availableMemory){

                        // On a name clash the new name is the old base name plus _ and the current
                        // milliseconds, with the extension from the row, and the row's path is
                        // updated in memory to match. Example: /dir/pic.jpg becomes
                        // /dir/pic_<millis>.jpg.
                        if(newRecoveredFile.exists()){
                            vaultPhotos.actualPathOfThePhoto = newRecoveredFile.getParent()+"/"+FilenameUtils.removeExtension(newRecoveredFile.getName())+"_"+System.currentTimeMillis()+"."+vaultPhotos.fileExtension;
                            Log.d(TAG,"Actual Photo Path : "+vaultPhotos.actualPathOfThePhoto);
                            newRecoveredFile = new File(vaultPhotos.actualPathOfThePhoto);
                        }

                        try {

                            // Copies with the modified date kept, then registers the copy, then
                            // deletes the vault file and row. If any of these throws an
                            // IOException, the catch below tries the alternate folder instead.
                            FileUtils.copyFile(photoFile,newRecoveredFile,true);

                            addPhotoToGallery(vaultPhotos.actualPathOfThePhoto,appLockApplication);

                            FileUtils.forceDelete(photoFile);
                            CupboardFactory.cupboard().withDatabase(appLockApplication.db).delete(vaultPhotos);

                            publishProgress(counter);

                        } catch (IOException e) {
                            e.printStackTrace();

                            // Original location failed, move the photo to the alternate location instead
                            String alternatePhotoPath = Constants.ALTERNATE_MOVE_OUT_LOCATION_FOR_PHOTOS+"/"+photoFile.getName()+System.currentTimeMillis()+".jpg";
                            File recoverFile = new File(alternatePhotoPath);
                            File recoverFileFolder = recoverFile.getParentFile();
                            if(!recoverFileFolder.exists()) {
                                recoverFileFolder.mkdirs();
                            }

                            // Applies the same free-space rule as above, now to the alternate
                            // folder.
                            availableMemory = storageUtil.getAvailableStorageMemorySize(recoverFileFolder.getPath());

                            Log.d(TAG, "Available Memory in the given directory : " + availableMemory);
                            if(photoFile.length()/(1024*1024) < availableMemory){

                                try {
                                    FileUtils.copyFile(photoFile,recoverFile,true);

                                    addPhotoToGallery(alternatePhotoPath,appLockApplication);

                                    FileUtils.forceDelete(photoFile);
                                    CupboardFactory.cupboard().withDatabase(appLockApplication.db).delete(vaultPhotos);
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                }

                                // Progress is published here even if the copy or delete above
                                // threw, since this call sits outside that try.
                                publishProgress(counter);
                            }else{
                                Log.d(TAG, "Memory is full");
                                // onPostExecute dismisses the dialog again and then shows the
                                // memory-full dialog.
                                movePhotosToActualPathDialog.dismiss();
                                return false;
                            }
                        }
                    }else{
                        Log.d(TAG, "Phone Memory is full");
                        movePhotosToActualPathDialog.dismiss();
                        return false;
                    }

                }else{

                    // With no row there is no recorded original path, so the photo goes to the
                    // alternate folder with the current milliseconds and .jpg appended to its
                    // vault name. Example: img.png becomes img.png<millis>.jpg.
                    String alternatePhotoPath = Constants.ALTERNATE_MOVE_OUT_LOCATION_FOR_PHOTOS+"/"+photoFile.getName()+System.currentTimeMillis()+".jpg";
                    File recoverFile = new File(alternatePhotoPath);
                    File recoverFileFolder = recoverFile.getParentFile();
                    if(!recoverFileFolder.exists()) {
                        recoverFileFolder.mkdirs();
                    }

                    StorageUtil storageUtil = new StorageUtil();
                    long availableMemory = storageUtil.getAvailableStorageMemorySize(recoverFileFolder.getPath());

                    Log.d(TAG, "Available Memory in the given directory : " + availableMemory);
                    if(photoFile.length()/(1024*1024) < availableMemory){

                        try {
                            FileUtils.copyFile(photoFile,recoverFile,true);

                            addPhotoToGallery(alternatePhotoPath,appLockApplication);

                            // There is no row to delete in this branch, only the vault file.
                            FileUtils.forceDelete(photoFile);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        publishProgress(counter);
                    }else{
                        Log.d(TAG, "Memory is full");
                        movePhotosToActualPathDialog.dismiss();
                        return false;
                    }
                }

            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The fragment may have left its activity while the task ran.
            if (getActivity() == null) {
                return;
            }

            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // On false the selection mode and list are left untouched, and only the memory-full
            // dialog is shown.
            if(success){
                PhotoVaultAdapter.isSelectionModeEnabled = false;
                PhotoVaultAdapter.selectedPhotosPath.clear();
                updatePhotoVaultPhotos();
                updateNoPhotoStatus();
                movePhotosToActualPathDialog.dismiss();
                getActivity().invalidateOptionsMenu();
            }else{
                movePhotosToActualPathDialog.dismiss();
                new MaterialDialog.Builder(getActivity())
                        .title(getString(R.string.photo_fragment_phone_memory_full_dialog_title))
                        .content(getString(R.string.photo_fragment_phone_memory_full_move_out_dialog_msg))
                        .positiveText(getString(R.string.photo_fragment_phone_memory_full_dialog_positive_button))
                        .show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Shows the running count of photos processed, in the same way as the delete task's
            // progress.
            if (getActivity() != null)
                movePhotosToActualPathDialog.setMessage(values[0] + " " + getString(R.string.photo_fragment_move_progress_dialog_msg));
        }
    }
}
