/*
 * Points VaultGridAdapter at Constants.VAULT_IMAGES and a static list of selected paths, read
 * afresh on every bind. The static mode flag and list are shared by all instances, so they outlive
 * any one grid.
 */
package com.milatra.applock.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The grid of the vault photos in Constants.VAULT_IMAGES, with its own selection mode.
 */
public class PhotoVaultAdapter extends VaultGridAdapter {

    public static boolean isSelectionModeEnabled = false;
    public static ArrayList<String> selectedPhotosPath = new ArrayList<>();

    public PhotoVaultAdapter(Context context) {
        super(context);
    }

    @Override
    protected String[] paths() {
        return Constants.VAULT_IMAGES;
    }

    @Override
    protected List<String> selection() {
        return selectedPhotosPath;
    }
}
