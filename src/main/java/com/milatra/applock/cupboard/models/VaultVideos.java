/*
 * Cupboard entity with one column per public field, keyed by _id.
 */
package com.milatra.applock.cupboard.models;

/**
 * A video in the vault: its file name there, the path it came from and its extension.
 */
public class VaultVideos {
    public Long _id;
    public String videoName;
    public String actualPathOfTheVideo;
    public String fileExtension;
}
