/*
 * Points VaultGridAdapter at Constants.VAULT_VIDEOS and a static list of selected video paths.
 * Both are read on each bind, and the static selection is shared across instances, so clearing it
 * affects every grid of videos.
 */
package com.milatra.applock.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The grid of the vault videos in Constants.VAULT_VIDEOS, with its own selection mode.
 */
public class VideoVaultAdapter extends VaultGridAdapter {

    public static boolean isSelectionModeEnabled = false;
    public static ArrayList<String> selectedVideosPath = new ArrayList<>();

    public VideoVaultAdapter(Context context) {
        super(context);
    }

    @Override
    protected String[] paths() {
        return Constants.VAULT_VIDEOS;
    }

    @Override
    protected List<String> selection() {
        return selectedVideosPath;
    }
}
