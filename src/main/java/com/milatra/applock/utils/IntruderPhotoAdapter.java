/*
 * Points VaultGridAdapter at Constants.INTRUDER_PHOTOS and at a static selection list, both read
 * on every bind. Replacing the array in Constants and notifying the adapter shows the new photos.
 * The selection state is shared by every instance.
 */
package com.milatra.applock.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The grid of the intruder photos in Constants.INTRUDER_PHOTOS, with its own selection mode.
 */
public class IntruderPhotoAdapter extends VaultGridAdapter {

    public static boolean isSelectionModeEnabled = false;
    public static ArrayList<String> selectedPhotosPath = new ArrayList<>();

    public IntruderPhotoAdapter(Context context) {
        super(context);
    }

    @Override
    protected String[] paths() {
        return Constants.INTRUDER_PHOTOS;
    }

    @Override
    protected List<String> selection() {
        return selectedPhotosPath;
    }
}
