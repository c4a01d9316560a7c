/*
 * Carries one file path of a listing in a single public field.
 */
package com.milatra.applock.utils;

/**
 * A file of a gallery listing.
 */
public class CustomGallery {
    public String sdcardPath;
}
