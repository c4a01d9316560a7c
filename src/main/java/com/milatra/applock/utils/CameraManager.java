/*
 * Opens the first front-facing camera it finds and shows its preview in a SurfaceView placed into
 * the given layout. The preview starts only once that surface exists. takePictureNow captures a
 * JPEG, writes it under the intruder folder, records it as an Intruder row, stores the row id in
 * the shared preferences and restarts the preview. stopCamera releases the camera, and a later
 * takePictureNow tries to open it again.
 */
package com.milatra.applock.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.milatra.applock.ApplicationClass.AppLockApplication;
import com.milatra.applock.R;
import com.milatra.applock.cupboard.models.Intruder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

/**
 * Takes intruder photos with the front camera, previewing into the given frame. Without a front
 * camera nothing happens.
 */
public class CameraManager implements SurfaceHolder.Callback {

    private final String TAG = "CameraManager";
    private final Activity activity;
    private final FrameLayout previewLayout;
    /**
     * Null when there is no front camera, when opening failed or after stopCamera, and every use
     * checks for that.
     */
    private Camera camera;

    public CameraManager(Activity activity, FrameLayout previewLayout) {
        this.activity = activity;
        this.previewLayout = previewLayout;
        openCamera();
    }

    private void openCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Walks the cameras by index and stops at the first front-facing one. The return below
        // also ends the loop when opening it fails, so a second front camera is never tried.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    camera = Camera.open(id);
                    SurfaceView preview = new SurfaceView(activity);
                    preview.getHolder().addCallback(this);
                    // Clearing the layout first means a reopen replaces the old preview instead of
                    // stacking a second one, and the preview itself waits for surfaceCreated.
                    previewLayout.removeAllViews();
                    previewLayout.addView(preview);
                } catch (RuntimeException e) {
                    Log.e(TAG, "Front camera not available", e);
                    camera = null;
                }
                return;
            }
        }
    }

    public void takePictureNow() {
        // Retries the open after an earlier failure or a stop. The second null check then returns
        // quietly when there is still no camera.
        if (camera == null) {
            openCamera();
        }
        if (camera == null) {
            return;
        }
        // Only the JPEG callback is given. Taking a picture stops the camera preview, which is why
        // the callback starts it again after saving.
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera takenWith) {
                savePicture(data);
                try {
                    takenWith.startPreview();
                } catch (RuntimeException e) {
                    Log.e(TAG, "Preview not restarted", e);
                }
            }
        });
    }

    private void savePicture(byte[] data) {
        File folder = new File(Constants.INTRUDER_PHOTO_STORAGE_LOCATION);
        folder.mkdirs();
        File photo = new File(folder, "intruder_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(data);
        } catch (IOException e) {
            Log.e(TAG, "Intruder photo not saved", e);
            // A failed write returns before any row is added, so no Intruder row or preference is
            // recorded for that photo.
            return;
        }
        Intruder intruder = new Intruder();
        intruder.intruderImgPath = photo.getAbsolutePath();
        // put returns the new row's id, and that id is the value kept in the preferences below.
        long id = cupboard().withDatabase(AppLockApplication.getInstance().db).put(intruder);
        SharedPreferences preferences = activity.getSharedPreferences(Constants.APPLOCK_PREFERENCE, Context.MODE_PRIVATE);
        // commit writes synchronously, so the id is stored before the picture callback returns.
        preferences.edit().putLong(activity.getString(R.string.intruder_activity_last_stored_intruder_id), id).commit();
        Constants.INTRUDER_PHOTO_COUNT++;
    }

    public void stopCamera() {
        if (camera != null) {
            // stopPreview comes before release. The field is cleared so that a later
            // takePictureNow reopens the camera.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Does nothing when the open failed. An IOException from setPreviewDisplay skips
        // startPreview, leaving no preview.
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (IOException e) {
                Log.e(TAG, "Preview not started", e);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
