/*
 * Cupboard entity: the columns follow the public fields, and _id is the row key.
 */
package com.milatra.applock.cupboard.models;

/**
 * A photo in the vault: its file name there, the path it came from and its extension.
 */
public class VaultPhotos {
    public Long _id;
    public String photoName;
    public String actualPathOfThePhoto;
    public String fileExtension;
}
