/*
 * Shows the videos stored under the vault folder in a two-column grid and lets the user play one,
 * or enter a selection mode to delete, share or move the chosen files out of the vault. Each scan
 * of the folder rewrites the shared Constants.VAULT_VIDEOS array, and grid taps index that array
 * by the position the touch listener reports. Selection state lives in static fields of
 * VideoVaultAdapter (the selected paths and the selection-mode flag), so the fragment, its menu
 * and its background tasks all read and change the same list. Deleting and moving run in
 * AsyncTasks on a copy of that list. When a task finishes, it clears the selection, rescans the
 * folder and rebuilds the adapter and the menu.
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
import com.milatra.applock.Activities.MainActivity;
import com.milatra.applock.Activities.VideoPlayActivity;
import com.milatra.applock.ApplicationClass.AppLockApplication;
import com.milatra.applock.R;
import com.milatra.applock.cupboard.models.VaultVideos;
import com.milatra.applock.utils.Constants;
import com.milatra.applock.utils.CustomGallery;
import com.milatra.applock.utils.StorageUtil;
import com.milatra.applock.utils.Util;
import com.milatra.applock.utils.VideoVaultAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import static com.milatra.applock.utils.VideoVaultAdapter.isSelectionModeEnabled;
import static com.milatra.applock.utils.VideoVaultAdapter.selectedVideosPath;
import static nl.qbusict.cupboard.CupboardFactory.cupboard;

public class VideoFragment extends Fragment {
    /**
     * Used as the log tag and also as the screen name sent to analytics in onCreate.
     */
    private final String TAG = "VideoFragment";
    private ImageView noVideoMsgImageView;
    /**
     * Tracks whether the select-all menu item currently reads as "unselect all"; it must stay in
     * step with that item's title.
     */
    private boolean isSelectAllEnabled = false;
    private TextView videoSelectionHint;
    View root;
    Handler handler;
    private ProgressDialog deleteVaultVideosDialog;
    private ProgressDialog moveVideosToActualPathDialog;
    private MaterialDialog deleteVideoConfirmationDialog;
    private Tracker mTracker;
    /**
     * Kept from onCreateOptionsMenu so the select-all item's title can be changed later without
     * rebuilding the menu.
     */
    private Menu menu;


    public VideoVaultAdapter videoVaultAdapter;
    private RecyclerView recyclerView;


    public static VideoFragment newInstance() {
        return new VideoFragment();
    }

    public VideoFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_for_videos, container, false);
        // The folder and its .nomedia marker are created before the scan below, so the first
        // listing runs against an existing directory.
        createVideoVaultFolder();
        recyclerView = root.findViewById(R.id.video_recycler_view);
        noVideoMsgImageView = root.findViewById(R.id.video_fragment_empty_msg);
        videoSelectionHint = root.findViewById(R.id.video_selection_hint);
        videoSelectionHint.setVisibility(View.GONE);
        handler = new Handler();
        // The returned list is not used here; the call matters because it refills
        // Constants.VAULT_VIDEOS, which the click handlers below index into.
        getGalleryVideos();

        videoVaultAdapter = new VideoVaultAdapter(getActivity().getApplicationContext());

        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getActivity().getApplicationContext(), 2);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(videoVaultAdapter);

        recyclerView.addOnItemTouchListener(new VideoVaultAdapter.RecyclerTouchListener(getActivity().getApplicationContext(), recyclerView, new VideoVaultAdapter.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Outside selection mode a tap opens the player, and the tapped position is handed
                // over through the shared Constants.VAULT_VIDEO_POSITION rather than through the
                // intent.
                if (!isSelectionModeEnabled) {
                    Constants.VAULT_VIDEO_POSITION = position;
                    ((MainActivity) getActivity()).isInsideAppTransition = true;
                    startActivity(new Intent(getActivity(), VideoPlayActivity.class));
                } else {
                    // In selection mode a tap toggles membership by path: tapping once adds the
                    // path, and tapping it again removes it. The whole grid is then redrawn so
                    // each cell can show its new state.
                    if (!selectedVideosPath.contains(Constants.VAULT_VIDEOS[position])) {
                        selectedVideosPath.add(Constants.VAULT_VIDEOS[position]);
                        videoVaultAdapter.notifyDataSetChanged();
                    } else {
                        selectedVideosPath.remove(Constants.VAULT_VIDEOS[position]);
                        videoVaultAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onLongClick(View view, int position) {
                isSelectionModeEnabled = true;
                Log.d(TAG, "Selection Mode Enabled");
                // The contains check keeps a path from being added twice when an already selected
                // video is long-pressed again.
                if (!selectedVideosPath.contains(Constants.VAULT_VIDEOS[position]))
                    selectedVideosPath.add(Constants.VAULT_VIDEOS[position]);
                // The menu is built again with its select-all title, so the toggle starts over.
                isSelectAllEnabled = false;
                videoVaultAdapter.notifyDataSetChanged();
                // Rebuilds the options menu so onCreateOptionsMenu swaps in the selection-mode
                // group and the up arrow.
                getActivity().invalidateOptionsMenu();
            }
        }));
        updateNoVideoStatus();
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        setHasOptionsMenu(true);
        Util.sendScreenNameToAnalytics(TAG);
    }


    @Override
    public void onResume() {
        super.onResume();
        // The back-key listener is attached here, on every resume, because it needs the view
        // created in onCreateView and the focus must be requested again each time the fragment
        // comes back.
        handleVideoSelectionIfNeeded();

        // Rescans the vault on each resume, so files added or removed while the fragment was
        // hidden show up before the empty-state check on the next line.
        updateVideoVaultVideos();
        updateNoVideoStatus();
        videoSelectionHint.setVisibility(View.GONE);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Each dialog is dismissed if it was ever created, so none stays attached to the window
        // after the fragment pauses.
        if (moveVideosToActualPathDialog != null) {
            moveVideosToActualPathDialog.dismiss();
        }
        if (deleteVaultVideosDialog != null) {
            deleteVaultVideosDialog.dismiss();
        }
        if (deleteVideoConfirmationDialog != null) {
            deleteVideoConfirmationDialog.dismiss();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        this.menu = menu;
        // Exactly one option group is shown in each mode: the video selection group while
        // selecting, and the main non-search group otherwise. isAdded guards the action-bar call,
        // because getActivity is null once the fragment is detached.
        if (isSelectionModeEnabled) {
            menu.setGroupVisible(R.id.main_search_option_menu, false);
            menu.setGroupVisible(R.id.main_non_search_options_menu, false);
            menu.setGroupVisible(R.id.video_fragment_group_menu, true);
            menu.setGroupVisible(R.id.photo_fragment_group_menu, false);
            if (isAdded()) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        } else {
            menu.setGroupVisible(R.id.main_search_option_menu, false);
            menu.setGroupVisible(R.id.main_non_search_options_menu, true);
            menu.setGroupVisible(R.id.video_fragment_group_menu, false);
            menu.setGroupVisible(R.id.photo_fragment_group_menu, false);
            if (isAdded()) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete_videos:
                // The dialog is stored in a field so onPause can dismiss it if the fragment pauses
                // while it is open.
                deleteVideoConfirmationDialog = new MaterialDialog.Builder(getActivity())
                        .title(getString(R.string.video_fragment_vault_photo_delete_confirmation_dialog_title))
                        .content(getString(R.string.video_fragment_vault_photo_delete_confirmation_dialog_msg))
                        .positiveText(getString(R.string.video_fragment_vault_photo_delete_confirmation_dialog_positive_button))
                        .negativeText(getString(R.string.video_fragment_vault_photo_delete_confirmation_dialog_negative_button))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // A copy of the selection is passed to the task, because the
                                // shared list is cleared and may be changed by taps while the task
                                // runs.
                                new DeleteVaultVideos().execute(new ArrayList<String>(selectedVideosPath));
                            }
                        })
                        .build();
                deleteVideoConfirmationDialog.show();
                break;

            case R.id.select_all_videos:
                if (!isSelectAllEnabled) {
                    // Replaces the shared static list with a fresh list of every scanned path.
                    // With three videos, the selection becomes all three paths in VAULT_VIDEOS
                    // order, whatever was picked before.
                    selectedVideosPath = new ArrayList<String>(Arrays.asList(Constants.VAULT_VIDEOS));
                    videoVaultAdapter.notifyDataSetChanged();
                    menu.findItem(R.id.select_all_videos).setTitle(getString(R.string.options_menu_unselect_all_video));
                    isSelectAllEnabled = true;
                } else {
                    // Clears the shared list in place, which also empties any selection made by
                    // taps after select-all.
                    selectedVideosPath.clear();
                    videoVaultAdapter.notifyDataSetChanged();
                    menu.findItem(R.id.select_all_videos).setTitle(getString(R.string.options_menu_select_all_video));
                    isSelectAllEnabled = false;
                }
                break;
            case R.id.move_videos_to_old_location:
                // Like delete, the move task gets a snapshot of the selection, but it starts at
                // once with no confirmation dialog.
                new MoveBackVaultVideos().execute(new ArrayList<String>(selectedVideosPath));
                break;
            case R.id.share_selected_videos:
                // Unlike delete and move, sharing reads the live shared list directly, since the
                // intent is built synchronously.
                shareSelectedVideos(selectedVideosPath);
                break;
            case android.R.id.home:
                // The up arrow only appears in selection mode, where it acts as cancel: it empties
                // the selection, leaves the mode and restores the normal menu.
                selectedVideosPath.clear();
                VideoVaultAdapter.isSelectionModeEnabled = false;
                videoVaultAdapter.notifyDataSetChanged();
                getActivity().invalidateOptionsMenu();
                break;
        }
        // Every case falls through to the superclass result, so the fragment never reports an item
        // as handled by itself.
        return super.onOptionsItemSelected(item);
    }

    private void handleVideoSelectionIfNeeded() {
        // The root view must be focusable and hold focus to receive key events; without this the
        // back key would go to the activity and never reach the listener.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the key release of BACK is handled, so the press and release of one back
                // tap leave selection mode just once.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (isSelectionModeEnabled) {

                        isSelectionModeEnabled = false;
                        Log.d(TAG, "Selection Mode disabled");
                        selectedVideosPath.clear();
                        videoVaultAdapter.notifyDataSetChanged();
                        getActivity().invalidateOptionsMenu();

                        // Returning true consumes the back press so the activity does not also act
                        // on it; outside selection mode the press is passed on as usual.
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        });
    }

    public void updateVideoVaultVideos() {
        // The folder is rescanned first, so the new adapter is created only after
        // Constants.VAULT_VIDEOS holds the current file list.
        getGalleryVideos();

        // Background tasks call this from onPostExecute, so the activity may be gone; in that case
        // only the scan runs and the view is left alone.
        if (getActivity() != null) {
            // A new adapter and layout manager are set up rather than the old adapter being
            // notified, so the grid is rebuilt from scratch.
            videoVaultAdapter = new VideoVaultAdapter(getActivity().getApplicationContext());

            RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getActivity().getApplicationContext(), 2);
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            videoVaultAdapter.notifyDataSetChanged();

            recyclerView.setAdapter(videoVaultAdapter);
        }
    }

    public void createVideoVaultFolder() {
        File videoVaultFolder = new File(Constants.VIDEO_VAULT_STORAGE_LOCATION);
        // Starts as true, so a folder that already exists counts as success and the same "Folder
        // created" log appears whether or not mkdirs ran.
        boolean wasSuccessful = true;
        if (!videoVaultFolder.exists()) {
            wasSuccessful = videoVaultFolder.mkdirs();
        }
        if (wasSuccessful) {
            Log.d(TAG, "Folder created");
            // A .nomedia file is the Android convention telling media scanners to skip a
            // directory, which keeps vault videos out of gallery apps.
            File file = new File(Constants.VIDEO_VAULT_STORAGE_LOCATION + "/.nomedia");
            if (!file.exists()) {
                try {
                    // The IOException is only logged; a missing marker does not stop the vault
                    // from being used.
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.d(TAG, "Folder not created");
        }
    }

    private ArrayList<CustomGallery> getGalleryVideos() {
        ArrayList<CustomGallery> galleryList = new ArrayList<CustomGallery>();
        try {
            File file = new File(Constants.VIDEO_VAULT_STORAGE_LOCATION);
            List<File> videoList = getListFiles(file);
            Log.d(TAG, "Video List : " + videoList.size());
            // The array is replaced before the loop, so it is always sized to the new listing,
            // even if the loop below fails partway.
            Constants.VAULT_VIDEOS = new String[videoList.size()];
            int index = 0;
            // i counts down while index counts up, so the array is filled in reverse listing
            // order. With listed files a, b, c, index 0 writes a to slot 2 and index 2 writes c to
            // slot 0, giving [c, b, a].
            for (int i = videoList.size() - 1; i >= 0; i--) {
                CustomGallery item = new CustomGallery();
                item.sdcardPath = videoList.get(index).getAbsolutePath();
                Constants.VAULT_VIDEOS[i] = videoList.get(index).getAbsolutePath();
                galleryList.add(item);
                index++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // galleryList was filled in listing order and is reversed here, so it ends in the same
        // order as VAULT_VIDEOS.
        Collections.reverse(galleryList);
        Log.d(TAG, "Gallery Video List : " + galleryList.size());

        return galleryList;
    }

    /**
     * Walks the tree depth-first and returns every plain file below parentDir. Files in subfolders
     * come right after their folder's position in the parent's listing, which File.listFiles does
     * not promise to sort.
     */
    private List<File> getListFiles(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<>();
        File[] files = parentDir.listFiles();
        // listFiles returns null when the path is missing, is not a directory or cannot be read;
        // that case yields an empty list.
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    inFiles.addAll(getListFiles(file));
                } else {
                    // Matches any name that ends with "nomedia", not only the .nomedia marker, so
                    // such files never appear in the grid.
                    if (!file.getName().endsWith("nomedia"))
                        inFiles.add(file);
                    else
                        Log.d(TAG, "Skipping : " + file.getAbsolutePath());
                }
            }
        }
        return inFiles;
    }

    public void addVideoToGallery(String filePath, Context context) {
        ContentValues values = new ContentValues();
        // Registers a file that already sits at filePath with the external video MediaStore, using
        // the current time as its capture date, so it shows in gallery apps after leaving the
        // vault.
        values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
        // The MIME type comes from the path's extension; for an extension MimeTypeMap does not
        // know, this puts null.
        values.put(MediaStore.Video.Media.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(FilenameUtils.getExtension(filePath)));
        values.put(MediaStore.Video.Media.DATA, filePath);
        context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    public void updateNoVideoStatus() {
        // A missing adapter and an empty adapter both count as "no videos", so the empty-state
        // image shows in either case.
        if (videoVaultAdapter != null && videoVaultAdapter.getItemCount() > 0) {
            noVideoMsgImageView.setVisibility(View.GONE);
        } else {
            noVideoMsgImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the selection snapshot: it shows a blocking progress dialog and keeps the screen on
     * while files are deleted off the UI thread, then undoes both and refreshes the grid.
     */
    public class DeleteVaultVideos extends AsyncTask<ArrayList<String>, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            // The dialog is stored in the fragment field, so onPause can dismiss it and the
            // progress and finish callbacks can update it.
            deleteVaultVideosDialog = ProgressDialog.show(getActivity(), "", getString(R.string.video_fragment_delete_progress_dialog_default_msg), true);
            deleteVaultVideosDialog.show();
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        protected Boolean doInBackground(ArrayList<String>... params) {
            AppLockApplication appLockApplication = AppLockApplication.getInstance();
            int counter = 0;
            // Reads the copy of the selection handed to execute(), so taps while it runs leave it
            // alone.
            for (String videoPath : params[0]) {
                // counter is the 1-based position in the snapshot, so progress reads as "items
                // handled so far", not as a success count.
                counter++;
                File file = new File(videoPath);
                // Vault records are matched only by file name, so two vault files with the same
                // name but different folders would map to the same record.
                VaultVideos vaultVideos = cupboard().withDatabase(appLockApplication.db).query(VaultVideos.class).withSelection("videoName = ?", file.getName()).get();
                if (vaultVideos != null) {
                    Log.d(TAG, "VaultVideos path : " + vaultVideos.actualPathOfTheVideo);
                    try {
                        // The file is deleted before its record. If deletion throws, the record
                        // stays and no progress is published for that item.
                        FileUtils.forceDelete(file);
                        cupboard().withDatabase(appLockApplication.db).delete(vaultVideos);
                        publishProgress(counter);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        FileUtils.forceDelete(file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // A file with no record is deleted, and progress is published even if the
                    // delete failed.
                    publishProgress(counter);
                }
            }
            // Always returns true, since failures are only logged; onPostExecute ignores the value
            // anyway.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // The fragment may have left its activity while the task ran.
            if (getActivity() == null) {
                return;
            }
            // Undoes the onPreExecute changes and then leaves selection mode, so the rescan and
            // rebuilt menu show the normal grid without the deleted files.
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            deleteVaultVideosDialog.dismiss();
            isSelectionModeEnabled = false;
            selectedVideosPath.clear();
            updateVideoVaultVideos();
            updateNoVideoStatus();
            getActivity().invalidateOptionsMenu();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (getActivity() != null)
                deleteVaultVideosDialog.setMessage(values[0] + " " + getString(R.string.video_fragment_delete_progress_dialog_msg));
        }
    }

    /**
     * Copies each selected video out of the vault, registers the copy with the MediaStore, then
     * removes the vault file and its record. It stops at the first destination without enough
     * space and returns false, and files moved before that point stay moved.
     */
    public class MoveBackVaultVideos extends AsyncTask<ArrayList<String>, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            moveVideosToActualPathDialog = ProgressDialog.show(getActivity(), "", getString(R.string.video_fragment_move_progress_dialog_default_msg), true);
            moveVideosToActualPathDialog.show();
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        protected Boolean doInBackground(ArrayList<String>... params) {
            AppLockApplication appLockApplication = AppLockApplication.getInstance();
            int counter = 0;
            for (String videoPath : params[0]) {
                counter++;
                File file = new File(videoPath);
                VaultVideos vaultVideos = cupboard().withDatabase(appLockApplication.db).query(VaultVideos.class).withSelection("videoName = ?", file.getName()).get();
                if (vaultVideos != null) {
                    // The record holds the path the video had before entering the vault; its
                    // parent folder is recreated if it was removed meanwhile.
                    File newRecoverVideoFile = new File(vaultVideos.actualPathOfTheVideo);
                    File newRecoverFileFolder = newRecoverVideoFile.getParentFile();
                    if (!newRecoverFileFolder.exists()) {
                        newRecoverFileFolder.mkdirs();
                    }
                    StorageUtil storageUtil = new StorageUtil();
                    long memoryLeftInTheGivenDirectory = storageUtil.getAvailableStorageMemorySize(newRecoverFileFolder.getPath());
                    Log.d(TAG, "Available Memory in the given directory : " + memoryLeftInTheGivenDirectory);
                    // Integer division rounds the size down to whole mebibytes, so a 5.9 MiB file
                    // counts as 5. The copy goes ahead only when that number is strictly below the
                    // value the storage helper returns.
                    long fileSizeInMb = file.length() / (1024 * 1024);
                    if (fileSizeInMb < memoryLeftInTheGivenDirectory) {
                        // On a name clash, a timestamp and the stored extension are appended, and
                        // the record is updated so the gallery entry points to the new name:
                        // /dir/clip.mp4 becomes /dir/clip_<millis>.<fileExtension>.
                        if (newRecoverVideoFile.exists()) {
                            vaultVideos.actualPathOfTheVideo = newRecoverVideoFile.getParent() + "/" + FilenameUtils.removeExtension(newRecoverVideoFile.getName()) + "_" + System.currentTimeMillis() + "." + vaultVideos.fileExtension;
                            newRecoverVideoFile = new File(vaultVideos.actualPathOfTheVideo);
                        }
                        try {
                            // The order copy, register, delete, drop record means an IOException
                            // at any step leaves the vault file in place and sends this item to
                            // the fallback folder.
                            FileUtils.copyFile(file, newRecoverVideoFile, true);
                            addVideoToGallery(vaultVideos.actualPathOfTheVideo, appLockApplication);
                            FileUtils.forceDelete(file);
                            cupboard().withDatabase(appLockApplication.db).delete(vaultVideos);
                            publishProgress(counter);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The fallback name is the vault file name with a timestamp and ".mp4"
                            // appended, so clip.mp4 becomes clip.mp4<millis>.mp4 whatever the real
                            // format.
                            String alternateRecoverFilePath = Constants.ALTERNATE_MOVE_OUT_LOCATION_FOR_VIDEOS + "/" + file.getName() + System.currentTimeMillis() + ".mp4";
                            File recoverFile = new File(alternateRecoverFilePath);
                            File recoverFileFolder = recoverFile.getParentFile();
                            if (!recoverFileFolder.exists()) {
                                recoverFileFolder.mkdirs();
                            }
                            memoryLeftInTheGivenDirectory = storageUtil.getAvailableStorageMemorySize(recoverFileFolder.getPath());
                            Log.d(TAG, "Available Memory in the given directory : " + memoryLeftInTheGivenDirectory);
                            fileSizeInMb = file.length() / (1024 * 1024);
                            if (fileSizeInMb < memoryLeftInTheGivenDirectory) {
                                try {
                                    FileUtils.copyFile(file, new File(alternateRecoverFilePath), true);
                                    addVideoToGallery(alternateRecoverFilePath, appLockApplication);
                                    FileUtils.forceDelete(file);
                                    cupboard().withDatabase(appLockApplication.db).delete(vaultVideos);
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                                // Progress is published once the fallback is tried, whether or not
                                // its copy succeeded.
                                publishProgress(counter);
                            } else {
                                Log.d(TAG, "Memory is full");
                                moveVideosToActualPathDialog.dismiss();
                                return false;
                            }
                        }
                    } else {
                        Log.d(TAG, "Phone Memory is full");
                        moveVideosToActualPathDialog.dismiss();
                        return false;
                    }
                } else {
                    // A vault file with no record has no known original location, so it always
                    // goes to the fallback folder. No record deletion is needed.
                    String alternateRecoverFilePath = Constants.ALTERNATE_MOVE_OUT_LOCATION_FOR_VIDEOS + "/" + file.getName() + System.currentTimeMillis() + ".mp4";
                    File recoverFile = new File(alternateRecoverFilePath);
                    File recoverFileFolder = recoverFile.getParentFile();
                    if (!recoverFileFolder.exists()) {
                        recoverFileFolder.mkdirs();
                    }
                    StorageUtil storageUtil = new StorageUtil();
                    long memoryLeftInTheGivenDirectory = storageUtil.getAvailableStorageMemorySize(recoverFileFolder.getPath());
                    Log.d(TAG, "Available Memory in the given directory : " + memoryLeftInTheGivenDirectory);
                    long fileSizeInMb = file.length() / (1024 * 1024);
                    if (fileSizeInMb < memoryLeftInTheGivenDirectory) {
                        try {
                            FileUtils.copyFile(file, new File(alternateRecoverFilePath), true);
                            addVideoToGallery(alternateRecoverFilePath, appLockApplication);
                            FileUtils.forceDelete(file);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        publishProgress(counter);
                    } else {
                        Log.d(TAG, "Memory is full");
                        moveVideosToActualPathDialog.dismiss();
                        return false;
                    }
                }
            }
            // Reached only when no destination ran short of space; copy failures inside the loop
            // are logged but still give true.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // The fragment may have left its activity while the task ran.
            if (getActivity() == null) {
                return;
            }
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // false means a destination was too full: the selection and grid are left as they
            // were, so the user still sees the remaining videos selected, and a memory-full dialog
            // is shown.
            if (aBoolean) {
                isSelectionModeEnabled = false;
                selectedVideosPath.clear();
                updateVideoVaultVideos();
                updateNoVideoStatus();
                moveVideosToActualPathDialog.dismiss();
                getActivity().invalidateOptionsMenu();
            } else {
                moveVideosToActualPathDialog.dismiss();
                new MaterialDialog.Builder(getActivity())
                        .title(getString(R.string.video_fragment_phone_memory_full_dialog_title))
                        .content(getString(R.string.video_fragment_phone_memory_full_move_out_dialog_msg))
                        .positiveText(getString(R.string.video_fragment_phone_memory_full_dialog_positive_button))
                        .show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Progress updates are skipped once the fragment has no activity, since getString
            // needs an attached context.
            if (getActivity() != null)
                moveVideosToActualPathDialog.setMessage(values[0] + " " + getString(R.string.video_fragment_move_progress_dialog_msg));
        }
    }

    /**
     * Sends all paths as file URIs in one ACTION_SEND_MULTIPLE intent with a generic video type;
     * the selection is left unchanged after sharing.
     */
    private void shareSelectedVideos(ArrayList<String> filesList) {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_video_dialog_title));
        intent.setType("video/*");
        ArrayList<Uri> files = new ArrayList<Uri>();
        for (String path : filesList) {
            File file = new File(path);
            Uri uri = Uri.fromFile(file);
            files.add(uri);
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        startActivity(intent);
    }

    /**
     * Shows the selection hint and slides it in from the side; onResume hides it again, so it is
     * visible only until the fragment next resumes.
     */
    public void startTextViewAnimation() {
        videoSelectionHint.setVisibility(View.VISIBLE);
        ViewAnimator
                .animate(videoSelectionHint)
                .slideLeft()
                .start();
    }
}
