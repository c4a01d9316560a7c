/*
 * Static holders: fixed folders built from the external storage root, the preference file name,
 * and mutable arrays and positions that one screen sets and another reads. These start empty and
 * at zero.
 */
package com.milatra.applock.utils;

import android.os.Environment;

/**
 * Storage locations and the state that screens hand to each other.
 */
public class Constants {

    public static final String APPLOCK_PREFERENCE = "applock_preferences";

    /**
     * Read once when the class loads, so every path below shares the root found at that moment.
     */
    private static final String STORAGE = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String PHOTO_VAULT_STORAGE_LOCATION = STORAGE + "/.applock/.photos";
    public static final String VIDEO_VAULT_STORAGE_LOCATION = STORAGE + "/.applock/.videos";
    public static final String INTRUDER_PHOTO_STORAGE_LOCATION = STORAGE + "/.applock/.intruders";
    public static final String ALTERNATE_MOVE_OUT_LOCATION_FOR_PHOTOS = STORAGE + "/AppLock/Photos";
    public static final String ALTERNATE_MOVE_OUT_LOCATION_FOR_VIDEOS = STORAGE + "/AppLock/Videos";

    /**
     * Starts as an empty array rather than null, so the grid adapters count zero cells before
     * anything is loaded.
     */
    public static String[] VAULT_IMAGES = new String[0];
    public static int VAULT_IMAGE_POSITION;
    public static String[] VAULT_VIDEOS = new String[0];
    public static int VAULT_VIDEO_POSITION;
    public static String[] INTRUDER_PHOTOS = new String[0];
    public static int INTRUDER_PHOTO_POSITION;
    public static int INTRUDER_PHOTO_COUNT;
}
